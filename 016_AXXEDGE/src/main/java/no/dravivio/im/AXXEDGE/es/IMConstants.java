/*
 * Shared constants for this package: fully qualified class names used to build MOIDs, enumerator
 * container names passed to AxxEnum and AxxStringEnum, and numeric enumerator values compared
 * against attribute values.
 */
package no.dravivio.im.AXXEDGE.es;

public interface IMConstants
{
  
  // class names
  
  String CN_BANDWIDTHPROFILE = "no.dravivio.im.AXXEDGE.es.BandwidthProfile";
  String CN_ETHERNETSERVICE = "no.dravivio.im.AXXEDGE.es.EthernetService";
  String CN_ETHERNETSERVICESHANDLER = "no.dravivio.im.AXXEDGE.es.EthernetServicesHandler";
  String CN_EVC = "no.dravivio.im.AXXEDGE.es.EVC";
  String CN_FLOWCONTROLPOINT = "no.dravivio.im.AXXEDGE.es.FlowControlPoint";
  String CN_PRIVATEBANDWIDTHPROFILE = "no.dravivio.im.AXXEDGE.es.PrivateBandwidthProfile";
  String CN_UNI = "no.dravivio.im.AXXEDGE.es.UNI";

  // enumerator names - for use as containers
  String ENUM_ALL_BWP_INSTANCES = "BANDWIDTH_PROFILE_INSTANCES";
  String ENUM_INGRESS_BWP_INSTANCES = "INGRESS_BANDWIDTH_PROFILE_INSTANCES";
  String ENUM_ALL_COSPS = "COS_PROFILE_INSTANCES";
  String ENUM_ALL_CTPPS = "CTP_PROFILE_INSTANCES";
  String ENUM_ALL_PTCPS = "PTC_PROFILE_INSTANCES";
  String ENUM_UNI_BUNDLING = "UNI_BUNDLING";
  String ENUM_CLEAR_COUNTERS = "CLEAR_COUNTERS";

  // enumerator values
  int EV_COLOUR_MODE__COLOUR_BLIND = 1;
  /**
   * Encapsulation values as compared in FlowControlPoint.createEncapsulationEnum, where Q_IN_Q (6)
   * counts as layer 2 and the three QinQ ethertype variants are offered only as non-layer-2
   * choices.
   */
  int EV_ENCAPSULATION_TYPE__DOT_1_Q = 2;
  int EV_ENCAPSULATION_TYPE__NONE = 1;
  int EV_ENCAPSULATION_TYPE__Q_IN_Q = 6;
  int EV_ENCAPSULATION_TYPE__Q_IN_Q_0X8100 = 4;
  int EV_ENCAPSULATION_TYPE__Q_IN_Q_0X88A8 = 3;
  int EV_ENCAPSULATION_TYPE__Q_IN_Q_0XFFFF = 5;
  /**
   * Rate limitation targets; FlowControlPoint treats 1 and 2 alike and gives 3 and 4 different
   * attribute visibility.
   */
  int EV_RATE_LIMITATION_TARGETS__UNI = 1;
  int EV_RATE_LIMITATION_TARGETS__UNI_COS = 2;
  int EV_RATE_LIMITATION_TARGETS__EVC = 3;
  int EV_RATE_LIMITATION_TARGETS__EVC_COS = 4;
  int EV_CLEAR_COUNTERS_CLEAR = 2;
}
