/*
 * Builds the management view of an AXXMETRO network element as named attributes and tables, and
 * reports a summary of its management setup. initAttributes registers each attribute with the base
 * model through add, binding most of them to managed objects that the MOID factory methods address
 * by this model's resource id. The management-port and DCC/VLAN helpers run inside initAttributes,
 * and getMgtPorts gives them and getNeConfiguration the same port order. getNeConfiguration looks
 * attributes up by the exact labels initAttributes used, so those labels must be registered before
 * it runs. It then queries the management ports again for their live link status.
 */
package no.dravivio.bs.mcn.ne;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.mcn.ne.att.AXXMETRODccEncapsulationTable;
import no.dravivio.bs.mcn.ne.att.AXXMETRODccTransparencyTable;
import no.dravivio.common.StringUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.im.common.wfm.oldimpl.IMTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.NeConfigReporter;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Registers its attributes with MCNModel and, through NeConfigReporter, exposes getNeConfiguration
 * as an ordered summary map.
 */
public class AXXMETRO extends MCNModel implements NeConfigReporter {


    // ****************************************************************************************
    //
    // MAIN TABLE LABELS
    //
    // ****************************************************************************************
    private static final String CURRENT_MGMTPORT_CONFIG = "Management Port Configuration";
    /**
     * Column names of the management-port summary, also used as the keys of each row map in
     * getNeConfiguration: index 0 holds the slot, 1 the Local/DCN type, 2 the link status.
     */
    private static final String[] HEADER_MGT_PORTS = new String[] { "Slot", "Type", "OperationalStatus" };


    // ****************************************************************************************
    //
    // CLASSES/TABLES
    //
    // ****************************************************************************************

    private static final String CLASS_MGMT_PORTS = "no.dravivio.im.AXXMETRO.device.ManagementPort";

    // *****************************************************************************************
    //
    // MAP TABLES
    //
    //******************************************************************************************

    // Port IDs
    private static final String MGMT_PORT_LOCAL = "Local";
    /**
     * Slots numbered 11 and above get this type and lower slots get MGMT_PORT_LOCAL, both in
     * initManagementPorts and in getNeConfiguration.
     */
    private static final String MGMT_PORT_DCN   = "DCN";
    // DCN
    public static final String CLASS_DCC         = "no.dravivio.im.AXXMETRO.dcn.ManagementDCC";

    public static final String CLSID_DCC         = "93";

    public static final String ATT_DCCA           = "Dcc_a";
    public static final String ATT_DCCB           = "Dcc_b";

    public static final String ATT_DCCTYPE         = "DccType";
    public static final String ATT_USAGE           = "Usage";
    public static final String ATT_TRANSPARENCY    = "Transparency";
    public static final String ATT_MGMTDCC         = "ManagementDCC";
    public static final String ATT_DCCMODE         = "DccMode";


    public static final String ATT_IPDCC           = "IpDccConfiguration";

    public static final String ATT_IPADDRESS       = "IpAddress";
    public static final String ATT_IPSUBMASK       = "SubnetMask";
    public static final String ATT_IPADDRTYPE      = "IpAddressType";
    public static final String ATT_IPENCAP         = "IpEncapsulation";

    public static final String ATT_SLOT            = "Slot";
    public static final String ATT_PORT            = "Port";
    public static final String ATT_DESCRIPTION     = "Description";

    public static final String ATT_MODE            = "Mode";

    public static final String ATT_SETUP           = "Setup";

    public static final String ATT_IFNAME          = "InterfaceName";


    public AXXMETRO() throws MBeanException {
    }

    /**
     * Takes the object id of the given MOID and returns the part that StringUtil.substringFrom
     * selects at the ':' separator.
     */
    public static String getDccKlm(MOID mgtDcc) {
        String oid = mgtDcc.getObjectId().getId();
        oid = no.dravivio.common.StringUtil.substringFrom(oid, ':', 1);
        return oid;
    }

    /**
     * A fresh array is built on each call.
     */
    public static String[] getNeTypes() {
        return new String[] { "AXXMETRO", "FOX515T" };
    }

    // Management IF methods

    @Override
    public MOID getManagementIFMOID() {
        // Every call builds a new MOID from the current resource id, and many attributes and
        // tables below are bound to it.
        return new MOID("no.dravivio.im.AXXMETRO.dcn.ManagementInterfaces", "94", getResourceId());
    }

    /**
     * Used only as the source object of the VLAN table in initIpInband.
     */
    protected MOID getBridgeMOID() {
        return new MOID("no.dravivio.im.AXXMETRO.bridge.Switch", "bridge", getResourceId());
    }

