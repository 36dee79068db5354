/*
 * Keeps an MSP object in the container database in step with the MspUsage value read from each
 * queried SDH port. queryMBeans reads the usage, then uses loadExistingMsp, deleteMsp and getMsp
 * to create, drop or fetch the MSP, which is tied to its ports by AXXRelation parent/child
 * relations. An MSP is named after its working port. Its protection port is linked at once, later
 * through the static mspLoaderMap that all instances share, or by scanning the device's MSP table.
 * Deleting an MSP also triggers reads of PppEncapsulation on the matching DCC objects.
 */
package no.dravivio.im.AXXEDGE.sdh;

import java.util.HashMap;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

public class SDHPortSynchLoader extends Loader {

    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.SDHPortSynchLoader");

    /**
     * Temporarily holds MSP instance ids whose protection SDH port was not found yet.
     * Key is the protection SDH port MOID, value is the MSP MOID.
     */
    private static HashMap mspLoaderMap = new HashMap();

    /**
     * These are MspUsage values as read from the port. queryMBeans treats anything above
     * USAGE_UNPROTECTED as a port that should have an MSP. WORKING and PROTECTED ports give the
     * MSP its name, while a PROTECTION port only links to it.
     */
    private static final int USAGE_UNPROTECTED = 1;
    private static final int USAGE_WORKING = 2;
    private static final int USAGE_PROTECTION = 3;
    private static final int USAGE_PROTECTED = 4;

    private static final String SDH_CLASS = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
    private static final String MSP_CLASS = "no.dravivio.im.AXXEDGE.sdh.MSP";
    private static final String DCC_CLASS = "no.dravivio.im.AXXEDGE.sdh.DCC";

    private static final String SDH_BASE_OID = "sdh:";
    private static final String MSP_BASE_OID = "msp:";
    private static final String DCCR_BASE_OID = "dccR:";
    private static final String DCCM_BASE_OID = "dccM:";

    private static final String ATTR_MSP_USAGE = "MspUsage";
    private static final String ATTR_PROT_SLOT = "ProtectionSlot";
    private static final String ATTR_PROT_PORT = "ProtectionPort";
    private static final String ATTR_PPP_ENCAP = "PppEncapsulation";
    private static final String ATTR_ROWSTATUS = "RowStatus";

    /**
     * The column order matters: loadExistingMsp reads columns 0 and 1 as the working slot and
     * port, and columns 2 and 3 as the protection slot and port.
     */
    protected String MSP_TABLE_OID = "axxEdgeSdhProtMspTable";
    protected String[] MSP_TABLE_COLS = {
        "axxEdgeSdhProtMspWorkingSlotNumber",
        "axxEdgeSdhProtMspWorkingPortNumber",
        "axxEdgeSdhProtMspProtectionSlotNumber",
        "axxEdgeSdhProtMspProtectionPortNumber"};

