/*
 * Represents one MSP entry as a dynamic MBean. Until the entry exists on the resource, its
 * attributes are staged in a local map. Once a valid protecting slot and port are set, it creates
 * the row, and from then on reads and writes go to the resource. The committed flag and the local
 * map decide which path each get and set takes, and the map being emptied after commit is what the
 * other methods read as "committed". getProtectionSlotAndPort builds the list of allowed
 * protecting slot/ports from several device tables. After creation, the code enables the admin
 * status of both SDH ports, sends relation-refresh queries and reads the DCC channels.
 */
package no.dravivio.im.AXXEDGE.sdh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.im.common.ElapsedTime;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.apache.log4j.Category;

/**
 * Every public get and set branches on committed, reading either the resource through the
 * superclass or the staged values in localMap.
 */
public class MSP extends DefaultDynamicMBean {
    public static final String ATTR_WORKINGSLOT = "WorkingSlot";
    public static final String ATTR_WORKINGPORT = "WorkingPort";
    public static final String ATTR_PROTECTIONSLOT = "ProtectionSlot";
    public static final String ATTR_PROTECTIONPORT = "ProtectionPort";
    public static final String ATTR_PPPENCAP = "PppEncapsulation";
    public static final String ATTR_SDHRATE = "SdhRate";
    public static final String ATTR_TIME_SINCE_MSP_ELAPSED = "TimeSinceMSPEnabled";
    public static final String ATTR_WORKINGSLOTPORT = "WorkingSlotAndPort";
    public static final String ATTR_PROTECTIONSLOTPORT = "ProtectionSlotAndPort";
    public static final String ATTR_ENABLED = "Enabled";
    public static final String ATTR_STATUS = "Status";
    public static final String ATTR_MODE = "Mode";
    public static final String ATTR_OPERATIONTYPE = "OperationType";
    public static final String ATTR_WTRTIME = "WtrTime";
    public static final String ATTR_LOCALREQUEST = "LocalRequest";
    public static final String ATTR_LOCALREQUESTCHANNEL = "LocalRequestChannel";
    public static final String ATTR_REMOTEREQUEST = "RemoteRequest";
    public static final String ATTR_REMOTEREQUESTCHANNEL = "RemoteRequestChannel";
    public static final String ATTR_MSPCOMMAND = "MspCommand";
    public static final String ATTR_SWITCHCOUNT = "SwitchCount";
    public static final String ATTR_SWITCHDURATION = "SwitchDuration";
    public static final String ATTR_TIMESINCEMSPENABLED = "TimeSinceMSPEnabled";
    public static final String ATTR_ROWSTATUS = "RowStatus";
    public static final String ATTR_ADMINSTATUS = "AdminStatus";
    public static final String ATTR_SDH_ADMINSTATUS = "SdhAdminStatus";
    public static final String ENUM_SNA = "SNAEnum";
    public static final String ENUM_NA = "NAEnum";
    public static final String ENUM_ENABLED = "Enabled";
    public static final String ENUM_PROTMODE = "ProtectionMode";
    public static final String ENUM_REVERTING = "Reverting";
    /**
     * These enum type names are picked by getMspCommand to label the command code with a matching
     * value set.
     */
    public static final String ENUM_MSPCOMMAND = "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommand";
    public static final String ENUM_MSPCOMMAND_MANUAL_REMOVED =
            "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommandManualRemoved";
    public static final String ENUM_MSPCOMMAND_EXERCISE = "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommandExercise";
    public static final String ENUM_MSPCOMMAND_MSP = "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommandMSP";
    public static final String ENUM_MSPCOMMAND_MSW = "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommandMSW";
    public static final String ENUM_MSPCOMMAND_FSP = "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommandFSP";
    public static final String ENUM_MSPCOMMAND_FSW = "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommandFSW";
    public static final String ENUM_MSPCOMMAND_LP = "no.dravivio.im.AXXEDGE.sdh.MSP:MspCommandLP";

