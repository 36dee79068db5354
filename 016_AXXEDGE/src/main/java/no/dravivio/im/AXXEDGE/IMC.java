package no.dravivio.im.AXXEDGE;

/**
 * Interface for Information Model Constants.
 */
public interface IMC {
	
	/**
	 * For all devices
	 */
	// SNMP device capability
	public static final String FEATURE_BRIDGE           = "bridge";           // SNMP Bridge MIB
	public static final String FEATURE_ROUTER           = "router";           // SNMP Traps (Alarms), Bridge and IP
	public static final String FEATURE_OSI              = "osi";              // TMN stuff, management interfaces
	public static final String FEATURE_ROSI             = "rosi";             // CPU load, etc... management state
	public static final String FEATURE_STPVLAN          = "stpvlan";          // VLAN aware spanning tree
	public static final String FEATURE_STPDEVICE        = "stpdevice";        // VLAN non-aware spanning tree
	public static final String FEATURE_PERPORTANDPROT   = "perportandprot";   // per port and per VLAN priority
	public static final String FEATURE_MACMULTICAST     = "macmulticast";     // MAC unicast/multicast filter
	public static final String FEATURE_L3QOS            = "l3qos";            // Layer 3 Priority
	public static final String FEATURE_BRIDGEQOS        = "bridgeqos";        // per port per IP Flow based priority
	public static final String FEATURE_IPQOS            = "ipqos";            // IP flow based priority
	/**
	 * The string "ipun" differs from the constant name; lookups match the string, not the name.
	 */
	public static final String FEATURE_IPUNNUMBERED     = "ipun";             // IP un-numbered WAN links
	public static final String FEATURE_IP               = "ip";               // IP stuff
	public static final String FEATURE_SHOW_IP         = "showip";            // Show IP configuration
	/**
	 * This value keeps its underscore, unlike most of the feature strings.
	 */
	public static final String FEATURE_SNCP_UNIDIR      = "sncp_unidirectional";      // Set import/export to unidir in SNCP
	public static final String FEATURE_SW_VERSION_POLL  = "swversionpoll"; // Section for SW version polling
	public static final String FEATURE_REMOTE_MODULES   = "remotemodules"; // RemoteModules creation for Mux300 or A225 connected to MuxP
	public static final String FEATURE_MCN_WIZARD       = "mcnwiz";           // shows dlg for creating MCNs based on Host Devices in same MCN or managed Devices as MCN
	public static final String FEATURE_COM_WIZARD       = "comwiz";           // shows CoM wizard
	public static final String FEATURE_XC               = "xc";               // xconnections
	public static final String FEATURE_WAN_XC           = "wanxc";            // WAN xconnections
	public static final String FEATURE_VLAN             = "vlan";             // VLAN handling (static or dynamic VLANs
	public static final String FEATURE_ETHERNET_SERVICES      = "ethernetservices";      // "VLAN membership for Bridge interface"
	public static final String FEATURE_ETHERNET_SERVICES_WIZ  = "ethernetserviceswiz";	  // "Ethernet services in the Mux100 connector object"
	public static final String FEATURE_SW_DOWNLOAD      = "swdownload";       // support for software download
	public static final String FEATURE_NIM              = "nim";              // Network Installation Manager tests enabled (FTPconfig...)
	public static final String FEATURE_MSP_CREATE       = "mspcreate";        // Enables dialog for MSP creation from MS, show/hide MSP ID
	public static final String FEATURE_SDH_STRUCTURE    = "sdhstructuring";   // Enables AUG1->AU4 creation dialog for IM 3.x
	public static final String FEATURE_BULK_TRANSFER    = "bulktransfer";     // Enables bulkdownload/upload
	public static final String FEATURE_WRITE_ACCESS     = "write_access";     // Enables caching of all write operations for later bulkupload
	/**
	 * This belongs with the feature strings even though it lacks the FEATURE_ prefix.
	 */
	public static final String SYSTEM_ADMIN_ACCESS_PROTECTION = "systemadminaccessprotection";       // System Admin access protection
	