    public SDHPortSynchLoader() {
        super();
        init();
    }

//Returns Local MSP
//Creates new MSP if missing
    public synchronized MOIDList queryMBeans(QueryPath query) {
        // Only the first query path element is used as the port, and a MOID without an object id
        // yields an empty list.
        MOID sMoid = query.getQueryPathElements()[0].getElementMOID();
        if (sMoid.getObjectId() == null) {
            return new MOIDList();
        }

        // This takes the text after the last colon, so an object id "sdh:3.1" gives slotPort "3.1"
        // and rebuilds sdhMoid as "sdh:3.1" on the same resource.
        int colonIndex = sMoid.getObjectId().getId().lastIndexOf(":");
        String slotPort = sMoid.getObjectId().getId().substring(colonIndex + 1);

        MOID sdhMoid = new MOID(SDH_CLASS, SDH_BASE_OID + slotPort, resource.getRID());

        MOIDList moidList = new MOIDList();

        // A RemoteException leaves the port treated as unprotected, but an existing MSP is kept.
        // Other exceptions propagate to the caller.
        int mspUsage = USAGE_UNPROTECTED; //Used if MspUsage cannot be read.
        Integer mspUsageObj = null;
        try {
            mspUsageObj = (Integer) resource.getAttribute(sdhMoid, ATTR_MSP_USAGE, true);

        } catch (no.dravivio.common.msg.RemoteException re) {
            cat.debug("queryMBeans", re);
        }

        if (mspUsageObj != null) {
            mspUsage = mspUsageObj.intValue();
        }

        // Three cases follow. Usage above 1 with no MSP loads one. Usage above 1 with an MSP
        // checks that it still fits this port. Usage 1 with an MSP removes it. Any other
        // combination returns an empty list.
        boolean hasM = hasMsp(sdhMoid);
        if (mspUsage > USAGE_UNPROTECTED && !hasM) {
            MOID moid = loadExistingMsp(resource, sdhMoid, mspUsage);
            moidList = new MOIDList();
            moidList.add(moid);
        } else if (mspUsage > USAGE_UNPROTECTED && hasM) {
            MOID moid = getMsp(sdhMoid);
            // A working or protected port gives the MSP its name, so the MSP id must end with this
            // port's slot.port, e.g. "msp:3.1" for port 3.1; otherwise the MSP is deleted and
            // rebuilt.
            if (mspUsage == USAGE_WORKING || mspUsage == USAGE_PROTECTED) {
                String mspIndex = moid.getObjectId().toString();
                if (!mspIndex.endsWith(slotPort)) {
                    deleteMsp(resource, sdhMoid);
                    loadExistingMsp(resource, sdhMoid, mspUsage);
                }
            }
            // A protection port instead compares its own slot.port with the MSP's ProtectionSlot
            // and ProtectionPort, e.g. 2 and 1 give "2.1".
            if (mspUsage == USAGE_PROTECTION) {
                Integer protSlot = (Integer) resource.getAttribute(moid, ATTR_PROT_SLOT, true);
                Integer protPort = (Integer) resource.getAttribute(moid, ATTR_PROT_PORT, true);
                String protIndex = protSlot + "." + protPort;
                if (!protIndex.equals(slotPort)) {
                    deleteMsp(resource, sdhMoid);
                    loadExistingMsp(resource, sdhMoid, mspUsage);
                }
            }
            // The MSP is fetched again because the delete and reload above may have replaced it.
            MOID ret = getMsp(sdhMoid);
            moidList = new MOIDList();
            moidList.add(ret);
        } else if (mspUsage == USAGE_UNPROTECTED && hasM && mspUsageObj != null) {
            MOID moid = getMsp(sdhMoid);
            if (moid != null) {
                MSP msp = (MSP) resource.getContainerDB().getMBean(moid);
                // Only a committed MSP is deleted; an uncommitted one is left in place and the
                // list stays empty.
                if (msp.comitted()) {
                    deleteMsp(resource, sdhMoid);
                }
            }
        }
        return moidList;
    }

    public void init() {
        // Registers the SDH-to-MSP pattern and the SDH and MSP classes on their own, each class in
        // both registerPattern forms.
        registerPattern(SDH_CLASS, MSP_CLASS);
        registerPattern(SDH_CLASS, null);
        registerPattern(MSP_CLASS, null);
        registerPattern(SDH_CLASS);
        registerPattern(MSP_CLASS);
    }

    /**
     * Reads the port's MSP children from the relation database and checks each class name again. A
     * null result or any exception gives false, and the exception is only logged.
     */
    public boolean hasMsp(MOID sdhMoid) {
        try {
            RelationResult[] rr = resource.getRelationDB().getReferencedMBeans("AXXRelation", "parent", sdhMoid, "child", MSP_CLASS);
            if (rr != null) {
                for (int i = 0; i < rr.length; i++) {
					if (rr[i].getMOID().getClassname().equals(MSP_CLASS)) {
                        return true;
                    }
                }
                return false;
            }
            return false;

        } catch (Exception ex) {
            cat.error("hasMsp caught " + ex.getClass().getName() + ":" + ex.getMessage());
            return false;
        }
    }

    /**
     * Uses the same lookup as hasMsp and returns the first MSP child. It returns null when none is
     * found or the lookup fails.
     */
    public MOID getMsp(MOID sdhMoid) {
        try {
            RelationResult[] rr = resource.getRelationDB().getReferencedMBeans("AXXRelation", "parent", sdhMoid, "child", MSP_CLASS);
            if (rr != null) {
                for (int i = 0; i < rr.length; i++) {
					if (rr[i].getMOID().getClassname().equals(MSP_CLASS)) {
                        	return rr[i].getMOID();
					}
                }
                return null;
            }
            return null;

        } catch (Exception ex) {
            cat.error("hasMsp caught " + ex.getClass().getName() + ":" + ex.getMessage());
            return null;
        }
    }

