/*
 * Loads the LANX and WANX port objects of a mapper module under its slot and answers queries for
 * them. queryMBeans locates the slot from the queried id, asks loadStructure whether the ports
 * must be (re)built, and if so loadMapper creates LANX ports and then WANX ports, appending each
 * to the shared result list before relation or container lookups add the rest. The per-slot LANX
 * layer flags written by loadLANX are read by loadWANX, to skip WANX ports, and by loadStructure
 * on later calls, to spot layer changes.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

import java.util.ArrayList;
import java.util.Hashtable;

import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.im.AXXCONNECT.slot.Slot;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

public class MapperModuleSynchLoader extends no.dravivio.im.AXXEDGE.ethernet.MapperModuleSynchLoader {

    /**
     * Uses this device's slot class for slot ids in place of the inherited one.
     */
    public MapperModuleSynchLoader() {
        MAPPER_SLOT = "no.dravivio.im.AXXCONNECT.slot.Slot";
        LANXL1 = new boolean[4];
        lanxL1Slots = new Hashtable();
        moidList = new MOIDList();
    }

    public synchronized MOIDList queryMBeans(QueryPath query) {
        moidList = new MOIDList();
        MOID sMoid = query.getQueryPathElements()[0].getElementMOID();
        if (sMoid.getObjectId() != null) {
            int colonIndex = sMoid.getObjectId().getId().lastIndexOf(":");
            String indexPart = sMoid.getObjectId().getId().substring(colonIndex + 1);
            // Only the first character after the last colon is kept as the slot, so ids ending
            // ":3" and ":31" both map to slot 3.
            String slotPort = indexPart.substring(0, 1);
            MOID mapperMoid = new MOID(MAPPER_CONFIG, MAPPER_CONFIG_OID + slotPort, sMoid.getResourceId());
            String slotClass = MAPPER_SLOT;
            MOID rootMoid = new MOID(slotClass, MAPPER_SLOT_OID + slotPort, sMoid.getResourceId());
            if (loadStructure(rootMoid, mapperMoid)) {
                Integer slotNumber = new Integer(slotPort.substring(0, 1));
                loadMapper(resource, slotNumber, mapperMoid, rootMoid);
            }
            try {
                // A query rooted at the mapper config object is rewritten to start at its slot, so
                // the relation lookup returns the slot's children; only CHILD roles are kept.
                if (sMoid.getClassname().equalsIgnoreCase(MAPPER_CONFIG)) {
                    QueryPathElement elts[] = query.getQueryPathElements();
                    MOID slotMoid = new MOID(MAPPER_SLOT, MAPPER_SLOT_OID + slotPort, sMoid.getResourceId());
                    elts[0] = new QueryPathElement(elts[0].getRelationType(), elts[0].getRoleFrom(), elts[0].getRoleTo(), slotMoid, null);
                    query = new QueryPath(elts);
                }
                RelationResult results[] = resource.getRelationDB().queryMBeans(query);
                if (results != null && results.length > 0) {
                    for (int i = 0; i < results.length; i++)
                        if (results[i].getRoleName().equalsIgnoreCase("CHILD"))
                            moidList.add(results[i].getMOID());

                }
            }
            catch (RelationNotFoundException rnfEx) {
                cat.error("Error when trying to load MOIDs!", rnfEx);
            }
        } else {
            // Slots 3 and 4 are queried first, and their results dropped, before the container
            // lookup runs.
            for (int i = 3; i < 5; i++) {
                MOID slot = new MOID(Slot.class.getName(), (new StringBuilder()).append("slot:").append(i).toString(), sMoid.getResourceId());
                resource.queryMBeans(new QueryPath(slot, null));
            }

            MOIDList found = resource.getContainerDB().find(sMoid, query);
            moidList.addAll(found);
        }
        // With exactly two path elements and a last element other than AnyElement, entries of any
        // other class are removed, ignoring case; i-- rechecks the index a removal has refilled.
        int queryLength = query.getQueryPathElements().length - 1;
        if (queryLength == 1 && !query.getQueryPathElements()[queryLength].getClass().getName().equalsIgnoreCase("no.dravivio.mgt.query.AnyElement")) {
            String classname = query.getQueryPathElements()[queryLength].getElementMOID().getClassname();
            for (int i = 0; i < moidList.size(); i++) {
                String moidClass = moidList.getMOID(i).getClassname();
                if (!moidClass.equalsIgnoreCase(classname)) {
                    moidList.remove(i);
                    i--;
                }
            }

        }
        return moidList;
    }

    /**
     * Returns true to (re)load: always when the slot has no WANX or LANX children yet, otherwise
     * only on a detected change, after unloading the old children. With 4 LANX ports, a port in
     * layer 1 not flagged before, or in layer 2 flagged before, is a change; so is both counts
     * differing, e.g. 2 WANX and 4 LANX before, 3 and 2 now. One WANX with LANX port 1 in layer 1
     * returns false without unloading.
     */
    private boolean loadStructure(MOID rootMoid, MOID mapperMoid) {
        snmpResource = (SnmpResource)resource;
        Integer num_wanx = (Integer)snmpResource.getAttribute(mapperMoid, ATTR_NUM_WANX, true);
        Integer num_lanx = (Integer)snmpResource.getAttribute(mapperMoid, ATTR_NUM_LANX, true);
        String slot = rootMoid.getObjectId().getId();
        slot = (new StringBuilder()).append(slot.substring(slot.indexOf(":") + 1)).append(".").toString();
        int prevW = childCount(rootMoid, MAPPER_WANX);
        int prevL = childCount(rootMoid, MAPPER_LANX);
        if (prevW != 0 || prevL != 0) {
            boolean change = false;
            if (num_lanx != null && num_lanx.intValue() == 4) {
                if (lanxL1Slots.get(rootMoid) != null)
                    LANXL1 = (boolean[])lanxL1Slots.get(rootMoid);
                else {
                    LANXL1 = new boolean[4];
                    LANXL1[0] = false;
                    LANXL1[1] = false;
                    LANXL1[2] = false;
                    LANXL1[3] = false;
                }
                for (int i = 0; i < 4; i++) {
                    MOID m = new MOID(MAPPER_LANX, MAPPER_LANX_OID + slot + (i + 1), snmpResource.getRID());
                    Integer layer = (Integer)resource.getAttribute(m, ATTR_LANX_LAYER);
                    if (layer.intValue() == 1 && !LANXL1[i] || layer.intValue() == 2 && LANXL1[i])
                        change = true;
                }

            }
            if (num_wanx != null) {
                if (num_wanx.intValue() != prevW && num_lanx != null && num_lanx.intValue() != prevL && !change)
                    change = true;
                if (num_wanx.intValue() == 1) {
                    MOID m = new MOID(MAPPER_LANX, MAPPER_LANX_OID + slot + "1", snmpResource.getRID());
                    Integer layer = (Integer)resource.getAttribute(m, ATTR_LANX_LAYER);
                    if (layer != null && layer.intValue() == 1)
                        return false;
                }
            }
            if (change)
                unload(rootMoid);
            return change;
        } else {
            return true;
        }
    }

    /**
     * Does nothing when either port count is missing. LANX ports start at 1 and WANX ports at 5,
     * or at 2 for mapper type 29; LANX loading must come first because it sets the flags WANX
     * loading reads.
     */
    public void loadMapper(ManagedResource resource, Integer slotNr, MOID mapperMoid, MOID rootMoid) {
        snmpResource = (SnmpResource)resource;
        Integer map_type = (Integer)snmpResource.getAttribute(mapperMoid, ATTR_MAPPER_TYPE);
        Integer num_lanx = (Integer)snmpResource.getAttribute(mapperMoid, ATTR_NUM_LANX);
        Integer num_wanx = (Integer)snmpResource.getAttribute(mapperMoid, ATTR_NUM_WANX);
        if (num_lanx != null && num_wanx != null) {
            int wanx_start = 5;
            if (map_type.intValue() == 29)
                wanx_start = 2;
            loadLANX(rootMoid, slotNr.intValue(), num_lanx.intValue(), 1);
            loadWANX(rootMoid, slotNr.intValue(), num_wanx.intValue(), wanx_start);
        }
    }

    /**
     * Ports run from start to start+ports-1, and flags are indexed i-1, so with start 1 at most
     * four ports fit. A failure rolls back every port created so far in this call and creates no
     * further ports.
     */
    private void loadLANX(MOID root, int slotNr, int ports, int start) {
        // Fresh flags per call, so a slot never inherits another slot's layers; ports not loaded
        // stay false.
        LANXL1 = new boolean[4];
        ArrayList rollBack = new ArrayList();
        RID resourceId = root.getResourceId();
        for (int i = start; i < start + ports; i++) {
            String portSlot = (new StringBuilder()).append(slotNr).append(".").append(i).toString();
            try {
                MOID m = createMOID(MAPPER_LANX, MAPPER_LANX_OID + portSlot, resourceId);
                moidList.add(m);
                rollBack.add(m);
                addRelation(root, m);
                Integer layer = (Integer)resource.getAttribute(m, ATTR_LANX_LAYER);
                LANXL1[i - 1] = layer.intValue() == 1;
            }
            catch(Exception ex) {
                cat.error((new StringBuilder()).append(ex.getClass().getName()).append(" caught when loading ").append(ports).append("xLAN").toString(), ex);
                moidList.removeAll(rollBack);
                performRollback(rollBack);
                break;
            }
        }

        // Stores a copy, so later rewrites of LANXL1 for another slot leave this slot's record
        // intact; loadStructure reads it back.
        lanxL1Slots.put(root, LANXL1.clone());
    }

    private void loadWANX(MOID root, int slotNr, int ports, int start) {
        ArrayList rollBack = new ArrayList();
        RID resourceId = root.getResourceId();
        for (int i = start; i < start + ports; i++) {
            // A WANX port is paired by position with a LANX port and skipped when that LANX port
            // is in layer 1: with start 5, port 5 checks LANX port 1's flag.
            if (LANXL1[i - start])
                continue;
            String portSlot = (new StringBuilder()).append(slotNr).append(".").append(i).toString();
            try {
                MOID m = createMOID(MAPPER_WANX, MAPPER_WANX_OID + portSlot, resourceId);
                moidList.add(m);
                rollBack.add(m);
                addRelation(root, m);
            }
            catch(Exception ex) {
                // As with LANX, a failure removes and rolls back the WANX ports created in this
                // call and stops the loop.
                cat.error((new StringBuilder()).append(ex.getClass().getName()).append(" caught when loading ").append(ports).append("xLAN").toString(), ex);
                moidList.removeAll(rollBack);
                performRollback(rollBack);
                break;
            }
        }

    }

    private static Category cat = Category.getInstance("im.AXXCONNECT.ethernet.MapperModuleSynchLoader");
    protected String MAPPER_SLOT;
    /**
     * Layer-1 flags of LANX ports 1 to 4 for the slot being handled, shared by the loaders and
     * loadStructure.
     */
    private boolean LANXL1[];
    /**
     * Per-slot copies of those flags, keyed by the slot's root id.
     */
    private Hashtable lanxL1Slots;
    /**
     * Result of the current queryMBeans call, appended to by loadLANX and loadWANX.
     */
    private MOIDList moidList;

}