    @Override
    protected MOID getIPMOID() {
        return new MOID("no.dravivio.im.AXXMETRO.dcn.IP", "73", getResourceId());
    }

    @Override
    protected MOID getOSIMOID() {
        return new MOID("no.dravivio.im.AXXMETRO.dcn.OSI", "112", getResourceId());
    }

    @Override
    protected MOID getMgtPortMOID() {
        // The IpConfiguration attributes bound to this MOID supply the IP address and subnet mask
        // that getNeConfiguration reports.
        return new MOID("no.dravivio.im.AXXMETRO.dcn.ManagementPortInterface", "ManagementPortInterface.94", getResourceId());
    }


    /**
     * Order of registration: fixed NE attributes first, then management ports, DCC tables and
     * in-band IP tables, then routing, OSPF, gateway and DCC tables. getNeConfiguration depends on
     * the labels MGTPORT, OSPF and the two default-gateway names used here.
     */
    @Override
    protected void initAttributes() throws MBeanException {
        super.add(new ModelAttribute("NE"));

        ManagementServer server = getManagementServer();
        MOID ne = getNeMoid();
        // The equipment type comes from the management server for this NE's resource id and is
        // stored as a fixed value under NETYPE.
        String eqType = server.getEquipmentType(ne.getResourceId());
        super.add(new ModelAttribute("NETYPE", eqType));

        MOID mgt = getManagementIFMOID();
        MOID ip = getIPMOID();
        MOID mgtPort = getMgtPortMOID();

        super.add(new ModelAttribute("SYSMODE", true));

        // getNeConfiguration reads this value as an AxxEnum and reports its label as the
        // management mode.
        super.add(new IMAttribute("MGTPORT", "MANAGEMENT_PORT", mgt, "ManagementPortInterface.ManagementMode"));

        initManagementPorts();

        // Add tables for transport network / DCC

        initDccTables();

        // Add tables for IP / DCN

        initIpInband();

        IMTable tmp = new IMTable("ROUTINGTABLE", "GLOBAL_IP_SETTINGS", ip,
                                  "RoutingTable",

                                  new String[] {
                                          "Id", "InterfaceName", "DestinationIpAddress", "DestinationNetworkMask", "NextHop", "RouteType"
                                  },
                                  "no.dravivio.im.AXXMETRO.dcn.RoutingTable");
        // tmp.new makes the transformer an inner instance bound to this very table, so each table
        // below gets its own transformer rather than sharing one.
        tmp.setTransformer(tmp.new MoAttributeListTransformer());
        super.add(tmp);

        // getNeConfiguration reports OSPF as enabled only when this value is 1.
        super.add(new IMAttribute("OSPF", "GLOBAL_IP_SETTINGS", ip, "Ospf.OspfEnable"));
        tmp = new IMTable("OSPFTABLE", "GLOBAL_IP_SETTINGS", ip,
                          "Ospf.OspfArea",

                          new String[] {
                                  "Id", "AreaId", "ImportAsExternal"
                          },
                          "no.dravivio.im.AXXMETRO.dcn.OspfArea");
        tmp.setTransformer(tmp.new MoAttributeListTransformer());

        super.add(tmp);

        // Drops any attribute already registered as OSPFINTERFACE before this model's own table is
        // added under that name.
        super.removeAttribute("OSPFINTERFACE");
        tmp = new IMTable("OSPFINTERFACE",
                          "OSPF_SETTINGS_METRO",
                          ip,
                          "Ospf.OspfInterface",
                          new String[] {
                                  "Id", "DesignatedRouter", "InterfaceIpAddress", "InterfaceState",
                                  "Priority", "RouterDeadInterval", "HelloInterval", "BackupDesignatedRouter", "TransitDelay", "OspfEnable",
                                  "InterfaceName", "RetransmissionInterval", "AreaId", "InterfaceType" },
                          "no.dravivio.im.AXXMETRO.dcn.OspfInterface");
        tmp.setTransformer(tmp.new MoAttributeListTransformer());
        super.add(tmp);


        super.add(new IMAttribute("ROUTERID", "GLOBAL_IP_SETTINGS", ip, "Ospf.RouterId"));

        // This label and the interface-name label below are looked up verbatim in
        // getNeConfiguration, which dereferences them without a null check, so both names must
        // stay unchanged.
        super.add(new IMAttribute("Default Gateway Address", "GLOBAL_IP_SETTINGS", getManagementIFMOID(),
                                  "IpDefaultGateway.IpAddress"));

        super.add(new IMAttribute("Default Gateway Interface Name", "GLOBAL_IP_SETTINGS", getManagementIFMOID(),
                                  "IpDefaultGateway.InterfaceName"));

        super.add(new ModelAttribute("SUMMARY", "Some summary. TBD"));

        // Unlike the IMTable instances in this class, no transformer is set on this DCC table.
        super.add(new MCNModel.DCCTable("ACTIVEDCCTABLE",
                                 "DCC",
                                 mgt,
                                 "Dcc",
                                 new String[] { "Id", "DccType", "IpAddress", "Description", "Slot", "Port", "Mode", "LapdRole", },
                                 null));

        super.add(new ModelAttribute("GATEWAYTABLE.IPADDRESS", "COMMON_SETTINGS", "Some summary. TBD"));

        super.add(new IMAttribute("MACFILTER", "MANAGEMENT_PORT", mgtPort, "MacFilter"));
        super.add(new ModelAttribute("MGTIPTABLE.IPADDRESS", "MANAGEMENT_PORT", "IpAddress"));
        super.add(new ModelAttribute("MGTIPTABLE.SUBNETMASK", "MANAGEMENT_PORT", "SubnetMask"));

    }

