package no.dravivio.im.tplgy;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.Constants;

/**
 * Interface containing constants used in the Topology issue.
 *
 */
public interface TopologyConstants extends Constants {
  /**
   * Selection list naming only the Id attribute.
   */
  public static final String[] SELECT_ID = {"Id"};

  public static final String PROFILE_LOGGER_NAME           = "im.common.tplgy.prf";
  /**
   * Created when the interface is first initialized. Every class implementing or reading
   * TopologyConstants shares this one profiling logger.
   */
  public static final Logger prf = Logger.getLogger(PROFILE_LOGGER_NAME);

  /**
   * Relationship to the LAN WAN SAP objects
   */
  public static final String ATTR_LANX_LAYER            = "Layer";
  /**
   * Value of the Layer attribute marking layer 1.
   */
  public static final int LANX_LAYER_1                  = 1;

  public static final String ATTR_WAN_ADMINISTRATIVE_CAPACITY = "AdminCapacity";

  /** enum with virtual concat */
  public static final String ATTR_WAN_CONCATENATION       = "Concatenation";

  public static final String ATTR_WAN_ADMINISTRATIVE_CAPACITY_UPSTREAM = "AdminCapacityUpstream";
  public static final String ATTR_WAN_ADMINISTRATIVE_CAPACITY_DOWNSTREAM = "AdminCapacityDownstream";
  public static final String ATTR_WAN_CAPACITY_LABEL = "CapacityLabel";

  public static final String ENUM_CONCAT_GE = "no.dravivio.im.AXXEDGE.ethernet.WANX:ConcatenationGE";
  /**
   * Same enum name as ENUM_CONCAT_FE, but on the WAN class rather than WANX, so the two are
   * distinct enum types.
   */
  public static final String ENUM_WAN_CONCAT_FE = "no.dravivio.im.AXXEDGE.ethernet.WAN:ConcatenationFE";  
  public static final String ENUM_WAN_CONCAT_OLD = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:Capacity";  
  public static final String ENUM_CONCAT_FE = "no.dravivio.im.AXXEDGE.ethernet.WANX:ConcatenationFE";

  /** The following enum positions are defined according to the Strata DB */
  public static final int CONCAT_DRAVIVIO = 20;
  /**
   * Positions 11, 12 and 13 stand for VC12, VC3 and VC4 in the concatenation enum and must match
   * the stored positions exactly.
   */
  public static final int CONCAT_VC4 = 13;
  public static final int CONCAT_VC3 = 12;
  public static final int CONCAT_VC12 = 11;

  /**
   * The order matters: the three FE rates sit at 0 to 2 and the two GE rates at 3 and 4, and
   * ENUM_EOS_CONNECTION_RATE_GE_OFFSET depends on that layout. Each name is interned, so it is the
   * same object as any other interned string with equal text.
   */
  public static final String[] ENUM_EOS_CONNECTION_RATE = {
    "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC12".intern(),
    "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC3".intern(),
    "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC4".intern(),
    "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC3".intern(),
    "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC4".intern()
  };
  /**
   * Added to the index of an FE VC3 or VC4 rate, this gives the GE rate of the same container. FE
   * VC3 at 1 plus 2 is GE VC3 at 3, and FE VC4 at 2 plus 2 is GE VC4 at 4. There is no GE VC12
   * entry, so index 0 has no GE partner.
   */
  public static final int ENUM_EOS_CONNECTION_RATE_GE_OFFSET = 2;

  /**
   * Relationship to the LAN SNC objects
   */
  public static final String ATTR_SNC_CONCATENATION       = "Concatenation";

  /**
   * Attributes (relationship) related to the WAN SNC objects
   */
  public static final String ATTR_WANX_MAPPING            = "Mapping";
  public static final String ATTR_WANX_VCAT_DIRECTION     = "Direction";
  public static final String ATTR_WANX_VCAT_CHANNELSTATUS = "ChannelStatus";
  public static final String ATTR_WANX_GFPF_FCS           = "FCS";
  /**
   * Same text as ATTR_WAN_CONCATENATION and ATTR_SNC_CONCATENATION, so all three address one
   * attribute name.
   */
  public static final String ATTR_WANX_VCAT_CONCATENATION = "Concatenation";
  public static final String ATTR_WANX_LCAS_OPERATIONAL_STATUS = "LcasOperationalMode";


