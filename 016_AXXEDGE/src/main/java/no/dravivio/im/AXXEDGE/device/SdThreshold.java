/*
 * Exposes the signal-degrade threshold of one monitored object class by reading and writing a
 * resource attribute named SdThreshold followed by a class label. The class number is derived from
 * substrings of the object id and cached in mClass. getMoClass maps that number through MOID_MAP
 * to the class name and object id of the related managed object. Thresholds are always returned as
 * zero or negative.
 */
package no.dravivio.im.AXXEDGE.device;

import java.util.HashMap;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class SdThreshold extends DefaultDynamicMBean {

  private static final long serialVersionUID = 1L;
  private static final String ENUM_MOCLASS = "no.dravivio.im.AXXEDGE.device.AlarmConfig:MoClass";
  /**
   * Keys are class numbers; values hold the target class name and the default object id. Each
   * constructor call fills it again.
   */
  private static HashMap<Integer, String[]> MOID_MAP = new HashMap<Integer, String[]>();

  private int mClass;

  public SdThreshold( MBeanInfo info ) {
    super( info );
    MOID_MAP.put( new Integer(0), new String[]{"no.dravivio.im.AXXEDGE.device.Device_SD","device"});
    MOID_MAP.put( new Integer(6), new String[]{"no.dravivio.im.AXXEDGE.pdh.VC3_SD","vc3"});
    MOID_MAP.put( new Integer(7), new String[]{"no.dravivio.im.AXXEDGE.sdh.VC4_SD","vc4"});
    MOID_MAP.put( new Integer(8), new String[]{"no.dravivio.im.AXXEDGE.pdh.VC12_SD","vc12"});
    MOID_MAP.put( new Integer(9), new String[]{"no.dravivio.im.AXXEDGE.sdh.MS_SD","ms"});
    MOID_MAP.put( new Integer(10), new String[]{"no.dravivio.im.AXXEDGE.sdh.RS_SD","rs"});
    MOID_MAP.put( new Integer(11), new String[]{"no.dravivio.im.AXXEDGE.sdh.AU44c_SD","au44c"});
    MOID_MAP.put( new Integer(101), new String[]{"no.dravivio.im.AXXEDGE.sdh.NonIntrusiveMonitor_SD","nim-vc44c"});
    MOID_MAP.put( new Integer(102), new String[]{"no.dravivio.im.AXXEDGE.sdh.NonIntrusiveMonitor_SD","nim-vc4"});
    MOID_MAP.put( new Integer(103), new String[]{"no.dravivio.im.AXXEDGE.sdh.NonIntrusiveMonitor_SD","nim-vc3"});
    MOID_MAP.put( new Integer(104), new String[]{"no.dravivio.im.AXXEDGE.sdh.NonIntrusiveMonitor_SD","nim-vc12"});
    mClass = 0;
  }

  public Long getSdThreshold() {
    // Example: an equipment value of 6 is returned as -6, -6 stays -6, and null gives null.
    Integer ival = (Integer)resource.getAttribute( moid, "SdThreshold" + getMoClassAttribute() );
    if( ival != null ) {
      long lval = ival.longValue();
      if( lval > 0 ) lval = -lval;
      return new Long( lval );
    }
    return null;
  }

  public void setSdThreshold( Long val ) {
    if( val != null ) {
      // Only with the axx155e feature is a negative value made positive before writing, so -6 is
      // sent as 6; otherwise the value is sent unchanged.
      if( resource.getFeatures( false ).isEnabled("axx155e") ) {
        long lval = val.longValue();
        if( lval < 0 ) {
          lval = -lval;
          val = new Long( lval );
        }
      }
      resource.setAttribute( moid, "SdThreshold" + getMoClassAttribute(), val );
    }
  }

  public MOID getMoClass() {
    if( mClass == 0 ) getMoClassAttribute();
    String[] val = MOID_MAP.get( new Integer(mClass) );
    String oid = val[1];
    // Class 0 keeps the fixed id "device"; other classes use the index part of this object's MOID
    // when it has one.
    if( mClass != 0 ) {
      String idx = MOIDUtil.getIndexPart( moid );
      if( idx != null ) oid = idx;
    }
    return new MOID( val[0], oid, moid.getResourceId() );
  }

  private String getMoClassAttribute() {
    // Order matters because some keys contain others: an id with vc4nim also contains vc4, and
    // vc44c contains vc4, so the more specific matches are tested first. No match leaves mClass at
    // 0, and the checks run again on the next call.
    if( mClass == 0 ) {
      if( oidContains(moid, "vc44cnim") ) {
        mClass = 101;
      }
      else if( oidContains(moid, "vc4nim") ) {
        mClass = 102;
      }
      else if( oidContains(moid, "vc3nim") ) {
        mClass = 103;
      }
      else if( oidContains(moid, "vc12nim") ) {
        mClass = 104;
      }
      else if( oidContains(moid, "mssig") ) {
        mClass = 9;
      }
      else if( oidContains( moid, "rssig" )) {
        mClass = 10;
      }
      else if( oidContains( moid, "vc3" )) {
        mClass = 6;
      }
      else if( oidContains( moid, "vc44c" )) {
        mClass = 11;
      }
      else if( oidContains( moid, "vc4" )) {
        mClass = 7;
      }
      else if( oidContains( moid, "vc12" )) {
        mClass = 8;
      }
    }
    // The label is looked up in the AlarmConfig MoClass enum for the current class number.
    return new AxxEnum( mClass, ENUM_MOCLASS, getContainerId() ).getLabel();
  }

  private boolean oidContains( MOID m, String match ) {
    return ( m.getObjectId().toString().toLowerCase().indexOf(match) != -1 );
  }

}
