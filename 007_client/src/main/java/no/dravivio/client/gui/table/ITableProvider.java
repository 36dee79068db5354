package no.dravivio.client.gui.table;

import java.util.List;
import java.util.Map;

import no.dravivio.mgt.rule.inf.IBusinessRule;

/**
 * The source of what the attributes viewer shows for a query (the text form of an object,
 * such as a MOID or a MOID path): the object's attributes and their constraints, its child rows
 * grouped into tables, and the changes made to them. Registered in the environment as
 * <code>TABLE.PROVIDER.&lt;id&gt;</code>.
 */
public interface ITableProvider {

    /** The name of the group (table) the object belongs to, or null when it has none. */
    String getTableGroup(String query);

    /** The queries of the object's child rows, or null when it has none. */
    List getPropertyList(String query);

    /** The constraints of the object's attributes, by attribute name. */
    Map getConstraints(String query);

    /**
     * The object's attribute values, by name.
     *
     * @param refresh true to read them anew rather than from a cache
     */
    Map getAttributes(String query, boolean refresh);

    /** The business rule of the object, or null. */
    IBusinessRule getBusinessRule(String query);

    /**
     * What may be done with the rows of the object's table: bit 1 allows adding rows, bit 2
     * deleting them.
     */
    int getTableConstraints(String query);

    /**
     * The groups of the given rows (or of the object itself when rows is null), each with the
     * constraints of its columns, in the order of the rows.
     */
    Map getGroups(String query, List rows);

    /** Writes changed attribute values of the object. */
    void setProperties(String query, Map attributes) throws Exception;

    /** Deletes a row of the object's table. */
    void delete(String query, Map row) throws Exception;

    /** Adds a row to the object's table; returns the row as it was stored. */
    Map add(String query, Map row) throws Exception;
}