	/**
	 * AXXEDGE only:
	 */
	public static final String FEATURE_AXXEDGE 		 = "axxedge";
	/**
	 * Each software release has its own separate flag; nothing here orders them or implies one
	 * from another.
	 */
	public static final String FEATURE_AXXEDGE_03    = "axxedge_03";       // partially released software R0.3 on AXXEDGE I
	public static final String FEATURE_AXXEDGE_1_1   = "axxedge_1_1";      // newer software AXXEDGE I
	public static final String FEATURE_AXXEDGE_1_1_02= "axxedge_1_1_02";   // newer software
	public static final String FEATURE_AXXEDGE_2_0   = "axxedge_2_0";      // for xconnections
	public static final String FEATURE_AXXEDGE_2_1	 = "axxedge_2_1";       // for DCN protection
	
	/**
	 * CN_ constants are fully qualified class names: the AXX10 ones sit under the AXX10 package
	 * and the rest under AXXEDGE.
	 */
	public static final String CN_AXX10          = "no.dravivio.im.AXX10.AXX10";
	public static final String CN_AXX11          = "no.dravivio.im.AXX10.AXX11";
  
	public static final String CN_AXX10GROUP         = "no.dravivio.im.AXX10.AXX10Group";
	public static final String CN_BRIDGE_AXX10       = "no.dravivio.im.AXX10.bridge.Bridge";
	public static final String CN_DEVICE_AXX10       = "no.dravivio.im.AXX10.device.Device";
	public static final String CN_LANPORT_AXX10      = "no.dravivio.im.AXX10.ethernet.LANPort";
	public static final String CN_WANPORT_AXX10      = "no.dravivio.im.AXX10.ethernet.WANPort";
	public static final String CN_PDHPORT_AXX10      = "no.dravivio.im.AXX10.pdh.PDHPort";
	public static final String CN_E1_AXX10           = "no.dravivio.im.AXX10.pdh.E1";
	public static final String CN_LEGACYPORT_AXX10   = "no.dravivio.im.AXX10.pdh.LegacyPort";
	public static final String CN_E1D_AXX10    	     = "no.dravivio.im.AXX10.pdh.E1D";
	public static final String CN_SDHPORT_AXX10      = "no.dravivio.im.AXX10.sdh.SDHPort";
	public static final String CN_RS_AXX10           = "no.dravivio.im.AXX10.sdh.RS";
	public static final String CN_MS_AXX10           = "no.dravivio.im.AXX10.sdh.MS";
	public static final String CN_DCC_AXX10          = "no.dravivio.im.AXX10.sdh.DCC";
	public static final String CN_AUG1_AXX10         = "no.dravivio.im.AXX10.sdh.AUG1";
	public static final String CN_AU4_AXX10          = "no.dravivio.im.AXX10.sdh.AU4";
	public static final String CN_VC4_AXX10          = "no.dravivio.im.AXX10.sdh.VC4";
	public static final String CN_TUG3_AXX10         = "no.dravivio.im.AXX10.sdh.TUG3";
	public static final String CN_TUG2_AXX10         = "no.dravivio.im.AXX10.sdh.TUG2";
	public static final String CN_TU12_AXX10         = "no.dravivio.im.AXX10.sdh.TU12";
  
	//AXXEDGE SPECIFIC:
	public static final String CN_DEVICE_AXXEDGE     = "no.dravivio.im.AXXEDGE.device.Device";
  
/**
 * AXXEDGE
 */

	// base classes
	public static final String CN_E1                   = "no.dravivio.im.AXXEDGE.pdh.E1";
	public static final String CN_E3                   = "no.dravivio.im.AXXEDGE.pdh.E3";
	// -- PDH
	public static final String CN_PDH_E1               = "no.dravivio.im.AXXEDGE.pdh.E1";
	public static final String CN_PDH_E3               = "no.dravivio.im.AXXEDGE.pdh.E3";

