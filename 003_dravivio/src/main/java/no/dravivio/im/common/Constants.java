/*
 * Collects constants shared across the IM as implicitly public static final interface fields:
 * attribute names used as MBean keys, fully qualified class names, enum type names, numeric codes
 * and query flags. Several groups reuse one string under different field names, so those fields
 * address the same attribute. The Integer codes are built with new Integer, so they are distinct
 * objects and must be compared with equals, not ==.
 */
package no.dravivio.im.common;

/**
 * Internal and external constants for the IM.
 */

public interface Constants {

    /**
     * PTP attribute names; UserLabel and ProtectionAssociation are the same strings as the
     * topology link and trunk ones.
     */
    String ATTR_PTP_USER_LABEL           = "UserLabel";
    String ATTR_PTP_PROTECTION_ASSOC     = "ProtectionAssociation";
    String ATTR_PTP_EDGEPOINT            = "EdgePoint";

    String ATTR_PTP_ADT_INFO             = "AdditionalInformation";
    String ATTR_PTP_ADMIN_STATUS         = "AdminStatus";
    String ATTR_PTP_NE                   = "NE";
    String ATTR_PTP_PTP                  = "PTP";
    String ATTR_PTP_FREE_CAPACITY        = "FreeCapacity";

    String ATTR_TL_USER_LABEL            = "UserLabel";
    String ATTR_TL_CONFIG_STATE          = "ConfigurationState";
    String ATTR_TL_DIRECTION             = "Direction";
    String ATTR_TL_PHYS_MEDIA            = "PhysicalMedia";
    String ATTR_TL_LINK_STATE            = "LinkState";
    String ATTR_TL_LAYER_RATE            = "LayerRate";
    String ATTR_TL_ADT_INFO              = "AdditionalInformation";
    String ATTR_TL_ORIGIN                = "Origin";

    String ATTR_TL_TRUNK_PARENT          = "TrunkParent";

    String ATTR_SET_OF_NES=                "SetOfNEs";
    String ATTR_PARTIAL_MATCH=             "PartialMatch";

    /**
     * A_TL_X_PORT_CONNECTED and A_TL_X_ENDSTATE both hold PortConnected, so either name reads the
     * same attribute; the A and Z end pairs below do the same with APortConnected and
     * ZPortConnected.
     */
    String  A_TL_X_NE              = "Ne";
    String  A_TL_X_PORT            = "Port";
    String  A_TL_X_PORT_CONNECTED  = "PortConnected";
    String  A_TL_X_ENDSTATE        = "PortConnected";

    String  ATTR_TL_FREEPORT       = "Port";
    String  ATTR_TL_FREEPORT_USAGE = "Usage";
    String  ATTR_TL_FREEPORT_SDHRATE = "SdhRate";

    /**
     * The same attribute names with an A or Z prefix for each end of a link.
     */
    String  ATTR_TL_A_NE           = "ANe";
    String  ATTR_TL_A_PORT         = "APort";
    String  ATTR_TL_A_PTP               = "APtp";
    String  ATTR_TL_A_ENDSTATE          = "APortConnected";
    String  ATTR_TL_A_PORTCONNECTED     = "APortConnected";
    String  ATTR_TL_Z_NE           = "ZNe";
    String  ATTR_TL_Z_PORT         = "ZPort";
    String  ATTR_TL_Z_PTP               = "ZPtp";
    String  ATTR_TL_Z_ENDSTATE          ="ZPortConnected";
    String  ATTR_TL_Z_PORTCONNECTED     ="ZPortConnected";
    String  ATTR_TL_PROTECTION_LINK     ="ProtectionLink";
    String  ATTR_TL_PROTECTED_LINK     ="ProtectedLink";

    String  ATTR_TL_PROTECTION_ASSOC    ="ProtectionAssociation";

    String ATTR_TL_ANY_PORT             = "AnyPort";

    /**
     * Trunk end names reuse ANe and ZNe from the link attributes above.
     */
    String ATTR_TRUNK_A_NE              ="ANe";
    String ATTR_TRUNK_Z_NE              ="ZNe";
    String ATTR_TRUNK_LINKCOUNT         ="LinkCount";
    String ATTR_TRUNK_USER_LABEL        ="UserLabel";
    String ATTR_WAN_BANDWIDTH           ="Bandwidth";
    String ATTR_WAN_ADMIN_CAPACITY      ="AdminCapacity";

    String ATTR_ID  =                      "Id";