  /**
   * Relationship to the SDH Termination Ctp
   */
  public static final String ATTR_SDH_LAYERRATE         = "LayerRate";

  /**
   * Ctp attribute to indicate the interface in case of PDH PTP
   */
  public static final String ATTR_PDH_INTERFACE         = "Interface";
  public static final String ATTR_PDH_MODE              = "Mode";

  /**
   * Generic attribute to the parent Class Object Identifier
   */
  public static final String ATTR_PARENT                = "Parent";
  /**
   * Attribute to view a (hex) number at the tree for debugging purposes
   */
  public static final String ATTR_DISPLAY_HINT          = "DisplayHint";

  /**
   * Objects (NTP/PTP) may be grouped in a SNCGroup thru a certain aggregation relationship
   */
  public static final String REL_SNCGROUP_CONTAINMENT   = "SNCGroupContainment";
  /**
   * Role names for the group end and the member end of the containment.
   */
  public static final String ROLE_SNCGROUP_CONTAINMENT_GROUP = "Group";
  public static final String ROLE_SNCGROUP_CONTAINMENT_SNC = "SNC";

 /**
   * Defines the protection relationship between symmetric SNC's in an EoS bandwidth representation
   */
  public static final String REL_PROTECTION_RELATIONSHIP = "ProtectionRelationship";
  /**
   * Role names for the working and protecting side of the pair.
   */
  public static final String ROLE_PROTECTION_RELATIONSHIP_WORK = "Working";
  public static final String ROLE_PROTECTION_RELATIONSHIP_PROT = "Protection";

  /**
   *  PTP characterization relationship with the E2E instance
   */
  public static final String REL_PTP_CHARACTERIZATION   = "PTPCharacterization";
  /**
   * Shares the text "Connection" with ROLE_CONNECTION_PARTICIPATION_CONNECTION.
   */
  public static final String ROLE_PTP_CHARACTERIZATION_CONNECTION = "Connection";
  // the modeller renders a hard coded value for the role name although
  // the modeller assigned a mnemo
  public static final String ROLE_PTP_CHARACTERIZATION_CHARACTERIZATION = "Characterization";

  /**
   * Relationship between the SNC instances and the E2E instances
   */
  public static final String REL_SNC_LINKCONNECTION     = "LinkConnection";
  /**
   * Role names for the two ends of a link connection.
   */
  public static final String ROLE_SNC_LINKCONNECTION_A  = "A";
  public static final String ROLE_SNC_LINKCONNECTION_Z  = "Z";

  // The main attribute to store an E2E Link
  public static final String ATTR_E2E_LINK_LIST         = "Links";

  // Class names for the start and end CTPs of an E2E connection
  public static final String CLASSNAME_ACTPS            = "no.dravivio.im.tplgy.e2e.StartCtps";
  public static final String CLASSNAME_ZCTPS            = "no.dravivio.im.tplgy.e2e.EndCtps";

  /**
   * CTP Path tracing attracts the E2E connection instances thru a relationship
   */
  public static final String REL_CONNECTION_PARTICIPATION = "ConnectionParticipation";
  public static final String ROLE_CONNECTION_PARTICIPATION_CONNECTION = "Connection";
  public static final String ROLE_CONNECTION_PARTICIPATION_ITEM ="Item";

  /**
   * Aggregation of the E2E connections with the E2E Groups
   */
  public static final String REL_E2EGROUP_CONTAINMENT  = "E2EGroupContainment";
  public static final String ROLE_E2EGROUP_CONTAINMENT_E2E = "E2E";
  public static final String ROLE_E2EGROUP_CONTAINMENT_E2EConnection = "E2EConnection";