    /**
     * The encapsulation table takes the transparency table in its constructor, so the transparency
     * table must be built first. Both are given the same server and management-interface MOID
     * before being added.
     */
    private void initDccTables() {

        // The transparent dcc table
        AXXMETRODccTransparencyTable tab = new AXXMETRODccTransparencyTable();
        tab.setManagementServer(getManagementServer());
        tab.setManagementIFMOID(getManagementIFMOID());
        super.add(tab);

        // The DCC encapsulation table
        AXXMETRODccEncapsulationTable tab2 = new AXXMETRODccEncapsulationTable(tab);
        tab2.setManagementServer(getManagementServer());
        tab2.setManagementIFMOID(getManagementIFMOID());
        super.add(tab2);

    }

    /**
     * Registers the VLAN list from the bridge object, the management VLAN singletons and the L1CC
     * table, all in the IP_INBAND_EXTENDED_METRO group.
     */
    private void initIpInband() {

        // FIRST TABLE
        String[] vlanAtts = new String[] { "Id", "VlanId", "Description", "VlanName", "AddressType",
                                           "MacAddress", "VlanType", "CreationTime", };
        IMTable tmptab = new IMTable("VLAN List",
                                     "IP_INBAND_EXTENDED_METRO",
                                     getBridgeMOID(),
                                     "VLAN",
                                     vlanAtts,
                                     "no.dravivio.im.AXXMETRO.bridge.VLAN");

        tmptab.setTransformer(tmptab.new MoAttributeListTransformer());
        super.add(tmptab);

        // SINGLETONS
        ModelAttribute tmp = new IMAttribute("VLAN ID", "IP_INBAND_EXTENDED_METRO", getManagementIFMOID(),
                                  "ManagementVlan.MngtVlanId") {
            // The cast requires o to be an AxxMOIDEnum, or a ClassCastException is thrown. The
            // "none" rewrite changes the caller's own object in place before the base setter sees
            // it.
            @Override
            public void setValue(Object o) {
                // "none" is turned into "0" before the value is passed on
                AxxMOIDEnum val = (AxxMOIDEnum)o;
                if ("none".equals(val.value()))
                    val.setValue("0");
                super.setValue(o);
            }
        };

        super.add(tmp);


        tmp = new IMAttribute("Interface Name", "IP_INBAND_EXTENDED_METRO", getManagementIFMOID(),
                                  "ManagementVlan.InterfaceName");
        super.add(tmp);

        tmp = new IMAttribute("OperState", "IP_INBAND_EXTENDED_METRO", getManagementIFMOID(),
                                  "ManagementVlan.OperState");
        super.add(tmp);

        tmp = new IMAttribute("Description", "IP_INBAND_EXTENDED_METRO", getManagementIFMOID(),
                                  "ManagementVlan.Description");
        super.add(tmp);

        tmp = new IMAttribute("Ip Address", "IP_INBAND_EXTENDED_METRO", getManagementIFMOID(),
                                  "ManagementVlan.IpAddress");
        super.add(tmp);

        tmp = new IMAttribute("Subnet Mask", "IP_INBAND_EXTENDED_METRO", getManagementIFMOID(),
                                  "ManagementVlan.SubnetMask");
        super.add(tmp);

        String[] l1ccAtts = new String[] {
                "Id", "Slot", "Port", "Mode", "OperState", "Description", "InterfaceName",
        };
        // Unlike the other in-band entries, this table reads L1CC rows from the
        // management-interface object rather than the bridge.
        tmptab = new IMTable("IPINBANDEXTENDEDTABLE",
                             "IP_INBAND_EXTENDED_METRO",
                             getManagementIFMOID(),
                             "L1CC",
                             l1ccAtts,
                             "no.dravivio.im.AXXMETRO.dcn.L1CC");
        tmptab.setTransformer(tmptab.new MoAttributeListTransformer());
        super.add(tmptab);
    }