    String ATTR_DISCOVERY_OSPF=            "DiscoverByOSPF";
    String ATTR_DISCOVERY_PATHTRACE=       "DiscoverByPathTrace";
    String ATTR_DISCOVERY_ROOT=            "DiscoveryRoot";
    String ATTR_STATUS_FEEDBACK=           "StatusFeedback";

    // Link directions
    Integer PTP_DIR_UNIDIRECTIONAL = new Integer(0);
    Integer PTP_DIR_BIDIRECTIONAL = new Integer(1);

    /**
     * Rate codes 1 to 3 for STM1, STM4 and STM16; the LayerRate enum values for the same rates are
     * 25 to 27 further down, so the two sets are not interchangeable.
     */
    int STM1 = 1;
    int STM4 = 2;
    int STM16 = 3;

    /**
     * Status codes and the physical media codes below both start at 0, so a value alone does not
     * show which set it belongs to.
     */
    Integer ERROR = new Integer(0);
    Integer OK = new Integer(1);
    Integer STATE_UNKNOWN = new Integer(2);

    Integer OPTICAL = new Integer(0);
    Integer ELECTRICAL = new Integer(1);
    Integer RADIO = new Integer(2);
    Integer MEDIA_UNKNOWN = new Integer(3);
    Integer TRUNK = new Integer(4);

    int UNCONNECTED       = 0;

    int CONNECTED         = 1;

    /**
     * Package of the topology link classes, used as the prefix for the class and enum names built
     * below.
     */
    String  THIS_IM_PACKAGE  = "no.dravivio.im.tplgy.link";

    int   XCKIND_WAN       = 8;
    String A_XCTYPE        = "XcType";
    String A_PORT          = "Port";

    /**
     * Resolves to no.dravivio.im.tplgy.link.Trunk, and the topology link class name is built the
     * same way.
     */
    String CLASSNAME_TRUNK = THIS_IM_PACKAGE + ".Trunk";
    String CLASSNAME_TOPOLOGYLINK = THIS_IM_PACKAGE + ".TopologyLink";
    String CLASSNAME_PTP = "no.dravivio.im.common.PTP";
    String CLASSNAME_NE = "no.dravivio.im.NE";

    /**
     * Same string as CLASSNAME_AXXEDGE_SDHPORT.
     */
    String CLASSNAME_SDHPORT = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
    String CLASSNAME_AXX155E_EQROOT = "no.dravivio.im.AXX155E.AXX155E";
    String CLASSNAME_AXX155E_VCGROUP = "no.dravivio.im.AXX155E.ethernet.VCGroup";

    String CLASSNAME_AXX155_R2_SDHPORT = "no.dravivio.im.AXX155_R2.sdh.SDHPort";
    String CLASSNAME_AXX155_R2_WANPORT = "no.dravivio.im.AXX155_R2.ethernet.WANPort";

    String CLASSNAME_AXXEDGE_WANPORT = "no.dravivio.im.AXXEDGE.ethernet.WANPort";
    String CLASSNAME_AXXEDGE_WANXPORT = "no.dravivio.im.AXXEDGE.ethernet.WANX";
    String CLASSNAME_AXXCONNECT_WANXPORT = "no.dravivio.im.AXXCONNECT.ethernet.WANX";
    String CLASSNAME_AXXCONNECT_LANXPORT = "no.dravivio.im.AXXCONNECT.ethernet.LANX";
    String CLASSNAME_AXXEDGE_LANXPORT = "no.dravivio.im.AXXEDGE.ethernet.LANX";
    String CLASSNAME_AXXEDGE_VCGROUP = "no.dravivio.im.AXXEDGE.ethernet.VCGroup";

    String CLASSNAME_AXX10_NE = "no.dravivio.im.AXX10.AXX10";
    String CLASSNAME_AXX11_NE = "no.dravivio.im.AXX10.AXX11";

    String CLASSNAME_AXX10_WANPORT = "no.dravivio.im.AXX10.ethernet.WANPort";
    String CLASSNAME_AXX10_SDHPORT = "no.dravivio.im.AXX10.sdh.SDHPort";
    String CLASSNAME_AXX10_PDHPORT = "no.dravivio.im.AXX10.pdh.PDHPort";
    String CLASSNAME_AXXEDGE_SDHPORT = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
    String CLASSNAME_AXXEDGE_PDHPORT = "no.dravivio.im.AXXEDGE.pdh.PDHPort";
    String CLASSNAME_AXXEDGE_PDHVC12 = "no.dravivio.im.AXXEDGE.pdh.VC12";
    String CLASSNAME_AXXEDGE_PDHVC3 = "no.dravivio.im.AXXEDGE.pdh.VC3";
    String CLASSNAME_AXX155_R2_PDHPORT = "no.dravivio.im.AXX155_R2.pdh.PDHPort";

