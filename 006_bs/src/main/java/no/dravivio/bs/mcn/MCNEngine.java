/*
 * Holds the string keys and integer codes shared by the MCN workflow engine: activity ids,
 * attribute keys, metro DCC encapsulation codes and attribute values. MCNEngineImpl uses them
 * directly: WORKFLOW_ID as its process definition name, the ACT_ ids in validate, and the ATT_
 * keys with set, get and getAttribute. Some keys are built from a table key plus a dotted column
 * name, so they change whenever their table constant changes.
 */
package no.dravivio.bs.mcn;

import no.dravivio.im.common.wfm.WFEngine;

public interface MCNEngine extends WFEngine {
    /**
     * Returned by MCNEngineImpl.getProcessDefinitionName, so it names the process definition this
     * engine runs.
     */
    public static final String WORKFLOW_ID = "MCN";
    /**
     * MCNEngineImpl.validate marks this activity OK as soon as the NE attribute is set.
     */
    public static final String ACT_SELECT_NETWORK_ELEMENT = "SELECT_NETWORK_ELEMENT";
    /**
     * ACT_SYSTEM_MODE, ACT_MANAGEMENT_PORT and ACT_DCC_CHANNELS are marked OK by validate once
     * ATT_SYSMODE, ATT_MGTPORT or ATT_DCCTABLE is set; every other activity here, metro variants
     * included, goes to the base engine's validate.
     */
    public static final String ACT_SYSTEM_MODE = "SYSTEM_MODE";
    public static final String ACT_MANAGEMENT_PORT = "MANAGEMENT_PORT";
    public static final String ACT_MANAGEMENT_PORT_METRO = "MANAGEMENT_PORT_METRO";
    public static final String ACT_DCC_CHANNELS = "DCC_CHANNELS";
    public static final String ACT_IP_INBAND = "IP_INBAND";
    public static final String ACT_IP_INBAND_EXTENDED = "IP_INBAND_EXTENDED";
    public static final String ACT_IP_INBAND_EXTENDED_METRO = "IP_INBAND_EXTENDED_METRO";
    public static final String ACT_TRANSPARENCY = "TRANSPARENCY";
    public static final String ACT_TRANSPARENCY_METRO = "TRANSPARENCY_METRO";
    public static final String ACT_GLOBAL_OSI_SETTINGS = "GLOBAL_OSI_SETTINGS";
    public static final String ACT_GLOBAL_IP_SETTINGS = "GLOBAL_IP_SETTINGS";
    public static final String ACT_GLOBAL_IP_SETTINGS_METRO = "GLOBAL_IP_SETTINGS_METRO";
    public static final String ACT_OSPF_SETTINGS = "OSPF_SETTINGS";
    public static final String ACT_OSPF_SETTINGS_METRO = "OSPF_SETTINGS_METRO";
    public static final String ACT_IP_UNNUMBERED = "IP_UNNUMBERED";
    public static final String ACT_ACTIVE_DCC_CHANNELS = "ACTIVE_DCC_CHANNELS";
    public static final String ACT_COMMON_SETTINGS = "COMMON_SETTINGS";
    /**
     * Holds one of the VAL_MODE_ strings. It is set to VAL_MODE_IPUNNUMBERED automatically when
     * the chosen NE has the ipun feature, and getNEConfiguration reads it to decide on the RIP and
     * OSPF rows.
     */
    public static final String ATT_SYSMODE = "SYSMODE";
    /**
     * Its attribute value is an AxxEnum, whose label getNEConfiguration reports under Management
     * Port.
     */
    public static final String ATT_MGTPORT = "MGTPORT";
    /**
     * Label, link status, admin status and description keys repeat for ports 1 to 4, with the port
     * number as the last character of each key.
     */
    public static final String ATT_MGTPORT_LABEL_1 = "MGTPORT_LABEL_1";
    public static final String ATT_MGTPORT_LINKSTATUS_1 = "MGTPORT_LINKSTATUS_1";
    public static final String ATT_MGTPORT_ADMINSTATUS_1 = "MGTPORT_ADMINSTATUS_1";
    public static final String ATT_MGTPORT_DESCRIPTION_1 = "MGTPORT_DESCRIPTION_1";
    public static final String ATT_MGTPORT_LABEL_2 = "MGTPORT_LABEL_2";
    public static final String ATT_MGTPORT_LINKSTATUS_2 = "MGTPORT_LINKSTATUS_2";
    public static final String ATT_MGTPORT_ADMINSTATUS_2 = "MGTPORT_ADMINSTATUS_2";
    public static final String ATT_MGTPORT_DESCRIPTION_2 = "MGTPORT_DESCRIPTION_2";
    public static final String ATT_MGTPORT_LABEL_3 = "MGTPORT_LABEL_3";
    public static final String ATT_MGTPORT_LINKSTATUS_3 = "MGTPORT_LINKSTATUS_3";
    public static final String ATT_MGTPORT_ADMINSTATUS_3 = "MGTPORT_ADMINSTATUS_3";
    public static final String ATT_MGTPORT_DESCRIPTION_3 = "MGTPORT_DESCRIPTION_3";
    public static final String ATT_MGTPORT_LABEL_4 = "MGTPORT_LABEL_4";
    public static final String ATT_MGTPORT_LINKSTATUS_4 = "MGTPORT_LINKSTATUS_4";
    public static final String ATT_MGTPORT_ADMINSTATUS_4 = "MGTPORT_ADMINSTATUS_4";
    public static final String ATT_MGTPORT_DESCRIPTION_4 = "MGTPORT_DESCRIPTION_4";
    /**
     * Unlike the upper-case keys, these are readable phrases containing spaces.
     */
    public static final String ATT_MGTPORT_IPIF_DESCRIPTION = "Management Port Interface Description";
    public static final String ATT_MGTPORT_IPIF_OPERSTATE = "OperState";
    public static final String ATT_MGTPORT_IPIF_IPADDRESS = "Management Port Interface IpAddress";
    public static final String ATT_MGTPORT_IPIF_SUBNETMASK = "Management Port Interface SubnetMask";
    public static final String ATT_MGTPORT_IPIF_GWENABLE = "Management Port Interface GatewayEnable";
    public static final String ATT_MGTIPTABLE = "MGTIPTABLE";
    /**
     * Composite key: ATT_MGTIPTABLE, a dot, then the column name, giving MGTIPTABLE.IPADDRESS, so
     * renaming the table constant renames this key too.
     */
    public static final String ATT_IPADDRESS = ATT_MGTIPTABLE + ".IPADDRESS";
    public static final String ATT_SUBNETMASK = ATT_MGTIPTABLE + ".SUBNETMASK";
    /**
     * Spelled in mixed case, unlike most table keys here.
     */
    public static final String ATT_DCCTABLE = "DccTable";
    public static final String ATT_ACTIVE_DCCTABLE = "ACTIVEDCCTABLE";
    public static final String ATT_LAPD = "LAPD";
    public static final String ATT_IPINTERFACETABLE = "IPINTERFACETABLE";
    public static final String ATT_TRANSPARENCYTABLE = "TransparencyTable";
    public static final String ATT_IPINBANDTABLE = "IPINBANDTABLE";
    public static final String ATT_IPINBAND_EXTENDED_TABLE = "IPINBANDEXTENDEDTABLE";
    public static final String ATT_PORTTABLE = "PORTTABLE";
    public static final String ATT_PORT = "PORT";
    public static final String ATT_AREAADDRESSTABLE = "AREAADDRESSTABLE";
    public static final String ATT_AREAADDRESS1 = ATT_AREAADDRESSTABLE + ".AREAADDRESS1";
    public static final String ATT_AREAADDRESS2 = ATT_AREAADDRESSTABLE + ".AREAADDRESS2";
    public static final String ATT_AREAADDRESS3 = ATT_AREAADDRESSTABLE + ".AREAADDRESS3";
    public static final String ATT_SYSTEMIDENTITY = "SYSTEMIDENTITY";
    public static final String ATT_NETWORKSELECTOR = "NETWORKSELECTOR";
    public static final String ATT_GATEWAYTABLE = "GATEWAYTABLE";
    public static final String ATT_GATEWAY_IPADDRESS = ATT_GATEWAYTABLE + ".IPADDRESS";
    /**
     * Not prefixed with the gateway table, unlike ATT_GATEWAY_IPADDRESS above: the key is just
     * GATEWAY.
     */
    public static final String ATT_GATEWAY_ENABLE = "GATEWAY";
    public static final String ATT_OSI_IPTABLE = "OSIIPTABLE";
    /**
     * Two-level path, OSIIPTABLE.MGTIPTABLE.IPADDRESS, which nests the management IP table's
     * column names under the OSI table key.
     */
    public static final String ATT_OSI_IPADDRESS = ATT_OSI_IPTABLE + ".MGTIPTABLE.IPADDRESS";
    public static final String ATT_OSI_SUBNETMASK = ATT_OSI_IPTABLE + ".MGTIPTABLE.SUBNETMASK";
    public static final String ATT_GATEWAY_NSAP = "GATEWAYNSAP";
    public static final String ATT_ISMODE = "ISMODE";
    public static final String ATT_L1BUFFERSIZE = "L1BUFFERSIZE";
    public static final String ATT_L2BUFFERSIZE = "L2BUFFERSIZE";
    public static final String ATT_ROUTINGTABLE = "ROUTINGTABLE";
    public static final String ATT_ROUTERID = "ROUTERID";
    public static final String ATT_OSPFTABLE = "OSPFTABLE";
    public static final String ATT_OSPFINTERFACE = "OSPFINTERFACE";
    public static final String ATT_MACFILTER = "MACFILTER";
    /**
     * OperState here is the same string as ATT_MGTPORT_IPIF_OPERSTATE, so code comparing keys by
     * value cannot tell the two apart.
     */
    public static final String ATT_MGT_VLAN_ID = "VLAN ID";
    public static final String ATT_MGT_VLAN_OPERSTATUS = "OperState";
    public static final String ATT_MGT_VLAN_IFNAME = "Interface Name";
    public static final String ATT_MGT_VLAN_DESCRIPTION = "Description";
    public static final String ATT_MGT_VLAN_IPADDRESS = "Ip Address";
    public static final String ATT_MGT_VLAN_SUBNETMASK = "Subnet Mask";
    public static final String ATT_MGT_VLAN_LIST = "VLAN List";
    public static final String ATT_DEFAULT_GATEWAY_IP = "Default Gateway Address";
    public static final String ATT_DEFAULT_GATEWAY_IFNAME = "Default Gateway Interface Name";
    // Encapsulation modes for metro DCC channels
    public static final int METRODCC_ENCAP_MODE_NOT_USED    = 101;
    /**
     * The codes run consecutively from 101 to 106, with the CRC16 and CRC32 forms paired as
     * 103/104 and 105/106.
     */
    public static final int METRODCC_ENCAP_MODE_TRANSPARENCY = 102;
    public static final int METRODCC_ENCAP_MODE_IPUN_PPPCRC16  = 103;
    public static final int METRODCC_ENCAP_MODE_IPUN_PPPCRC32  = 104;
    public static final int METRODCC_ENCAP_MODE_IP_PPPCRC16   = 105;
    public static final int METRODCC_ENCAP_MODE_IP_PPPCRC32   = 106;
    // System mode and management port values
    public static final String VAL_MODE_IPBROADCAST = "MODE_IPBROADCAST";
    public static final String VAL_MODE_IPOSI = "MODE_IPOSI";
    /**
     * set stores this value in ATT_SYSMODE for ipun-capable NEs. While ATT_SYSMODE holds it,
     * getNEConfiguration omits the RIP and OSPF rows.
     */
    public static final String VAL_MODE_IPUNNUMBERED = "MODE_IPUNNUMBERED";
    public static final String VAL_MGTPORT_DISABLED = "MGT_DISABLED";
    public static final String VAL_MGTPORT_IP = "MGT_IP";
    public static final String VAL_MGTPORT_OSI = "MGT_OSI";
    public static final String VAL_MGTPORT_IPOSI = "MGT_IPOSI";
}