  public static final String ATTR_SDH_STRUCTURE         = "Structure";
  public static final String ATTR_SDH_SAME_CBKLMS       = "SymmetricCbklms";

  /**
   * ATTR_E2E_LINK_LIST, ATTR_SNC_LINK_LIST_AZ and ATTR_SNC_LINKS all hold "Links", so they address
   * the same attribute name. Changing one value alone makes them name different attributes.
   */
  public static final String ATTR_SNC_LINK_LIST_AZ      = "Links";

  /**
   * Debugging attribute to keep the link stored in ZA direction only for debugging
   */
  public static final String ATTR_SNC_LINK_LIST_ZA         = "E2ELinkList_ZA";

  // An attribute for debugging the Activation Problem
  public static final String ATTR_SNC_TABLE_OID            = "ParentTableOid";

  // Link oid's stored into the SNC
  public static final String ATTR_SNC_LINKS                = "Links";
  public static final String ATTR_SNC_LINKS_UPSTREAM       = "UpstreamLinks";
  public static final String ATTR_SNC_LINKS_DOWNSTREAM     = "DownstreamLinks";

  // The attributes for the E2E Network
  public static final String ATTR_E2E_SUBNETWORK_ID        = "SubnetworkId";
  /**
   * Same text as ATTR_SUBNETWORK_TYPE and ATTR_E2E_QUERY_TYPE.
   */
  public static final String ATTR_E2E_SUBNETWORK_TYPE      = "Type";

  /* Subnetwork class */
  public static final String CLASSNAME_SUBNETWORK           = "no.dravivio.im.tplgy.Subnetwork";
  /* Subnetwork fabric class */
  public static final String CLASSNAME_SUBNETWORK_FABRIC  = "no.dravivio.im.tplgy.SubnetworkFabric";

  /* Subnetwork type enum */
  public static final String ENUM_SUBNETWORK_TYPE           = "no.dravivio.im.tplgy.Subnetwork:Type";

  /* The enum positions as defined in Strata DB (verbatim) */
  public static final int    SUBNETWORK_SINGLETON_N         = 0;
  /**
   * The _N positions 0 to 6 also index SUBNETWORK_TYPES, for example
   * SUBNETWORK_TYPES[SUBNETWORK_PSP_N] is "PSP". Adding or reordering a position means updating
   * that array in step.
   */
  public static final int    SUBNETWORK_CHAIN_N             = 1;
  public static final int    SUBNETWORK_PSP_N               = 2;
  public static final int    SUBNETWORK_SPRING_N            = 3;
  public static final int    SUBNETWORK_OPEN_PSR_N          = 4;
  public static final int    SUBNETWORK_OPEN_SPRING_N       = 5;
  public static final int    SUBNETWORK_MESH_N              = 6;

  /* Unmodifiable Integer forms of enum positions */
  public static final Integer SUBNETWORK_SINGLETON          = new Integer(SUBNETWORK_SINGLETON_N);
  /**
   * Each is built with new Integer, so each is a distinct object. Compare with equals or intValue,
   * since == against another boxed value of the same number is false.
   */
  public static final Integer SUBNETWORK_CHAIN              = new Integer(SUBNETWORK_CHAIN_N);
  public static final Integer SUBNETWORK_PSP                = new Integer(SUBNETWORK_PSP_N);
  public static final Integer SUBNETWORK_SPRING             = new Integer(SUBNETWORK_SPRING_N);
  public static final Integer SUBNETWORK_OPEN_PSR           = new Integer(SUBNETWORK_OPEN_PSR_N);
  public static final Integer SUBNETWORK_OPEN_SPRING        = new Integer(SUBNETWORK_OPEN_SPRING_N);
  public static final Integer SUBNETWORK_MESH               = new Integer(SUBNETWORK_MESH_N);

  /* Subnetwork type string array, with literal names for the values of the Subnetwork:Type enum */
  public static final String[] SUBNETWORK_TYPES  = { "Singleton", "Chain", "PSP", "Spring", "Open PSR", "Open Spring", "Mesh" };


