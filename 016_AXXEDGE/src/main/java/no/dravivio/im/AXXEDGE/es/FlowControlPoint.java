/*
 * Adapts a flow control point's managed attributes so that what a client sees and may choose
 * follows the rate limitation target read from the same resource. getAttributes always fetches
 * TargetRateLimitation along with the requested names. It then rewrites the profile, link, CoS and
 * encapsulation values into enumerators, empty references or placeholder enums, depending on that
 * target. getMBeanInfo caches the target for up to a second and uses it to set attribute access,
 * and setAttributes drops that cache whenever the target is written.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.ArrayList;
import java.util.Arrays;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

public class FlowControlPoint extends DefaultDynamicMBean
{
  private static final String ATTS_TARGET_RL = "TargetRateLimitation";
  private static final String ATTS_COS_TYPE = "CosType";
  private static final String ATTS_INGRESS_BWP = "IngressEvcBandwidthProfile";
  private static final String ATTS_EGRESS_BWP = "EgressEvcBandwidthProfile";
  private static final String ATTS_COS_PROFILE = "EvcCosProfile";
  private static final String ATTS_INGRESS_CTP = "IngressColourToPriorityMapping";
  private static final String ATTS_EGRESS_CTP = "EgressColourToPriorityMapping";
  private static final String ATTS_INGRESS_BWP_LINK = "IngressBWPLink";
  private static final String ATTS_EGRESS_BWP_LINK = "EgressBWPLink";
  private static final String ATTS_INGRESS_PM_LINK = "IngressEsPm";
  private static final String ATTS_EGRESS_PM_LINK = "EgressEsPm";
  private static final String ATTS_INGRESS_COS_BWPS = "IngressCosBWPs";
  private static final String ATTS_EGRESS_COS_BWPS = "EgressCosBWPs";
  private static final String ATTS_ENCAPSULATION = "Encapsulation";
  
  public FlowControlPoint(MBeanInfo info)
  {
    super(info);
  }

  /**
   * The passed value is ignored: the Ethernet services handler for this object's resource is
   * looked up through IMLookup and handed, with the resource and this MOID, to ClearPMUtil. Any
   * exception, including a failed lookup, is printed and not rethrown, so the set returns
   * normally.
   */
  public void setClearCounters(AxxEnum val)
  {
    try
    {
      MOID lookup = new MOID(IMConstants.CN_ETHERNETSERVICESHANDLER, null, moid.getResourceId());
      MOID rc = IMLookup.queryOne(lookup);
      ClearPMUtil.doClearCounters(context.getManagementServer(), this.resource, rc, this.moid);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }    
  }  

  /**
   * The colour-to-priority and CoS profile setters use profileSwitch, while the two bandwidth
   * profile setters use bandwidthProfileSwitch; each passes its own attribute name constant.
   */
  public void setIngressColourToPriorityMapping(AxxStringEnum value)
  {
    ProfilePointHelper.profileSwitch(resource, moid, value, ATTS_INGRESS_CTP);
  }
  
  public void setEgressColourToPriorityMapping(AxxStringEnum value)
  {
    ProfilePointHelper.profileSwitch(resource, moid, value, ATTS_EGRESS_CTP);
  }  
  
  public void setEvcCosProfile(AxxStringEnum value)
  {
    ProfilePointHelper.profileSwitch(resource, moid, value, ATTS_COS_PROFILE);
  }  
  
  public void setIngressEvcBandwidthProfile(AxxStringEnum value)
  {
    ProfilePointHelper.bandwidthProfileSwitch(resource, moid, value, ATTS_INGRESS_BWP);
  }
  
  public void setEgressEvcBandwidthProfile(AxxStringEnum value)
  {
    ProfilePointHelper.bandwidthProfileSwitch(resource, moid, value, ATTS_EGRESS_BWP);
  }
  
  /**
   * When showEnum is false, the stored value is dropped and an SNAEnum string enumerator is
   * returned. Otherwise the result is a string enumerator in the enumName container that starts as
   * "0". It takes the index text only when the stored value is a positive Integer and the name
   * ends with one of the four profile suffixes. For example, index 7 on IngressEvcBandwidthProfile
   * gives "7", while 0 or a non-Integer value stays "0".
   */
  protected Attribute createEnumerator(String attName, String enumName, Attribute att, boolean showEnum)
  {
    if (!showEnum)
    {
      return new Attribute(attName, new AxxStringEnum("SNAEnum"));
    }
    AxxStringEnum rcVal = new AxxStringEnum("0", enumName, getContainerId());
    Object attVal = att.getValue();
    if (attVal instanceof Integer)
    {
      Integer pIdx = (Integer)attVal;
      if (pIdx > 0)
      {
        if (attName.endsWith("BandwidthProfile"))
        {
          String val = attVal + "";
          // Bandwidth profile indexes of 250 or more are shown as "zzzz" rather than as their
          // number, so 300 gives "zzzz" and 249 gives "249".
          if (pIdx >= 250)
            val = "zzzz";
          rcVal.setValue(val);
        }
        else
        {
          if (attName.endsWith("CosProfile"))
          {
            String val = attVal + "";
            rcVal.setValue(val);
          }
          else
          {
            if (attName.endsWith("ColourToPriorityMapping"))
            {
              String val = attVal + "";
              rcVal.setValue(val);
            }            
            else
              if (attName.endsWith("PriorityToColourMapping"))
              {
                String val = attVal + "";
                rcVal.setValue(val);
              }
          }
        }
      }
    }
    return new Attribute(attName, rcVal);
  }

  /**
   * Cache for getMBeanInfo. A timestamp of 0 forces a read on the first call, and the initial
   * target of 1 (EV_RATE_LIMITATION_TARGETS__UNI) is used only if that read returns null.
   */
  private long info_rl_target_last_read = 0;
  private int info_rl_target = 1;

  public no.dravivio.mgt.MBeanInfo getMBeanInfo() 
  {
    MBeanInfo info = (MBeanInfo)super.getMBeanInfo().clone();
    int rl_target = info_rl_target;
    // The target is re-read at most once every 1000 ms. Within that window, or when the read
    // yields null, the cached value is used.
    if (info_rl_target_last_read + 1000 < System.currentTimeMillis())
    {
      Integer new_rl_target = (Integer)resourceGetAttribute(moid, ATTS_TARGET_RL);
      info_rl_target = new_rl_target != null ? new_rl_target.intValue() : info_rl_target;
      rl_target = info_rl_target;
      info_rl_target_last_read = System.currentTimeMillis();
    }
    // Each target sets access 1 on a different subset. The UNI targets (1 and 2) set it on all
    // seven listed attributes, EVC (3) only on the CoS profile and CoS type, and EVC_COS (4) only
    // on the bandwidth profiles and colour-to-priority mappings. Any other value leaves the info
    // unchanged.
    if (rl_target == IMConstants.EV_RATE_LIMITATION_TARGETS__UNI ||
        rl_target == IMConstants.EV_RATE_LIMITATION_TARGETS__UNI_COS)
    {
      info.getAttribute(ATTS_TARGET_RL).setAccess(1);
      info.getAttribute(ATTS_INGRESS_BWP).setAccess(1);
      info.getAttribute(ATTS_EGRESS_BWP).setAccess(1);
      info.getAttribute(ATTS_COS_PROFILE).setAccess(1);
      info.getAttribute(ATTS_COS_TYPE).setAccess(1);
      info.getAttribute(ATTS_INGRESS_CTP).setAccess(1);
      info.getAttribute(ATTS_EGRESS_CTP).setAccess(1);
    }
    else if (rl_target == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC)
    {
      info.getAttribute(ATTS_COS_PROFILE).setAccess(1);
      info.getAttribute(ATTS_COS_TYPE).setAccess(1);
    }
    else if (rl_target == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC_COS)
    {
      info.getAttribute(ATTS_INGRESS_BWP).setAccess(1);
      info.getAttribute(ATTS_EGRESS_BWP).setAccess(1);
      info.getAttribute(ATTS_INGRESS_CTP).setAccess(1);
      info.getAttribute(ATTS_EGRESS_CTP).setAccess(1);
    }
    return info;
  }  
  
  /**
   * Reads the target fresh each time. Only EVC (3) or EVC_COS (4) yield the CLEAR_COUNTERS
   * enumerator; a null or any other target yields NAEnum.
   */
  public AxxEnum getClearCounters()
  {
    Integer rl_target = (Integer) resourceGetAttribute(moid, ATTS_TARGET_RL);
    boolean evc = (rl_target != null && rl_target.intValue() == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC);
    boolean evcCoS = (rl_target != null && rl_target.intValue() == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC_COS);
    String ccEnumId = !(evc || evcCoS) ? "NAEnum" : IMConstants.ENUM_CLEAR_COUNTERS;
    return new AxxEnum(ccEnumId, getContainerId());
  }  
    
  /**
   * Single reads go through getAttributes so that the same rewriting applies to them.
   */
  public Object getAttribute(String attribute) throws AttributeOperationException
  {
    AttributeList allAtts = getAttributes(new String[] {attribute});
    return allAtts.getValue(attribute);
  }
  
  String[] mandatoryAtts = {ATTS_TARGET_RL};
  
  public AttributeList getAttributes(String[] attributes)
  {
    // For example, a request for {"Encapsulation"} becomes {"Encapsulation",
    // "TargetRateLimitation"}. The target stays in the returned list even when it was not asked
    // for.
    String[] getAtts = ensurePresent(attributes, mandatoryAtts);
    AttributeList rc = super.getAttributes(getAtts);
    // Here the superclass returns the target as an AxxEnum, whereas getMBeanInfo and
    // getClearCounters read it as an Integer through resourceGetAttribute. showBWP holds only for
    // EVC (3) and showCOS only for EVC_COS (4), so for the UNI targets both are false.
    AxxEnum bwpTarget = (AxxEnum)rc.getValue(ATTS_TARGET_RL);
    boolean showBWP = bwpTarget.value() == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC;
    boolean showCOS = bwpTarget.value() == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC_COS;
    // Each block runs only if its attribute came back, and it removes the attribute before adding
    // the replacement, so each name appears once. With target 4, the CoS profile becomes an
    // enumerator, while the bandwidth links and PM links become empty AttRef values.
    if (rc.getAttribute(ATTS_INGRESS_BWP) != null)
    {
      Attribute att = rc.removeAttribute(ATTS_INGRESS_BWP);
      rc.add(createEnumerator(ATTS_INGRESS_BWP, IMConstants.ENUM_INGRESS_BWP_INSTANCES, att, showBWP));
    }    
    if (rc.getAttribute(ATTS_EGRESS_BWP) != null)
    {
      Attribute att = rc.removeAttribute(ATTS_EGRESS_BWP);
      rc.add(createEnumerator(ATTS_EGRESS_BWP, IMConstants.ENUM_ALL_BWP_INSTANCES, att, showBWP));
    }
    if (rc.getAttribute(ATTS_INGRESS_BWP_LINK) != null && !showBWP)
    {
      rc.removeAttribute(ATTS_INGRESS_BWP_LINK);
      rc.add(ATTS_INGRESS_BWP_LINK, new AttRef());
    }
    if (rc.getAttribute(ATTS_EGRESS_BWP_LINK) != null && !showBWP)
    {
      rc.removeAttribute(ATTS_EGRESS_BWP_LINK);
      rc.add(ATTS_EGRESS_BWP_LINK, new AttRef());
    }
    if (rc.getAttribute(ATTS_INGRESS_PM_LINK) != null && !showBWP)
    {
      rc.removeAttribute(ATTS_INGRESS_PM_LINK);
      rc.add(ATTS_INGRESS_PM_LINK, new AttRef());
    }
    if (rc.getAttribute(ATTS_EGRESS_PM_LINK) != null && !showBWP)
    {
      rc.removeAttribute(ATTS_EGRESS_PM_LINK);
      rc.add(ATTS_EGRESS_PM_LINK, new AttRef());
    }
    if (rc.getAttribute(ATTS_COS_PROFILE) != null)
    {
      Attribute att = rc.removeAttribute(ATTS_COS_PROFILE);
      rc.add(createEnumerator(ATTS_COS_PROFILE, IMConstants.ENUM_ALL_COSPS, att, showCOS));
    }
    if (rc.getAttribute(ATTS_INGRESS_COS_BWPS) != null && !showCOS)
    {
      rc.removeAttribute(ATTS_INGRESS_COS_BWPS);
      rc.add(ATTS_INGRESS_COS_BWPS, new TableRef());
    }      
    if (rc.getAttribute(ATTS_EGRESS_COS_BWPS) != null && !showCOS)
    {
      rc.removeAttribute(ATTS_EGRESS_COS_BWPS);
      rc.add(ATTS_EGRESS_COS_BWPS, new TableRef());
    }      
    // The colour-to-priority mappings follow showBWP, not showCOS, so they are shown as
    // enumerators only for the EVC target.
    if (rc.getAttribute(ATTS_INGRESS_CTP) != null)
    {
      Attribute att = rc.removeAttribute(ATTS_INGRESS_CTP);
      rc.add(createEnumerator(ATTS_INGRESS_CTP, IMConstants.ENUM_ALL_CTPPS, att, showBWP));
    }
    if (rc.getAttribute(ATTS_EGRESS_CTP) != null)
    {
      Attribute att = rc.removeAttribute(ATTS_EGRESS_CTP);
      rc.add(createEnumerator(ATTS_EGRESS_CTP, IMConstants.ENUM_ALL_CTPPS, att, showBWP));      
    }
    // For every target except EVC_COS, CosType is set to NAEnum, and the add runs whether or not
    // CosType was requested.
    if (bwpTarget.value() != IMConstants.EV_RATE_LIMITATION_TARGETS__EVC_COS)
    {
      rc.removeAttribute(ATTS_COS_TYPE);
      rc.add(ATTS_COS_TYPE, new AxxEnum("NAEnum", getContainerId()));
    }
    if (bwpTarget.value() == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC || 
        bwpTarget.value() == IMConstants.EV_RATE_LIMITATION_TARGETS__EVC_COS)
    {
      // For EVC and EVC_COS, the same target value is re-wrapped in the
      // RATE_LIMITATION_TARGETS_EVC_VALID enumerator, and it is re-added only when the removal
      // found it.
      if (rc.removeAttribute(ATTS_TARGET_RL) != null)
      {
        rc.add(ATTS_TARGET_RL, new AxxEnum(bwpTarget.value(), "RATE_LIMITATION_TARGETS_EVC_VALID", getContainerId()));
      }      
    }
    if (rc.getAttribute(ATTS_ENCAPSULATION) != null)
    {
      Attribute encapAtt = rc.removeAttribute(ATTS_ENCAPSULATION);
      AxxEnum val = createEncapsulationEnum((AxxEnum)encapAtt.getValue());
      rc.add(ATTS_ENCAPSULATION, val);
    }    
    return rc;
  }

  /**
   * The offered choices depend on the current value and on attributes of the related UNI and
   * Ethernet service. The UNI is addressed by index parts 1 to 2 of this MOID and the service by
   * part 3, each prefixed "dummy:" on the same resource. Q_IN_Q (6) counts as layer 2, DOT_1_Q (2)
   * asks the UNI's Layer attribute, and any other value counts as not layer 2.
   */
  protected AxxEnum createEncapsulationEnum(AxxEnum orig)
  {
    String sp = MOIDUtil.getIndexPart(moid, 1, 2);
    MOID uni_moid = new MOID(IMConstants.CN_UNI, "dummy:" + sp, moid.getResourceId());
    String sid = MOIDUtil.getIndexPart(moid, 3, 3);
    MOID ser_moid = new MOID(IMConstants.CN_ETHERNETSERVICE, "dummy:" + sid, moid.getResourceId());
    boolean isL2 = orig.value() == IMConstants.EV_ENCAPSULATION_TYPE__Q_IN_Q;
    boolean isDot1q = false;
    if (orig.value() == IMConstants.EV_ENCAPSULATION_TYPE__DOT_1_Q)
    {
      isDot1q = true;
      Integer layer_val = (Integer)resourceGetAttribute(uni_moid, "Layer");
      isL2 = layer_val != null && layer_val.intValue() == 2;
    }
    // Exclusions are computed only when the current value is not 802.1q, so a point already set to
    // 802.1q is still offered it. CoS preservation of 1 removes both none and 802.1q; otherwise,
    // VLAN ID preservation and bundling both at 1 remove only 802.1q. A null read counts as not
    // set.
    boolean excludeNone = false;
    boolean excludeDot1q = false;
    if (!isDot1q)
    {
      Integer cosp_val = (Integer)resourceGetAttribute(ser_moid, "CeVlanCosPreservation");
      if (cosp_val != null && cosp_val.intValue() == 1)
      {
        excludeNone = true;
        excludeDot1q = true; // can't have dot1q if CoS-p is set
      }
      else
      {
        Integer vp_val = (Integer)resourceGetAttribute(ser_moid, "CeVlanIdPreservation");
        if (vp_val != null && vp_val.intValue() == 1)
        {
          Integer mb_val = (Integer)resourceGetAttribute(uni_moid, "BundlingIndicator");
          if (mb_val != null && mb_val.intValue() == 1)
          {
            excludeDot1q = true; // can't have dot1q if Mult-bundling is set
          }
        }
      }
    }
    AxxEnum axx_enum = new AxxEnum();
    AxxEnumConstraint con = new AxxEnumConstraint();
    // Layer 2 offers 802.1q and QinQ (6). Otherwise the choices are none, 802.1q and the three
    // QinQ ethertype variants (3, 4, 5). For example, a current value of none with CoS
    // preservation 1 offers only 3, 4 and 5.
    if (isL2)
    {
      if (!excludeDot1q)
        con.addValue(IMConstants.EV_ENCAPSULATION_TYPE__DOT_1_Q, "802.1q", "");
      con.addValue(IMConstants.EV_ENCAPSULATION_TYPE__Q_IN_Q, "QinQ", "");
    }
    else
    {
      if (!excludeNone)
        con.addValue(IMConstants.EV_ENCAPSULATION_TYPE__NONE, "none", "");
      if (!excludeDot1q)
        con.addValue(IMConstants.EV_ENCAPSULATION_TYPE__DOT_1_Q, "802.1q", "");
      con.addValue(IMConstants.EV_ENCAPSULATION_TYPE__Q_IN_Q_0X88A8, "QinQ (0x88a8)", "");
      con.addValue(IMConstants.EV_ENCAPSULATION_TYPE__Q_IN_Q_0X8100, "QinQ (0x8100)", "");
      con.addValue(IMConstants.EV_ENCAPSULATION_TYPE__Q_IN_Q_0XFFFF, "QinQ (0xFFFF)", "");
    }
    axx_enum.setDynamicConstraint(con);
    // The value is taken from orig whether or not it appears among the offered choices.
    axx_enum.setValue(orig.value());
    axx_enum.setContainerId(getContainerId());
    return axx_enum;
  }    
  
  public AttributeList setAttributes(AttributeList attributes)
  throws MBeanException, OperationException
  {
    AttributeList rc = super.setAttributes(attributes);
    // Only a write that includes TargetRateLimitation invalidates the getMBeanInfo cache, and this
    // happens after the superclass has applied the write.
    if (attributes.getAttribute(ATTS_TARGET_RL) != null)
    {
      info_rl_target_last_read = 0; // so getMBeanInfo() re-reads the target
    }    
    return rc;
  }  
  
  /**
   * Returns the requested names followed by each mandatory name not already present, in order.
   * Names are matched with equals, and duplicates already in getAtts are kept.
   */
  private String[] ensurePresent(String[] getAtts, String[] mandAtts)
  {
    ArrayList holder = new ArrayList(Arrays.asList(getAtts));
    for (int i=0; i < mandAtts.length; i++)    
    {
      if (!holder.contains(mandAtts[i]))
      {
        holder.add(mandAtts[i]);
      }
    }
    String[] newAtts = new String[holder.size()];
    return (String[])holder.toArray(newAtts);
  }
  
}
