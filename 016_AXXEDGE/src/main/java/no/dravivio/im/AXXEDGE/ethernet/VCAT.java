/*
 * MBean exposing VCAT values read through the inherited resource and moid: upstream and downstream
 * available capacity, each wrapped in a bandwidth enum, and the differential delay as a
 * millisecond string. The enum family depends on the VcatType attribute and on the port number
 * parsed from the object id; ports 5 and above count as FE.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class VCAT extends DefaultDynamicMBean
{

  //attribute names
  private static final String ATTR_AVCAPUP="AvailableCapacityUpstream";
  private static final String ATTR_AVCAPDOWN="AvailableCapacityDownstream";
  private static final String ATTR_VCAT_TYPE="VcatType";

  private static final String ATTR_DIFFDELAY = "DiffDelayTraffic";

  //bandwidth enums
  private static final String ENUM_FEVC3 =
            "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC3";
  private static final String ENUM_GEVC3 =
            "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC3";
  private static final String ENUM_FEVC4 =
            "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC4";
  private static final String ENUM_GEVC4 =
            "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC4";
  private static final String ENUM_VC12 =
            "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC12";

  /**
   * A DecimalFormat is not thread-safe, so this shared static instance is locked while formatting.
   * The pattern prints three decimals and " ms", so 1.5 gives "1.500 ms".
   */
  private static final NumberFormat diffFormatter =
                        new DecimalFormat("0.000' ms'");
  /**
   * Constructor that must be used by implementing classes
   *
   * @param info
   *            the MBeanInfo object containing info for this mbean.
   */
  public VCAT (MBeanInfo info)
  {
    super(info);
  }

  public AxxEnum getAvailableCapacityUpstream ()
  {
    Integer cap =
      (Integer)resource.getAttribute(moid, ATTR_AVCAPUP);
    return getCapEnum(cap);
  }

  public AxxEnum getAvailableCapacityDownstream ()
  {
    Integer cap =
      (Integer)resource.getAttribute(moid, ATTR_AVCAPDOWN);
    return getCapEnum(cap);
  }

  public String getDiffDelayTraffic()
  {
    Integer diffDelay =
      (Integer)resource.getAttribute(moid,ATTR_DIFFDELAY);
    //diff delay contains differential delay between lines in 125 us units
    double d = diffDelay.doubleValue();
    // A raw value of 12 units becomes 12*125 = 1500 µs, then 1.5 ms, then "1.500 ms".
    d = d*125.0;
    d = d*0.001;
    synchronized (diffFormatter) { return diffFormatter.format(d); }
  }

  /**
   * FE ports map VcatType 1, 2 and 3 to the VC12, FEVC3 and FEVC4 enums; other ports map 2 and 3
   * to GEVC3 and GEVC4. Any other type, including 1 on a non-FE port, returns null.
   */
  protected AxxEnum getCapEnum(int value)
  {
    AxxEnum capEnum = null;
    int vcatType = getVcatType();
    if (isFE())
    {
      switch (vcatType)
      {
        case 1:
          capEnum = new AxxEnum(value, ENUM_VC12);
          break;
        case 2:
          capEnum = new AxxEnum(value, ENUM_FEVC3);
          break;
        case 3:
          capEnum = new AxxEnum(value, ENUM_FEVC4);
          break;
      }
    } else
    {
      switch (vcatType)
      {
        case 2:
          capEnum = new AxxEnum(value, ENUM_GEVC3);
          break;
        case 3:
          capEnum = new AxxEnum(value, ENUM_GEVC4);
          break;
      }
    }
    return capEnum;
  }

  /**
   * The port is the number after the '.' following the first ':' in the id. For example "x:2.7"
   * gives port 7, and any port from 5 up counts as FE.
   */
  private boolean isFE()
  {
    // Relies on an id shaped like "x:slot.port"; any text after the first '.' past ':' must parse
    // as an int, or NumberFormatException is thrown.
    String oid = moid.getObjectId().getId();
    String index = oid.substring(oid.indexOf(":")+1);
    int port =Integer.parseInt(index.substring(index.indexOf(".")+1));
    return port >= 5;
  }

  private Integer getVcatType()
  {
    Integer vcat = (Integer)resource.getAttribute(moid,ATTR_VCAT_TYPE);
    return vcat;
  }

}