    /**
     * Creates or links the MSP for a protection setup that already exists on the device, and
     * returns its MOID. The result is null for other usage values, when a working or protected
     * port already has an MSP, or when a protection port cannot be resolved.
     */
    public MOID loadExistingMsp(ManagedResource resource, MOID sdhMoid, int usage) {
        MOID mspMoid = null;
        RID resourceId = sdhMoid.getResourceId();

        if (usage == USAGE_WORKING || usage == USAGE_PROTECTED) {
            String portSlot = sdhMoid.getObjectId().getId();
            // This uses the first colon, so "sdh:1.4" gives "1.4" and the new MSP becomes
            // "msp:1.4".
            portSlot = portSlot.substring(portSlot.indexOf(":") + 1);

            try {

                if (hasMsp(sdhMoid) == false) {
                    mspMoid = resource.getContainerDB().create(new MOID(MSP_CLASS, MSP_BASE_OID + portSlot, resourceId), null, null).getId();

                    // The working port is linked in all cases.
                    addRelation(sdhMoid, mspMoid);

                    MOID protMoid = null;

                    //Verify that protection resource really exists
                    Integer protSlot = (Integer) resource.getAttribute(mspMoid, ATTR_PROT_SLOT);
                    Integer protPort = (Integer) resource.getAttribute(mspMoid, ATTR_PROT_PORT);
                    String protOid = SDH_BASE_OID + protSlot.toString() + "." + protPort.toString();
                    try {
                        MOIDList ml = resource.getContainerDB().find(new MOID(SDH_CLASS, protOid, sdhMoid.getResourceId()), (QueryExp) null);

                        // An empty result and an InstanceNotFoundException both leave protMoid
                        // null.
                        if (ml.size() != 0) {
                            protMoid = new MOID(SDH_CLASS, protOid, sdhMoid.getResourceId());
                        }
                    } catch (InstanceNotFoundException infe) {
                        //protMoid == null
                    }

                    if (protMoid != null) {
                        addRelation(protMoid, mspMoid);
                    } else {
                        // The protection port is not loaded yet, so the MSP is parked under that
                        // port's MOID. The USAGE_PROTECTION branch takes it out when that port is
                        // queried, and until then the entry stays in the shared map.
                        mspLoaderMap.put(new MOID(SDH_CLASS, protOid, sdhMoid.getResourceId()), mspMoid);
                    }
                }
            } catch (Exception ex) {
                cat.error(ex.getClass().getName() + " caught when adding existing MSP!", ex);
            }
        }
        //Try to resolve protection port
        if (usage == USAGE_PROTECTION) {
            try {
                // remove takes the entry out, so each parked MSP is linked only once.
                mspMoid = (MOID) mspLoaderMap.remove(sdhMoid); //MSP stored when its working port was loaded

                if (mspMoid != null) {
                    addRelation(sdhMoid, mspMoid);
                } else {
                    //Fallback: go looking for it
                    String index = sdhMoid.getObjectId().getId();
                    index = index.substring(index.indexOf(":") + 1);

                    // The slot is the first character and the port starts at the third, so index
                    // "3.12" gives slot 3 and port 12.
                    Integer slotNumber = new Integer(index.substring(0, 1));
                    Integer portNumber = new Integer(index.substring(2));

                    // The cast requires an SNMP-backed resource; any other kind throws here and
                    // the catch below logs it.
                    SnmpResource snmp = (SnmpResource) resource;
                    SnmpAdapter adapter = snmp.getAdapter();

                    SnmpTable table = adapter.getTable(MSP_TABLE_OID, MSP_TABLE_COLS, -1, null);

                    boolean found = false;

                    // found is set only after a new MSP is created. When an existing MSP is linked
                    // instead, the scan goes on through the remaining rows.
                    for (int i = 0; i < table.getRowCount() && found == false; i++) {
                        Integer s = (Integer) table.getValueAt(i, 2);
                        Integer p = (Integer) table.getValueAt(i, 3);

                        if (s.intValue() == slotNumber.intValue() && p.intValue() == portNumber.intValue()) {
                            // Columns 0 and 1 give the working port, e.g. 1 and 4 give "1.4",
                            // which names the MSP "msp:1.4".
                            String portSlot = table.getValueAt(i, 0).toString() + ".";
                            portSlot += table.getValueAt(i, 1).toString();

                            mspMoid = new MOID(MSP_CLASS, MSP_BASE_OID + portSlot, resourceId);

                            // If that MSP already exists, only this protection port is linked.
                            // Otherwise the MSP is created and both its working port "sdh:1.4" and
                            // this port are linked.
                            if (foundInstance(MSP_CLASS, MSP_BASE_OID + portSlot)) {
                                addRelation(sdhMoid, mspMoid);
                            } else {

                                mspMoid = resource.getContainerDB().create(new MOID(MSP_CLASS, MSP_BASE_OID + portSlot, resourceId), null, null).getId();

                                if (mspMoid != null) {
                                    MOID working = new MOID(SDH_CLASS, SDH_BASE_OID + portSlot, sdhMoid.getResourceId());
                                    addRelation(working, mspMoid);
                                    addRelation(sdhMoid, mspMoid);
                                    found = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                cat.error(ex.getClass().getName() + " caught when adding existing MSP!", ex);
            }
        }
        return mspMoid;
    }

    /**
     * Creates an MSP named after the port (e.g. "sdh:1.4" gives "msp:1.4"), links the port as its
     * parent and returns it. It returns null when creation fails with any exception other than
     * InstanceAlreadyExistsException.
     */
    public MOID createMsp(ManagedResource resource, MOID sdhMoid) {

        MOID mspMoid = null;
        RID resourceId = sdhMoid.getResourceId();
        String portSlot = sdhMoid.getObjectId().getId();
        portSlot = portSlot.substring(portSlot.indexOf(":") + 1);

        //check if port is used for remote management
        if (resource.getFeatures(false).isEnabled("remotemodules")) {
            SnmpTable remoteTable = ((SnmpResource) resource).getAdapter().getIndexTable("axx10DeviceModuleEntry", null);

            for (int i = 0; i < remoteTable.getRowCount(); i++) {
                String index = (String) remoteTable.getValueAt(i, 0);
                if (index.equals(portSlot)) {
                    throw new AttributesOperationException("Port is used for remote module management. Can not have MSP.");
                }
            }
        }

        try {
            mspMoid = resource.getContainerDB().create(new MOID(MSP_CLASS, MSP_BASE_OID + portSlot, resourceId), null, null).getId();

            addRelation(sdhMoid, mspMoid);
        } catch (InstanceAlreadyExistsException iaeex) {
            //If a MSP was not deleted properly before, delete it.
            cat.error("The MSP was not deleted in an earlier operation. Trying to restore!");
            // The stale instance is deleted and the whole method runs again, remote-module check
            // included. An exception from this delete is not caught by the other handlers of this
            // try.
            resource.getContainerDB().delete(new MOID(MSP_CLASS, MSP_BASE_OID + portSlot, resourceId));
            mspMoid = createMsp(resource, sdhMoid);

        } catch (Exception ex) {
            cat.error(ex.getClass().getName() + " caught when creating MSP!", ex);
        }

        return mspMoid;
    }

    /**
     * Removes the port's MSP and returns null when it succeeded or there was none. If a step fails
     * after the MSP was found, its MOID is returned and the failure is logged.
     */
    public MOID deleteMsp(ManagedResource resource, MOID sdhMoid) {
        MOID mspMoid = null;
        try {
            mspMoid = getMsp(sdhMoid);

            if (mspMoid != null) {

                // RowStatus is written with 6 only when it could be read and is not null.
                Object o = null;
                try {
                    o = resource.getAttribute(mspMoid, ATTR_ROWSTATUS, true);
                } catch (no.dravivio.common.msg.RemoteException re) {
                    //row status is then left unchanged
                }
                if (o != null) {
                    resource.setAttribute(mspMoid, ATTR_ROWSTATUS, new Integer(6));
                }

                // After the container entry is deleted, every AXXRelation touching the MSP in any
                // role is removed, and then the DCC objects on the same slot.port are read.
                resource.getContainerDB().delete(mspMoid);

                RelationResult[] results = resource.getRelationDB().getReferencedMBeans("AXXRelation","*", mspMoid, "*", "*");
                for (int r = 0; r < results.length; r++) {
                    resource.getRelationDB().removeRelation(results[r].getRelationId());
                }
                callDccChannels(mspMoid);

                mspMoid = null;
            }
        } catch (Exception ex) {
            cat.error(ex.getClass().getName() + " caught when deleting MSP!", ex);
        } catch (Throwable t) {
            // Errors are caught here too, so nothing thrown in the steps above leaves this method.
            cat.error(t.getClass().getName() + ":" + t.getMessage(), t);
        }
        return mspMoid;
    }

    /**
     * Reads PppEncapsulation on the MSP's DCC objects through the ManagementServer found via
     * ServiceLocator. The values are discarded; only the reads are issued, and any failure is
     * logged.
     */
    protected void callDccChannels(MOID mspMoid) {
        // Object id "msp:1.4" gives slotPort "1.4", so the objects read are "dccR:1.4.1" and
        // "dccM:1.4.2".
        String slotPort = mspMoid.getObjectId().toString();
        slotPort = slotPort.substring(slotPort.indexOf(":") + 1);

        //check if RDCC and MDCC need to be updated
        MOID dccR = new MOID(DCC_CLASS, DCCR_BASE_OID + slotPort + ".1", mspMoid.getResourceId());
        MOID dccM = new MOID(DCC_CLASS, DCCM_BASE_OID + slotPort + ".2", mspMoid.getResourceId());
        try {
            ServiceLocator locator = ServiceLocator.getInstance();
            ManagementServer server = (ManagementServer) locator.lookup("ManagementServer", true);
            server.getAttribute(dccR, ATTR_PPP_ENCAP);
            if (supportsDCCM(slotPort)) {
                server.getAttribute(dccM, ATTR_PPP_ENCAP);
            }
        } catch (Exception ex) {
            cat.error("Unable to invoke MSP/PPP consistency check.", ex);
        }
    }

    /**
     * Returns true for every slotPort in this class, so callDccChannels reads both DCC objects;
     * subclasses can override it.
     */
    protected boolean supportsDCCM(String slotPort) {
        return true;
    }
}