  /* Subnetwork class attributes */

  /* Attribute storing the first element in the array of links for all SNC's for all NEs that the subnetwork is
     responsible for */
  public static final String ATTR_SUBNETWORK_ALL_LINKS      = "AllTopologicalLinks";

  /* Attribute storing the array of all SNC's for all NEs that the subnetwork is responsible for */
  public static final String ATTR_SUBNETWORK_ALL_SNCS       = "AllSubnetworkConnections";

  /* Attribute storing the array of all SNC's for all NEs that was actually harvested */
  public static final String ATTR_SUBNETWORK_DISCOVERED_SNCS = "DiscoveredSubnetworkConnections";

  /* Attribute storing the name of the subnetwork as a string */
  public static final String ATTR_SUBNETWORK_NAME           = "Name";

  /* Attribute storing the type of the subnetwork as an enum */
  public static final String ATTR_SUBNETWORK_TYPE           = "Type";


  /* QgService (for statistics/maintenance) */

  public static final String ENUM_E2E_CONNECTION_TYPE  = "no.dravivio.im.tplgy.e2e.E2E:ConnectionType";

  // the index of the enum's (in BIN file) representing the supported E2E types
  public static final int E2E_CONTYPE_EOS = 1;
  /**
   * Connection types are positions 1 to 6 of the connection type enum; none of them uses 0.
   */
  public static final int E2E_CONTYPE_EOS_OPENENDED = 2;
  public static final int E2E_CONTYPE_SDH = 3;
  public static final int E2E_CONTYPE_PDH = 4;
  public static final int E2E_CONTYPE_PDH_OPENENDED = 5;
  public static final int E2E_CONTYPE_SNC = 6; // could be very confusing since it is used to in queries with filter types both from AXX objects and the SNC:Direction
  
  /**
   * Each pairs a position with ENUM_E2E_CONNECTION_TYPE. There is no entry for an open-ended SDH
   * type, and the SNC one is named _INSTANCE rather than _ENUM.
   */
  public static final AxxEnum E2E_CONTYPE_EOS_ENUM = new AxxEnum(E2E_CONTYPE_EOS, ENUM_E2E_CONNECTION_TYPE);
  public static final AxxEnum E2E_CONTYPE_EOS_OPENENDED_ENUM = new AxxEnum(E2E_CONTYPE_EOS_OPENENDED, ENUM_E2E_CONNECTION_TYPE);
  public static final AxxEnum E2E_CONTYPE_PDH_ENUM = new AxxEnum(E2E_CONTYPE_PDH, ENUM_E2E_CONNECTION_TYPE);
  public static final AxxEnum E2E_CONTYPE_PDH_OPENENDED_ENUM = new AxxEnum(E2E_CONTYPE_PDH_OPENENDED, ENUM_E2E_CONNECTION_TYPE);
  public static final AxxEnum E2E_CONTYPE_SDH_ENUM = new AxxEnum(E2E_CONTYPE_SDH, ENUM_E2E_CONNECTION_TYPE);
  public static final AxxEnum E2E_CONTYPE_SNC_INSTANCE = new AxxEnum(E2E_CONTYPE_SNC, ENUM_E2E_CONNECTION_TYPE);

  // direct view
  public static final String ATTR_E2E_A_NE                 = "StartNE";
  public static final String ATTR_E2E_A_PORT               = "StartPort";
  public static final String ATTR_E2E_Z_PORT               = "EndPort";
  public static final String ATTR_E2E_Z_NE                 = "EndNE";
  /**
   * Same text as ROLE_E2EGROUP_CONTAINMENT_E2E, though this one is used as an attribute name.
   */
  public static final String ATTR_E2E_GROUP                = "E2E";

  public static final String ATTR_E2E_ACTIVE               =  "Active";

  public static final String ATTR_E2E_VALIDATE             = "Validate";
  public static final String ATTR_E2E_VALID                = "Valid";
  public static final String ATTR_E2E_STATUS               = "Status";