	// -- xc conversion
	public static final String CN_VC12                 = "no.dravivio.im.AXXEDGE.pdh.VC12";
	public static final String CN_VC3                  = "no.dravivio.im.AXXEDGE.pdh.VC3";

	// -- wan-channels & vcgroup

	public static final String CN_WANCHANNEL           = "no.dravivio.im.AXXEDGE.xc.WanChannel";
	public static final String CN_WANVC12CHANNEL       = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
	public static final String CN_WANVC3CHANNEL        = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
	public static final String CN_WANVC4CHANNEL        = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
																
	// -- slot / module
	public static final String CN_ALARMPORT            = "no.dravivio.im.AXXEDGE.device.AlarmPort";
	public static final String CN_ALSSETTINGS          = "no.dravivio.im.AXXEDGE.sdh.ALSSettings";
	public static final String CN_SLOT                 = "no.dravivio.im.AXXEDGE.slot.Slot";
	public static final String CN_SLOT_SFP             = "no.dravivio.im.AXXEDGE.slot.SFP";

	// -- Ethernet : 
	// Note: -- WAN is ingress, LAN is egress !!! --	
	public static final String CN_ETH_LANX             = "no.dravivio.im.AXXEDGE.ethernet.LANX";
	public static final String CN_ETH_WANX             = "no.dravivio.im.AXXEDGE.ethernet.WANX";
	public static final String CN_ETH_MAPPERCFG        = "no.dravivio.im.AXXEDGE.ethernet.MapperConfig";
	// -- SDH
	public static final String CN_SDH_SDHPORT          = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
	// -- Ethernet
	public static final String CN_ETH_LANPORT          = "no.dravivio.im.AXXEDGE.ethernet.LANPort";
	public static final String CN_ETH_WANPORT          = "no.dravivio.im.AXXEDGE.ethernet.WANPort";
	public static final String CN_VCGROUP              = "no.dravivio.im.AXXEDGE.ethernet.VCGroup";
	
	// -- PDH
	public static final String CN_PDH_PDHPORT          = "no.dravivio.im.AXXEDGE.pdh.PDHPort";

	// -- VC4/AU4/ -> AUG1/MS etc.
	public static final String CN_AU4                  = "no.dravivio.im.AXXEDGE.sdh.AU4";
	public static final String CN_SDH_MSP              = "no.dravivio.im.AXXEDGE.sdh.MSP";
	public static final String CN_SDH_RS               = "no.dravivio.im.AXXEDGE.sdh.RS";
	public static final String CN_SDH_MS               = "no.dravivio.im.AXXEDGE.sdh.MS";
	public static final String CN_SDH_DCC              = "no.dravivio.im.AXXEDGE.sdh.DCC"; // superclass helper for DCCR & DCCM
	public static final String CN_SDH_AUG16	           = "no.dravivio.im.AXXEDGE.sdh.AUG16";
	public static final String CN_SDH_AUG4	           = "no.dravivio.im.AXXEDGE.sdh.AUG4";
	public static final String CN_SDH_AUG1	           = "no.dravivio.im.AXXEDGE.sdh.AUG1";

	public static final String CN_FEATURETABLE         = "no.dravivio.im.AXXEDGE.device.FeatureTable";


	// -- Spanning Tree --
	public static final String CN_VLANTYPE             = "no.dravivio.im.AXXEDGE.bridge.VLANType";
	public static final String CN_SPANNINGTREE         = "no.dravivio.im.AXXEDGE.bridge.SpanningTree";

	// -- management interfaces --
	public static final String CN_MGMT_INTERFACES      = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces";

	// base OID's
	public static final String CID_ETH_WANPORT = "wan:";
	public static final String CID_ETH_LANPORT = "lan:";
	public static final String CID_SDH_SDHPORT = "sdh:";
	public static final String CID_SDH_MSP     = "msp:";
	public static final String CID_SDH_DCCR     = "dccR:";
	public static final String CID_SDH_DCCM     = "dccM:";
	public static final String CID_PDH_PDHPORT = "pdh:";
	public static final String CID_E1          = "e1:";
	public static final String CID_E3          = "e3:";
	public static final String CID_VCGROUP     = "vcgroup:";
	public static final String CID_SLOT        = "slot:";
	
	
  
