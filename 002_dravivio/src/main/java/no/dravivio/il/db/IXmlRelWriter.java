package no.dravivio.il.db;

import java.util.Collection;

/**
 * Stores the relations of a resource.
 */
public interface IXmlRelWriter {
    void write(Collection rels) throws Exception;
}
