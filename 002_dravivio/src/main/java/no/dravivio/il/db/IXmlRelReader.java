package no.dravivio.il.db;

import java.util.Collection;

/**
 * Reads the stored relations of a resource.
 */
public interface IXmlRelReader {
    Collection read() throws Exception;
}
