/*
 * Shared numeric codes and string keys for cross-connections, their termination points and related
 * attributes, so separate components read and write the same values. Numeric groups come in two
 * styles: kind and type codes built from single bits that are combined by OR and tested by
 * masking, and small sequential codes that are read only by equality. String constants name
 * attributes, relation roles and connection fields, and several of them share one string, so they
 * address the same attribute. Class constants tie attribute values to Java types, and the
 * class-name strings are derived from them when the interface is initialized.
 */
package no.dravivio.im.common.xc;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A collection of class names, attribute names and such that are related to XCs, for use in all
 * areas, i.e. plugin, controller.
 */
public interface XcConstants {
    /**
     * Kind codes are single bits or unions of bits so that they can be combined: XCKIND_ECC is 7,
     * which is PP|DC|BC (1|2|4), not a bit of its own.
     */
    public static final int XCKIND_PP = 1;				// Avvik
    public static final int XCKIND_DC = 2;				// Avvik
    public static final int XCKIND_BC = 4;				// Avvik
    public static final int XCKIND_ECC = 7; 			// Avvik
    public static final int XCKIND_WAN = 8;			// Avvik
    public static final int XCKIND_DAD = 1024;
    public static final int XCKIND_UDC = 2048;
    /**
     * 0xC0F is 0x800|0x400|0x00F, that is UDC, DAD and the four low kinds PP, DC, BC and WAN; ECC
     * is covered as well, since its bits lie inside 0x00F.
     */
    public static final int XCKIND_ALLTYPES = 0xC0F;
	/**
	 * FREE is bit 0x10, and each XCTYPE_FREE value ORs it with kind bits, e.g. XCTYPE_FREEUDC
	 * 0x810 is 0x10|0x800 and XCTYPE_FREEALL 0x1F is 0x10 with the four low kind bits.
	 */
	public static final int XCKIND_FREE = 0x0010;
	public static final int XCTYPE_FREEPP = 0x0011;
	public static final int XCTYPE_FREEDC = 0x0012;
	public static final int XCTYPE_FREEBC = 0x0014;
	public static final int XCTYPE_FREEUDC = 0x810;
	public static final int XCTYPE_FREEWAN = 0x0018;
	public static final int XCTYPE_FREEALL = 0x001F;
	/**
	 * MAPPED is bit 0x40 and shares no bit with any kind, so the sums in the trailing notes equal
	 * a bitwise OR, and masking a mapped type with its kind gives the kind back, e.g. 0x0840 &
	 * XCKIND_UDC is 0x800.
	 */
	public static final int XCKIND_MAPPED    = 0x0040;
	public static final int XCTYPE_PP = 0x00041;//(XCKIND_MAPPED + XCKIND_PP)
	public static final int XCTYPE_DC = 0x0042;//(XCKIND_MAPPED + XCKIND_DC)
	public static final int XCTYPE_BC = 0x0044;//(XCKIND_MAPPED + XCKIND_BC)
	public static final int XCTYPE_ECC = 0x0047;//(XCKIND_MAPPED + XCKIND_ECC)
	public static final int XCTYPE_DAD = 0x0440;//(XCKIND_MAPPED + XCKIND_DAD)
	public static final int XCTYPE_UDC = 0x0840;//(XCKIND_MAPPED + XCKIND_UDC)
	public static final int XCTYPE_WAN = 0x0048;//(XCKIND_MAPPED + XCKIND_WAN)
	/**
	 * XCKIND_ALL 0x50 is FREE|MAPPED (0x10|0x40), and each XCTYPE_ALL value adds kind bits to it,
	 * so XCTYPE_ALL 0x5F tests non-zero against FREE, MAPPED and each of the four low kinds.
	 */
	public static final int XCKIND_ALL       = 0x0050;
	public static final int XCTYPE_ALLPP	= 0x0051;
	public static final int XCTYPE_ALLDC	= 0x0052;
	public static final int XCTYPE_ALLBC	= 0x0054;
	public static final int XCTYPE_ALLWAN	= 0x0058;
	public static final int XCTYPE_ALL		= 0x005F;
	/**
	 * SDH 0x80, PDH 0x100 and XCTYPE_WAN_ONLY_MAPPED 0x200 are further single bits that overlap no
	 * kind, FREE or MAPPED bit.
	 */
	public static final int XCKIND_SDH = 0x0080;
	public static final int XCKIND_PDH = 0x0100;
// One entry for all sorts of free
	public static final int XCTYPE_TPFREE = 0x0010;
	public static final int XCTYPE_WAN_ONLY_MAPPED = 0x200;
    /**
     * Usage codes are sequential, not bits: 3 (WAN) equals FREE|PDH as bits, so they are read by
     * equality and combining them would be ambiguous.
     */
    public final static int XCUSAGE_FREE  = 1;
    public final static int XCUSAGE_PDH   = 2;
    public final static int XCUSAGE_WAN   = 3;
    public final static int XCUSAGE_SDH   = 4;
    public final static int XCUSAGE_MIXED = 5;
    public final static int XCUSAGE_MAPPED  = 6;

