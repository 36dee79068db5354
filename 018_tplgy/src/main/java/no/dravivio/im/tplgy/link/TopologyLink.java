/*
 * Represents a managed link between two PTP endpoints, A and Z, whose attributes live in the
 * backing resource and are cached in fields on first read. Setters write through to the resource,
 * and several of them send an attribute-value-change notification through sendAvc. The stored A
 * and Z values are PTP MOIDs; getAPort and getZPort turn them into the underlying ports by reading
 * the PTP's "PTP" attribute, and most checks work on those resolved ports. validate recomputes
 * port connectivity and configuration state, creating or removing problems through the local
 * problem helper and notifying only on change. onCreate applies the creation arguments, and
 * onDelete clears the ports' "ConnectedTo" pairing and the problem relations.
 */
package no.dravivio.im.tplgy.link;

import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.MoModification;
import no.dravivio.im.common.MoOperationList;
import no.dravivio.im.common.PTP;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.feedback.MultiStatusFeedbackDrain;
import no.dravivio.im.common.problem.IValidationHandler;
import no.dravivio.im.common.problem.LocalProblemHelper;
import no.dravivio.im.common.problem.Problem;
import no.dravivio.im.common.problem.ProblemHelper;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanOperationInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

/**
 * @see no.dravivio.im.tplgy.link.TopologyLinkMBean
 */
public class TopologyLink extends DefaultMo implements TopologyLinkMBean, IValidationHandler
{
  /** Serial UID. */
  private static final long serialVersionUID = -5758459750044774079L;

  /**
   * Cached label, read lazily from the resource by getUserLabel and replaced by setUserLabel.
   */
  private String            userLabel;

  /**
   * Cached direction enum; built once by getDirection, which may also correct a stored
   * unidirectional value.
   */
  private AxxEnum           direction;

  /**
   * Cached physical media; stays null while the resource holds no value, so getPhysicalMedia
   * retries the read on every call.
   */
  private AxxEnum           physicalMedia;

  private AxxEnum           layerRate;

  private String            additionalInformation;

  /**
   * Holds the A-side PTP MOID, not the port; getAPtp returns it as stored and getAPort resolves
   * the port behind it.
   */
  private MOID              aPort;

  /**
   * Filled on the first getANe call from the resolved A port and reused afterwards.
   */
  private MOID              aNe;

  /**
   * Holds the Z-side PTP MOID; getZPtp returns it and getZPort resolves the port behind it.
   */
  private MOID              zPort;

  private MOID              zNe;

  private Boolean           protectionLink;

  private Boolean           protectedLink;

  private Logger            log;

  /**
   * Cached connectivity of the A port; computed on first use and refreshed only by validate.
   */
  private Boolean           aPortConnected;

  /**
   * Built in onCreate from this object's id, so checkConfigurationState can only run once onCreate
   * has run.
   */
  private LocalProblemHelper problemHelper;

  /**
   * Creation arguments passed to the second constructor; read only by onCreate and null when the
   * no-arg constructor was used.
   */
  private AttributeList     attribs;
  
  /** Standard no-arg constructor.
   */
  public TopologyLink()
  {
    super();

    this.log = Logger.getLogger();
  }
  