  public static final String ATTR_E2E_NAME                 = "Name";
  public static final String ATTR_E2E_DESCRIPTION          = "Description";
  public static final String ATTR_E2E_START_CHARACTERIZATION_DATA = "StartCharacterizationData";
  public static final String ATTR_E2E_END_CHARACTERIZATION_DATA = "EndCharacterizationData";
  public static final String ATTR_E2E_CONNECTION_TYPE      = "ConnectionType";
  public static final String ATTR_E2E_CONNECTION_RATE      = "ConnectionRate";
  public static final String ATTR_E2E_EOS_ADMIN_RATE      = "AdminRate";

  public static final String ATTR_E2E_EOS_CONNECTION_RATE_UPSTREAM = "ConnectionRateUpstream";

  public static final String ATTR_E2E_EOS_ADMIN_RATE_UPSTREAM = "AdminRateUpstream";

  public static final String ATTR_E2E_EOS_CONNECTION_RATE_DOWNSTREAM = "ConnectionRateDownstream";

  public static final String ATTR_E2E_EOS_ADMIN_RATE_DOWNSTREAM = "AdminRateDownstream";

  public static final String ATTR_E2E_PROTECTION           = "Protection";
  public static final String ATTR_E2E_PROTECTION_STATE     = "ProtectionState";

  /**
   * "Layer", "Label" and "DisplayHint" repeat the SNC group and SNC names, so they are the same
   * attribute keys.
   */
  public static final String ATTR_E2E_LAYER                = "Layer";            // hard coded strings
  public static final String ATTR_E2E_LABEL                = "Label";
  public static final String ATTR_E2E_DISPLAY_HINT         = "DisplayHint";

  // non-exported attributes used to sort on direction
  public static final String ATTR_E2E_DIRECTION            = "Direction";
  public static final String ATTR_E2E_CUSTOMER             = "Customer";

  // This attribute is not returned from any query but is filled out instead
  public static final String ATTR_E2E_SUBSTRUCTURE         = "SubStructure";

  /**
   * Query parameters
   */
  public static final String ATTR_E2E_QUERY_CLASS          = "Class";
  public static final String ATTR_E2E_QUERY_TYPE           = "Type";

  /**
   * Parameters for the activate operations
   */
  public static final String A_CREATE_E2E_A_CHARACTERIZATION_TYPE = "ACharacterizationType";
  /**
   * These activation parameter keys use A/Z prefixes and differ from the stored
   * StartCharacterizationData and EndCharacterizationData names. A parameter map cannot be read
   * with the stored attribute names.
   */
  public static final String A_CREATE_E2E_A_CHARACTERIZATION_DATA = "ACharacterizationData";
  public static final String A_CREATE_E2E_Z_CHARACTERIZATION_TYPE = "ZCharacterizationType";
  public static final String A_CREATE_E2E_Z_CHARACTERIZATION_DATA = "ZCharacterizationData";

  public static final String A_CREATE_E2E_SNC_SET           = "SNCSet";

  // Setup parameters
  public static final String ATTR_E2E_SETUP_LOG = "SetupLog";
  /**
   * Unlike the class names CLASSNAME_ACTPS and CLASSNAME_ZCTPS, these attribute names contain a
   * space, and lookups must match it exactly.
   */
  public static final String ATTR_E2E_START_CTPS = "Start Ctps";
  public static final String ATTR_E2E_END_CTPS = "End Ctps";

  // Characterization Line Term, matches the values in Enum AxxEdge.strata.TypeEnums.LineTermEnum
  // used for passing the desired line term for PTP to the NE
  public static final String CHAR_TERM_SDH = "SDH";
  public static final String CHAR_TERM_PDH = "PDH";

  // Characterization line term
  public static final String CHAR_TERM_EOS_UNIDIR = "EOS-UNIDIR";
  public static final String CHAR_TERM_EOS_BIDIR = "EOS-BIDIR";