    //direction of transport or or unidirectional /bidirectional pp mapping
    public final static int UNIDIRECTIONAL = 1;
    public final static int BIDIRECTIONAL = 2;

    //sink or source direction of xc
    public final static int DIR_UPSTREAM = 1;
    public final static int DIR_DOWNSTREAM = 2;

	// BcLegType
    public static final int BC_LEG_TYPE_NORMAL           = 1;
    public static final int BC_LEG_TYPE_CONTINUE_WORKING = 2;
    public static final int BC_LEG_TYPE_CONTINUE_PROTECTION = 3;
	//termination
	public static final int TERM_NONE = 1;
	public static final int TERM_A    = 2;
	public static final int TERM_B    = 3;
	/**
	 * TERM_BOTH is its own code 4, not TERM_A|TERM_B, which would give 3, the value of TERM_B.
	 */
	public static final int TERM_BOTH = 4;
	/**
	 * The protection codes reuse the numbers of TERM_NONE, TERM_A and TERM_B but form a separate
	 * set.
	 */
	public static final int PROT_NONE = 1;
	public static final int PROT_A = 2;
	public static final int PROT_B = 3;
        //Possible mapping modes for PP mapping
        public static final int MAPPINGMODE_POTENSIAL = 1;

	// TpAvailability
    public static final int TPAVAIL_NONE   = 0;
    public static final int TPAVAIL_SOURCE = 1;
    public static final int TPAVAIL_SINK   = 2;
    public static final int TPAVAIL_BOTH   = 3;

	//layer
	public static final int LAYER_TU12 = 1;
	public static final int LAYER_TU3 = 2;
	public static final int LAYER_AU4 = 3;
	public static final int LAYER_AU44c = 4; /* 4 times C4 concatenation */
	public static final int LAYER_AU42c = 5; /* 2 times C4 concatenation */
	public static final int LAYER_AU48c = 6; /* 8 times C4 concatenation */
	public static final int LAYER_AU416c = 7; /* 16 times C4 concatenation */
	/**
	 * Indexed by LAYER_ value. Index 0 is null and LAYER_TU12 to LAYER_AU416c have names.
	 */
	public final static String layerString[] = {
            null, "Tu12Vc12", "Tu3Vc3", "Au4Vc4", "Au44cVc44c",
            "Au42cVc42c", "Au48cVc48c", "Au416cVc416c"};

    //TP types
    public final static int TPTYPE_AU4 	= 0;
	/**
	 * TP types start at 0 and are not layer values, so they do not index layerString: there
	 * TPTYPE_AU4 = 0 would give null and TPTYPE_VC4 = 1 would give "Tu12Vc12".
	 */
	public final static int TPTYPE_VC4 	= 1;
    public final static int TPTYPE_TU3 	= 2;
	public final static int TPTYPE_VC3 	= 3;
    public final static int TPTYPE_TU12 	= 4;
	public final static int TPTYPE_VC12 	= 5;
	public final static int TPTYPE_WAN_VC12 	= 6;
	public final static int TPTYPE_AU44c = 7;
	public final static int TPTYPE_VC44c = 8;
	public final static int TPTYPE_WAN_VC3 	= 9;
	public final static int TPTYPE_WAN_VC4 	= 10;


