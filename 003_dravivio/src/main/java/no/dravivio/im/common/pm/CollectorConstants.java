package no.dravivio.im.common.pm;

/**
 * Set of string constants used by all PM collectors
 */
public interface CollectorConstants {

	/**
	 * Class names
	 */
	/* Classes used to retrieve G826 parameter data */
	public final String G826_CLASS = "no.dravivio.im.AXXCOMMON.pm.G826";
	/**
	 * Interface fields are implicitly static. AbstractCollector and its subclasses use these names
	 * unqualified because they implement this interface.
	 */
	public final String G826_HELPER_CLASS =
		"no.dravivio.im.AXXCOMMON.pm.G826Commons";
	/* Class used to retrieve interface statistics */
	public final String IFSTAT_CLASS =
		"no.dravivio.im.AXXCOMMON.pm.InterfaceStatistics";
	/* Class for board MOIDs (slots) */
	public final String SLOT_CLASS = "no.dravivio.im.AXXEDGE.slot.Slot";
	/* Class for RS level PM MOIDs */
	public final String RS_CLASS = "no.dravivio.im.AXXEDGE.sdh.RS";
	/* Class for MS level PM MOIDs */
	public final String MS_CLASS = "no.dravivio.im.AXXEDGE.sdh.MS";
	/* Class for VC3 level PM MOIDs */
	public final String VC3_CLASS = "no.dravivio.im.AXXEDGE.pdh.VC3";
	/* Class for VC4 level PM MOIDs */
	public final String VC4_CLASS = "no.dravivio.im.AXXEDGE.sdh.VC4";
	/* Class for VC12 level PM MOIDs */
	public final String VC12_CLASS = "no.dravivio.im.AXXEDGE.pdh.VC12";
	/* Class for E1 level PM MOIDs */
	public final String E1_CLASS = "no.dravivio.im.AXXEDGE.pdh.E1";
	/* Class for VC12 channel level PM MOIDs */
	public final String VC12C_CLASS =
		"no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
	/* Class for VC3 channel level PM MOIDs */
	public final String VC3C_CLASS =
		"no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
	/* Class for VC4 channel level PM MOIDs */
	public final String VC4C_CLASS =
		"no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
	/* Class for DCC level PM MOIDs */
	public final String DCC_CLASS = "no.dravivio.im.AXXEDGE.sdh.DCC";
	/* Class for LAN port level PM MOIDs */
	public final String LAN_CLASS = "no.dravivio.im.AXXEDGE.ethernet.LANPort";
	/* Class for WAN port level PM MOIDs */
	public final String WAN_CLASS = "no.dravivio.im.AXXEDGE.ethernet.WANPort";
	/**
	 * Class names for LANX and WANX MOIDs. Their object id prefixes are LANX_OID and WANX_OID.
	 */
	public final String LANX_CLASS = "no.dravivio.im.AXXEDGE.ethernet.LANX";
	public final String WANX_CLASS = "no.dravivio.im.AXXEDGE.ethernet.WANX";
	/* Class for VCG level PM MOIDs */
	public final String VCG_CLASS = "no.dravivio.im.AXXEDGE.ethernet.VCGroup";

	/* AXX10 related classes */
	/* Class for RS level PM MOIDs */
	public final String AXX10_RS_CLASS = "no.dravivio.im.AXX10.sdh.RS";
	/* Class for MS level PM MOIDs */
	public final String AXX10_MS_CLASS = "no.dravivio.im.AXX10.sdh.MS";
	/* Class for VC4 level PM MOIDs */
	public final String AXX10_VC4_CLASS = "no.dravivio.im.AXX10.sdh.VC4";
	/* Class for E1 level PM MOIDs */
	public final String AXX10_E1_CLASS = "no.dravivio.im.AXX10.pdh.E1";
	/* Class for VC12 level PM MOIDs */
	public final String AXX10_VC12_CLASS = "no.dravivio.im.AXX10.pdh.VC12";
	/* Class for VC12 channel level PM MOIDs */
	public final String AXX10_VC12C_CLASS =
		"no.dravivio.im.AXX10.ethernet.WANVC12Channel";