  /**
   * These 2 enum types ar used in the case sequence of poll and compare
   */
  public static final String ENUM_E2E_QUERY_CLASS          = "no.dravivio.im.tplgy.e2e.Query:Class";
  /**
   * Positions of this enum are the QUERY_TYPE_* values; those of the class enum are the
   * QUERY_CLASS_* values.
   */
  public static final String ENUM_E2E_QUERY_TYPE           = "no.dravivio.im.tplgy.e2e.Query:Type";

  /**
   * 0 selects all classes; 1 and 2 restrict the query to E2E or SNC instances.
   */
  public static final int QUERY_CLASS_ALL                  = 0;
  public static final int QUERY_CLASS_E2E                  = 1;
  public static final int QUERY_CLASS_SNC                  = 2;

  public static final int QUERY_TYPE_ALL                   = 0;
  /**
   * Query types run EOS, PDH, SDH as 1, 2, 3, while E2E_CONTYPE_* puts SDH at 3 and PDH at 4. A
   * PDH query type of 2 is not E2E_CONTYPE_PDH, so map between them by name, not by value.
   * Position 0 selects every type.
   */
  public static final int QUERY_TYPE_EOS                   = 1;
  public static final int QUERY_TYPE_PDH                   = 2;
  public static final int QUERY_TYPE_SDH                   = 3;

  /**
   * SNC Group attributes
   */
  public static final String ATTR_SNCGROUP_ACCUMULATED_HASHCODE = "AccumulatedHashCode";
  public static final String ATTR_SNCGROUP_SUB_STRUCTURE = "SubStructure";
  public static final String ATTR_SNCGROUP_ROUTE_CONSTRAINT = "RouteConstraint";
  public static final String ATTR_SNCGROUP_LAYER = "Layer";
  /* sncgroup protection is containing the protection parameters for the set */
  public static final String ATTR_SNCGROUP_PROTECTION = "Protection";
  /* True for at least 1 member in the set */
  public static final String ATTR_SNCGROUP_PROTECTED = "Protected";
  public static final String ATTR_SNCGROUP_PROTECTION_STATE = "ProtectionState";
  public static final String ATTR_SNCGROUP_SNC_COUNT = "SncCount";

  // hard coded strings
  public static final String ATTR_SNCGROUP_LABEL = "Label";
  public static final String ATTR_SNCGROUP_DISPLAY_HINT = "DisplayHint";


  /* SNC class */
  public static final String CLASSNAME_SNC                 = "no.dravivio.im.tplgy.SNC";

  /* SNC Fabric class */
  public static final String CLASSNAME_SNC_FABRIC          = "no.dravivio.im.tplgy.SNCFabric";

  /* SNC Status enum, FM, Persistent storage of SNC instance attribute  */
  public static final String ENUM_SNC_STATUS               = "no.dravivio.im.tplgy.snc.SNC:Status";

  /* The enum positions as defined in the Strata DB (verbatim) */
  public static final int    SNC_STATUS_PENDING             = 0;
  /**
   * Positions 0 to 2 run from pending through partial to active.
   */
  public static final int    SNC_STATUS_PARTIAL             = 1;
  public static final int    SNC_STATUS_ACTIVE              = 2;

  /* Tells what channel count a given E2E relationship represents */
  public static final String ENUM_CHANNEL_COUNT             = "no.dravivio.im.tplgy.e2e.E2EConnection:ChannelCount";

  public static final String ENUM_SNC_DIRECTION            = "no.dravivio.im.tplgy.snc.SNC:Direction";
  /**
   * Unidirectional is 1 and bidirectional is 2; 0 is not a direction.
   */
  public static final int SNC_DIRECTION_UNIDIR_N = 1;
  public static final int SNC_DIRECTION_BIDIR_N  = 2;

  /**
   * Distinct boxed objects; compare with equals, not ==.
   */
  public static final Integer SNC_DIRECTION_UNIDIR = new Integer(SNC_DIRECTION_UNIDIR_N);
  public static final Integer SNC_DIRECTION_BIDIR  = new Integer(SNC_DIRECTION_BIDIR_N);