	// Objects
	public static final String CID_AXX10_BASE    = "axx10:"; //Base OID for AXX10's
	public static final String CID_AXX11_BASE    = "axx11:"; //Base OID for AXX11
  
	// PDH, SDH, config, etc OIDS
	public static final String CID_AU4                    = "au4:";
													  
	// BC's for M10 Carrier
	public static final String CID_BRIDGE_AXX10_BASE         = "<AXX10>bridge:";
	public static final String CID_DEVICE_AXX10_BASE         = "<AXX10>device:";
	public static final String CID_ALARMPORT_AXX10_BASE      = "<AXX10>alarmPort:";
	/**
	 * This is CID_ALARMPORT_AXX10_BASE without the "<AXX10>" marker; the marker is what keeps M10
	 * ids apart from AXXEDGE ids.
	 */
	public static final String CID_ALARMPORT					      = "alarmPort:"; // for AXXEDGE
	public static final String CID_LANPORT_AXX10_BASE        = "<AXX10>lan:";
	public static final String CID_PDHPORT_AXX10_BASE        = "<AXX10>pdh:";
	public static final String CID_E1_AXX10_BASE             = "<AXX10>e1:";
	public static final String CID_VC12_AXX10_BASE           = "<AXX10>vc12:";      // for AXX10I
	public static final String CID_LEGACYPORT_AXX10_BASE     = "<AXX10>ld:";
	public static final String CID_E1D_AXX10_BASE            = "<AXX10>e1d:";
	public static final String CID_SDHPORT_AXX10_BASE        = "<AXX10>sdh:";
	public static final String CID_RS_AXX10_BASE             = "<AXX10>rs:";
	public static final String CID_DCCR_AXX10_BASE           = "<AXX10>dccR:";
	public static final String CID_MS_AXX10_BASE             = "<AXX10>ms:";
	public static final String CID_AUG1_AXX10_BASE           = "<AXX10>aug1:";
	public static final String CID_AU4_AXX10_BASE            = "<AXX10>au4:";
	public static final String CID_VC4_AXX10_BASE            = "<AXX10>vc4:";
	public static final String CID_TUG3_AXX10_BASE           = "<AXX10>tug3:";
	public static final String CID_TUG2_AXX10_BASE           = "<AXX10>tug2:";
	public static final String CID_TU12_AXX10_BASE           = "<AXX10>tu12:";
	public static final String CID_WANPORT_AXX10_BASE        = "<AXX10>wan:";
	public static final String CID_WANVC12CHANNEL_AXX10_BASE = "<AXX10>vc12Channel:";
  
  
  
  
  //AXXEDGE SPECIFIC:
	public static final String CID_ETH_LANX_OID        = "lanx:"; 		// for Ethernet to WAN bindings, AXXEDGE specific
	public static final String CID_ETH_WANX_OID        = "wanx:";		// for Ethernet to LAN bindings, AXXEDGE specific
	public static final String CID_ETH_MAPPERCFG_OID   = "config:";		// AXXEDGE specific
  
	//Group level objects:
	public static final String CID_AXX10GROUP          = "<AXX10>remoteGroup";   //Group level object ID
  
	public static final String CID_DEVICE_AXXEDGE      = "device:"; //Device OID

