/*
 * Keeps the VLAN model objects under a bridge in step with the device's vlanEntry index table. A
 * query for a bridge first collects the VLAN MOIDs already linked to it as AXXRelation children.
 * It then reconciles them with the device rows: obsolete VLANs are deleted along with their
 * container entries and relations, and new ones are created and linked to the bridge. Finally it
 * reads the relation database again, so the returned list reflects what reconciliation left
 * behind. The patterns registered in init tie this loader to bridge and VLAN query paths.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableUtil;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
 * Mib Synchronization Loader Class.<p>
 *
 */

public class BridgeSynchLoader extends Loader {

    private static Category cat =
        Category.getInstance("im.AXXEDGE.bridge.BridgeSynchLoader");

    private static final String BRIDGE_BRIDGE =
        "no.dravivio.im.AXXEDGE.bridge.Bridge";

    private static final String BRIDGE_VLAN =
        "no.dravivio.im.AXXEDGE.bridge.VLAN";
    /**
     * Prefix for VLAN object ids; the device index string is appended, so index "12" gives
     * "vlan:12".
     */
    private static final String BRIDGE_VLAN_OID = "vlan:";
    private static final String VLAN_TABLE = "vlanEntry";

    public BridgeSynchLoader() {
        init();
    }


    /**
     * Synchronized on this loader, so two queries cannot run the reconcile at the same time.
     */
    public synchronized MOIDList queryMBeans(QueryPath query) {

        if (cat.isDebugEnabled()) {
            cat.debug(query.toPath());
        }

        // The first path element is the Bridge
        MOID bridgeMoid = query.getQueryPathElements()[0].getElementMOID();


        MOIDList list = new MOIDList();

        // This first lookup supplies the set of VLANs that already exist for the diff. If the
        // relation is not found, the error is logged and the list stays empty, so every device
        // VLAN is then treated as new.
        try {

            // Find the ALL VLANs of this Bridge
            RelationResult[] results = resource.
                                       getRelationDB().getReferencedMBeans(
                    "AXXRelation", "parent",
                    bridgeMoid,
                    "child", BRIDGE_VLAN);

            if (results != null && results.length > 0) {
                for (int i = 0; i < results.length; i++) {
                    list.add(results[i].getMOID());
                }
            }
        } catch (RelationNotFoundException rnfEx) {
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }

        // Load ALL the VLANs of this Bridge from this "node"
        load(bridgeMoid, list);

        // Make a new list that contains the current entries
        MOIDList moidList = new MOIDList();
        // This second lookup runs after load and picks up the VLANs created and removed there.
        // Neither the earlier list nor load's return value is returned.
        try {

            // Find the ALL VLANs of this Bridge
            RelationResult[] results = resource.
                                       getRelationDB().getReferencedMBeans(
                    "AXXRelation", "parent",
                    bridgeMoid,
                    "child", BRIDGE_VLAN);

            if (results != null && results.length > 0) {
                for (int i = 0; i < results.length; i++) {
                    moidList.add(results[i].getMOID());
                }
            }
        } catch (RelationNotFoundException rnfEx) {
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }

        return moidList;
    }

    /**
     * Registers three patterns: the bridge-to-VLAN path, the bridge alone, and the VLAN class
     * alone.
     */
    public void init() {
        registerPattern(BRIDGE_BRIDGE, BRIDGE_VLAN);
        registerPattern(BRIDGE_BRIDGE, null);

        registerPattern(BRIDGE_VLAN);

    }

    /**
     * A null list is treated as nothing loaded yet. The returned list is new and holds every MOID
     * built from the device table, not the list passed in.
     */
    public MOIDList load(MOID bridgeMoid, MOIDList children) {
        if (children == null) {
            children = new MOIDList();
        }
        MOID[] vlans = loadBridge(bridgeMoid, children);

        children = new MOIDList();

        children.add(vlans);
        return children;
    }