  public static final String ENUM_SNC_PROTECTION  = "no.dravivio.im.tplgy.snc.SNC:ProtectionState";

  // enum values equivalent to persistency package values
  public static final int SNC_PROTECTION_NONE             = 0;
  /**
   * Positions 1 to 6 pair fully, partial and mixed with complete (odd) or incomplete (even); 0 is
   * none and 7 is unknown.
   */
  public static final int SNC_PROTECTION_FULLY_COMPLETE   = 1;
  public static final int SNC_PROTECTION_FULLY_INCOMPLETE = 2;
  public static final int SNC_PROTECTION_PARTIAL_COMPLETE = 3;
  public static final int SNC_PROTECTION_PARTIAL_INCOMPLETE = 4;
  public static final int SNC_PROTECTION_MIXED_COMPLETE = 5;
  public static final int SNC_PROTECTION_MIXED_INCOMPLETE = 6;
  public static final int SNC_PROTECTION_UNKNOWN = 7;

  public static final String ENUM_SNC_LAYER               = "no.dravivio.im.tplgy.snc.SNC:Layer";

  // enum values for layers
  public static final int SNC_LAYER_VC12   = 1;
  public static final int SNC_LAYER_VC3    = 2;
  public static final int SNC_LAYER_VC4    = 3;
  /**
   * Layer positions do not follow bandwidth: VC4_2c is 5 while VC4_4c is 4. Comparing these values
   * numerically does not rank capacity.
   */
  public static final int SNC_LAYER_VC4_2c = 5;
  public static final int SNC_LAYER_VC4_4c = 4;
  public static final int SNC_LAYER_VC4_8c = 6;
  public static final int SNC_LAYER_VC4_16c = 7;

  public static final String ATTR_ROUTE_REVERSED           = "ReverseTpTermination";

  /**
   * SNC Attributes related to Protection
   */
  public static final String ATTR_ROUTE_IS_PROTECTION           = "IsProtectionRoute";
  /**
   * The constant names say WORKING, while the stored names begin with Protection; the strings are
   * what is used as keys.
   */
  public static final String ATTR_ROUTE_WORKING_BRANCHOUT_XC    = "ProtectionBranchOutXc";
  public static final String ATTR_ROUTE_WORKING_BRANCHIN_XC     = "ProtectionBranchInXc";

  /**
   * SNC Query attributes
   */
  public static final String ATTR_SNCQUERY_ANY_PORT             = "AnyPort";
  public static final String ATTR_SNCQUERY_ANY_CTP              = "AnyCtp";

  /**
   *  SNC Attributes
   */
  public static final String ATTR_SNC_PROTECTION                = "Protection";
  public static final String ATTR_SNC_LAYER                     = "Layer";
  /** layer of original request */
  public static final String ATTR_SNC_CONNECTIONTYPE            = "ConnectionType";
  public static final String ATTR_SNC_PROTECTION_PARAMS         = "ProtectionParameters";
  public static final String ATTR_SNC_PROTECTION_STATE          = "ProtectionState";
  /** True for the Working SNC */
  public static final String ATTR_SNC_PROTECTED                 = "Protected";
  public static final String ATTR_SNC_DIRECTION                 = "Direction";
  public static final String ATTR_SNC_ROUTE                     = "Route";
  public static final String ATTR_SNC_ACTIVE                    = "Active";
  public static final String ATTR_SNC_VALID                     = "Valid";
  public static final String ATTR_SNC_VALIDATE                  = "Validate";
  public static final String ATTR_SNC_SUBNETWORK                = "Subnetwork";