    /**
     * Adds one label and three live attributes per management port, plus the management-port IP
     * configuration attributes. The i-th port in getMgtPorts order gets the i-th name from each of
     * the four name arrays.
     */
    private void initManagementPorts() {

        AXXMETRO model = this;
        MOIDList mgtPorts = getMgtPorts();
        MOID[] ports = mgtPorts.toMOIDArray();
        String[] linkStatus   = new String[] { "MGTPORT_LINKSTATUS_1", "MGTPORT_LINKSTATUS_2", "MGTPORT_LINKSTATUS_3", "MGTPORT_LINKSTATUS_4"};
        String[] adminStatus  = new String[] { "MGTPORT_ADMINSTATUS_1", "MGTPORT_ADMINSTATUS_2", "MGTPORT_ADMINSTATUS_3", "MGTPORT_ADMINSTATUS_4"};
        String[] description  = new String[] { "MGTPORT_DESCRIPTION_1", "MGTPORT_DESCRIPTION_2", "MGTPORT_DESCRIPTION_3", "MGTPORT_DESCRIPTION_4"};
        String[] labels       = new String[] { "MGTPORT_LABEL_1", "MGTPORT_LABEL_2", "MGTPORT_LABEL_3", "MGTPORT_LABEL_4"};
        for (int i = 0; i < ports.length; i++) {
            // The object id is cut at ':' and then at '.' to get the slot number. The slot must
            // parse as an integer, otherwise Integer.parseInt throws NumberFormatException and
            // initialisation stops.
            String oid = ports[i].getObjectId().getId();
            oid =  StringUtil.substringFrom(oid, ':', 1);
            oid =  StringUtil.substring(oid, '.', 1);

            String label = null;
            // For example, slot 3 is labelled Local and slot 11 is labelled DCN.
            if (11 > Integer.parseInt(oid)) {
                label = MGMT_PORT_LOCAL;
            }
            else {
                label = MGMT_PORT_DCN;
            }


            // The suffix is the id cut only at ':', so it keeps whatever followed the '.' that the
            // slot lookup removed.
            label += " Management port " + no.dravivio.common.StringUtil.substringFrom(ports[i].getObjectId().getId(), ':', 1);

            model.add(new ModelAttribute(labels[i], "MANAGEMENT_PORT_METRO", label));
            model.add(new IMAttribute(linkStatus[i], "MANAGEMENT_PORT_METRO", ports[i], "LinkStatus"));
            model.add(new IMAttribute(adminStatus[i], "MANAGEMENT_PORT_METRO", ports[i], "AdminStatus"));
            model.add(new IMAttribute(description[i], "MANAGEMENT_PORT_METRO", ports[i], "Description"));
        }


        model.add(new IMAttribute("Management Port Interface Description", "MANAGEMENT_PORT_METRO", getMgtPortMOID(), "IpConfiguration.Description"));
        model.add(new IMAttribute("OperState", "MANAGEMENT_PORT_METRO", getMgtPortMOID(), "IpConfiguration.OperState"));
        model.add(new IMAttribute("Management Port Interface IpAddress", "MANAGEMENT_PORT_METRO", getMgtPortMOID(), "IpConfiguration.IpAddress"));
        model.add(new IMAttribute("Management Port Interface SubnetMask", "MANAGEMENT_PORT_METRO", getMgtPortMOID(), "IpConfiguration.SubnetMask"));
        model.add(new IMAttribute("Management Port Interface GatewayEnable", "MANAGEMENT_PORT_METRO", getMgtPortMOID(), "IpConfiguration.GatewayEnable"));



    }