    /**
     * Remove all the elements in the array from the "node"
     * Then remove the MBeans
     * This will be the VLANs of one bridge.
     */
    private void remove(MOID[] todelete) {
        // For each obsolete VLAN, every MOID in its subtree is deleted. A failure on one item is
        // logged and the remaining items are still processed.
        for (int i = 0; i < todelete.length; i++) {
            MOIDList children = getSubtree(todelete[i]);
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                MOID item = (MOID)iter.next();
                try {
                    tryDelete(item);
                } catch (Exception ex) {
                    cat.error("Unable to delete " + item, ex);
                }
            }
        }
    }

    /**
     * Deletes each container entry found for the item, then removes every AXXRelation that touches
     * each deleted entry in any role. The cast to SnmpResource is used only for the relation
     * database; a failed cast is logged.
     */
    protected void tryDelete(MOID item) throws Exception {
        SnmpResource snmpResource = null;
        try {
            snmpResource = (SnmpResource)resource;
        } catch (ClassCastException ex) {
            cat.error("ManagedResource was not SnmpResource....", ex);
        }

        MOIDList list = resource.getContainerDB().find(item, (QueryPath)null);
        if (list != null) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                MOID todelete = (MOID)iter.next();
                resource.getContainerDB().delete(todelete);

                // delete all relations of the model object
                RelationResult[] results = snmpResource.getRelationDB().
                                           getReferencedMBeans("AXXRelation",
                        "*", todelete, "*", "*");
                for (int r = 0; r < results.length; r++) {
                    snmpResource.getRelationDB().removeRelation(results[r].
                            getRelationId());
                }
            }
        }
    }

    /**
     * Method to create all of the VLANs, and the relations for the given bridge.
     * @param bridge, the bridge this method is called for.
     * @param newVlans, a list of all the new VLANs that needs to be
     * added.
     */
    private void create(MOID bridge,
                        MOID[] newVlans) {
        // The outer catch covers any exception other than an existing instance, so such a failure
        // ends the loop and later VLANs are not created in this pass.
        try {
            for (int i = 0; i < newVlans.length; i++) {
                try {
                    MOID vlan = newVlans[i];
                    // The array slot is replaced with the id the container returns, so the
                    // relation is added for the created object's id.
                    newVlans[i] =
                    resource.getContainerDB().create(vlan, null, null).getId();

                    addRelation(bridge, newVlans[i]);

                } catch (InstanceAlreadyExistsException ex) {
                    // instance already exists, we continue
                    if (cat.isDebugEnabled()) {
                        cat.debug("Instance already exist: " + newVlans[i]);
                    }
                }
            }
        } catch (Exception ex) {
            cat.error("create caught " + ex.getClass().getName() + ":" +
                      ex.getMessage(), ex);
        }
    }

    private MOID[] loadBridge(MOID bridgeMoid, ArrayList theList) {
        SnmpResource snmpResource = null;
        try {
            snmpResource = (SnmpResource)resource;
        } catch (ClassCastException ex) {
            cat.error("ManagedResource was not SnmpResource....", ex);
        }
        // Stays empty when the index table is null or has no rows. Every already-loaded VLAN is
        // then passed to the diff against an empty device set.
        MOID[] allVlans = new MOID[0];

        // All MOIDs that are already loaded
        MOID[] existing = new MOID[theList.size()];

        // The already-loaded MOIDs are copied into an array for the TableUtil comparison.
        theList.toArray(existing);

        RID resourceId = bridgeMoid.getResourceId();

        SnmpTable indexTable =
            snmpResource.getAdapter().getIndexTable(VLAN_TABLE, null);

        if (indexTable != null && indexTable.getRowCount() > 0) {
            allVlans = new MOID[indexTable.getRowCount()];
            for (int i = 0; i < indexTable.getRowCount(); i++) {
                // Get the key
                String vlanIfIndex = (String)indexTable.getValueAt(i, 0);
                // Column 0 holds the VLAN key as a string. Each MOID is built under the bridge's
                // resource id.
                allVlans[i] =
                    new MOID(BRIDGE_VLAN, BRIDGE_VLAN_OID + vlanIfIndex,
                             resourceId);
            }
        }

        // Get the MOIDs that must be removed
        MOID[] obsolete = TableUtil.getObsoleteEntries(existing, allVlans);

        // Get the MOIDs that are new
        MOID[] newVlans = TableUtil.getNewEntries(existing, allVlans);


        // Removal runs before creation. The method returns every device VLAN MOID whether or not
        // it was newly created.
        remove(obsolete);

        create(bridgeMoid, newVlans);

        return allVlans;
    }
}