    /**
     * The table and attribute names below are SNMP names; the ones ending in a dot get a
     * "slot.port" index appended by the read helpers.
     */
    protected String MSP_ENTRY_OID = "axxEdgeSdhProtMspEntry";
    protected String AUG1_TABLE = "axxEdgeSdhLayerAugEntry";
    protected String AUG4_TABLE = "axxEdgeSdhLayerAug4Entry";
    protected String AUG1_STRUCT = "axxEdgeSdhLayerAugStructure.";
    protected String AUG4_STRUCT = "axxEdgeSdhLayerAug4Structure.";
    protected String SDH_RATE = "axxEdgeSdhPortRate.";
    protected String MSP_PROTECT = "axxEdgeSdhPortMspProtectionStatus.";
    /**
     * This feature name is checked in getProtectionSlotAndPort to decide whether the AUG4 tables
     * are read instead of the AUG1 tables.
     */
    protected String FEAT_AUG4 = "axxedge_2_0";
    protected String SDH_CLASS = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
    protected String SDH_OID = "sdh:";
    protected String MSP_CLASS = "no.dravivio.im.AXXEDGE.sdh.MSP";
    protected String MSP_OID = "msp:";
    /**
     * It becomes true in onCreate, in getAttributes when the working index is found in the device
     * table, or after a successful create in setAttributes. No shown code sets it back to false.
     */
    private boolean committed = false;
    /**
     * It guards initLocalMap so defaults are filled at most once. It stays true after cleanUp, so
     * an emptied map is never refilled and reads as "committed".
     */
    private boolean localMapInited = false;
    /**
     * Keyed by attribute name, its values are Long, String, AxxEnum or AxxStringEnum. Callers cast
     * by the type each key was stored with.
     */
    protected HashMap localMap = new HashMap();
    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.MSP");

    public MSP(MBeanInfo info) {
        super(info);
    }

    /**
     * This is synchronized, so two callers cannot both fill the map. onCreate overwrites the
     * working defaults from the MOID index, and getLocalAttributes replaces the
     * ProtectionSlotAndPort default with the computed candidate list.
     */
    private synchronized void initLocalMap() {
        if (!localMapInited) {
            localMap.put(ATTR_WORKINGSLOT, new Long(1));
            localMap.put(ATTR_WORKINGPORT, new Long(1));
            localMap.put(ATTR_WORKINGSLOTPORT, "1.1");
            localMap.put(ATTR_PROTECTIONSLOTPORT, new AxxStringEnum(ATTR_PROTECTIONSLOTPORT,
                                                                    getContainerId()));
            localMap.put(ATTR_PROTECTIONSLOT, new Long(0));
            localMap.put(ATTR_PROTECTIONPORT, new Long(0));
            localMap.put(ATTR_ENABLED, new AxxEnum(ATTR_ENABLED, getContainerId()));
            localMap.put(ATTR_STATUS, new AxxEnum(ENUM_NA, getContainerId()));
            localMap.put(ATTR_MODE, new AxxEnum(ENUM_PROTMODE, getContainerId()));
            localMap.put(ATTR_OPERATIONTYPE, new AxxEnum(ENUM_REVERTING, getContainerId()));
            localMap.put(ATTR_WTRTIME, new Long(300));
            localMap.put(ATTR_LOCALREQUEST, new AxxEnum(ENUM_NA, getContainerId()));
            localMap.put(ATTR_LOCALREQUESTCHANNEL, new AxxEnum(ENUM_NA, getContainerId()));
            localMap.put(ATTR_REMOTEREQUEST, new AxxEnum(ENUM_NA, getContainerId()));
            localMap.put(ATTR_REMOTEREQUESTCHANNEL, new AxxEnum(ENUM_NA, getContainerId()));
            localMap.put(ATTR_MSPCOMMAND, new AxxEnum(ENUM_MSPCOMMAND, getContainerId()));
            localMap.put(ATTR_SWITCHCOUNT, new Long(0));
            localMap.put(ATTR_SWITCHDURATION, new Long(0));
            localMap.put(ATTR_TIMESINCEMSPENABLED, "-----");
            localMapInited = true;
        }
    }

    /**
     * The entry counts as committed only if the resource returns a non-null WorkingSlot. A
     * RemoteException leaves o null, so the MO starts uncommitted.
     */
    public void onCreate() {
        super.onCreate();
        Object o = null;

        try {
            o = resource.getAttribute(moid, ATTR_WORKINGSLOT, true);
        } catch (RemoteException re) {
        }

        committed = o != null;

        if (!committed) {
            // The index is the text after the first ':' of the object id. For example, "msp:3.2"
            // gives "3.2", slot "3" (char 0) and port "2" (char 2). Slot and port are assumed to
            // be one character each.
            String index = moid.getObjectId().getId();
            index = index.substring(index.indexOf(":") + 1);

            if (!localMapInited) {
                initLocalMap();
            }

            localMap.put(ATTR_WORKINGSLOTPORT, index);
            localMap.put(ATTR_WORKINGSLOT, new Long(index.substring(0, 1)));
            localMap.put(ATTR_WORKINGPORT, new Long(index.substring(2, 3)));

            MBeanInfo info = this.getMBeanInfo();

            // While uncommitted, the protection slot/port attribute gets access level 2. Every
            // committed path sets it back to 1, and updateAttributeInfo publishes the change.
            info.getAttribute(ATTR_PROTECTIONSLOTPORT).setAccess(2);

            updateAttributeInfo(info.getAttributes());
        } else {
            // The map is marked initialised and then emptied, so initLocalMap will not refill it
            // and later code reads the working and protection values from the resource.
            localMapInited = true;
            cleanUp();
        }
    }

