/*
 * Implements the device-specific Ethernet services handler. It creates services and UNIs as table
 * rows, lists UNIs while registering each one with the management server, clears counters, and
 * gathers per-port settings that decide whether a port may carry a UNI. The port checks turn a
 * port's slot and port index into a flat index, (slot-1)*16+port. They then read the LANX
 * settings, LAG port, provider VLAN and "ghost" UNI objects at that index. Several resolvers
 * return fixed values instead of reading the resource.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.ArrayList;
import java.util.HashMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

import org.apache.commons.collections.Closure;

public class EthernetServicesHandler extends no.dravivio.im.tech.es.EthernetServicesHandler {
    private static Logger log = Logger.getLogger();

    /**
     * These are the class names and id prefixes of the per-port objects. Each object id is built
     * as prefix + ":" + the flat port index.
     */
    private String LANXSETTINGS = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings";
    private String LANXSETTINGS_OID = "Settings.lanx";
    private String LAGPORT = "no.dravivio.im.AXXEDGE.device.LinkAggregationPort";
    private String LAGPORT_OID = "dot3adAggPortEntry";
    private String PROVIDERVLAN = "no.dravivio.im.AXXEDGE.ethernet.ProviderVlan";
    private String PROVIDERVLAN_OID = "ProviderVlan.lanx";
    private String EN_FLOW_CONTROL = "no.dravivio.im.AXXEDGE.ethernet.LANX:FlowControl";
    private static final String ATTR_EXPMOD = "ExpectedModule";

    /**
     * These codes are stored under "ErrorMessage" by resolvePortSettings, one code for each reason
     * a port is rejected.
     */
    protected static final Integer PORT_SETTING_HALF_DUPLEX = new Integer(1);
    protected static final Integer PORT_SETTING_LAG_MEMBER = new Integer(2);
    protected static final Integer PORT_SETTING_QinQ_ENABLED = new Integer(3);
    protected static final Integer PORT_SETTING_FLOWCONTROL = new Integer(4);
    protected static final Integer PORT_SETTING_PTNL_ENABLED = new Integer(5);
    protected static final Integer PORT_SETTINGS_NA = new Integer(999);

    private static final String ATTR_AUTONEG = "AutoNegotiation";
    private static final String ATTR_DUPLEXCONTROL = "DuplexControl";
    private static final String ATTR_PORTSPEED = "PortSpeedControl";

    /**
     * These constraint names select the operating-mode enum: the first for non-GE ports and the GE
     * variant for gigabit ports.
     */
    private static final String ENUM_OPERATING_MODE = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:OperatingMode";
    private static final String ENUM_OPERATING_MODE_GE = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:OperatingModeGE";

    public EthernetServicesHandler(MBeanInfo info) {
        super(info);
    }

    protected void initFeatures() {
        // Overrides the base initialisation so that the inherited features value is zero for this
        // handler.
        features = 0;
    }

    public void setClearCounters(AxxEnum val) {
        try {
            // Looks up the single object of this handler class on the same resource and passes it,
            // with this object's id, to ClearPMUtil. Any failure is logged and the setter returns
            // normally.
            MOID lookup = new MOID(EthernetServicesHandler.class.getName(), null, moid.getResourceId());
            MOID rc = IMLookup.queryOne(lookup);

            ClearPMUtil.doClearCounters(context.getManagementServer(), resource, rc, moid);
        } catch (Exception ex) {
            log.error("setClearCounters", ex);
        }
    }

    // Collects the port settings relevant for creating a UNI and reports
    // the first setting that prevents it as "ErrorMessage".
    public AttributeList resolvePortSettings(MOID lanxport) {
        boolean error_added = false;
        AttributeList rc = new AttributeList();
        // PortType
        Integer pm = (Integer) resource.getAttribute(lanxport, "Layer");
        // The enum starts at value 0. For Layer 1 or 2 it is narrowed to the matching value only,
        // so a caller can offer nothing else. Other Layer values keep the full set at value 0.
        AxxEnum ul = new AxxEnum(0, "UNI_LAYER", getContainerId());
        if(pm.intValue() == 1 || pm.intValue() == 2) {
            int keep_enum_value = (pm.intValue() == 1)?1:2;
            // The loop walks a cloned constraint's value set while it removes entries from the
            // enum's own constraint, so the removals do not disturb the array being iterated.
            // Layer must be non-null here.
            AxxEnumConstraint enumConstr = (AxxEnumConstraint)ul.getConstraint().clone();
            for(int i=0; i < enumConstr.getAxxValueSet().length; i++) {
                AxxEnum next_v = enumConstr.getAxxValueSet()[i];
                if(next_v.value() != keep_enum_value) {
                    ((AxxEnumConstraint)ul.getConstraint()).removeValue(next_v.value());
                }
            }
            ul.setValue(keep_enum_value);
        }
        rc.add("UniLayer", ul);

        // Slot and port come from index positions 1 and 2. For example, slot 2, port 3 gives
        // (2-1)*16+3 = 19, so the settings id is "Settings.lanx:19". The indexes stay distinct
        // only while port is within 1..16.
        int s = MOIDUtil.parseIntIndexAt(lanxport, 1);
        int p = MOIDUtil.parseIntIndexAt(lanxport, 2);
        int idx = (s-1)*16+p;
        
        MOID lanxSettings = new MOID(LANXSETTINGS, LANXSETTINGS_OID+":"+idx, moid.getResourceId());
        AxxEnum operMode = resolveOperatingMode(lanxport, lanxSettings);
        // FlowControl_BackPressure must be present, or unboxing throws. Its value is shown as a
        // FlowControl label and checked below.
        Integer fc_bp = (Integer) resourceGetAttribute(lanxSettings, "FlowControl_BackPressure");
        AxxEnum fc = new AxxEnum(fc_bp.intValue(), EN_FLOW_CONTROL, getContainerId());

        rc.add("PortSpeed", operMode.getLabel());
        rc.add("FlowControl", fc.getLabel());
        // resolveOperatingMode builds 200 + speed*10 + duplex, so 212 and 222 are speed 1 or 2
        // with duplex value 2. The GE mode 231 and the autonegotiation mode 1 always pass this
        // check.
        if(operMode.value() == 212 || operMode.value() == 222) {
            // Half duplex operating mode is not allowed
            rc.add("ErrorMessage", PORT_SETTING_HALF_DUPLEX);
            error_added = true;
        } else {
            // Check flow control setting
            if(fc.value() != 2) {
                rc.add("ErrorMessage", PORT_SETTING_FLOWCONTROL);
                error_added = true;
            }
        }

        // Each later check runs only while no error has been recorded, so at most one ErrorMessage
        // is added. checkLAG lets a subclass skip the LAG test.
        if(!error_added && checkLAG()) {
            // Check for LAG membership
            MOID lagPort = new MOID(LAGPORT, LAGPORT_OID+":"+idx, moid.getResourceId());
            Integer aak = (Integer) resourceGetAttribute(lagPort, "ActorAdminKey");
            // A missing ActorAdminKey passes. A non-zero key marks the port as a member of a link
            // aggregation group.
            if(aak != null) {
                if(aak.intValue() != 0) {
                    // Port is member of LAG
                    rc.add("ErrorMessage", PORT_SETTING_LAG_MEMBER);
                    error_added = true;
                }
            }
        }

        if(!error_added ) {
            // Check for QinQ tag
            MOID lagPort = new MOID(PROVIDERVLAN, PROVIDERVLAN_OID+":"+idx, moid.getResourceId());
            Integer pt = (Integer) resourceGetAttribute(lagPort, "ProviderTags");
            if(pt != null) {
                if(pt.intValue() != 2) {
                    rc.add("ErrorMessage", PORT_SETTING_QinQ_ENABLED);
                    error_added = true;
                }
            }
            if(!error_added) {
                Integer tnl = (Integer) resourceGetAttribute(lagPort, "ProtocolTunneling");
                if(tnl != null) {
                    if(tnl.intValue() != 2) {
                        rc.add("ErrorMessage", PORT_SETTING_PTNL_ENABLED);
                        error_added = true;
                    }
                }
            }
        }

        // Get DefaultPortpriority and add it to AL
        MOID uniFakeMoid = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "ghost:" + idx, moid.getResourceId());
        Integer val = (Integer) resourceGetAttribute(uniFakeMoid, "DefaultPortPriority");
        rc.add("DefaultPortPriority", new AxxEnum(val.intValue() + 1, "IEEE_PRIORITY", getContainerId()));

        return rc;
    }

    /**
     * Builds one list per port holding Id, Type (GE or FE) and Mode. Mode is L1 for Layer 1 and L2
     * for any other value. The GE test is cached per slot, so later ports in a slot reuse the
     * first port's answer. A failed test counts as FE and is not cached, so it is retried for the
     * next port in that slot.
     */
    public AxxIterator resolvePortTypes(MOID[] lanxports) {
        ArrayList holder = new ArrayList();
        HashMap isGeMap = new HashMap();
        for (int i = 0; i < lanxports.length; i++) {
            Boolean isGe = null;
            int slotNr = MOIDUtil.parseIntIndexAt(lanxports[i], 1);
            isGe = (Boolean) isGeMap.get("SLOT_" + slotNr);
            if (isGe == null) {
                try {
                    boolean b = isGE(lanxports[i]);
                    isGe = b ? Boolean.TRUE : Boolean.FALSE;
                    isGeMap.put("SLOT_" + slotNr, isGe);
                } catch (Exception e) {
                    log.error("resolvePortTypes", e);
                    isGe = Boolean.FALSE;
                }
            }
            // Layer must be present, or unboxing throws and ends the whole listing.
            Integer pm = (Integer) resource.getAttribute(lanxports[i], "Layer");
            AttributeList l = new AttributeList();
            l.add("Id", lanxports[i]);
            l.add("Type", (isGe.booleanValue()) ? "GE" : "FE");
            l.add("Mode", (pm.intValue() == 1) ? "L1" : "L2");
            holder.add(l);
        }
        return new AxxIteratorWrapper(holder);
    }


    /**
     * GE ports always report mode 231 of the GE enum. Otherwise AutoNegotiation value 1 gives mode
     * 1, and a fixed port gives 200 + speed*10 + duplex. For example, speed 1 with duplex 2 gives
     * 212. Each attribute read here must be non-null.
     */
    private AxxEnum resolveOperatingMode(MOID lxport, MOID lxsettings) {
        if (isGE(lxport)) {
            // GE
            return new AxxEnum(231, ENUM_OPERATING_MODE_GE, getContainerId());
        } else {
            int opermode = 0;
            Integer autoneg = (Integer) resource.getAttribute(lxsettings, ATTR_AUTONEG);

            if (autoneg.intValue() == 1) {
                // Autoneg
                return new AxxEnum(1, ENUM_OPERATING_MODE, getContainerId());
            } else {
                // Fixed port
                Integer duplex = (Integer) resource.getAttribute(lxsettings, ATTR_DUPLEXCONTROL);
                Integer speed = (Integer) resource.getAttribute(lxsettings, ATTR_PORTSPEED);
                opermode = 200 + speed.intValue() * 10 + duplex.intValue();

                return new AxxEnum(opermode, ENUM_OPERATING_MODE, getContainerId());
            }
        }
    }

    /**
     * A port counts as GE when its ExpectedModule matches one of the four gigabit module types in
     * IMC. A missing value counts as non-GE instead of failing.
     */
    private boolean isGE(MOID port) {
        Integer modType = (Integer) resource.getAttribute(port, ATTR_EXPMOD);
        if (modType == null) {
            // no expected module known
            return false;
        } else {
            if (modType.intValue() == IMC.EV_MODULETYPE__2xGE_SMAP ||
                    modType.intValue() == IMC.EV_MODULETYPE__1xGE ||
                    modType.intValue() == IMC.EV_MODULETYPE__2xGE ||
                    modType.intValue() == IMC.EV_MODULETYPE__CONNECT_1xGE_L1_SMAP) {
                return true; //Gigabit module
            } else {
                return false; // Not a Gigabit module present
            }
        }
    }


    /**
     * Return the Encapsulation value of the first FCP whose index
     * starts with the index of the given UNI. If no such FCP is found
     * the NA enum is returned; null on failure.
     */
    public AxxEnum resolveCurrentFCPEncapsulation(MOID uni) {
        AxxIterator iter = null;
        try {
            String uni_idx = MOIDUtil.getIndexPart(uni);
            String[] attNames = new String[]{"Encapsulation"};
            iter =
                    resource.getIterator("no.dravivio.im.AXXEDGE.es.FlowControlPoint",
                            null,
                            null,
                            attNames);
            AxxEnum rc = null;
            // Reads FCPs in batches of 25 and stops at the first match. The trailing dot keeps UNI
            // "1.3" from matching FCP "1.37.2" while still matching "1.3.7".
            while (iter.hasNext() && rc == null) {
                Object[] next_n = iter.next_n(25);
                for (int i = 0; i < next_n.length && rc == null; i++) {
                    AttributeList ls = (AttributeList) next_n[i];
                    MOID fcp_moid = (MOID) ls.getValue("Id");
                    String fcp_idx = MOIDUtil.getIndexPart(fcp_moid);
                    // FCP belongs to the given UNI
                    if (fcp_idx.startsWith(uni_idx + ".")) {
                        Integer encap_val = (Integer) ls.getValue(attNames[0]);
                        rc = new AxxEnum(encap_val.intValue());
                    }
                }
            }
            // The iterator is closed here on the normal path. The catch block closes it on the
            // failure path and logs, rather than rethrowing, any error from that close.
            iter.close();
            if (rc != null ) {
                return rc;
            } else {
                return new AxxEnum("NAEnum", getContainerId());
            }
        } catch (Exception ex) {
            if (iter != null) {
                try {
                    iter.close();
                } catch (Exception ce) {
                    log.error("resolveCurrentFCPEncapsulation close", ce);
                }
            }
            log.error("resolveCurrentFCPEncapsulation failed. Returning null.", ex);
            return null;
        }
    }

    /**
     * Always reports zero free rate limiters without reading the resource.
     */
    public Integer resolveFreeRateLimiters(MOID uni) {
        return new Integer(0);
    }

    /**
     * Subclasses can return false to skip the LAG membership check in resolvePortSettings.
     */
    protected boolean checkLAG() {
        return true;
    }
    public AxxEnum getClearCounters() {
        return new AxxEnum("CLEAR_COUNTERS", getContainerId());
    }

    /**
     * The target table's id is read from this object's EthernetServiceView attribute. The new row
     * gets the service type and description, and its id is returned.
     */
    public MOID createEthernetService(AxxEnum serviceType, String serviceDescr) {
        MOID tableMoid = (MOID)resourceGetAttribute(moid, "EthernetServiceView");
        AttributeList attList = new AttributeList();
        attList.add("ServiceType", serviceType);
        attList.add("ServiceDescription", serviceDescr);
        MOID newService = resource.addRow(tableMoid, attList, "no.dravivio.im.AXXEDGE.es.EthernetService");
        return newService;
    }

    /**
     * Accepts every source without preparing anything.
     */
    public boolean prepareUNISource(MOID uniSrc, AttributeList prepAtts) {
        return true;
    }

    /**
     * Unlike createEthernetService, this passes the new UNI row to create before returning it.
     */
    public MOID createUNI(AttributeList createAtts) {
        MOID tableMoid = (MOID)resourceGetAttribute(moid, "UNI");
        MOID newUNI = resource.addRow(tableMoid, createAtts, "no.dravivio.im.AXXEDGE.es.UNI");
        create(newUNI);
        return newUNI;
    }

    public AxxIterator queryAllUNIs() {
        String[] uniAtts = {"UniName", "PortType", "Layer", "NoOfConfiguredEVCs", "MaxNumberOfEVCs"};
        AxxIterator iter = resource.getIterator("no.dravivio.im.AXXEDGE.es.UNI", null, null, uniAtts);
        // The closure receives each UNI attribute list and registers its Id with the management
        // server. An already registered id is ignored, and other failures are printed rather than
        // thrown.
        return new AxxIteratorWrapper(iter, new Closure(){
            public void execute(Object arg) {
                AttributeList list = (AttributeList)arg;
                MOID id = (MOID)list.getValue("Id");
                if(id != null) {
                    try {
                        context.getManagementServer().create(id, null, null);
                    } catch (InstanceAlreadyExistsException iaee) {
                        // just ignore
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fills the first three requested names, in order, with the fixed values 2, false and "v1".
     * Fewer than three names raises ArrayIndexOutOfBoundsException.
     */
    public AttributeList resolveSystemSettings(String[] sysatts) {
        AttributeList rc = new AttributeList();
        rc.add(sysatts[0], new Integer(2));
        rc.add(sysatts[1], Boolean.FALSE);
        rc.add(sysatts[2], "v1");

        return rc;
    }

    public void deleteUnUsedPrivateProfiles() {
        throw new UnsupportedOperationException("Not implemented");
    }
}
