/*
 * Lists the cross-connects (XCs) of one network element as attribute lists, and adds synthetic
 * "potential" WAN mappings for VCG ports that have no real XC yet. query reads the optional
 * PortSet, TpSet and LayerSet values from the where clause, reads expected modules for slots 1 to
 * 4, and gathers real XCs through allXcs. allXcs uses one bulk load or, failing that, one SNMP
 * read per layer plus the DAD and DC handlers. The gathered XCs are wrapped with
 * AllXcFilterPredicate and MBeanCreateClosure, then handed to AllXcIterator. AllXcIterator returns
 * all real XCs first and then the potential mappings, dropping each potential whose key matches a
 * real XC already returned.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;

import org.apache.commons.collections.Predicate;

public class AllXcHandler extends AbstractXcTypeHandler {

    public static final String PRMKEY_TABLE_OID = "TABLE_OID";
    public static final String PRMKEY_TABLE_COLS = "TABLE_COLS";
    public static final String PRMKEY_XC_CONTEXT = "XC_CONTEXT";
    public static final String PRMKEY_XC_LAYER = "XC_LAYER";
    public static final String PRMKEY_XC_BASEOID = "XC_BASEOID";
    public static final String PRMKEY_SLOT_CLASS = "SLOT_CLASS";
    public static final String PRMKEY_LANX_CLASS = "LANX_CLASS";
    public static final String PRMKEY_WANX_CLASS = "WANX_CLASS";
    public static final String PRMKEY_OLDXCF_CLASS = "OLDXCF_CLASS";

    /**
     * Zero termination point used as the B and Protection end of every potential WAN mapping.
     */
    private static final SPCBKLM zeroSPCBKLM = new SPCBKLM("0/0/0.0.0.0.0");

    /**
     * Column suffixes; initConfig joins each one to the config prefix and table name, so each
     * layer gets one table column per entry, in this order.
     */
    private static String[] ppColNames = {
            "ASlotNumber",
            "APortNumber",
            "ACBKLM",
            "BSlotNumber",
            "BPortNumber",
            "BCBKLM",
            "Description",
            "Direction",
            "Termination",
            "MemberOf",
            "ProtectedTp",
            "ProtectionTpSlotNumber",
            "ProtectionTpPortNumber",
            "ProtectionTpCBKLM"
    };

    private static Logger log = Logger.getLogger();

    private MBeanContext context = null;

    /**
     * Maps a layer number (Integer 1 to 4) to that layer's parameter map; built once in the
     * constructor and only read afterwards.
     */
    protected Map CONFIG_MAP = null;

    AllXcLoader loader = new AllXcLoader();

    public AllXcHandler(MBeanContext ctx) {
        super();
        context = ctx;
        // initConfig calls the overridable configPrefix during construction, so an override must
        // not depend on instance fields of a subclass, which are not yet set at that point.
        CONFIG_MAP = initConfig();
    }