	/**
	 * Base OIDs for PM collectable objects
	 */
	public final String RS_BASEOID = "rs:";
	/**
	 * Every prefix ends in ':', the separator that getSlotNr and getSlotNrAsString split object
	 * ids on. The part after the first ':' is what identifies the instance.
	 */
	public final String MS_BASEOID = "ms:";
	public final String VC3_BASEOID = "vc3:";
	public final String VC4_BASEOID = "vc4:";
	public final String VC12_BASEOID = "vc12:";
	public final String VC12C_BASEOID = "vc12Channel:";
	public final String VC3C_BASEOID = "vc3Channel:";
	public final String VC4C_BASEOID = "vc4Channel:";
	public final String VCG_BASEOID = "vcgroup:";
	public final String E1_BASEOID = "e1:";
	/**
	 * DCC_CLASS has two prefixes here, dccR: and dccM:, while each of the other classes has one.
	 */
	public final String DCCR_OID = "dccR:";
	public final String DCCM_OID = "dccM:";
	/**
	 * The LAN, LANX, WAN and WANX prefixes are separate strings. "lan:" is not a prefix of
	 * "lanx:", because the colon comes before any further letters.
	 */
	public final String LAN_OID = "lan:";
	public final String LANX_OID = "lanx:";
	public final String WAN_OID = "wan:";
	public final String WANX_OID = "wanx:";

	/**
	 * Setting contexts for PM collectable objects
	 */

	/**
	 * EDGE 15 context strings
	 */
	/* Current RS context */
	public final String C15RS_CONTEXT = "<RS_C15>";
	/* Current MS context */
	public final String C15MS_CONTEXT = "<MS_C15>";
	/* Current VC3 context */
	public final String C15VC3_CONTEXT = "<VC3_C15>";
	/* Current VC4 context */
	public final String C15VC4_CONTEXT = "<VC4_C15>";
	/* Current VC12 context */
	public final String C15VC12_CONTEXT = "<VC12_C15>";
	/* Current E1 context */
	public final String C15E1_CONTEXT = "<E1_C15>";

	/**
	 * EDGE 24 context strings
	 */
	/* Current RS context */
	public final String C24RS_CONTEXT = "<RS_C24>";
	/* Current MS context */
	public final String C24MS_CONTEXT = "<MS_C24>";
	/* Current VC3 context */
	public final String C24VC3_CONTEXT = "<VC3_C24>";
	/* Current VC4 context */
	public final String C24VC4_CONTEXT = "<VC4_C24>";
	/* Current VC12 context */
	public final String C24VC12_CONTEXT = "<VC12_C24>";
	/* Current E1 context */
	public final String C24E1_CONTEXT = "<E1_C24>";

	/**
	 * EDGE 15 historical context strings
	 */
	/* Historical RS context */
	public final String I15RS_CONTEXT = "<RS_I15>";
	/* Historical MS context */
	public final String I15MS_CONTEXT = "<MS_I15>";
	/* Historical VC3 context */
	public final String I15VC3_CONTEXT = "<VC3_I15>";
	/* Historical VC4 context */
	public final String I15VC4_CONTEXT = "<VC4_I15>";
	/* Historical VC12 context */
	public final String I15VC12_CONTEXT = "<VC12_I15>";
	/* Historical E1 context */
	public final String I15E1_CONTEXT = "<E1_I15>";

	/**
	 * EDGE 24 historical context strings
	 */
	/* Historical RS context */
	public final String I24RS_CONTEXT = "<RS_I24>";
	/* Historical MS context */
	public final String I24MS_CONTEXT = "<MS_I24>";
	/* Historical VC3 context */
	public final String I24VC3_CONTEXT = "<VC3_I24>";
	/* Historical VC4 context */
	public final String I24VC4_CONTEXT = "<VC4_I24>";
	/* Historical VC12 context */
	public final String I24VC12_CONTEXT = "<VC12_I24>";
	/* Historical E1 context */
	public final String I24E1_CONTEXT = "<E1_I24>";

	/**
	 * AXX10 context strings
	 */
	/* Current RS context */
	public final String AXX10_C15RS_CONTEXT = "<AXX10_RS_C15>";
	/* Current MS context */
	public final String AXX10_C15MS_CONTEXT = "<AXX10_MS_C15>";
	/* Current VC3 context */
	public final String AXX10_C15VC3_CONTEXT = "<AXX10_VC3_C15>";
	/* Current VC4 context */
	public final String AXX10_C15VC4_CONTEXT = "<AXX10_VC4_C15>";
	/* Current VC12 context */
	public final String AXX10_C15VC12_CONTEXT = "<AXX10_VC12_C15>";
	/* Current E1 context */
	public final String AXX10_C15E1_CONTEXT = "<AXX10_E1_C15>";