    private void cleanUp() {
        localMap.clear();
    }

    /**
     * A missing value is reported as zero. Either way the Long is wrapped with the factor 1000.0.
     */
    public ElapsedTime getTimeSinceMSPEnabled() {
        Long value = (Long) resource.getAttribute(moid, ATTR_TIME_SINCE_MSP_ELAPSED);

        if (value == null) {
            return new ElapsedTime(new Long(0), 1000.0);
        } else {
            return new ElapsedTime(value, 1000.0);
        }
    }

    /**
     * The resource must return a non-null Integer here, or the unboxing fails. The command code is
     * mapped to an enum whose value set depends on the msp_priority_g841 feature of this MOID.
     */
    public AxxEnum getMspCommand() {
        int mspCommand = ((Integer) resource.getAttribute(moid, ATTR_MSPCOMMAND)).intValue();
        boolean mspCommandPriorityG841 = false;

        mspCommandPriorityG841 = BSUtil.getInstance().isFeatureEnabled(moid, "msp_priority_g841");

        switch (mspCommand) {
        case 8:
            return mspCommandPriorityG841
                   ? new AxxEnum(mspCommand, ENUM_MSPCOMMAND_LP)
                   : new AxxEnum(mspCommand, ENUM_MSPCOMMAND);

        // With the feature, code 6 maps to the FSP set; without it, codes 6 and 7 both map to the
        // manual-removed set. For example, code 7 without the feature gives
        // MspCommandManualRemoved.
        case 6:
            return mspCommandPriorityG841
                   ? new AxxEnum(mspCommand, ENUM_MSPCOMMAND_FSP)
                   : new AxxEnum(mspCommand, ENUM_MSPCOMMAND_MANUAL_REMOVED);

        case 7:
            return mspCommandPriorityG841
                   ? new AxxEnum(mspCommand, ENUM_MSPCOMMAND_FSW)
                   : new AxxEnum(mspCommand, ENUM_MSPCOMMAND_MANUAL_REMOVED);

        case 5:
            return mspCommandPriorityG841
                   ? new AxxEnum(mspCommand, ENUM_MSPCOMMAND_MSW)
                   : new AxxEnum(mspCommand, ENUM_MSPCOMMAND);

        case 4:
            return mspCommandPriorityG841
                   ? new AxxEnum(mspCommand, ENUM_MSPCOMMAND_MSP)
                   : new AxxEnum(mspCommand, ENUM_MSPCOMMAND);

        case 3:
            return mspCommandPriorityG841
                   ? new AxxEnum(mspCommand, ENUM_MSPCOMMAND_EXERCISE)
                   : new AxxEnum(mspCommand, ENUM_MSPCOMMAND);

        // Codes other than 3 to 8 always use the generic command enum, whether or not the feature
        // is on.
        default:
            return new AxxEnum(mspCommand, ENUM_MSPCOMMAND);
        }
    }

