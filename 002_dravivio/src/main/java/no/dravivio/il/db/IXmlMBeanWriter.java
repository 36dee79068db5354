package no.dravivio.il.db;

import java.util.Map;

/**
 * Stores the MBean data of a resource: MOID to a map of attribute name to value.
 */
public interface IXmlMBeanWriter {
    void write(Map db) throws Exception;
}