    String CLASSNAME_FABRIC = "no.dravivio.im.common.link.LinkFabric";
    
    String CLASSNAME_AXXMETRO_SDHPORT = "no.dravivio.im.AXXMETRO.sdh.SDHPort";

    /**
     * In these enum type names a colon separates class and attribute, e.g. ENUM_TL_LINK_STATE is
     * no.dravivio.im.tplgy.link.TopologyLink:LinkState.
     */
    String ENUM_PTP_DIRECTION = THIS_IM_PACKAGE + ".PTP:Direction";

    String ENUM_PTP_LAYER_RATE = "no.dravivio.im.AXXCOMMON.LayerRate";

    String ENUM_TL_CONFIG_STATE = THIS_IM_PACKAGE + ".TopologyLink:ConfigurationState";
    String ENUM_TL_PHYS_MEDIA = THIS_IM_PACKAGE + ".TopologyLink:PhysicalMedia";
    String ENUM_TL_LINK_STATE = THIS_IM_PACKAGE + ".TopologyLink:LinkState";

    String ENUM_SDHPORT_LAYER_RATE = "no.dravivio.im.AXXEDGE.sdh.SDHPort:SdhRate";

    String  ENUM_PORT_AVAILABILITY  =THIS_IM_PACKAGE+".PortAvailability";

    String  ENUM_TL_ORIGIN          =THIS_IM_PACKAGE+".Origin";

    String STARTING_CTP = "STARTING_CTP";
    String TERMINATING_CTP = "TERMINATING_CTP";
    String STARTING_PORT = "STARTING_PORT";
    String TERMINATING_PORT = "TERMINATING_PORT";

    // Origin fields
    String ORIGIN_SYSTEM = "system";
    String ORIGIN_DISCOVERY = "discovery";

    // Values of Enum types
    int ENUM_PTP_LAYER_RATE_STM1 = 25;
    int ENUM_PTP_LAYER_RATE_STM4 = 26;
    int ENUM_PTP_LAYER_RATE_STM16 = 27;

    String PORT_AVAIL_UNDEF         ="undef";
    String PORT_AVAIL_UNAVAILABLE   ="unavail";
    String PORT_AVAIL_A             ="a";
    String PORT_AVAIL_Z             ="z";
    String PORT_AVAIL_BOTH          ="both";

    String TYPE_KIND              = "QueryType";
    String OID                    = "OID";


    String ORIGIN_USER= "user";

    //query types
    int TYPE_TRUNK=32;
    int TYPE_LINK=64;
    int TYPE_DISCOVERY=128;
    int IS_FREE=2048;
    /**
     * TYPE_ALL is TYPE_TRUNK plus TYPE_LINK (32 + 64 = 96) and leaves out TYPE_DISCOVERY (128) and
     * IS_FREE (2048); the other query types are distinct powers of two, so OR-ing 32 and 64 also
     * gives 96.
     */
    int TYPE_ALL=96;

    String OID_EQROOT=            "eqroot";

    /**
     * Shared zero-length arrays; having no elements, they hold nothing that can be changed, so one
     * instance serves every caller.
     */
    String[] UTIL_EMPTY_STRING_ARRAY= new String[0];
    Object[] UTIL_EMPTY_OBJECT_ARRAY= new Object[0];


    String  ATTR_PROT_USAGE_A_END          = "A_Protection";
    String  ATTR_PROT_USAGE_Z_END          = "Z_Protection";
    
    /**
     * SDH physical interface codes start at 1, unlike the media codes above that start at 0 with
     * OPTICAL.
     */
    int     SDH_PHYS_INT_OPTICAL        = 1;
    int     SDH_PHYS_INT_ELECTRICAL     = 2;
    int     SDH_PHYS_INT_RADIO          = 3;
    
    String  A_SDH_CONNECTED_TO          = "ConnectedTo";
    
    /*
     * Hierarchy levels:
     */
    int L_UNDEFINED = 0;
    /**
     * Hierarchy levels grow by one from root down to port, and 0 means undefined.
     */
    int L_ROOT =      1;
    int L_DOMAIN =    2;
    int L_NE =        3;
    int L_SLOT =      4;
    int L_PORT =      5;
}