	// AXXEDGE SPECIFIC:
	public static final String EN_NAENUM               = "NAEnum"; // code for "NA"
	/**
	 * Enum names are a class or package name, a colon, then the enum name; EN_NAENUM alone has no
	 * prefix.
	 */
	public static final String EN_CONCATENATION_FE     = "no.dravivio.im.AXXEDGE.ethernet.WANX:ConcatenationFE";
	public static final String EN_CONCATENATION_GE     = "no.dravivio.im.AXXEDGE.ethernet.WANX:ConcatenationGE";
	public static final String EN_MODULETYPE           = "no.dravivio.im.AXXEDGE.slot.Slot:InstalledModule";
	/**
	 * There is one expected-module enum per release (R10, R11, R20, R21), with extra ICS variants
	 * for R10 and R11, but only one enum for the installed module.
	 */
	public static final String EN_MODULETYPE_R10       = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR10";
	public static final String EN_MODULETYPE_R10_ICS3  = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR10_ICS03";
	public static final String EN_MODULETYPE_R11       = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR11";
	public static final String EN_MODULETYPE_R11_ICS2  = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR11_ICS02";
	public static final String EN_MODULETYPE_R20       = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR20";
	public static final String EN_MODULETYPE_R21       = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR21";
	public static final String EN_ROLES                = "no.dravivio.im.AXXEDGE.device:Roles";

	public static final String EN_TMN_PROTECTION_VALUES = "no.dravivio.im.TMN:PROTECTION_VALUES";
	public static final String EN_TMN_PROTECTION_ROLES  = "no.dravivio.im.TMN:PROTECTION_ROLES";

	/**
	 * 999 lies far above every other code in this interface, so it cannot clash with a real value
	 * of any group.
	 */
	public static final int EV_NAENUM__NA              		= 999; // NA for AXXEDGE (as for M10)

	/**
	 * Enabled is 1 and disabled is 2, not a 0/1 boolean; zero is neither.
	 */
	public static final int EV_ENABLE_STATUS__DISABLED 		= 2;
	public static final int EV_ENABLE_STATUS__ENABLED  		= 1;

	// AXXEDGE SPECIFIC:
	public static final int EV_CONCATENATION__VCAT_VC12     = 11;
	public static final int EV_CONCATENATION__VCAT_VC3      = 12;
	public static final int EV_CONCATENATION__VCAT_VC4      = 13;
	public static final int EV_CONCATENATION__DRAVIVIO      = 20;
	public static final int EV_CONCATENATION__SINGLE_VCAT_VC12 = 21;
	public static final int EV_CONCATENATION__SINGLE_VCAT_VC3 = 22;
	public static final int EV_CONCATENATION__SINGLE_VCAT_VC4 = 23;

	/**
	 * There are four LCAS modes numbered 1 to 4; 0 is not a valid mode.
	 */
	public static final int EV_LCASOP__LCAS                 = 1;
	public static final int EV_LCASOP__NOLCAS               = 2;
	public static final int EV_LCASOP__NOLCASBIDIR	        = 3;
	public static final int EV_LCASOP__SINGLE               = 4;
		    