  public static final String ATTR_SNC_SETUP_LOG                 = "SetupLog";
  public static final String ATTR_SNC_A_SNC                     = "ASNC";
  /** network element/parent subnetwork/port  controller oid:s at the A-end */
  public static final String ATTR_SNC_A_END                     = "AEnd";
  public static final String ATTR_SNC_ANE                       = "SncANE";
  public static final String ATTR_SNC_Z_SNC                     = "ZSNC";
  /** network element/parent subnetwork/port  controller oid:s at the Z-end */
  public static final String ATTR_SNC_Z_END                     = "ZEnd";
  public static final String ATTR_SNC_ZNE                       = "SncZNE";
  public static final String ATTR_SNC_DESCRIPTION               = "Description";
  public static final String ATTR_SNC_CUSTOMER                  = "Customer";
  public static final String ATTR_SNC_NAME                      = "Name";
  public static final String ATTR_SNC_STATUS                    = "Status";  // attr of the E2E relationship
  /** TODO: wrong location for the attribute */
  public static final String ATTR_SNC_LABEL                     = "Label";
  /** TODO: wrong location for the attribute */
  public static final String ATTR_SNC_DISPLAY_HINT              = "DisplayHint";
  public static final String ATTR_SNC_GROUP                     = "Group";
  public static final String ATTR_SNC_OPERATION                 = "Operation";
  /**
   * The name includes a space, unlike the other SNC attribute names.
   */
  public static final String ATTR_SNC_CONFLICT_DESCRIPTION      = "Conflict Description";
  /** attribute to hold a descriptive type */
  public static final String ATTR_SNC_TYPE                      = "Type";
  public static final String ATTR_SNC_ROUTE_DESCRIPTION         = "RouteDescription";

  // TODO: Check if the dateformat is dependent of the current system or can be set in a static manner
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * One instance, created once when the interface initializes and shared by every user of it. It
   * takes the JVM default locale and time zone, and the pattern gives 24-hour time to the second.
   */
  public static final SimpleDateFormat dateFormatter = new SimpleDateFormat(TopologyConstants.DATE_FORMAT) {
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
      return super.format(date, toAppendTo, pos);
    }
    public synchronized Date parse(String text, ParsePosition pos) {
      return super.parse(text, pos);
    }
  };

  /** operations */
  public static final String OP_SNC_CHECK_VALID                      = "checkValid";
  public static final String OP_SNC_ACTIVATE                         = "activate";

  public static final String ATTR_FEEDBACK = "Feedback";

  /**
   * Enum constants to describe the type of connections.
   * Current set of values is sufficient to describe the XC type together with an ordering
   */
  public static final String ENUM_XCTYPES = "no.dravivio.im.tplgy.snc.routing.XcType";
  /** used in exception path */
  public static final int XCTYPE_UNMAPPED       = 0;
  /**
   * Positions 1 to 5 are the mapped XC types; 0 is kept for the unmapped case.
   */
  public static final int XCTYPE_SDH_SDH        = 1;  // supported
  public static final int XCTYPE_PDH_SDH        = 2;  // supported
  public static final int XCTYPE_SDH_PDH        = 3;  // supported
  public static final int XCTYPE_PDH_PDH        = 4;  // supported
  public static final int XCTYPE_WAN_SDH        = 5;  // supported

  /** describes the TP type */
  public static final String ENUM_TPTYPES = "no.dravivio.im.tplgy.snc.routing.TPType";
  /**
   * 0 means no TP type; 1 to 3 are SDH, PDH and WAN.
   */
  public static final int TPTYPE_NA = 0;
  public static final int TPTYPE_SDH = 1;
  public static final int TPTYPE_PDH = 2;
  public static final int TPTYPE_WAN = 3; // this should be a direct WAN TP for which we can provision something a WAN SAP looks better

  /**
   * Keys of a setup log entry; the timestamp is stored under EmsTime.
   */
  public static final String ATTR_SETUPLOG_TIMESTAMP    = "EmsTime";
  public static final String ATTR_SETUPLOG_OBJECT       = "Object";       // oid only
  public static final String ATTR_SETUPLOG_OPERATION    = "Operation";
  public static final String ATTR_SETUPLOG_PARAMETERS   = "Parameters";   // NotificationChange
  public static final String ATTR_SETUPLOG_EQUIPMENT    = "Equipment";

  public static final String ATTR_COLLPT_POINT = "CollectionPoints";

  public static final String ATTR_ALL_SCNNODES = "SCNNodes";
}