    /**
     * While uncommitted, each call checks the device index table for this working slot.port. A
     * match promotes the MO to committed before the attributes are read.
     */
    public AttributeList getAttributes(String[] attributes) {
        if (!committed) {
            //Check MO exsists in managed system
            int workingSlot = 0;
            int workingPort = 0;

            // An empty map means the values were cleared after commit, so they come from the
            // resource as Integer. Otherwise they are the staged Long values.
            if (localMap.isEmpty()) {
                workingSlot = ((Integer) resource.getAttribute(moid, ATTR_WORKINGSLOT)).intValue();
                workingPort = ((Integer) resource.getAttribute(moid, ATTR_WORKINGPORT)).intValue();
            } else {
                workingSlot = ((Long) localMap.get(ATTR_WORKINGSLOT)).intValue();
                workingPort = ((Long) localMap.get(ATTR_WORKINGPORT)).intValue();
            }

            // For example, slot 1 and port 3 give "1.3". This is compared exactly with column 0 of
            // every row, and any equal row sets committed.
            String match = workingSlot + "." + workingPort;
            SnmpTable indexTable = ((SnmpResource) resource).getAdapter().getIndexTable(MSP_ENTRY_OID, null);

            for (int i = 0; i < indexTable.getRowCount(); i++) {
                String sp = (String) indexTable.getValueAt(i, 0);

                if (sp.equals(match)) {
                    committed = true;
                }
            }
        }

        // The two composite slot/port names are matched case-insensitively and left out of the
        // superclass request. They are then built here and appended to the result.
        if (committed) {
            //intercept working slot and port, it is taken from the moid.
            //protecting slot and port is built from the separate slot and port attributes
            boolean includeProtSP = false;
            boolean includeWorkSP = false;
            ArrayList attrHolder = new ArrayList();

            for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].equalsIgnoreCase(ATTR_PROTECTIONSLOTPORT)) {
                    includeProtSP = true;
                } else if (attributes[i].equalsIgnoreCase(ATTR_WORKINGSLOTPORT)) {
                    includeWorkSP = true;
                } else {
                    attrHolder.add(attributes[i]);
                }
            }

            String[] newListOfAttributes = new String[attrHolder.size()];
            attrHolder.toArray(newListOfAttributes);

            AttributeList currentList = super.getAttributes(newListOfAttributes);

            if (includeWorkSP) {
                // The working slot/port is the object id after the first ':', the same derivation
                // onCreate uses.
                String wsp = moid.getObjectId().getId();
                wsp = wsp.substring(wsp.indexOf(":") + 1);
                currentList.add(new Attribute(ATTR_WORKINGSLOTPORT, wsp));
            }

            if (includeProtSP) {
                // The protecting pair is read straight from the resource and joined, so slot 2 and
                // port 1 give "2.1". Both reads must return non-null for the unboxing to work.
                Integer slot = (Integer) resource.getAttribute(moid, ATTR_PROTECTIONSLOT, true);
                Integer port = (Integer) resource.getAttribute(moid, ATTR_PROTECTIONPORT, true);
                Attribute slotPort = new Attribute(ATTR_PROTECTIONSLOTPORT, slot.intValue() + "." +
                                                   port.intValue());

                currentList.add(slotPort);
            }

            MBeanInfo info = this.getMBeanInfo();

            info.getAttribute(ATTR_PROTECTIONSLOTPORT).setAccess(1);
            updateAttributeInfo(info.getAttributes());

            return currentList;
        } else {
            //attributes must be read from local map since they don't exsist in managed system.
            return getLocalAttributes(attributes);
        }
    }

    /**
     * ProtectionSlotAndPort is recomputed on every read, so the offered choices follow the current
     * device tables. A requested name missing from the map is returned with a null value.
     */
    private AttributeList getLocalAttributes(String[] attributes) {
        AttributeList attList = new AttributeList();

        if (!localMapInited) {
            initLocalMap();
        }

        localMap.put(ATTR_PROTECTIONSLOTPORT, getProtectionSlotAndPort());

        for (int i = 0; i < attributes.length; i++) {
            attList.add(attributes[i], localMap.get(attributes[i]));
        }

        return attList;
    }

    /**
     * When committed, WorkingSlotAndPort is dropped because it is fixed by the MOID.
     * ProtectionSlotAndPort is split into separate slot and port writes.
     */
    public AttributeList setAttributes(AttributeList attributes) throws OperationException,
                                                                        MBeanException {
        if (committed) {
            attributes.removeAttribute(ATTR_WORKINGSLOTPORT);

            Attribute slotPort = attributes.removeAttribute(ATTR_PROTECTIONSLOTPORT);

            if (slotPort != null) {
                // The split keeps char 0 as the slot and everything from index 2 as the port, both
                // as strings. For example, "3.4" gives "3" and "4".
                String slotP = (String) ((AxxStringEnum) slotPort.getValue()).getValue();

                attributes.add(new Attribute(ATTR_PROTECTIONSLOT, slotP.substring(0, 1)));
                attributes.add(new Attribute(ATTR_PROTECTIONPORT, slotP.substring(2)));
            }

            // The write goes first so that the protection slot and port read below are the values
            // just stored.
            AttributeList returnList = super.setAttributes(attributes);

            //Enable underlying sdh if not done so manually
            try {
                // The Enabled attribute is looked up in the request list, so this runs only when
                // the request itself sets Enabled to 1. The protecting SDH MOID is built as "sdh:"
                // plus slot.port on the same resource.
                Attribute mspEnabled = attributes.getAttribute(ATTR_ENABLED);

                if ((mspEnabled != null) && (((AxxEnum) mspEnabled.getValue()).value() == 1)) {
                    Integer prSlot = (Integer) resource.getAttribute(moid, ATTR_PROTECTIONSLOT, true);
                    Integer prPort = (Integer) resource.getAttribute(moid, ATTR_PROTECTIONPORT, true);
                    MOID prMoid = new MOID(SDH_CLASS,
                                           (SDH_OID + prSlot.toString() + "." + prPort.toString()),
                                           moid.getResourceId());

                    resource.setAttribute(moid, ATTR_SDH_ADMINSTATUS, new Integer(1));
                    resource.setAttribute(prMoid, ATTR_ADMINSTATUS, new Integer(1));
                }
            } catch (Throwable th) {
                // A failure while enabling the SDH ports is only logged, and the result of the
                // attribute write is still returned.
                cat.warn("Enabling of SDH admin status failed", th);
            }

            MBeanInfo info = this.getMBeanInfo();

            info.getAttribute(ATTR_PROTECTIONSLOTPORT).setAccess(1);
            updateAttributeInfo(info.getAttributes());

            return returnList;
        } else {
            //create the MSP once a protecting slot and port is given
            if (validateAttributes(attributes)) {
                if (!localMapInited) {
                    initLocalMap();
                }

                AttributeList createAtts = new AttributeList();

                //store protection slot and port
                AxxStringEnum slotPort = (AxxStringEnum) localMap.get(ATTR_PROTECTIONSLOTPORT);
                String slotP = (String) slotPort.getValue();

                // The staged value such as "4.1" is parsed into slot 4 and port 1. These are
                // stored back in the map because the port enabling below reads them from there.
                localMap.put(ATTR_PROTECTIONSLOT, new Long(Long.parseLong(slotP.substring(0, 1))));
                localMap.put(ATTR_PROTECTIONPORT, new Long(Long.parseLong(slotP.substring(2))));
                createAtts.add(new Attribute(ATTR_PROTECTIONSLOT, (Long) localMap.get(ATTR_PROTECTIONSLOT)));
                createAtts.add(new Attribute(ATTR_PROTECTIONPORT, (Long) localMap.get(ATTR_PROTECTIONPORT)));
                // Enum attributes are sent as their int values, and RowStatus 4 is added so the
                // whole row is created in one set.
                createAtts.add(new Attribute(ATTR_ENABLED, ((AxxEnum) localMap.get(ATTR_ENABLED)).value()));
                createAtts.add(new Attribute(ATTR_MODE, ((AxxEnum) localMap.get(ATTR_MODE)).value()));
                createAtts.add(new Attribute(ATTR_OPERATIONTYPE,
                                             ((AxxEnum) localMap.get(ATTR_OPERATIONTYPE)).value()));
                createAtts.add(new Attribute(ATTR_WTRTIME, (Long) localMap.get(ATTR_WTRTIME)));
                createAtts.add(new Attribute(ATTR_MSPCOMMAND, ((AxxEnum) localMap.get(ATTR_MSPCOMMAND)).value()));
                createAtts.add(new Attribute(ATTR_ROWSTATUS, 4));

                AttributeList retval = null;

                try {
                    // If the create fails, the staged protection slot and port are reset to 0 and
                    // the error is rethrown. committed stays false, so a later set can retry. A
                    // RemoteException is wrapped as an OperationException.
                    retval = super.setAttributes(createAtts);
                } catch (AttributesOperationException ex) {
                    localMap.put(ATTR_PROTECTIONSLOT, new Long(0));
                    localMap.put(ATTR_PROTECTIONPORT, new Long(0));
                    throw ex;
                } catch (RemoteException re) {
                    throw new OperationException("Could not create MSP. \n" + re.getMessage(), re);
                }

                committed = true;

                MBeanInfo info = this.getMBeanInfo();

                info.getAttribute(ATTR_PROTECTIONSLOTPORT).setAccess(1);
                updateAttributeInfo(info.getAttributes());

                //Enable underlying sdh ports.
                //Create sdh port moids
                Long ps = (Long) localMap.get(ATTR_PROTECTIONSLOT);
                Long pp = (Long) localMap.get(ATTR_PROTECTIONPORT);
                MOID protMoid = new MOID(SDH_CLASS,
                                         (SDH_OID + ps.toString() + "." + pp.toString()),
                                         moid.getResourceId());

                try {
                    //get enabled status
                    AxxEnum mspEnabled = (AxxEnum) localMap.get(ATTR_ENABLED);

                    //set underlying sdh state
                    if ((mspEnabled != null) && (mspEnabled.value() == 1)) {
                        // Unlike the committed path, Enabled here comes from the staged map, so an
                        // Enabled value set earlier also enables both SDH ports. Failures are only
                        // logged.
                        resource.setAttribute(moid, ATTR_SDH_ADMINSTATUS, new Integer(1));
                        resource.setAttribute(protMoid, ATTR_ADMINSTATUS, new Integer(1));
                    }
                } catch (Throwable th) {
                    cat.warn("Enabling of SDH admin status failed", th);
                }

                //Send refresh relation queries on sdh ports.
                refreshRelations(MOIDUtil.getIndexPart(moid));
                refreshRelations(MOIDUtil.getIndexPart(protMoid));

                //call any dccs
                callDccChannels();
                // Emptying the map is what tells getAttributes and getProtectionSlotAndPort to
                // read from the resource from now on.
                cleanUp();

                return retval;
            } else {
                // Without a protecting slot/port in the request, the values are only staged
                // locally and the input list is returned.
                return setLocalAttributes(attributes);
            }
        }
    }

    /**
     * This queries SDH MBeans on this resource, filtered by CONTEXT_FILTER when an index is given.
     * It goes on only if exactly one MOID matches. It then runs a parent-to-child AXXRelation
     * query from that MBean through the management server, and the returned list is not used.
     */
    private void refreshRelations(String sdh_port_idx) {
        QueryPathElement[] instance_query = new QueryPathElement[1];
        QueryPathElement qp1 = new QueryPathElement();

        qp1.setElementMOID(new MOID(SDH_CLASS, null, moid.getResourceId()));

        if ((sdh_port_idx != null) && (sdh_port_idx.length() > 0)) {
            AttributeList filter = new AttributeList();

            filter.add("CONTEXT_FILTER", sdh_port_idx);
            qp1.setAttributeList(filter);
        }

        instance_query[0] = qp1;

        MOID parent = null;
        MOIDList ml = resource.queryMBeans(new QueryPath(instance_query));

        if ((ml != null) && (ml.size() == 1)) {
            parent = ml.getMOID(0);
        }

        if (parent != null) {
            QueryPathElement[] paths = new QueryPathElement[2];

            paths[0] = new QueryPathElement("AXXRelation", "parent", "child", parent, null);
            paths[1] = new AnyElement();
            context.getManagementServer().queryMBeans(new QueryPath(paths));
        }
    }

    /**
     * Candidates are the slot/ports of the same slot pair as the working port, other than the
     * working port itself. A candidate is dropped if it is held by a present remote module or if
     * any of its rows fails the rate, protection-status or structure check.
     */
    public AxxStringEnum getProtectionSlotAndPort() {
        //the following allowed slot and ports are valid according to MSP configuration rules
        //slot 1 and 2 can choose ports from slot 1 and 2
        //slot 3 and 4 can choose ports from slot 3 and 4
        TreeSet sortedSlotPorts = new TreeSet();
        AxxStringEnum validSlotPorts = new AxxStringEnum();
        AxxStringEnumConstraint items = new AxxStringEnumConstraint(ATTR_PROTECTIONSLOTPORT);
        int currentSdhRate = ((Integer) resource.getAttribute(moid, ATTR_SDHRATE)).intValue();
        // The AUG4 table is used only when the feature is enabled and the current SDH rate is not
        // 1. Otherwise the AUG1 table is read.
        boolean aug4Check = resource.getFeatures(false).isEnabled(FEAT_AUG4);

        if (aug4Check) {
            aug4Check = (currentSdhRate != 1);
        }

        SnmpTable indexTable = readAugTable(aug4Check);

        // An empty structure table gives the SNA enum, with no candidates.
        if (indexTable.getRowCount() > 0) {
            int workingSlot = 0;
            int workingPort = 0;

            if (!localMapInited) {
                initLocalMap();
            }

            if (localMap.isEmpty()) {
                workingSlot = ((Integer) resource.getAttribute(moid, ATTR_WORKINGSLOT)).intValue();
                workingPort = ((Integer) resource.getAttribute(moid, ATTR_WORKINGPORT)).intValue();
            } else {
                workingSlot = ((Long) localMap.get(ATTR_WORKINGSLOT)).intValue();
                workingPort = ((Long) localMap.get(ATTR_WORKINGPORT)).intValue();
            }

            ArrayList indexHolder = new ArrayList();
            String match1;
            String match2;

            // Working slots 1 and 2 select the pair "1"/"2". Any other slot, including the default
            // 0, selects "3"/"4".
            switch (workingSlot) {
            case 1:
            case 2:
                match1 = "1";
                match2 = "2";

                break;

            default:
                match1 = "3";
                match2 = "4";

                break;
            }

            String myIndex = workingSlot + "." + workingPort;

            for (int i = 0; i < indexTable.getRowCount(); i++) {
                String index = (String) indexTable.getValueAt(i, 0);

                //Only add index if it is in the matching slot pair but not the working port
                if ((index.startsWith(match1) || index.startsWith(match2)) &&
                    !index.startsWith(myIndex)) {
                    indexHolder.add(index);
                    sortedSlotPorts.add(index.substring(0, 3));
                }
            }

            //if remotemodules are supported, exclude the slot/ports of present remote modules
            if (resource.getFeatures(false).isEnabled("remotemodules")) {
                SnmpTable remoteTable = readRemoteModuleTable();

                for (int i = 0; i < remoteTable.getRowCount(); i++) {
                    String index = (String) remoteTable.getValueAt(i, 0);

                    sortedSlotPorts.remove(index.substring(0, 3));
                }
            }

            // Each row is checked on its own, and one failing row removes its slot/port for all
            // later rows. The contains test skips ports already removed, so their remaining rows
            // are not read.
            for (int i = 0; i < indexHolder.size(); i++) {
                boolean keep = false;
                String index = (String) indexHolder.get(i);
                String slotPort = index.substring(0, 3);

                if (sortedSlotPorts.contains(slotPort)) {
                    Integer sdhRate = readSdhRate(slotPort);

                    //only keep ports with the same sdh rate, available for protection and with AUG structure 1
                    if (currentSdhRate == sdhRate.intValue()) {
                        Integer mspStat = readMspProtectionStatus(slotPort);

                        if (mspStat.intValue() == 1) {
                            // The structure is read with the full row index, not just the
                            // slot/port, because it is a per-row value.
                            Integer statVal = readAugStructure(aug4Check, index);

                            if (statVal.intValue() == 1) {
                                keep = true;
                            }
                        }
                    }

                    if (!keep) {
                        sortedSlotPorts.remove(slotPort);
                    }
                }
            }

            Iterator iter = sortedSlotPorts.iterator();

            while (iter.hasNext()) {
                String next = (String) iter.next();

                items.addValue(next, next, null);
            }

            // With at least one candidate, the constraint is attached. Otherwise the SNA enum
            // replaces the result.
            if (items.getLabels().length > 0) {
                validSlotPorts.setDynamicConstraint(items);

                if (!localMapInited) {
                    initLocalMap();
                }

                //an empty local map means the MO is committed, so the current protecting
                //slot and port is read from the resource. Otherwise 0.0 is offered as no selection.
                if (localMap.isEmpty()) {
                    Integer slot = (Integer) resource.getAttribute(moid, ATTR_PROTECTIONSLOT);
                    Integer port = (Integer) resource.getAttribute(moid, ATTR_PROTECTIONPORT);

                    // The current pair is shown as slot.port, for example "2.1". This branch does
                    // not add "0.0".
                    validSlotPorts.setValue(slot + "." + port);
                } else {
                    items.addValue("0.0", "<None selected>", null);
                    validSlotPorts.setValue("0.0");
                }
            } else {
                validSlotPorts = new AxxStringEnum(ENUM_SNA);
            }

            return validSlotPorts;
        } else {
            return new AxxStringEnum(ENUM_SNA);
        }
    }

    /**
     * Without the axxedge_1_1 feature an empty table is returned, so no slot/port is removed for
     * remote modules.
     */
    protected SnmpTable readRemoteModuleTable() {
        if (resource.getFeatures(false).isEnabled("axxedge_1_1")) {
            return ((SnmpResource) resource).getAdapter().getIndexTable("axx10DeviceModuleEntry", null);
        } else {
            return new SnmpTable();
        }
    }

    /**
     * The flag selects between the AUG4 and AUG1 index tables, matching the choice in
     * getProtectionSlotAndPort.
     */
    protected SnmpTable readAugTable(boolean readAug4) {
        String structureTable;

        structureTable = readAug4 ? AUG4_TABLE : AUG1_TABLE;

        return ((SnmpResource) resource).getAdapter().getIndexTable(structureTable, null);
    }

    /**
     * The OID is the prefix plus slot.port; for example, "2.1" is appended after
     * "axxEdgeSdhPortRate.".
     */
    protected Integer readSdhRate(String sp) {
        return (Integer) ((SnmpResource) resource).getAdapter().getAttribute(SDH_RATE + sp, true, null);
    }

    /**
     * The protection status is read per slot.port. Only the value 1 lets a port stay a candidate.
     */
    protected Integer readMspProtectionStatus(String sp) {
        return (Integer) ((SnmpResource) resource).getAdapter().getAttribute(MSP_PROTECT + sp, true, null);
    }

    /**
     * The given index is appended whole, so every structure row of a port is read separately.
     */
    protected Integer readAugStructure(boolean readAug4, String spcbklm) {
        String structurePoint;

        structurePoint = readAug4 ? AUG4_STRUCT : AUG1_STRUCT;

        return (Integer) ((SnmpResource) resource).getAdapter().getAttribute(structurePoint + spcbklm,
                                                                             true, null);
    }

    /**
     * This uses the object id's toString, then keeps the text after ':'. For example, "3.2" gives
     * DCC MOIDs "dccR:3.2.1" and "dccM:3.2.2".
     */
    protected void callDccChannels() {
        String slotPort = moid.getObjectId().toString();

        slotPort = slotPort.substring(slotPort.indexOf(":") + 1);

        MOID dccR_query = new MOID("no.dravivio.im.AXXEDGE.sdh.DCC", "dccR:" + slotPort + ".1",
                                   moid.getResourceId());
        MOID dccM_query = new MOID("no.dravivio.im.AXXEDGE.sdh.DCC", "dccM:" + slotPort + ".2",
                                   moid.getResourceId());

        queryAndCall(dccR_query);
        queryAndCall(dccM_query);
    }

    /**
     * It reads PppEncapsulation of the first matching DCC MBean through the management server and
     * discards the value. Any exception is logged, so a failure never stops the MSP creation.
     */
    private void queryAndCall(MOID q) {
        try {
            MOIDList dccList = resource.queryMBeans(q);

            if (dccList.size() > 0) {
                //use context to go via managementserver
                context.getManagementServer().getAttribute(dccList.getMOID(0), ATTR_PPPENCAP);
            }
        } catch (Exception ex) {
            cat.error("Unable to invoke MSP/PPP consistency check.", ex);
        }
    }

    /**
     * Each attribute is stored under its name. Values must be Long, AxxEnum or AxxStringEnum,
     * since any other type reaches the AxxStringEnum cast and raises ClassCastException.
     */
    private AttributeList setLocalAttributes(AttributeList attributes) {
        if (!localMapInited) {
            initLocalMap();
        }

        Iterator iter = attributes.iterator();

        while (iter.hasNext()) {
            Attribute att = (Attribute) iter.next();

            if (att.getValue() instanceof Long) {
                localMap.put(att.getName(), (Long) att.getValue());
            } else if (att.getValue() instanceof AxxEnum) {
                localMap.put(att.getName(), (AxxEnum) att.getValue());
            } else {
                localMap.put(att.getName(), (AxxStringEnum) att.getValue());
            }
        }

        return attributes;
    }

    /**
     * It returns false when the request has no ProtectionSlotAndPort. It throws an
     * OperationException listing the errors when the pair is invalid, and otherwise stores the
     * whole request and returns true.
     */
    private boolean validateAttributes(AttributeList attributes) {
        StringBuffer errorMessage = new StringBuffer();

        if (!localMapInited) {
            initLocalMap();
        }

        int workingSlot = ((Long) localMap.get(ATTR_WORKINGSLOT)).intValue();
        int workingPort = ((Long) localMap.get(ATTR_WORKINGPORT)).intValue();

        //If a previous protecting slot and port exsists then make sure it exsists in attributes
        //else get the information from the current attributes set.
        Object sp = localMap.get(ATTR_PROTECTIONSLOTPORT);
        int protectSlot = 0;
        int protectPort = 0;
        String slotPort = "";

        // A staged pair other than "0.0" or "NA" is parsed first, but a request that carries the
        // attribute overwrites protectSlot and protectPort below.
        if (sp != null) {
            slotPort = (String) ((AxxStringEnum) sp).getValue();

            if ((slotPort != null) && !slotPort.equals("0.0") && !slotPort.equals("NA")) {
                String slot = slotPort.substring(0, 1);
                String port = slotPort.substring(2);

                protectSlot = Integer.parseInt(slot);
                protectPort = Integer.parseInt(port);
            }

            slotPort = "";
        }

        // The requested pair is parsed as char 0 for the slot and from index 2 for the port. For
        // example, with working 1.1, "2.1" passes, "1.1" is rejected as equal, and "3.1" fails
        // with "Protecting slot must be 1 or 2".
        Attribute slotP = attributes.getAttribute(ATTR_PROTECTIONSLOTPORT);

        if (slotP != null) {
            slotPort = (String) ((AxxStringEnum) slotP.getValue()).getValue();

            String slot = slotPort.substring(0, 1);
            String port = slotPort.substring(2);

            protectSlot = Integer.parseInt(slot);
            protectPort = Integer.parseInt(port);

            //protecting slot/port must differ from working and be in the same slot pair
            if ((workingSlot == protectSlot) && (workingPort == protectPort)) {
                errorMessage.append("  Working slot/port is equal to protecting slot/port.\n");
            } else if (workingSlot != protectSlot) {
                switch (workingSlot) {
                case 1:
                case 2:

                    if ((protectSlot < 1) || (protectSlot > 2)) {
                        errorMessage.append(" Protecting slot must be 1 or 2.\n");
                    }

                    break;

                case 3:
                case 4:

                    if ((protectSlot < 3) || (protectSlot > 4)) {
                        errorMessage.append(" Protecting slot must be 3 or 4.\n");
                    }

                    break;
                }
            }

            // All messages are collected and thrown together, and nothing is stored in the map
            // when validation fails.
            if (errorMessage.length() != 0) {
                errorMessage.insert(0, "Invalid MSP attribues:\n\n");
                throw new OperationException(errorMessage.toString());
            }

            // On success the whole request, including ProtectionSlotAndPort, goes into localMap,
            // where setAttributes reads it for the create.
            setLocalAttributes(attributes);

            return true;
        } else {
            return false;
        }
    }

    public void deleteMSP() {
    }

    /**
     * It reports the committed flag as currently tracked by this MBean.
     */
    public boolean comitted() {
        return committed;
    }
}