protected String configPrefix() {
	return "axxEdgeSdhXc";
}
    /**
     *
     * @return map from slot number to expected module id (encoded as an <code>Integer</code>)
     */
    protected Map<Integer, Integer> slotConfig(ManagedResource res) {
        // The result always holds keys 1 to 4; a slot whose ExpectedModule lookup throws
        // RemoteException or EnvironmentException maps to null.
        Map<Integer, Integer> cfg = new HashMap<>();

        for (int i = 1; i <= 4; i++) {
            MOID slotMoid = new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:" + i, res.getRID());

            Integer moduleId = null;
            try {
                moduleId = (Integer)res.getAttribute(slotMoid, "ExpectedModule");
            } catch (RemoteException re) {
            } catch (EnvironmentException ee) {
            }
            cfg.put(new Integer(i), moduleId);
        }
        return cfg;
    }

    /**
     *
     * @return map of layer to generic type handler config params (encoded as <code>Object</code>s)
     */
    protected Map<Integer, Map<String, Object>> initConfig() {
        Map<Integer, Map<String, Object>> cfg = new HashMap<>();
        String prefix = configPrefix();

        // layers and tableNames are parallel arrays: layer 4 uses Au44cVc44c, 3 uses Au4Vc4, 2
        // uses Tu3Vc3 and 1 uses Tu12Vc12.
        int layers[] = { 4, 3, 2, 1 };
        String[] tableNames = {"Au44cVc44c", "Au4Vc4", "Tu3Vc3", "Tu12Vc12" };
        for (int i = 0; i < layers.length; i++) {
            Map<String, Object> prmsMap = new HashMap<>();

            prmsMap.put(PRMKEY_XC_CONTEXT, "<" + tableNames[i] + ">");
            prmsMap.put(PRMKEY_XC_LAYER, new AxxEnum(layers[i], "LayerRate"));

            // With the default prefix, layer 3 gets table OID "axxEdgeSdhXcAu4Vc4Entry", base OID
            // "axxEdgeSdhXcAu4Vc4" and columns such as "axxEdgeSdhXcAu4Vc4ASlotNumber".
            prmsMap.put(PRMKEY_TABLE_OID, prefix + tableNames[i] + "Entry");
            prmsMap.put(PRMKEY_XC_BASEOID, prefix + tableNames[i]);

            String tableCols[] = new String[ppColNames.length];
            for (int j = 0; j < tableCols.length; j++) {
                tableCols[j] = prefix + tableNames[i] + ppColNames[j];
            }
            prmsMap.put(PRMKEY_TABLE_COLS, tableCols);

            cfg.put(new Integer(layers[i]), prmsMap);
        }

        return cfg;
    }

    public AxxIterator query(String[] select, IWhere where) {
        MOIDList portSet = null;
        MOIDList tpSet = null;
        List layerSet = null;
        // A null where clause leaves all three filters null, so nothing is filtered out; when
        // given, where must be an AttributeList.
        if (where != null) {
            portSet = (MOIDList)((AttributeList)where).getValue("PortSet");
            tpSet = (MOIDList)((AttributeList)where).getValue("TpSet");
            layerSet = (List)((AttributeList)where).getValue("LayerSet");
        }

        // Slot config is read again on every query, so module changes are picked up; the same map
        // is used by the loaders and by the potential-mapping code.
        Map slotCfg = slotConfig(context.getResource());

        // ++ Get all XCs
        AxxIterator allXcIterator = allXcs(layerSet, slotCfg);

        // ++ Filter

        allXcIterator = new AxxIteratorWrapper(allXcIterator,
                new AllXcFilterPredicate(portSet, tpSet, layerSet));

        // Potential WAN mappings are added later by AllXcIterator, so they skip both the filter
        // predicate and this closure; their layer, port and tp limits are applied in
        // generatePotentialWanMappings instead.
        allXcIterator = new AxxIteratorWrapper(allXcIterator, new MBeanCreateClosure(context));

        AllXcIterator allIter = new AllXcIterator(allXcIterator, portSet, tpSet, layerSet, slotCfg);

        return allIter;
    }

    /**
     * @param layerSet 4:vc44c 3:vc4 2:vc3 1:vc12
     */

    private AxxIterator allXcs(List layerSet, Map slotCfg) {
        // Sub-iterators are added in order; the bulk result, or else layers 4, 3, 2, 1, then DAD,
        // then DC.
        ChainedAxxIterator chain = new ChainedAxxIterator();

        Feature vc44c = context.getResource().getFeatures(true).getFeature("vc4-4c");
        Feature bulk = context.getResource().getFeatures(true).getFeature("bulktransfer");

        // ++ Bulk
        boolean BULKTRANSFER = false;
        // --> set to <code>true</code> if an <code>AxxIterator</code> was added to the chain.
        if (bulk != null && bulk.isEnabled()) {
            // A copy is taken so the old-fabric class entry is added under a String key without
            // changing the shared CONFIG_MAP, which keeps only Integer layer keys.
            Map configMap = new HashMap();
            configMap.putAll(CONFIG_MAP);
            configMap.put(PRMKEY_OLDXCF_CLASS, oldXcFabricClass());
            try {
                AxxIterator bxfIter = loader.bulkReadXcs(context, configMap, slotCfg);
                // A null iterator from the bulk loader counts as failure, like an
                // EnvironmentException, and leaves BULKTRANSFER false, so the SNMP path runs.
                if (bxfIter != null) {
                    BULKTRANSFER = true;
                    chain.add(bxfIter);
                }
            } catch (EnvironmentException re) {
                log.info("Will use SNMP to load 'all-xcs' for " + getResource().getUserLabel() +
                        ", due to " + re.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace for above INFO message.", re);
                }
            }
        }

        // ++ SNMP
        if (!BULKTRANSFER) {
	        // The VC4-4c layer is read only when the vc4-4c feature exists and is enabled; layers
	        // 3, 2 and 1 are always read on this path.
	        boolean vc44cSupport = vc44c != null && vc44c.isEnabled();
	        if (vc44cSupport) {
	            chain.add(readXCs(4, slotCfg, layerSet));
	        }

	        chain.add(readXCs(3, slotCfg, layerSet));
	        chain.add(readXCs(2, slotCfg, layerSet));
	        chain.add(readXCs(1, slotCfg, layerSet));

	        // getFabric must return a NewXCFabric, or this cast throws ClassCastException;
	        // handlers 5 and 3 are optional and skipped when the fabric returns null.
	        NewXCFabric fabric = (NewXCFabric)getFabric();

	        // AXXEDGE_DadXcHandler
	        DadXcHandler dadHandler = (DadXcHandler)fabric.findHandler(5);
	        if (dadHandler != null) {
                chain.add(dadHandler.querySnmp(null, -1));
	        }

	        // AXXEDGE_DcXcHandler
	        DcXcHandler dcHandler = (DcXcHandler)fabric.findHandler(3);
	        if (dcHandler != null) {
                chain.add(dcHandler.querySnmp(null, -1));
	        }
        }

        return chain;
    }

    @Override
    public AttributeList getAttributes(MOID moid, String[] attributes) {
        throw new UnsupportedOperationException("getAttributes...");
    }

    private AxxIterator readXCs(int layer, Map slotCfg, List layerSet) {
        // A non-empty layerSet must contain this layer as an AxxEnum value, otherwise nothing is
        // read for it.
        if ((layerSet != null) && (layerSet.size() > 0)) {
            if (!containsLayer(layerSet, layer)) {
                return new EmptyIterator();
            }
        }

        // Any exception from the loader is logged and turned into an empty iterator, so one
        // failing layer does not stop the other layers in the chain.
        try {
            Map prms = (Map)CONFIG_MAP.get(new Integer(layer));
            return loader.readXcs(context, false, prms, slotCfg, null);
        } catch (Exception ex) {
            log.error("readPPXC", ex);
        }

        return new EmptyIterator();
    }

    /**
     * Each element must be an AxxEnum, or the cast throws ClassCastException; it returns true on
     * the first element whose value equals layer.
     */
    private static boolean containsLayer(List layerSet, int layer) {
        Iterator iter = layerSet.iterator();
        while (iter.hasNext()) {
            if (((AxxEnum)iter.next()).value() == layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts an XC only if it passes every filter that is non-null and non-empty: layer, then
     * port, then termination point.
     */
    class AllXcFilterPredicate implements Predicate {

        /**
         * portAttNames and tpAttNames are the A, B and protection ends of an XC; a match on any
         * one end is enough.
         */
        private String[] portAttNames = new String[]{"AMOID", "BMOID", "ProtectionMOID"};
        private String[] tpAttNames = new String[]{"A", "B", "Protection"};

        private MOIDList portFilter = null;
        private ArrayList layerFilter = null;
        private ArrayList tpFilter = null;

        public AllXcFilterPredicate(MOIDList portFilter, MOIDList tpList, List layerEnums) {
            this.portFilter = portFilter;

            // Layer enums are stored as Integer values so that evaluate can use List.contains with
            // the XC's Layer value.
            if (layerEnums != null) {
                layerFilter = new ArrayList();
                Iterator iter = layerEnums.iterator();
                while (iter.hasNext()) {
                    AxxEnum element = (AxxEnum)iter.next();
                    layerFilter.add(new Integer(element.value()));
                }
            }

            //Pick out tpStrings
            if (tpList != null) {
                tpFilter = new ArrayList();
                Iterator iter = tpList.iterator();
                while (iter.hasNext()) {
                    MOID element = (MOID)iter.next();
                    String oidStr = element.getObjectId().getId();
                    // Keeps the text after the first ':' up to the first ".0" after it.
                    // For "tp:2.1.3.0.0" that is "2.1.3". If either is missing, the
                    // whole id is kept. The result is used as a prefix in evaluate.
                    int col = oidStr.indexOf(":");
                    int zero = (col != -1) ? oidStr.indexOf(".0", col) : -1;
                    if (col != -1 && zero != -1) {
                        oidStr = oidStr.substring(col + 1, zero);
                    }
                    tpFilter.add(oidStr);
                }
            }

        }

        public boolean evaluate(Object item) {
            AttributeList atts = (AttributeList)item;

            //Layer
            if (layerFilter != null && layerFilter.size() > 0) {
                // The item must carry a Layer AxxEnum whenever a layer filter is active.
                AxxEnum xcLayer = (AxxEnum)atts.getValue("Layer");
                if (layerFilter.contains(new Integer(xcLayer.value()))) {
                    //Same layer - OK
                } else {
                    return false;
                }
            }

            //Port
            if (portFilter != null && portFilter.size() > 0) {
                boolean foundMatch = false;
                // The loop stops at the first end whose MOID is in portFilter.
                for (int i = 0; i < portAttNames.length && !foundMatch; i++) {
                    MOID portMoid = (MOID)atts.getValue(portAttNames[i]);
                    if (portFilter.contains(portMoid)) {
                        foundMatch = true;
                    }
                }
                if (!foundMatch) {
                    return false;
                }
            }

            //check if any termination point match any of the tps
            if (tpFilter != null && tpFilter.size() > 0) {
                boolean foundMatch = false;
                for (int i = 0; i < tpAttNames.length && !foundMatch; i++) {
                    // Each of A, B and Protection must hold an SPCBKLM here; after "/" is replaced
                    // by "." the string is tested as starting with any stored tp prefix, for
                    // example "2/1/3.0.0" becomes "2.1.3.0.0" and matches prefix "2.1.3".
                    SPCBKLM tpSPCBKLM = (SPCBKLM)atts.getValue(tpAttNames[i]);
                    String tpOid = tpSPCBKLM.toString();

                    tpOid = tpOid.replaceAll("/", ".");
                    Iterator iter = tpFilter.iterator();
                    while (iter.hasNext()) {
                        String tpOidStart = (String)iter.next();
                        if (tpOid.startsWith(tpOidStart)) {
                            foundMatch = true;
                        }
                    }
                }
                if (!foundMatch) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Per-port values for building potential mappings, filled by getVCGPortSettings; if no case
     * there sets them, the defaults leave layer 1 with 0 channels, so no mappings are made.
     */
    class VCGPortSettings {
        private int layer = 1;
        private int wcSlotNr = 1;
        private int wcPortNr = 1;
        private int numChannels = 0;
        private boolean isBidir = true;
    }

    class AllXcIterator extends AbstractAxxIterator {

        /**
         * Maps an XC Id class name to the key prefix that generatePotentialWanMappingsForPort
         * uses, so updateWanMappings can rebuild the key of a real XC.
         */
        private Map<String,String> KEY_PREFIX = new HashMap<String, String>();

        private AxxIterator realXcs = null;
        private Map potentialWanMappings = null;

        /**
         * Created lazily once realXcs is used up; potentialHandled records that the switch to
         * potential mappings has been made.
         */
        private AxxIterator potentialIter = null;
        private boolean potentialHandled = false;

        public AllXcIterator(AxxIterator realXcs, MOIDList portSet, MOIDList tpSet, List layerSet, Map slotCfg) {
            KEY_PREFIX.put("no.dravivio.im.AXXEDGE.xc.WANXC", "");
            KEY_PREFIX.put("no.dravivio.im.AXXEDGE.xc.DownWANXC", "Down");
            KEY_PREFIX.put("no.dravivio.im.AXXEDGE.xc.UpWANXC", "Up");
            this.realXcs = realXcs;
            // All potential mappings are built up front, in the constructor, before any real XC is
            // read.
            potentialWanMappings = generatePotentialWanMappings(portSet, tpSet, layerSet, slotCfg);
        }

        private Map generatePotentialWanMappings(MOIDList portSet, MOIDList tpSet, List layerSet, Map slotCfg) {
            HashMap mappings = new HashMap();

            //return empty mappings if tpSet is not empty
            if (tpSet != null && tpSet.size() > 0) {
                return mappings;
            }

            // only get all ports if portSet is null or empty
            if (portSet == null || portSet.size() == 0) {
                // getAllVCGPorts returns an empty list, so with no PortSet no potential mappings
                // are made.
                portSet = getAllVCGPorts();
            }

            //handle all VCG ports
            Iterator iter = portSet.iterator();
            while (iter.hasNext()) {
                MOID port = (MOID)iter.next();

                if (isVCGPort(port, slotCfg)) {
                    VCGPortSettings settings = getVCGPortSettings(port, slotCfg);
                    generatePotentialWanMappingsForPort(port, settings, layerSet, mappings);
                }
            }
            return mappings;
        }

        private boolean isVCGPort(MOID port, Map slotCfg) {
            String portClName = port.getClassname();

            // WANPort and WANX ports always count as VCG ports; a LANX port counts only when its
            // Layer attribute is 1.
            if ( portClName.endsWith("WANPort") || portClName.endsWith("WANX") ) {
                return true;
            } else if (portClName.endsWith("LANX")) {
                Integer mode = (Integer)context.getResource().getAttribute(port, "Layer");
                return (mode.intValue() == 1);
            } else {
                return false;
            }
        }

        private MOIDList getAllVCGPorts() {
            return new MOIDList();
        }

        private VCGPortSettings getVCGPortSettings(MOID l2Port, Map slotCfg) {
            VCGPortSettings settings = new VCGPortSettings();

            String l2PortClName = l2Port.getClassname();

            // WANPort ends are fixed as bidirectional VC12 with 50 channels, taking slot and port
            // from MOID indices 1 and 2, with no VCGroup lookup.
            if (l2PortClName.endsWith("WANPort")) {
                settings.isBidir = true;
                settings.layer = 1;
                settings.numChannels = 50;
                settings.wcSlotNr = MOIDUtil.parseIntIndexAt(l2Port, 1);
                settings.wcPortNr = MOIDUtil.parseIntIndexAt(l2Port, 2);
                return settings;
            }

            // The expected module of the port's slot selects the LANX port mapping and the channel
            // counts below.
            Integer module = (Integer)slotCfg.get(new Integer(MOIDUtil.parseIntIndexAt(l2Port, 1)));

            if (l2PortClName.endsWith("WANX")) {
                settings.wcSlotNr = MOIDUtil.parseIntIndexAt(l2Port, 1);
                settings.wcPortNr = MOIDUtil.parseIntIndexAt(l2Port, 2);
            } else {
                settings.wcSlotNr = MOIDUtil.parseIntIndexAt(l2Port, 1);
                settings.wcPortNr = resolveVCGPort(l2Port, module.intValue());
            }

            //Ethernet vcg..
            MOID vcgGhost = new MOID(
                    "no.dravivio.im.AXXEDGE.ethernet.VCGroup",
                    "vcg:" + settings.wcSlotNr + "." + settings.wcPortNr,
                    context.getResource().getRID());

            Integer concatType = (Integer)context.getResource().getAttribute(vcgGhost, "Concatenation");

            // contiguous concatenation: bidirectional VC12 mappings
            if(concatType.intValue()==2){
		        settings.isBidir = true;
		        settings.layer = 1;
		        settings.numChannels = 50;
		        return settings;
		    }

            Integer vcat_layer = (Integer)context.getResource().getAttribute(vcgGhost, "VcatType");
            // VcatType 1 gives VC12 with 50 channels, 2 gives VC3 with 21 or 3 channels, and 3
            // gives VC4 with 7 or 1, the larger count when isGE is true; other values keep the
            // defaults.
            switch (vcat_layer.intValue()) {
                case 1:
                    settings.layer = 1;
                    settings.numChannels = 50;
                    break;
                case 2:
                    settings.layer = 2;
                    settings.numChannels = isGE(module.intValue()) ? 21 : 3;
                    break;
                case 3:
                    settings.layer = 3;
                    settings.numChannels = isGE(module.intValue()) ? 7 : 1;
                    break;
            }

            Integer lcas_status = (Integer)context.getResource().getAttribute(vcgGhost, "LcasOperationalMode");
            // Only LcasOperationalMode 3 makes the mappings bidirectional; any other value yields
            // separate Up and Down entries.
            settings.isBidir = (lcas_status.intValue() == 3);

            return settings;
        }

        private int resolveVCGPort(MOID port, int module) {
            int lanxPort = MOIDUtil.parseIntIndexAt(port, 2);

            // Maps a LANX port number to its VCG port number by module: module 27 adds 4 (port 1
            // gives 5), module 19 gives 3 for port 1 and 4 for any other, module 20 adds 8, and
            // any other module keeps the number.
            switch (module) {
                case 27:
                    return (lanxPort + 4);
                case 19:
                    return (lanxPort == 1) ? 3 : 4;
                case 20:
                    return (lanxPort + 8);
                default:
                    return lanxPort;
            }
        }

        private boolean isGE(int module) {
            // Only module 19 returns true.
            switch (module) {
                case 27:
                    return false;
                case 19:
                    return true;
                case 20:
                    return false;
                default:
                    return false;
            }
        }

        private void generatePotentialWanMappingsForPort(MOID portMoid, VCGPortSettings settings, List layerSet, Map container) {
            ArrayList holder = new ArrayList();

            boolean skip = false;
            // A non-empty layerSet must contain the port's layer as an AxxEnum value, or the port
            // gets no potential mappings.
            if ((layerSet != null) && (layerSet.size() > 0)) {
                if (!containsLayer(layerSet, settings.layer)) {
                    skip = true;
                }
            }

            if (!skip) {
                // One A termination point is made per channel as "slot/port/" plus the channel's
                // KLM path, for example slot 2, port 5, layer 1, channel 0 gives "2/5/1.1.1.1.1".
                switch (settings.layer) {
                    //add potential VC12 mappings
                    case 1:
                        for (int i = 0; i < settings.numChannels; i++) {
                            AttributeList list = new AttributeList();

                            SPCBKLM tpA = new SPCBKLM(settings.wcSlotNr + "/" + settings.wcPortNr + "/" + getCBKLM(i));
                            list.add("A", tpA);

                            holder.add(list);
                        }
                        break;
                    //add potential VC3 mappings
                    case 2:
                        for (int i = 0; i < settings.numChannels; i++) {
                            AttributeList list = new AttributeList();

                            SPCBKLM tpA = new SPCBKLM(settings.wcSlotNr + "/" + settings.wcPortNr + "/" + getCBKLMVC3(i));
                            list.add("A", tpA);

                            holder.add(list);
                        }
                        break;
                    //add potential VC4 mappings
                    case 3:
                        for (int i = 0; i < settings.numChannels; i++) {
                            AttributeList list = new AttributeList();

                            SPCBKLM tpA = new SPCBKLM(settings.wcSlotNr + "/" + settings.wcPortNr + "/" + getCBKLMVC4(i));
                            list.add("A", tpA);

                            holder.add(list);
                        }
                        break;
                }
            }

            // The shared fields are added to each entry before it is stored, so the clones made
            // below carry them too.
            Iterator iter = holder.iterator();
            while (iter.hasNext()) {
                AttributeList element = (AttributeList)iter.next();
                element.add("B", zeroSPCBKLM);
                element.add("Protection", zeroSPCBKLM);
                element.add("Direction", settings.isBidir ? new AxxEnum(2, "Direction") : new AxxEnum(1, "Direction"));
                element.add("Termination", new AxxEnum(1, "Termination"));
                element.add("ProtectedTp", new AxxEnum(1, "ProtectedTp"));
                element.add("Description", "");
                element.add("AMOID", portMoid);
                element.add("BMOID", MOID.NULL);
                element.add("ProtectionMOID", MOID.NULL);
                if (settings.isBidir) {
                    element.add("Id", new MOID("no.dravivio.im.AXXEDGE.xc.WANXC", "dummy", context.getResource().getRID()));
                    // Keys are the A point text, prefixed "Up" or "Down" for one-way pairs; an
                    // entry whose key already exists replaces the earlier one.
                    container.put(element.getValue("A").toString(), element);
                } else {
                    AttributeList upList = (AttributeList)element.clone();
                    upList.add("Id", new MOID("no.dravivio.im.AXXEDGE.xc.UpWANXC", "dummy", context.getResource().getRID()));
                    container.put("Up" + element.getValue("A").toString(), upList);

                    AttributeList downList = (AttributeList)element.clone();
                    downList.add("Id", new MOID("no.dravivio.im.AXXEDGE.xc.DownWANXC", "dummy", context.getResource().getRID()));
                    container.put("Down" + element.getValue("A").toString(), downList);
                }
            }
        }

        private void updateWanMappings(Object[] results) {

            for (int i = 0; i < results.length; i++) {
                AttributeList list = (AttributeList)results[i];

                // Results whose Id class is not one of the three WAN XC classes have no prefix and
                // leave the potential mappings untouched.
                String keyPrefix = KEY_PREFIX.get(((MOID)list.getValue("Id")).getClassname());

                if (keyPrefix != null) {
                    // The key is built the same way as in generatePotentialWanMappingsForPort, so
                    // a real XC with the same class and A point removes its potential twin.
                    String key = keyPrefix + list.getValue("A");

                    potentialWanMappings.remove(key);
                }
            }
        }

        public Object[] next_n(int n) {
            // Every real batch is passed through updateWanMappings before any potential mapping is
            // read, so a potential is only returned if no real XC with its key was returned.
            if (realXcs.hasNext()) {
                Object[] results = realXcs.next_n(n);

                // remove from potential mappings the ones that already exist as real mappings
                updateWanMappings(results);

                return results;
            }

            if (!potentialHandled) {
                // The iterator is built over the map's values at the time real XCs run out, after
                // all removals have been made.
                potentialIter = new AxxIteratorWrapper(potentialWanMappings.values().iterator());
                potentialHandled = true;
            }
            return potentialIter.next_n(n);
        }

        public boolean hasNext() {
            if (realXcs.hasNext()) {
                return true;
            }

            // hasNext stays true until next_n has switched to the potential phase, even if no
            // potential mappings exist.
            if (!potentialHandled) {
                return true;
            }
            return potentialIter.hasNext();
        }

        public int size() { // Unknown
            return UNKNOWN_SIZE;
        }

        public void close() {
            if (realXcs != null) {
                realXcs.close();
            }
            // potentialIter is null if the potential phase never started.
            if (potentialIter != null) {
                potentialIter.close();
            }
        }
    }

	/**
	 * @return class name of the old XC fabric passed to the bulk transfer loader
	 */
	protected String oldXcFabricClass() {
		return "no.dravivio.im.AXXEDGE.xc.XCFabric";
	}

    /**
     * Splits a 0-based VC12 channel index into K, L and M parts of 21 and 3 under fixed "1.1.":
     * index 25 gives k 1, remainder 4, l 1, remainder 1, so "1.1.2.2.2".
     */
    private String getCBKLM(int value) {
        final char dot = '.';
        StringBuffer buffer = new StringBuffer();
        buffer.append("1.1.");
        int k = value / 21;
        buffer.append(k + 1);
        buffer.append(dot);
        value = value - (k * 21);
        int l = value / 3;
        buffer.append(l + 1);
        buffer.append(dot);
        value = value - (l * 3);
        buffer.append(value + 1);
        return buffer.toString();
    }

    /**
     * Splits a 0-based VC3 channel index into parts of 12 and 3, padded with ".0.0": index 20
     * gives c 1, remainder 8, b 2, remainder 2, so "2.3.3.0.0".
     */
    private String getCBKLMVC3(int value) {
        final char dot = '.';
        StringBuffer buffer = new StringBuffer();
        int c = value / 12;
        buffer.append(c + 1);
        buffer.append(dot);
        value = value - (c * 12);
        int b = value / 3;
        buffer.append(b + 1);
        buffer.append(dot);
        value = value - (b * 3);
        buffer.append(value + 1);
        buffer.append(".0.0");
        return buffer.toString();
    }

    /**
     * Splits a 0-based VC4 channel index into parts of 4, padded with ".0.0.0": index 6 gives c 1,
     * remainder 2, so "2.3.0.0.0".
     */
    private String getCBKLMVC4(int value) {
        final char dot = '.';
        StringBuffer buffer = new StringBuffer();
        int c = value / 4;
        buffer.append(c + 1);
        buffer.append(dot);
        value = value - (c * 4);
        buffer.append(value + 1);
        buffer.append(".0.0.0");
        return buffer.toString();
    }

}