	/**
	 * AXX10 context strings
	 */
	/* Current RS context */
	public final String AXX10_C24RS_CONTEXT = "<AXX10_RS_C24>";
	/* Current MS context */
	public final String AXX10_C24MS_CONTEXT = "<AXX10_MS_C24>";
	/* Current VC3 context */
	public final String AXX10_C24VC3_CONTEXT = "<AXX10_VC3_C24>";
	/* Current VC4 context */
	public final String AXX10_C24VC4_CONTEXT = "<AXX10_VC4_C24>";
	/* Current VC12 context */
	public final String AXX10_C24VC12_CONTEXT = "<AXX10_VC12_C24>";
	/* Current E1 context */
	public final String AXX10_C24E1_CONTEXT = "<AXX10_E1_C24>";

	/**
	 * AXX10 context strings
	 */
	/* Historical RS context */
	public final String AXX10_I15RS_CONTEXT = "<AXX10_RS_I15>";
	/* Historical MS context */
	public final String AXX10_I15MS_CONTEXT = "<AXX10_MS_I15>";
	/* Historical VC3 context */
	public final String AXX10_I15VC3_CONTEXT = "<AXX10_VC3_I15>";
	/* Historical VC4 context */
	public final String AXX10_I15VC4_CONTEXT = "<AXX10_VC4_I15>";
	/* Historical VC12 context */
	public final String AXX10_I15VC12_CONTEXT = "<AXX10_VC12_I15>";
	/* Historical E1 context */
	public final String AXX10_I15E1_CONTEXT = "<AXX10_E1_I15>";
	/**
	 * AXX10 context strings
	 */
	/* Historical RS context */
	public final String AXX10_I24RS_CONTEXT = "<AXX10_RS_I24>";
	/* Historical MS context */
	public final String AXX10_I24MS_CONTEXT = "<AXX10_MS_I24>";
	/* Historical VC3 context */
	public final String AXX10_I24VC3_CONTEXT = "<AXX10_VC3_I24>";
	/* Historical VC4 context */
	public final String AXX10_I24VC4_CONTEXT = "<AXX10_VC4_I24>";
	/* Historical VC12 context */
	public final String AXX10_I24VC12_CONTEXT = "<AXX10_VC12_I24>";
	/* Historical E1 context */
	public final String AXX10_I24E1_CONTEXT = "<AXX10_E1_I24>";

	/**
	 *	Attname prefixes for PM data
	 */
	/* Far end background block errors */
	public final String FE_BBE = "FE_BBE";
	/* Far end errored seconds */
	public final String FE_ES = "FE_ES";
	/* Far end severely errored seconds */
	public final String FE_SES = "FE_SES";
	/* Far end unavailable seconds */
	public final String FE_UAS = "FE_UAS";
	/* Far end validity flag */
	public final String FE_VAL = "FE_VAL";
	/* Near end background block errors */
	public final String NE_BBE = "NE_BBE";
	/* Near end errored seconds */
	public final String NE_ES = "NE_ES";
	/* Near end severely errored seconds */
	public final String NE_SES = "NE_SES";
	/* Near end unavailable seconds */
	public final String NE_UAS = "NE_UAS";
	/* Near end validity flag */
	public final String NE_VAL = "NE_VAL";

	/**
	 * Attribute names for time and interval info
	 */
	public final String ST_15M = "StartTime15Min";
	/**
	 * One start time and one elapsed time attribute per interval length, matching INTERVAL_15M and
	 * INTERVAL_24H in G826QueryClassSettings.
	 */
	public final String ST_24H = "StartTime24h";
	public final String ET_15M = "Elapsed15Min";
	public final String ET_24H = "Elapsed24h";

	/**
	 * Additional PM constants
	 */
	public final String INFO_G826_ENDTIME = "G826_ENDTIME";
	/**
	 * Keys for extra information in PM results, separate from the NE_ and FE_ data prefixes.
	 */
	public final String INFO_NE_MOID = "NE_MOID";
	public final String INFO_ERROR = "ERROR";
}