    public final static int VCG_MODE_UNI_NOLCAS = 1;
    public final static int VCG_MODE_UNI_LCAS   = 2;
    public final static int VCG_MODE_BI_NOLCAS  = 3;

    public final static int WITHIN 		= 1;
    public final static int OUTSIDE 	= 2;

	//SNCP status
	public final static int SNCP_STATUS_WORKING 	= 1;
	public final static int SNCP_STATUS_PROTECTION 	= 2;
	//Select info marker for BC legs; smaller than SNCP_STATUS_WORKING.
	public final static int BC_SELECT_LEG_INFO 	= -777;

	public final static String A_XC_OPERATION = "Operation";
	/**
	 * NOOP is 0, so an int operation field left at its default value reads as no operation.
	 */
	public static final int XC_OPERATION_NOOP=0;
	public static final int XC_OPERATION_CREATE=1;
	public static final int XC_OPERATION_DELETE=2;
	public static final int XC_OPERATION_SET=3;

	/* DC specific parameters */
	public static final int DC_MODE_PRIMARY=1;
	public static final int DC_MODE_SECONDARY=2;

	public static final int DC_TP_WEST=1;
	public static final int DC_TP_EAST=2;

	public static final int DC_TYPE_ADD=1;
	public static final int DC_TYPE_DROP=2;
	/**
	 * DC_TYPE_BIDIR 3 equals DC_TYPE_ADD | DC_TYPE_DROP numerically, so a mask test with
	 * DC_TYPE_ADD is non-zero for both ADD and BIDIR, while an equality test tells them apart.
	 */
	public static final int DC_TYPE_BIDIR=3;

    public static final int BC_TYPE_PROT = 1;
    public static final int BC_TYPE_UNPROT = 2;

    /**
     * A single instance built once when the interface is initialized; every user gets the same
     * object, so any state it may hold is shared by all of them.
     */
    public final static CBKLM ZERO_CBKLM = new CBKLM("0.0.0.0.0");
    public final static SPCBKLM ZERO_SPCBKLM = new SPCBKLM("0/0/0.0.0.0.0");

	//Attribute names



    /*
     * Attribute names for a few of the more interesting alarms and notifies.
     */
    public static final String A_XC = "Id";
    public static final String A_TPA = "A";/* The id of the upstream tp */
    public static final String A_TPA2 = "A2";/* A second id of the upstream tp */
    /**
     * Several keys hold the same string as another: A_TPADATA, A_TPAMOID and A_TPMOID are all
     * "AMOID", A_TP equals A_TPA, and the B-side and protection DATA and MOID pairs match, so each
     * group names one attribute and changing one string alone would split it.
     */
    public static final String A_TPADATA = "AMOID";
    public static final String A_TPAMOID = "AMOID";
    public static final String A_TPA2MOID = "A2MOID";
    public static final String A_TPB = "B";/* The id of the downstream tp */
    public static final String A_TPB2 = "B2";/* A second id of the downstream tp */
    public static final String A_TPBDATA = "BMOID";
    public static final String A_TPBMOID = "BMOID";
    public static final String A_TPB2MOID = "B2MOID";
    public static final String A_TPPROT = "Protection";/* The id of the protection tp */
    public static final String A_TPPROTDATA = "ProtectionMOID";
    public static final String A_TPPROTMOID = "ProtectionMOID";
    public static final String A_LAYER = "Layer";/* Au, Tu12, etc. */
    public static final String A_DIRECTION = "Direction";/* Unidirectional or bidirectional */
    public static final String A_PROTECTEDTP = "ProtectedTp";
    public static final String A_TERMINATION = "Termination";/* NONE, A, B */
    public static final String A_DESCRIPTION = "Description";/* A textual description the user
                                                           * may write */
    public static final String A_LABEL = "Label";
    public static final String A_CHANNEL = "Channel";/* a channellabel */
    public static final String A_SLOT = "Slot";
    public static final String A_PORT = "Port";
    public static final String A_SRCXCUSAGE = "SourceXcUsage";/* Is the source-tp free or used (or
                                                            * conflicted)? */
    public static final String A_SINKXCUSAGE = "SinkXcUsage";/* Is the sink-tp free or used (or
                                                            * conflicted)? */
    public static final String A_CBKLM = "Cbklm";
    public static final String A_SPCBKLM = "Spcbklm";
    public static final String A_XCTYPE = "XcType";
    public static final String A_TPMOID = "AMOID";
    public static final String A_TP = "A";
    public static final String A_AVAIL = "Availability";
    public static final String A_WITHIN = "WithinCapacity";
    public static final String A_RXSEQ = "RxSeqNumber";
    public static final String A_ADMINSTATE = "AdminStatus";
    public static final String A_OPERSTATE = "OperStatus";