  /** Constructor taking creation parameters.
   */
  public TopologyLink(AttributeList attribs)
  {
    // Chains to the no-arg constructor so the logger is set before the creation arguments are
    // kept.
    this();

    this.attribs = attribs;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate()
  {
    // Runs before the problem helper is built below, because that helper needs getId() and the
    // context's management server.
    super.onCreate();

    this.problemHelper = 
      new LocalProblemHelper(getId().getObjectId().getId(), context.getManagementServer());
    
    // With no creation arguments only the helper is set up; attribute values are then read lazily
    // from the resource.
    if (null != this.attribs)
    {
      // Set managed attributes.
      
      String userLabel = (String) this.attribs.getValue("UserLabel");
      // A missing value is logged, not rejected, so creation goes on with that attribute left
      // unset in the resource.
      if (null != userLabel)
        setUserLabel(userLabel);
      else
        log.warn("Missing value for attribute when creating new TopologyLink MBean: " +
            "UserLabel" + "\n" +
            "Complete arguments:\n" + this.attribs.toColumnString());
  
      AxxEnum direction = (AxxEnum) this.attribs.getValue("Direction");
      if (null != direction)
        setDirection(direction);
      else
        log.warn("Missing value for attribute when creating new TopologyLink MBean: " +
            "Direction" + "\n" +
            "Complete arguments:\n" + this.attribs.toColumnString());
  
      AxxEnum physMedia = (AxxEnum)
          this.attribs.getValue("PhysicalMedia");
      if (null != physMedia)
        setPhysicalMedia(physMedia);
      else
        log.warn("Missing value for attribute when creating new TopologyLink MBean: " +
            "PhysicalMedia" + "\n" +
            "Complete arguments:\n" + this.attribs.toColumnString());
  
      AxxEnum layerRate = (AxxEnum) 
          this.attribs.getValue("LayerRate");
      if (null != layerRate)
        setLayerRate(layerRate);
      else
        log.warn("Missing value for attribute when creating new TopologyLink MBean: " +
            "LayerRate" + "\n" +
            "Complete arguments:\n" + this.attribs.toColumnString());
  
      // AdditionalInformation is optional: a missing value becomes the empty string and, unlike
      // the other attributes, is not logged.
      String adtInfo = (String)
          this.attribs.getValue("AdditionalInformation");
      setAdditionalInformation(null != adtInfo ? adtInfo : "");

      // The A port is set before the Z port. Unless the resource already holds a Z port, setAPort
      // finds no Z end, and the "ConnectedTo" pairing is made by setZPort once both ends are
      // known.
      MOID aPort = (MOID) this.attribs.getValue("APort");
      if (null != aPort)
        setAPort(aPort);
      else
        log.warn("Missing value for attribute when creating new TopologyLink MBean: " +
            "APort" + "\n" +
            "Complete arguments:\n" + this.attribs.toColumnString());
  
      MOID zPort = (MOID) this.attribs.getValue("ZPort");
      if (null != zPort)
        setZPort(zPort);
      else
        log.warn("Missing value for attribute when creating new TopologyLink MBean: " +
            "ZPort" + "\n" +
            "Complete arguments:\n" + this.attribs.toColumnString());
      
      AxxStringEnum origin = (AxxStringEnum)
          this.attribs.getValue("Origin");
      if (null != origin)
        setOrigin(origin);
      else
        log.warn("Missing value for attribute when creating new TopologyLink MBean: " +
            "Origin" + "\n" +
            "Complete arguments:\n" + this.attribs.toColumnString());
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getAdditionalInformation()
  {
    // A null read leaves the field null, so the resource is read again on the next call.
    if (null == this.additionalInformation)
    {
      this.additionalInformation = (String)
          this.resource.getAttribute(this.moid, "AdditionalInformation");
    }

    return this.additionalInformation;
  }

  public void setAdditionalInformation(String additionalInformation)
  {
    this.additionalInformation = additionalInformation;
    // Null is stored as the empty string, so later getter calls use the cache instead of
    // re-reading the resource.
    if (null == this.additionalInformation)
      this.additionalInformation = "";

    this.resource.setAttribute(this.moid,
        "AdditionalInformation",
        this.additionalInformation);
  }

  /**
   * {@inheritDoc}
   */
  public MOID getAPort()
  {
    // Returns the port behind the stored PTP. It returns null when no PTP is stored, when the
    // stored MOID's class name is not PTP, or when the lookup throws; the last case is logged.
    MOID rc = null;
    // Loads the PTP from the resource into the field when it is not yet cached.
    getAPtp(); // Make sure it is set
    if (null != this.aPort && this.aPort.getClassname().equals(PTP.class.getName()))
    {
      try
      {
        rc = getPortFromPtp(this.aPort);
      }
      catch (MBeanException e)
      {
        log.error("Exception occurred when getting APort", e);
      }
    }

    return rc;
  }

  /**
   * {@inheritDoc}
   */
  public MOID getAPtp()
  {
    // Loads the PTP once from the resource; a null result is read again next time.
    if (null == this.aPort)
    {
      this.aPort = (MOID) this.resource.getAttribute(this.moid,
          "APort");
    }

    return this.aPort;
  }
  
  /**
   * {@inheritDoc}
   */
  public void setAPort(MOID port) throws IllegalArgumentException
  {
    // Rejects a MOID whose class is not PTP before anything is stored or paired.
    LinkUtility.assertClass(port, "port", PTP.class.getName());
    this.aPort = port;
    // The Z port is resolved first; setConnectedTo then receives the new A PTP, which it resolves
    // itself, and the already resolved Z port.
    MOID zPort = getZPort();
    if (null != zPort)
    {
      setConnectedTo(this.aPort, zPort);
    }
    // The resource is written only after the pairing attempt; a pairing failure is logged inside
    // setConnectedTo and does not stop this write.
    this.resource.setAttribute(this.moid,
        "APort",
        this.aPort);
  }

  /**
   * {@inheritDoc}
   */
  public void setZPort(MOID port) throws IllegalArgumentException
  {
    // Same PTP class check as setAPort.
    LinkUtility.assertClass(port, "port", PTP.class.getName());
    this.zPort = port;
    // getAPort returns the resolved A port, which becomes the "other" end passed to
    // setConnectedTo.
    MOID aPort = getAPort();
    if (null != aPort)
    {
      setConnectedTo(this.zPort, aPort);
    }
    this.resource.setAttribute(this.moid,
        "ZPort",
        this.zPort);
  }

  /**
   * Expects port to be a PTP, which it resolves itself, and other to be an already resolved port.
   * Each side gets a "NE label/object id" tag of the opposite side, e.g. "N1/p7".
   */
  private void setConnectedTo(MOID port, MOID other)
  {
    try
    {
      port = getPortFromPtp(port);
      String current = (String) context.getManagementServer()
          .getAttribute(port, "ConnectedTo");
      // A side that already has a non-empty "ConnectedTo" value keeps it, so an existing pairing
      // is never overwritten here.
      if (null == current || 0 == current.length())
      {
        String tag = makePortTag(other);
        context.getManagementServer().setAttribute(port, new Attribute("ConnectedTo", tag));
      }
      current = (String) context.getManagementServer()
          .getAttribute(other, "ConnectedTo");
      // The opposite side is checked independently, so one side can be filled while the other
      // keeps its old value.
      if (null == current || 0 == current.length())
      {
        String tag = makePortTag(port);
        context.getManagementServer().setAttribute(other, new Attribute("ConnectedTo", tag));
      }
    }
    catch (MBeanException me)
    {
      log.warn("Failed to set 'ConnectedTo' attribute on "
          + port.getObjectId() + " on  " + port.getResourceId(),
          me.getTargetException());
    }
  }

  /**
   * Returns an empty string for null or MOID.NULL. deleteConnectedTo compares a port's
   * "ConnectedTo" against this same tag, so both must use this format.
   */
  private String makePortTag(MOID port)
  {
    StringBuffer sb = new StringBuffer();
    if (null != port && !MOID.NULL.equals(port))
    {
      String label = null;
      String oid = port.getObjectId().getId();
      // The label comes from the port's NE, and the object id from the port itself.
      MOID ne = IMLookup.getNeMoid(port);
      label = IMUtil.getInstance().getLabel(ne);
      
      sb.append(label);
      sb.append("/");
      sb.append(oid);
    }

    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  public AxxEnum getDirection()
  {
    // Reads the stored direction once. A missing value counts as bidirectional, and a stored value
    // that is not an Integer is also taken as bidirectional.
    if (null == this.direction)
    {
      Integer n = null;
      try
      {
        n = (Integer) this.resource.getAttribute(this.moid,
            "Direction");
        if (null == n)
          n = Constants.PTP_DIR_BIDIRECTIONAL;
        // A stored unidirectional value makes correctDirectionality delete any reverse link and
        // rewrite the resource to bidirectional; the enum cached below is still built from n as
        // read.
        if (n.intValue() == Constants.PTP_DIR_UNIDIRECTIONAL.intValue())
        {
          correctDirectionality();
        }
      }
      catch (ClassCastException cce)
      {
        // We 'downgrade' directionality to bi-directional
        n = Constants.PTP_DIR_BIDIRECTIONAL;
      }

      // Uses the same constraint id that setDirection checks against.
      this.direction = new AxxEnum(n.intValue(), "no.dravivio.im.tplgy.link.PTP:Direction");
    }

    return this.direction;
  }
  
  /**
   * Looks up a link whose APort is this link's Z port and whose ZPort is this link's A port, which
   * is the reverse of this link. It deletes the first such link other than this one, then stores
   * bidirectional for this link.
   */
  private void correctDirectionality()
  {
    MOID aPort = getAPort();
    MOID zPort = getZPort();
    
    MOID victim = null;
    AttributeList where = new AttributeList();
    where.set("APort", zPort);
    where.set("ZPort", aPort);
    
    // Both ends are resolved ports, so the query matches links by port rather than by PTP.
    AxxIterator it = ((LinkManagerMBean) IMLookup.getLinkManager()).query(LinkManagerMBean.KIND_LINK, new String[]
                     { "Id", "APort", "ZPort" }, where);
    try
    {
      // The loop stops at the first match other than this link; any later matches are left in
      // place.
      while (it.hasNext() && null == victim)
      {
        // Entries are fetched one at a time; an empty batch leaves victim unset and the loop asks
        // hasNext again.
        Object [] o = it.next_n(1);
        if (0 < o.length)
        {
          AttributeList atts = (AttributeList) o[0];
          MOID m = (MOID) atts.getValue("Id");
          // The query can return this link itself, which must not be deleted.
          if (!m.equals(getId()))
          {
            victim = m;
            
            // Done at this point.
            
            // Output information
  
            String aNeLabel = IMUtil.getInstance().getLabel(IMLookup.getNeMoid(aPort));
            String aPortLabel = IMUtil.getInstance().getLabel(aPort);
            String zNeLabel = IMUtil.getInstance().getLabel(IMLookup.getNeMoid(zPort));
            String zPortLabel = IMUtil.getInstance().getLabel(zPort);
            
            MOID _aPort = (MOID) atts.getValue("APort");
            MOID _zPort = (MOID) atts.getValue("ZPort");
            String _aNeLabel = IMUtil.getInstance().getLabel(IMLookup.getNeMoid(_aPort));
            String _aPortLabel = IMUtil.getInstance().getLabel(_aPort);
            String _zNeLabel = IMUtil.getInstance().getLabel(IMLookup.getNeMoid(_zPort));
            String _zPortLabel = IMUtil.getInstance().getLabel(_zPort);
            
            // This text is used only for the log message; the deleted link's ends are printed in
            // reverse order so they read in the same direction as this link.
            String keepString = aNeLabel + "/" + aPortLabel + "->"
              + zPortLabel + "/" + zNeLabel;
            String delString = _zNeLabel + "/" + _zPortLabel + "->"
              + _aPortLabel + "/" + _aNeLabel;
            
            log.info("Detected uni-directional link " +
                "- topology links are now only bi-directional; will delete redundant link:" +
                "\nDetected: " + keepString + "\nDelete: " + delString);
          }
        }
      }
    }
    finally
    {
      // The iterator is closed even when a label lookup throws inside the loop.
      it.close();
    }
    
    // A failed delete is only logged, so this link is still rewritten to bidirectional below.
    if (null != victim)
    {
      try
      {
        ((LinkManagerMBean) IMLookup.getLinkManager()).delete(victim, Boolean.FALSE, null);
      }
      catch (Exception e)
      {
        log.warn("Failed to delete redundant uni-directional link", e);
      }
    }
    else
    {
      log.debug("No opposing unidirectional link found to delete");
    }
    
    // Runs whether or not a reverse link was found; it writes under getId() rather than the moid
    // field.
    this.resource.setAttribute(getId(),
        "Direction",
        Constants.PTP_DIR_BIDIRECTIONAL);
  }

  /**
   * {@inheritDoc}
   */
  public void setDirection(AxxEnum direction) throws IllegalArgumentException
  {
    // Checks that the enum carries the direction constraint id before anything is stored.
    LinkUtility.assertConstraint(direction, "direction", "no.dravivio.im.tplgy.link.PTP:Direction");

    this.direction = direction;
    // Stores the raw value, which getDirection later reads back as an Integer.
    this.resource.setAttribute(this.moid, "Direction", direction.getValue());

    sendAvc("Direction", direction);
  }
  
  /**
   * Wraps one attribute and its new value in a change notification, numbered by the shared
   * sequence generator. The notification uses this link as both source and managed element and is
   * handed to the context's notification handler.
   */
  private void sendAvc(String att, Object val)
  {
    AttributeList attributes = new AttributeList();
    attributes.add(att, val);
    NotificationHandler nh = context.getNotificationHandler();
    long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
    AVCNotification avc = new AVCNotification(getId(), seq, attributes);
    avc.setMeMoid(getId());
    nh.handleNotification(avc, null);
  }

  /**
   * {@inheritDoc}
   */
  public AxxEnum getPhysicalMedia()
  {
    // The constraint id is built from this class's name plus ":PhysicalMedia", the same id
    // setPhysicalMedia checks.
    if (null == this.physicalMedia)
    {
      Integer n = (Integer) this.resource.getAttribute(this.moid,
          "PhysicalMedia");
      if (null != n)
        this.physicalMedia = new AxxEnum(n.intValue(), TopologyLink.class.getName() + ":PhysicalMedia");
    }

    return this.physicalMedia;
  }

  /**
   * {@inheritDoc}
   */
  public void setPhysicalMedia(AxxEnum physicalMedia) throws IllegalArgumentException
  {
    // Unlike the direction, label and layer rate setters, this setter sends no change
    // notification.
    LinkUtility.assertConstraint(physicalMedia, "physicalMedia",
        TopologyLink.class.getName() + ":PhysicalMedia");
    this.physicalMedia = physicalMedia;
    this.resource.setAttribute(this.moid,
        "PhysicalMedia",
        physicalMedia.getValue());
  }

  /**
   * {@inheritDoc}
   */
  public String getUserLabel()
  {
    // Lazy load; a null result is read again on the next call.
    if (null == this.userLabel)
    {
      this.userLabel = (String) this.resource.getAttribute(this.moid,
          "UserLabel");
    }

    return this.userLabel;
  }

  /**
   * {@inheritDoc}
   */
  public void setUserLabel(String userLabel)
  {
    // A null label is replaced by "Anonymous_" followed by the current time in milliseconds, so
    // the link always gets a non-null label.
    this.userLabel = userLabel;
    if (null == this.userLabel)
      this.userLabel = "Anonymous_" + System.currentTimeMillis();

    this.resource.setAttribute(this.moid,
        "UserLabel",
        this.userLabel);

    // The notification carries the stored label, including any generated one.
    sendAvc("UserLabel", this.userLabel);
  }

  /**
   * {@inheritDoc}
   */
  public MOID getANe() throws MBeanException
  {
    // Computed once from the resolved A port rather than from the PTP, then cached.
    if (null == this.aNe)
    {
      MOID port = getAPort();
      this.aNe = LinkUtility.getNeFromPTP(this.context.getManagementServer(),
          port);
    }

    return this.aNe;
  }

  /**
   * Reads the PTP's "PTP" attribute, which here holds the port MOID. An MBeanException reaches the
   * caller; getAPort and getZPort catch and log it.
   */
  private MOID getPortFromPtp(MOID ptp) throws MBeanException
  {
    if (log.isDebugEnabled())
      log.debug("Getting port for " + ptp);
    return (MOID) this.context.getManagementServer()
        .getAttribute(ptp, "PTP");
  }

  /**
   * {@inheritDoc}
   */
  public Boolean getAPortConnected()
  {
    // The first call runs checkPortConnection; later calls return the cached value until validate
    // replaces it.
    if (null == this.aPortConnected)
    {
      this.aPortConnected = checkPortConnection(getAPort());
    }

    return this.aPortConnected;
  }

  /**
   * Returns true only when the port's equipment is connected and its status attribute is an
   * AxxEnum labelled "up". Equipment types starting with "AXXMETRO" or "FOX515T" are read through
   * "LinkStatus", all others through "OperStatus".
   */
  private Boolean checkPortConnection(MOID sdhPort)
  {
    Boolean rc = Boolean.FALSE;
    ManagementServer ms = context.getManagementServer();

    if (IMUtil.getInstance().isEquipmentConnected(sdhPort))
    {
      try
      {
        String eqType = ms.getEquipmentType(sdhPort.getResourceId());
        Object obj = ms.getAttribute(sdhPort, 
            (eqType.startsWith("AXXMETRO") || eqType.startsWith("FOX515T") ? "LinkStatus" : "OperStatus"));
        
        // A null status is turned into an MBeanException, which the catch below rethrows as an
        // EnvironmentException.
        if (null == obj)
        {
          throw new MBeanException(new NullPointerException(), "Got null from " + "OperStatus" + " on " + sdhPort);
        }
        if (obj instanceof AxxEnum)
        {
          AxxEnum portStatus = (AxxEnum) obj;
          if ("up".equals(portStatus.getLabel()))
            rc = Boolean.TRUE;
        }
        else
          rc = Boolean.FALSE;
      }
      catch (CommunicationException ce)
      {
        rc = Boolean.FALSE;
      }
      catch (MBeanException me)
      {
        throw new EnvironmentException("Exception!", me);
      }
      catch (InstanceNotFoundException infe)
      { /* Never mind */}
    }
    else
      rc = Boolean.FALSE;

    return rc;
  }

  /**
   * Returns false when the link has no layer rate, true when the link rate is "not applicable",
   * and otherwise compares the link rate with the port's "SdhRate" converted to a LayerRate. For
   * example, link rate 5 against port rate 5 gives true, and against 7 gives false.
   */
  private boolean assertCorrectLayerRate(MOID sdhPort)
  {
    boolean rc = false;

    if (null == getLayerRate())
      return rc;
    int linkRate = getLayerRate().value();
    if (LayerRate.LR_Not_Applicable.value() == linkRate)
    {
      rc = true;
    }
    else
    {
      ManagementServer ms = context.getManagementServer();
      try
      {
        AxxEnum rate = (AxxEnum) ms.getAttribute(sdhPort,
            "SdhRate");
        LayerRate realRate = LinkUtility.enumToLayerRate(rate);
        // A port rate that cannot be converted leaves the result false.
        if (null != realRate)
        {
          int portRate = realRate.value();
          rc = (linkRate == portRate);
        }
      }
      catch (MBeanException e)
      {
        // A read failure is logged and counts as a mismatch.
        log.warn("assertCorrectLayerRate: Exception occurred - rate assumed invalid.", e);
      }

    }

    return rc;
  }

  /**
   * Per-end results of the rate and media checks, computed together once both ends are needed.
   * Nothing in this class clears them, so later checks reuse the first results.
   */
  private Boolean aRateOk = null;

  private Boolean zRateOk = null;

  private Boolean aMediaOk = null;

  private Boolean zMediaOk = null;

  /**
   * Cached configuration state; getConfigurationState fills it once, and validate replaces it when
   * the value changes.
   */
  private AxxEnum configState;

  private Boolean zPortConnected;

  /**
   * {@inheritDoc} This method checks that layer rate and media type match 
   * with the connected ports (cached results), AND checks if link is reported UP from SdhNe.
   */
  public AxxEnum getConfigurationState()
  {
    // The first call runs the full check, including its problem creation and removal side effects.
    if (null == this.configState)
    {
      this.configState = checkConfigurationState();
    }

    return this.configState;
  }

  /**
   * {@inheritDoc} 
   */
  public Boolean validate(IMultiStatusFeedback fb)
  {
    // A null feedback sink is replaced by a drain, so the progress updates below need no null
    // checks.
    IMultiStatusFeedback _fb = fb;
    if (null == _fb)
      _fb = new MultiStatusFeedbackDrain();

    FeedbackAttributes fats = new FeedbackAttributes();
    fats.setId(getId());
    fats.setOperation("Checking link.");
    fats.setProgress(0);
    _fb.updateFeedback(getId(), fats);

    // The getter fills the cache if needed, then a fresh check is compared with it. A notification
    // is sent only when the value changed, and the getter then returns the new value.
    Boolean orig = getAPortConnected();
    Boolean flag = checkPortConnection(getAPort());
    if (!orig.equals(flag))
    {
      this.aPortConnected = flag;
      sendAvc("APortConnected", this.getAPortConnected());
    }

    orig = getZPortConnected();
    flag = checkPortConnection(getZPort());
    if (!orig.equals(flag))
    {
      this.zPortConnected = flag;
      sendAvc("ZPortConnected", this.getZPortConnected());
    }

    // The state check reads the connection flags refreshed just above.
    AxxEnum state = checkConfigurationState();
    // A notification is sent only when there was no earlier state or the value differs.
    if (null == this.configState || state.value() != this.configState.value())
    {
      this.configState = state;
      sendAvc("ConfigurationState", this.configState);
    }

    fats.setOperation("Done.");
    fats.setProgress(100);
    _fb.updateFeedback(getId(), fats);
    
    // True only when the refreshed state is OK; the state was set above whenever it was null or
    // changed.
    return new Boolean(this.configState.value() == Constants.OK.intValue());
  }

  /**
   * Starts as unknown. When both ports are connected, the layer rates are checked first, then the
   * media only if both rates match, then both admin states, and any failure sets ERROR. When
   * either port is disconnected, the result is ERROR, NE reachability and admin problems are
   * updated per end, and change notifications are sent from here.
   */
  private AxxEnum checkConfigurationState()
  {
    AxxEnum rc = new AxxEnum(Constants.STATE_UNKNOWN.intValue(),
        TopologyLink.class.getName() + ":ConfigurationState");

    AxxEnum state = getLinkState();
    // Link state 1 means both cached connection flags are true, as computed in getLinkState.
    if (1 == ((Integer) state.getValue()).intValue())
    {
      if (null == this.aRateOk || null == this.zRateOk)
      {
        this.aRateOk = new Boolean(assertCorrectLayerRate(getAPort()));
        this.zRateOk = new Boolean(assertCorrectLayerRate(getZPort()));
      }

      // The link is up, so any earlier LinkState problem is withdrawn.
      removeProblem("LinkState");

      // When the rates fail, the media check is skipped and any existing PhysicalMedia problem is
      // left as it is.
      if (this.aRateOk && this.zRateOk) // Layer rate constraints ok
      {
        if (null == this.aMediaOk || null == this.zMediaOk)
        {
          this.aMediaOk = new Boolean(
              assertCorrectMediaType(getAPort()));
          this.zMediaOk = new Boolean(
              assertCorrectMediaType(getZPort()));
        }

        // Removed only once both rates match; on a rate mismatch the problem is recreated below.
        removeProblem("LayerRate");

        if (this.aMediaOk && this.zMediaOk)
        {
          // OK can still be overridden to ERROR by the admin status checks that follow.
          rc.setValue(Constants.OK);

          removeProblem("PhysicalMedia");
        }
        else
        { // Media not ok
          problemHelper.createProblem("PhysicalMedia",
              getId(),
              "PhysicalMedia mismatch for Link " + makeTag() + ".",
              "A Port " + (this.aMediaOk ? "matches physical media" : "doesn't match physical media") +
              ", Z Port " + (this.zMediaOk ? "matches physical media" : "doesn't match physical media") +
              ".",
              ProblemHelper.EN_CAT_NOFIX, 
              ProblemHelper.EN_IMPACT_OPER,
              null, null);

          rc.setValue(Constants.ERROR);
        }

      }
      else
      { // Rate not valid!

        rc.setValue(Constants.ERROR);

        problemHelper.createProblem("LayerRate",
            getId(),
            "LayerRate mismatch for Link " + makeTag() + ".",
            new StringBuilder().append("A Port ")
                .append(this.aRateOk ? "matches layer rate" : "doesn't match layer rate")
                .append(", Z Port ")
                .append(this.zRateOk ? "matches layer rate" : "doesn't match layer rate")
                .append(".\n")
                .append("Both A and Z port must have the same layer rate.").toString(),
            ProblemHelper.EN_CAT_NOFIX, 
              ProblemHelper.EN_IMPACT_OPER,
              null, null);

      }

      try
      {
        AxxEnum admState = getAdminState(getAPort());
        // Any value above 1 is treated as disabled. The problem carries an operation that sets the
        // port's AdminStatus to 1.
        if (admState.value() > 1)
        { // 1 == enabled
          problemHelper.createProblem("AdminStatus-A", getId(),
              "APort has AdminStatus 'disabled'.",
              "The administrative status of the 'A' port is set to disabled.",
              ProblemHelper.EN_CAT_AUTOFIX,
              ProblemHelper.EN_IMPACT_ADMIN,
              null, makeModOp(getAPort(), "AdminStatus", new AxxEnum(1)));

          rc.setValue(Constants.ERROR);
        }
        else if (admState.value() == 1)
        {
          problemHelper.removeProblem("AdminStatus-A");
        }
        admState = getAdminState(getZPort());
        if (admState.value() > 1)
        { // 1 == enabled
          problemHelper.createProblem("AdminStatus-Z", getId(),
              "ZPort has AdminStatus 'disabled'.",
              "The administrative status of the 'Z' port is set to disabled.",
              ProblemHelper.EN_CAT_AUTOFIX,
              ProblemHelper.EN_IMPACT_ADMIN,
              null, makeModOp(getZPort(), "AdminStatus", new AxxEnum(1)));

          rc.setValue(Constants.ERROR);
        }
        else if (admState.value() == 1)
        {
          problemHelper.removeProblem("AdminStatus-Z");
        }
      }
      catch (MBeanException e)
      {
        // In this branch an admin status read failure is rethrown; in the disconnected branch it
        // is only logged.
        throw new EnvironmentException("Unable to determine status of admin states on ports.", e);
      }

    }
    else
    { // Link state error

      rc.setValue(Constants.ERROR);

      // The details use the cached connection flags, e.g. "APort connected, ZPort not connected".
      problemHelper.createProblem("LinkState",
          getId(),
          "Link has LinkState = 'unconnected'.",
          "APort " + (this.getAPortConnected() ? "connected" : "not connected") +
          ", ZPort " + (this.getZPortConnected() ? "connected" : "not connected"),
          ProblemHelper.EN_CAT_MANFIX,
          ProblemHelper.EN_IMPACT_OPER,
              null, null);
      boolean eqConnected;
      AxxEnum admState = null;
      try
      {
        // The admin state is read only when the equipment is connected, so admState is
        // dereferenced only in that case.
        eqConnected = IMUtil.getInstance().isEquipmentConnected(getAPort());
        if (eqConnected)
        {
          admState = getAdminState(getAPort());
          problemHelper.removeProblem("ANotConnected");
        }
        if (eqConnected)
        {
          // In this branch only the value 2 creates the disabled problem, whereas the connected
          // branch treats any value above 1 as disabled.
          if (admState.value() == 2)
          { // 1 == enabled
            problemHelper.createProblem("AdminStatus-A",
                getId(),
                "APort has AdminStatus 'disabled'.",
                "The administrative status of the 'A' port is set to disabled.",
                ProblemHelper.EN_CAT_AUTOFIX,
                ProblemHelper.EN_IMPACT_ADMIN,
                null, makeModOp(getAPort(), "AdminStatus", new AxxEnum(1)));
          }
          else if (admState.value() == 1)
          {
            problemHelper.removeProblem("AdminStatus-A");
          }
        }
        else
        {
          // An unreachable NE replaces the admin status problem with an availability problem,
          // since the admin state cannot be read.
          problemHelper.removeProblem("AdminStatus-A");
          problemHelper.createProblem("ANotConnected",
              getId(),
              "A NE not available",
              "A NE is either not reachable, removed from management or during intermittent connection loss.",
              ProblemHelper.EN_CAT_NOFIX,
              ProblemHelper.EN_IMPACT_OPER,
              null, null);

        }

        // The Z end goes through the same steps as the A end, with its own problem names.
        eqConnected = IMUtil.getInstance().isEquipmentConnected(getZPort());
        if (eqConnected)
        {
          problemHelper.removeProblem("ZNotConnected");
          admState = getAdminState(getZPort());
        }

        if (eqConnected)
        {
          if (admState.value() == 2)
          { // 1 == enabled
            problemHelper.createProblem("AdminStatus-Z",
                getId(),
                "ZPort has AdminStatus 'disabled'.",
                "The administrative status of the 'Z' port is set to disabled.",
                ProblemHelper.EN_CAT_AUTOFIX,
                ProblemHelper.EN_IMPACT_ADMIN,
                null, makeModOp(getZPort(), "AdminStatus", new AxxEnum(1)));
          }
          else if (admState.value() == 1)
          {
            problemHelper.removeProblem("AdminStatus-Z");
          }
        }
        else
        {
          problemHelper.removeProblem("AdminStatus-Z");
          problemHelper.createProblem("ZNotConnected",
              getId(),
              "Z NE not available",
              "Z NE is either not reachable, removed from management or during intermittent connection loss.",
              ProblemHelper.EN_CAT_NOFIX,
              ProblemHelper.EN_IMPACT_OPER,
              null, null);
        }
      }
      catch (MBeanException me)
      {
        // Logged only, so the notifications below are still sent.
        log.warn("Exception when reading admin status from A/Z ports of "
            + makeTag(), me.getTargetException());
      }

      // Sent on every disconnected check, even when nothing changed.
      sendAvc("APortConnected", this.getAPortConnected());
      sendAvc("ZPortConnected", this.getZPortConnected());
      sendAvc("ConfigurationState", rc);
    }

    return rc;
  }

  /**
   * Builds a one-entry operation list that sets attr to val on the given port, bound to the
   * management server. It is passed as the last argument of createProblem for the AdminStatus
   * problems.
   */
  private MoOperationList makeModOp(MOID port, String attr, Object val)
  {
    AttributeList atts = new AttributeList();
    atts.set(attr, val);
    MoModification mod = new MoModification('s', atts);
    mod.setMoid(port);
    mod.setManagementOperations(context.getManagementServer());
    MoOperationList ml = new MoOperationList();
    ml.add(mod);

    return ml;
  }

  /**
   * Reads the port's "AdminStatus" as an AxxEnum; an MBeanException reaches the caller.
   */
  private AxxEnum getAdminState(MOID port) throws MBeanException
  {
    AxxEnum rc = null;

    rc = (AxxEnum) context.getManagementServer().getAttribute(port,
        "AdminStatus");

    return rc;
  }

  private void removeProblem(String cat)
  {
    this.problemHelper.removeProblem(cat);
  }

  /**
   * @return Returns a tag that originates from user label and A/Z port labels.
   */
  private String makeTag()
  {
    // Produces "'label' [A NE label/A port id <-> Z port id/Z NE label]", e.g. "'L1' [N1/p1 <->
    // p2/N2]", with "->" for a unidirectional link. On an MBeanException the text built so far is
    // returned.
    StringBuffer sb = new StringBuffer();
    sb.append("'");
    sb.append(getUserLabel());
    sb.append("' [");
    try
    {
      MOID m = getANe();
      sb.append(IMUtil.getInstance().getLabel(m));
      m = getAPort();
      sb.append("/");
      // Falls back to the PTP's object id when the A port cannot be resolved.
      if (m != null && !MOID.NULL.equals(m))
        sb.append(m.getObjectId().getId());
      else
        sb.append(getAPtp().getObjectId());
      // The first getDirection call may itself run correctDirectionality.
      if (getDirection().value() == Constants.PTP_DIR_UNIDIRECTIONAL.intValue())
      {
        sb.append(" -> ");
      }
      else
      {
        sb.append(" <-> ");
      }
      m = getZPort();
      if (m != null && !MOID.NULL.equals(m))
        sb.append(m.getObjectId().getId());
      else
        sb.append(getZPtp().getObjectId());
      sb.append("/");
      m = getZNe();
      sb.append(IMUtil.getInstance().getLabel(m));
      sb.append("]");
    }
    catch (MBeanException e)
    {
      log.warn("Failed making readable tag for topological link.", e.getTargetException());
    }
    return sb.toString();
  }

  /**
   * Returns false when the link's media is unknown. Equipment types starting with "AXXMETRO" or
   * "FOX515T" are accepted without a check. Other ports are accepted when their
   * "SdhPhysicalInterface" value matches the link media.
   */
  private boolean assertCorrectMediaType(MOID port)
  {
    boolean rc = false;
    // Calling the getter loads the field from the resource when it is not cached.
    if (null == this.physicalMedia)
      getPhysicalMedia();
    if (null != this.physicalMedia)
    {
      ManagementServer ms = context.getManagementServer();
      String eqType = ms.getEquipmentType(port.getResourceId());
      
      if (eqType.startsWith("AXXMETRO") || eqType.startsWith("FOX515T"))
      {
        rc = true;
      }
      else 
      {        
        String att = "SdhPhysicalInterface";
        try
        {
          // What media can it handle?
          AxxEnum portMedia = (AxxEnum) ms.getAttribute(port, att);
          // Can the media handle the link?
          switch (portMedia.value())
          {
            // The port value maps to a media constant: 1 to OPTICAL, 2 to ELECTRICAL, 3 to RADIO.
            // A port reporting 2 matches only a link whose media is ELECTRICAL.
            case 1:
              rc = this.physicalMedia.value() == Constants.OPTICAL.intValue();
              break;
            case 2:
              rc = this.physicalMedia.value() == Constants.ELECTRICAL.intValue();
              break;
            case 3:
              rc = this.physicalMedia.value() == Constants.RADIO.intValue();
              break;
            // An unexpected value is logged and leaves the result false.
            default:
              log.error("Unknown value received from " + att + " invokation: " + portMedia);
          }
        }
        catch (MBeanException mbe)
        {
          // A read failure counts as a mismatch.
          log.warn("Exception when querying for " + att + " on " + port, mbe);
        }
      }
    }
    else
    {
      log.warn("Unknown physical media type for link - NE might be down.");
    }

    return rc;
  }

  /**
   * {@inheritDoc}
   */
  public AxxEnum getLayerRate()
  {
    // Lazy load; a missing value is logged at debug level and returns null, which makes
    // assertCorrectLayerRate fail.
    if (null == this.layerRate)
    {
      Integer n = (Integer) this.resource.getAttribute(this.moid,
          "LayerRate");
      if (null != n)
        this.layerRate = new AxxEnum(n.intValue(), "no.dravivio.im.AXXCOMMON.LayerRate");
      else
        log.debug("Got null value for attribute: " + this.moid + "."
            + "LayerRate"
            + ", can't provide proper layer rate for link.");
    }

    return this.layerRate;
  }

  /**
   * {@inheritDoc}
   */
  public void setLayerRate(AxxEnum rate) throws IllegalArgumentException
  {
    // Checks the layer rate constraint id before the value is stored as an Integer.
    LinkUtility.assertConstraint(rate, "rate", "no.dravivio.im.AXXCOMMON.LayerRate");
    this.layerRate = rate;
    this.resource.setAttribute(this.moid,
        "LayerRate",
        new Integer(this.layerRate.value()));
    
    sendAvc("LayerRate", this.layerRate);
  }

  /**
   * {@inheritDoc}
   */
  public AxxEnum getLinkState()
  {
    // Starts at 1, and if either cached connection flag is false, becomes 0; A connected and Z not
    // gives 0. It uses the cached flags, so it changes only after validate refreshes them.
    AxxEnum rc =  new AxxEnum(1, TopologyLink.class.getName() + ":LinkState");
    Boolean aState = getAPortConnected();
    Boolean zState = getZPortConnected();

    if (!aState.booleanValue() || !zState.booleanValue())
    {
      rc.setValue(0);
    }

    return rc;
  }

  /**
   * {@inheritDoc}
   */
  public Boolean getProtectedLink()
  {
    return this.protectedLink;
  }

  /**
   * {@inheritDoc}
   */
  public AttributeList getProtectionAssociation()
  {
    // Adds "A_Protection" and "Z_Protection" entries only for ends that have one. If the A lookup
    // throws, the Z lookup is skipped and the error is logged.
    MOID aMSP = null;
    MOID zMSP = null;

    AttributeList rc = new AttributeList();

    try
    {
      aMSP = getMsp(getAPort());
      zMSP = getMsp(getZPort());
    }
    catch (MBeanException mbe)
    {
      log.error("Exception occurred when collecting protection association for link " + getId(),
          mbe);
    }

    if (null != aMSP)
    {
      rc.add(new Attribute("A_Protection", aMSP));
    }
    if (null != zMSP)
    {
      rc.add(new Attribute("Z_Protection", zMSP));
    }

    return rc;
  }

  /**
   * Returns null for a null or NULL port, or when the port's MBean info lists no "fetchMsp"
   * operation. Otherwise it invokes that operation with no arguments.
   */
  private MOID getMsp(MOID port) throws MBeanException
  {
    MOID rc = null;

    if (null != port && !MOID.NULL.equals(port))
    {
      ManagementServer ms = context.getManagementServer();
      MBeanInfo mi = ms.getMBeanInfo(port);
      MBeanOperationInfo[] moi = mi.getOperations();

      boolean foundOp = false;
      // The loop stops at the first operation named "fetchMsp".
      for (int i = 0; i < moi.length && !foundOp; i++)
      {
        MBeanOperationInfo info = moi[i];
        foundOp = (info.getName().equals("fetchMsp"));
      }

      if (foundOp)
      {
        rc = (MOID) ms.invoke(port, "fetchMsp", Constants.UTIL_EMPTY_OBJECT_ARRAY,
            Constants.UTIL_EMPTY_STRING_ARRAY);
      }
    }

    return rc;
  }

  /**
   * {@inheritDoc}
   */
  public Boolean getProtectionLink()
  {
    return this.protectionLink;
  }

  /**
   * {@inheritDoc}
   */
  public MOID getZNe() throws MBeanException
  {
    // Computed once from the resolved Z port, then cached.
    if (null == this.zNe)
    {
      MOID port = getZPort();
      this.zNe = LinkUtility.getNeFromPTP(this.context.getManagementServer(), port);
    }

    return this.zNe;
  }

  /**
   * {@inheritDoc}
   */
  public Boolean getZPortConnected()
  {
    // Same caching rule as getAPortConnected.
    if (null == this.zPortConnected)
    {
      this.zPortConnected = checkPortConnection(getZPort());
    }

    return this.zPortConnected;
  }

  /**
   * {@inheritDoc}
   */
  public MOID getZPort()
  {
    // Resolves the port whenever the stored MOID's class name is non-empty. Null is returned when
    // nothing is stored or the lookup fails, and the failure is logged.
    MOID rc = null;
    getZPtp(); // Make sure it's initialized
    if (null != this.zPort && 0 < this.zPort.getClassname().length())
    {
      try
      {
        rc = getPortFromPtp(this.zPort);

      }
      catch (MBeanException e)
      {
        log.error("Exception occurred when getting zPort", e);
      }
    }

    return rc;
  }

  /**
   * {@inheritDoc}
   */
  public MOID getZPtp()
  {
    // Lazy load of the Z PTP from the resource.
    if (null == this.zPort)
    {
      this.zPort = (MOID) this.resource.getAttribute(this.moid,
          "ZPort");
    }

    return this.zPort;
  }

  public Integer getFreeCapacity() throws MBeanException
  {
    // The initial -1 is replaced whenever both reads succeed; read exceptions reach the caller.
    Integer rc = new Integer(-1);
    ManagementServer svr = context.getManagementServer();
    // Reads the ports behind the stored PTPs, loading them if needed. The larger value wins: A 3
    // and Z 5 give 5.
    Integer a = (Integer) svr.getAttribute(getAPort(), "FreeCapacity");
    Integer z = (Integer) svr.getAttribute(getZPort(), "FreeCapacity");
    rc = new Integer(Math.max(a.intValue(), z.intValue()));
    
    return rc;
  }

  /**
   * Not cached: each call reads the resource. A missing or empty origin is written back as "user",
   * so a read can change stored state.
   */
  public AxxStringEnum getOrigin()
  {
    AxxStringEnum rc = null;
    
    String o = (String) this.resource.getAttribute(getId(), "Origin");
    String label;
    if (null != o && 1 <= o.length())
      label = o;
    else
    {
      label = "user";
      this.resource.setAttribute(getId(), "Origin", label);
    }
    
    rc = new AxxStringEnum(label, "no.dravivio.im.tplgy.link.Origin");
    
    return rc;
  }

  /**
   * Null is ignored. A value with a different constraint id is rejected, and only the enum's value
   * is stored.
   */
  public void setOrigin(AxxStringEnum senum)
  {
    if (null != senum)
    {
      if (!"no.dravivio.im.tplgy.link.Origin".equals(senum.getConstraintId()))
        throw new IllegalArgumentException("Wrong constraint - should've been " + "no.dravivio.im.tplgy.link.Origin");
      this.resource.setAttribute(getId(), "Origin", senum.value());
    }
  }

  /**
   * @see no.dravivio.mgt.DefaultMo#onDelete()
   */
  @Override
  public void onDelete()
  {
    // Both ports are resolved before the pairings are cleared in each direction.
    MOID a = getAPort();
    MOID z = getZPort();
    
    deleteConnectedTo(a, z);
    deleteConnectedTo(z, a);
    
    // Clean up problems
    
    MOIDList problems = ProblemHelper.findProblems(getId());
    // Each problem found for this link has its relations removed.
    for (Iterator iter = problems.iterator(); iter.hasNext();)
    {
      ProblemHelper.removeProblemRelations((MOID) iter.next());
    }
    
    // The base delete runs last, so the id and context used above are still valid.
    super.onDelete();
  }

  /**
   * Clears the port's "ConnectedTo" only when it equals the tag of the other end, so a pairing
   * that points elsewhere is kept. A port whose equipment is not connected is only logged.
   */
  private void deleteConnectedTo(MOID port, MOID other)
  {
    if (IMUtil.getInstance().isEquipmentConnected(port))
    {
      // Built with makePortTag, the same format setConnectedTo writes, so the comparison below can
      // match.
      String fasit = makePortTag(other);
      if (null != port && !MOID.NULL.equals(port))
      {
        try
        {
          Object o = context.getManagementServer()
              .getAttribute(port, "ConnectedTo");
          if (o instanceof String)
          {
            String value = (String) o;
            if (value.equals(fasit))
            {
              context.getManagementServer().setAttribute(port,
                  new Attribute("ConnectedTo", ""));
            }
          }
        }
        catch (MBeanException me)
        {
          log.warn("Failed to reset 'ConnectedTo' attribute on "
              + port.getObjectId() + " on " + port.getResourceId(), me.getTargetException());
        }
        catch (InstanceNotFoundException infe)
        { /* Never mind */}
      }
    }
    else
    {
      log.warn(
        "Unable to update 'connected to' on "
          + IMUtil.getInstance().getLabel(IMLookup.getNeMoid(port))
          + "/"
          + IMUtil.getInstance().getLabel(port) + ": not connected."
      );
    }

  }

  /**
   * Hook called by the validation framework with a problem.
   */
  public void validate(Problem problem)
  {
    // Called for any problem - make sure it's ours
    if (getId().equals(problem.getAttribute("SourceId")))
    {
      // The cast selects the feedback overload; null makes it report progress into a drain.
      validate((IMultiStatusFeedback) null);
    }
  }

}