    /**
     * Queries all management-port MBeans of this NE's resource and sorts the returned list in
     * place by each port's Port attribute, ascending. Each call creates a new comparator, so port
     * numbers are cached for one sort only. Collections.sort is stable, so ports with equal
     * numbers keep the query order. For example, ports 2, unreadable and 1 end up as unreadable
     * (-1), 1, 2.
     */
    private MOIDList getMgtPorts() {
        MOID qm = new MOID(CLASS_MGMT_PORTS, null, getNeMoid().getResourceId());
        MOIDList ml = getManagementServer().queryMBeans(qm);
        Collections.sort(ml, new Comparator() {
            // Each port's number is read once, so the order stays the same throughout the sort.
            private final Map portNumbers = new HashMap();

            // A value of any type other than AxxInteger or Integer fails the cast and ends the
            // sort with a ClassCastException.
            private int portNumber(Object o) {
                Integer n = (Integer)portNumbers.get(o);
                if (n == null) {
                    int nP = -1;
                    try {
                        Object oP = getManagementServer().getAttribute((MOID)o, "Port");
                        // The port may come either as AxxInteger or as Integer
                        if (oP instanceof AxxInteger)
                            nP = ((AxxInteger)oP).value();
                        else
                            nP = ((Integer)oP).intValue();
                    } catch (MBeanException me) {
                        // A port whose number cannot be read keeps -1 and sorts before the others.
                    }
                    // The -1 from a failed read is cached too, so an unreadable port is queried
                    // only once per sort.
                    n = Integer.valueOf(nP);
                    portNumbers.put(o, n);
                }
                return n.intValue();
            }

            // Comparing with < and > rather than subtracting keeps the sign right even for extreme
            // port numbers.
            public int compare(Object o1, Object o2) {
                int nP1 = portNumber(o1);
                int nP2 = portNumber(o2);
                if (nP1 < nP2)
                    return -1;
                else if (nP1 > nP2)
                    return 1;
                return 0;
            }
        });
        return ml;
    }


    /**
     * LinkedMap keeps insertion order, so the summary lists its entries in the order they are put
     * here. MGTPORT and OSPF are skipped when absent. The IP address, subnet mask and both gateway
     * attributes must exist with non-null values, or a NullPointerException is thrown.
     */
    public Map getNeConfiguration() {

        Map rc = new LinkedMap();

        IMAttribute mgtAtt = (IMAttribute)getAttribute("MGTPORT");
        if (mgtAtt != null) {
            AxxEnum mgtVal = (AxxEnum)mgtAtt.getValue();
            rc.put("Management Mode", mgtVal.getLabel());
        }

        IMAttribute ipAddr = (IMAttribute)getAttribute("Management Port Interface IpAddress");
        rc.put("IP Address", ipAddr.getValue().toString());

        IMAttribute subnetMask = (IMAttribute)getAttribute("Management Port Interface SubnetMask");
        rc.put("Subnetmask", subnetMask.getValue().toString());

        IMAttribute defaultGw = (IMAttribute)getAttribute("Default Gateway Address");
        rc.put("Default Gateway IP", defaultGw.getValue().toString());

        IMAttribute defaultGwName = (IMAttribute)getAttribute("Default Gateway Interface Name");
        rc.put("Default Gateway Interface Name", defaultGwName.getValue().toString());

        IMAttribute ospfAtt = (IMAttribute)getAttribute("OSPF");
        if (ospfAtt != null) {
            AxxEnum ospfVal = (AxxEnum)ospfAtt.getValue();
            // Any value other than 1 is reported as "No".
            rc.put("DCN Router Enabled (OSPF)", ospfVal.value() == 1 ? "Yes" : "No");
        }

        // The port section is a nested map: "header" holds the column names, and "mgmt-ports"
        // holds one row map per port keyed by those names, in getMgtPorts order.
        Map m = new LinkedMap();
        m.put("header", HEADER_MGT_PORTS);
        List l = new ArrayList();

        // The ports are queried and sorted again here rather than taken from the attributes
        // registered at initialisation.
        MOIDList ml = getMgtPorts();
        Iterator iter = ml.iterator();

        while (iter.hasNext()) {
            Map _m = new LinkedMap();
            MOID mgtPort = (MOID)iter.next();

            String oid = mgtPort.getObjectId().getId();
            oid =  StringUtil.substringFrom(oid, ':', 1);
            oid =  StringUtil.substring(oid, '.', 1);

            _m.put(HEADER_MGT_PORTS[0], oid);

            if (11 > Integer.parseInt(oid))
                _m.put(HEADER_MGT_PORTS[1], MGMT_PORT_LOCAL);
            else
                _m.put(HEADER_MGT_PORTS[1], MGMT_PORT_DCN);

            try {
                // Link status is read live from the server. If the read fails, the target
                // exception's message goes into the status column, so one failing port does not
                // stop the summary.
                AxxEnum linkStatus = (AxxEnum)getManagementServer().getAttribute(mgtPort, "LinkStatus");
                _m.put(HEADER_MGT_PORTS[2], linkStatus.getLabel());
            }
            catch (MBeanException e) {
                _m.put(HEADER_MGT_PORTS[2], e.getTargetException().getMessage());
            }
            l.add(_m);
        }
        m.put("mgmt-ports", l);
        rc.put(CURRENT_MGMTPORT_CONFIG, m);

        return rc;
    }

}
