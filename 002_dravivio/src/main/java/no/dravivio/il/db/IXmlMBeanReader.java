package no.dravivio.il.db;

import java.util.Map;

/**
 * Reads the stored MBean data of a resource: MOID to a map of attribute name to value.
 */
public interface IXmlMBeanReader {
    Map read() throws Exception;
}
