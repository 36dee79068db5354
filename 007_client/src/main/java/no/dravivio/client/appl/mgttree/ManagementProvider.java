package no.dravivio.client.appl.mgttree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.table.ITableProvider;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.inf.IBusinessRule;

/**
 * Gives the attributes viewer the managed objects of the management tree: a query is a MOID or
 * a MOID path (its last MOID is meant). Objects are grouped by their managed object class,
 * given in every attribute map under {@link #MOC}.
 */
public class ManagementProvider implements ITableProvider {
    /** Attribute holding the managed object class of an object. */
    public static final String MOC = "MOC";
    /** Attribute holding the MOID of a row. */
    public static final String ID = "Id";

    private static final Logger log = Logger.getLogger();

    private ManagementTreeModel model;

    public void setManagementTreeModel(ManagementTreeModel model) {
        this.model = model;
    }

    public ManagementTreeModel getManagementTreeModel() {
        return model;
    }

    /** The managed object a query names. */
    public static MOID toMOID(String query) {
        if (MOIDPath.isMOIDPath(query)) {
            return new MOIDPath(query).getLast();
        }
        return MOID.createMOID(query);
    }

    public String getTableGroup(String query) {
        MOID moid = toMOID(query);
        return moid != null ? moid.getClassname() : null;
    }

    public List getPropertyList(String query) {
        try {
            MOID[] children = MgtUtil.getInstance().getChildren(toMOID(query));
            if (children == null) {
                return null;
            }
            List list = new ArrayList();
            for (int i = 0; i < children.length; i++) {
                list.add(children[i].toString());
            }
            return list;
        } catch (Exception e) {
            log.error("Unable to get the children of " + query, e);
            return null;
        }
    }

    public Map getConstraints(String query) {
        try {
            return MgtUtil.getInstance().getConstraints(toMOID(query));
        } catch (Exception e) {
            log.error("Unable to get the constraints of " + query, e);
            return new HashMap();
        }
    }

    public Map getAttributes(String query, boolean refresh) {
        MOID moid = toMOID(query);
        try {
            Map attributes = MgtUtil.getInstance().getAttributes(moid);
            if (attributes == null) {
                return null;
            }
            Map map = new OrderedMap();
            map.putAll(attributes);
            map.put(MOC, moid.getClassname());
            return map;
        } catch (Exception e) {
            log.error("Unable to get the attributes of " + query, e);
            return null;
        }
    }

    public IBusinessRule getBusinessRule(String query) {
        try {
            return MgtUtil.getInstance().getBusinessRule(toMOID(query));
        } catch (Exception e) {
            log.warn("Unable to get the business rule of " + query, e);
            return null;
        }
    }

    public int getTableConstraints(String query) {
        return MgtUtil.getInstance().getTableAccessRights(toMOID(query));
    }

    /**
     * One group per managed object class among the rows (or the object's own class when rows
     * is null), with the constraints of that class.
     */
    public Map getGroups(String query, List rows) {
        Map groups = new LinkedHashMap();
        if (rows == null) {
            groups.put(getTableGroup(query), getConstraints(query));
            return groups;
        }
        for (int i = 0; i < rows.size(); i++) {
            String row = (String) rows.get(i);
            String group = getTableGroup(row);
            if (group != null && !groups.containsKey(group)) {
                groups.put(group, getConstraints(row));
            }
        }
        return groups;
    }

    public void setProperties(String query, Map attributes) throws Exception {
        Map values = new LinkedHashMap(attributes);
        values.remove(MOC);
        values.remove(ID);
        MgtUtil.getInstance().setAttributes(toMOID(query), values);
    }

    public void delete(String query, Map row) throws Exception {
        Object id = row.get(ID);
        if (!(id instanceof MOID)) {
            throw new IllegalArgumentException("The row has no " + ID + ": " + row);
        }
        MOID parent = toMOID(query);
        MgtUtil.getInstance().delete(MgtUtil.getInstance().isTable(parent) ? parent : null, (MOID) id);
    }

    public Map add(String query, Map row) throws Exception {
        Map values = new LinkedHashMap(row);
        values.remove(MOC);
        values.remove(ID);
        MOID created = MgtUtil.getInstance().add(toMOID(query), values);
        if (created == null) {
            throw new IllegalStateException("Unable to add a row to " + query);
        }
        return getAttributes(created.toString(), true);
    }
}