    public static final String A_FILTER="SPFilter";
	public static final String A_TYPE="Type";
    public static final String A_OPMODE="LcasOperationalMode";
    /**
     * A_OPPANE and A_OPPNE are both "ANE", and A_TYPE and A_LEGTYPE are both "Type", so within one
     * attribute list they refer to the same entry.
     */
    public static final String A_OPPANE="ANE";// myID
    public static final String A_OPPBNE="BNE";// otherID
    public static final String A_OPPPNE="PNE";// protID
    public static final String A_OPPNE="ANE";//MyNE
    public static final String A_GROUPS="Groups";
    public static final String A_WITHIN_LCAS="LcasChannelStatus";
    public static final String A_SELECT_INFO="SelectInfo";
    public static final String A_OPPANE2="ANE2";
    public static final String A_OPPBNE2="BNE2";
    public static final String A_PORTINFO="PortInfo";

    public static final String A_MAPPINGMODE = "MappingMode";



	//  TP selection
    public static final String A_TPCONTEXT = "TpContext";
    public static final String A_MOIDLIST = "childs";
    public static final String A_SELECTED = "selected";
    public static final String A_LEGS = "Legs";
    public static final String A_LEGTYPE = "Type";
    public static final String A_PORT_SET = "PortSet";
    public static final String A_TP_SET = "TpSet";
    public static final String A_LAYER_SET = "LayerSet";
    public static final String A_XCINFO = "XcInfo";

    /* SNC related */
    public static final String A_SNC_ID = "Snc";
    public static final String A_SNCINFO_ID = "SncInfoId";
    public static final String A_SNCINFO_CON_TYPE = "ConnectionType";
    /**
     * Shares "Protection" with A_TPPROT, just as A_SNCINFO_DESCRIPTION shares "Description" with
     * A_DESCRIPTION.
     */
    public static final String A_SNCINFO_PROCTECTION = "Protection";
    public static final String A_SNCINFO_CUSTOMER = "Customer";
    public static final String A_SNCINFO_DESCRIPTION = "Description";
    public static final String A_SNCINFO_AEND = "AEnd";
    public static final String A_SNCINFO_ZEND = "ZEnd";
    public static final String A_SNCP_STATUS = "SncpStatus";
    /**
     * A_SNCP_STATUS and A_SNCP_STATUS_A are the same key; only the B side has a string of its own.
     */
    public static final String A_SNCP_STATUS_A = "SncpStatus";
    public static final String A_SNCP_STATUS_B = "SncpStatusB";
    /* internal tp */
    public static final String A_INTERNAL_TP = "InternalTp";

    /*xc capacity support */
    public static final String A_ADMIN_CAPACITY = "AdminCapacity";
    public static final String A_OPER_CAPACITY = "OperCapacity";
    /* for dc management */
    public static final String A_DC_MODE = "Mode";
    public static final String A_DC_TYPE = "DcType";
    public static final String A_DC_WORKING_TP = "WorkingTp";