	/**
	 * 0 means no module and 1 means an unknown one; real module types start at 2 and run without
	 * gaps up to 34.
	 */
	public static final int EV_MODULETYPE__NONE = 0;
	public static final int EV_MODULETYPE__UNKNOWN = 1;
	// Unique for AXXEDGE:
	public static final int EV_MODULETYPE__2xSTM1 = 2;
	public static final int EV_MODULETYPE__8xSTM1 = 3;
	public static final int EV_MODULETYPE__2xSTM4 = 4;
	public static final int EV_MODULETYPE__4xSTM4 = 5;
	public static final int EV_MODULETYPE__1xSTM16 = 6;
	public static final int EV_MODULETYPE__1xGE = 7;
	public static final int EV_MODULETYPE__2xGE = 8;
  	public static final int EV_MODULETYPE__8xFE = 9;
	public static final int EV_MODULETYPE__4xFE_4xMAP = 10;
	public static final int EV_MODULETYPE__6xE3 = 11;
	public static final int EV_MODULETYPE__8xE1 = 12;
	public static final int EV_MODULETYPE__21xE1 = 13;
	public static final int EV_MODULETYPE__63xE1 = 14;
	public static final int EV_MODULETYPE__21xE1_3xE3 = 15;
	public static final int EV_MODULETYPE__8xMAP = 16;
	public static final int EV_MODULETYPE__2xSTM1_21xE1 = 17;
	public static final int EV_MODULETYPE__3xE3 = 18;
	public static final int EV_MODULETYPE__2xGE_SMAP         = 19; // Mapping of Ethernet services to STM1, GE-SMAP
	public static final int EV_MODULETYPE__8xFE_SMAP         = 20; // Mapping of Ethernet services to STM1, FE-SMAP
	public static final int EV_MODULETYPE__8xSTM1_TDM        = 21; // STM-1 module, no mapping
	public static final int EV_MODULETYPE__8xFE_SFP          = 22; // 8 x 100M Ethernet SFPs
	public static final int EV_MODULETYPE__CONNECT_2xSTM1        = 23; // 2 x STM1 SFPs on front panel
	public static final int EV_MODULETYPE__CONNECT_2xSTM4        = 24; // 2 x STM4 SFPs on front panel
	public static final int EV_MODULETYPE__CONNECT_16xE1         = 25; // Range 1-8 (1-24,25-32)
	public static final int EV_MODULETYPE__CONNECT_4xFE_L1_SMAP  = 26; // 4 x SFPs on front panel, L1-SMAP 
	public static final int EV_MODULETYPE__CONNECT_4xFE_SMAP     = 27; // 4 x SFPs on front panel, SMAP
	public static final int EV_MODULETYPE__CONNECT_3xE3          = 28; // 3 x E3
	public static final int EV_MODULETYPE__CONNECT_1xGE_L1_SMAP = 29; // 1 x GE SFPs on front panel, L1-SMAP
	public static final int EV_MODULETYPE__CONNECT_32xE1         = 30; // 2 x 16 E1's
	public static final int EV_MODULETYPE__8xSTM1_SFP         = 31;
	public static final int EV_MODULETYPE__4xSTM4_SFP         = 32;
	public static final int EV_MODULETYPE__1xSTM16_SFP        = 33;
	public static final int EV_MODULETYPE__4xSTM1_SFP         = 34;

	
  //AXXEDGE SPECIFIC:
	public static final int EV_ROLES__SYSADM                = 1; 
	public static final int EV_ROLES__NETADM                = 2; 
	public static final int EV_ROLES__OPER                  = 3; 
	public static final int EV_ROLES__GUEST                 = 4; 
	/**
	 * The codes rise with line rate (1 STM-1, 2 STM-4, 3 STM-16), although they are listed the
	 * other way round.
	 */
	public static final int EV_SDH_RATE__STM_16                 = 3;
	public static final int EV_SDH_RATE__STM_4                 = 2;
	public static final int EV_SDH_RATE__STM_1                 = 1;
  
	/**
	 * These use the same numbers as EV_TMN_PROTECTION_ROLES (1 none, 2 working, 3 protecting) but
	 * form a separate group, so the two must not be mixed.
	 */
	public static final int EV_MSPUSAGE__UNPROTECTED        = 1; 
	public static final int EV_MSPUSAGE__WORKING            = 2; 
	public static final int EV_MSPUSAGE__PROTECTION         = 3; 

	/*
	TMN protection types 
	Protection as used on modules like the LD6                */
	public static final int EV_TMN_PROTECTION_VALUES__UNPROTECTED    = 1;
	public static final int EV_TMN_PROTECTION_VALUES__ACTIVE         = 2;
	public static final int EV_TMN_PROTECTION_VALUES__STANDBY        = 3;

	public static final int EV_TMN_PROTECTION_ROLES__NONE            = 1;
	public static final int EV_TMN_PROTECTION_ROLES__WORKING         = 2;
	public static final int EV_TMN_PROTECTION_ROLES__PROTECTING      = 3;
	
	// Ethernet port types
	public static final int EV_ETHERNET_PORT_TYPE__FE = 1;
	public static final int EV_ETHERNET_PORT_TYPE__GE = 2;
	
		
};