    public static final String A_BC_TYPE = "BcType";


    /*
     * Relation roles and names, classes and class names, and connection attribute names.
     */
    public static final String ROLE_CHILD  =  "child";
    public static final String ROLE_PARENT =  "parent";
    public static final String REL_A       =  "tpA";
    public static final String REL_B       =  "tpB";
    public static final String REL_PROT    =  "protect";
    public static final String REL_DEFAULT =  "AXXRelation";
    /**
     * CLASS_INT is java.lang.Integer while CLASS_AXXINT is AxxInteger, so the two stand for
     * different value types and cannot be swapped.
     */
    public static final Class<?> CLASS_MOID     = MOID.class;
    public static final Class<?> CLASS_ATTLIST  = AttributeList.class;
    public static final Class<?> CLASS_ENUM     = AxxEnum.class;
    public static final Class<?> CLASS_INT      = Integer.class;
    public static final Class<?> CLASS_AXXINT      = AxxInteger.class;
    public static final Class<?> CLASS_CBKLM    = CBKLM.class;
    public static final Class<?> CLASS_SPCBKLM  = SPCBKLM.class;
    public static final Class<?> CLASS_BOOL     = Boolean.class;
    public static final Class<?> CLASS_STRING   = String.class;
    /**
     * Each name comes from getName() on the Class constant above, e.g. CLASSNAME_INT is
     * "java.lang.Integer"; these must stay below the CLASS_ fields, since a forward reference in a
     * field initializer does not compile.
     */
    public static final String CLASSNAME_MOID     = CLASS_MOID.getName();
    public static final String CLASSNAME_ATTLIST  = CLASS_ATTLIST.getName();
    public static final String CLASSNAME_ENUM     = CLASS_ENUM.getName();
    public static final String CLASSNAME_INT      = CLASS_INT.getName();
    public static final String CLASSNAME_AXXINT      = CLASS_AXXINT.getName();
    public static final String CLASSNAME_CBKLM    = CLASS_CBKLM.getName();
    public static final String CLASSNAME_SPCBKLM  = CLASS_SPCBKLM.getName();
    public static final String CLASSNAME_BOOL     = CLASS_BOOL.getName();
    public static final String CLASSNAME_STRING   = CLASS_STRING.getName();



    /* Xc attrribute */
    public static final String CON_LAYER       =  "LayerRate";
    public static final String CON_DIR         =  "Direction";
    public static final String CON_TERM        =  "Termination";
    public static final String CON_PROT        =  "ProtectedTp";
    public static final String CON_WANPROT     =  "WanProtectedTp";
    public static final String CON_XCUSAGE     =  "XcUsage";
    public static final String CON_XCTYPE      =  "XcType";

    /* Tp attributes */
    public static final String CON_SLOT  = "Slot";
    public static final String CON_PORT  = "Port";
    public static final String CON_WANPORT  = "WanPort";
    /**
     * "TpAvailability" here differs from the "Availability" of A_AVAIL.
     */
    public static final String CON_AVAIL = "TpAvailability";

    public static final String CON_WANCHANNEL = "WanChannel";

    /**
     * These two keys carry a prefix before a colon, so a lookup must use the whole string, prefix
     * included.
     */
    public static final String CON_ADMIN       =  "AXX155E:EnableStatus";
    public static final String CON_OPER        =  "AXX155E:DisableStatus";

    public static final String CON_SNCP_STATUS =  "SncpStatus";

    /**
     * Held as a plain string, so the compiler does not check it against any class of that name.
     */
    public static final String CON_WANDIR =  "no.dravivio.im.AXXEDGE.ethernet.WANXC:Direction";

    /* DC attributes */
    public static final String CON_DC_MODE = "DcMode";
    public static final String CON_DC_TP   = "DcTp";
    public static final String CON_DC_TYPE = "DcType";

    /* BC attributes */
    public static final String CON_BC_TYPE = "BcType";
    public static final String CON_BC_LEGTYPE = "BcLegType";
}
