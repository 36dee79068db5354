package no.dravivio.bs.dyndata;

import java.io.Serializable;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.im.FilterFactory;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.poll.PollListener;
import no.dravivio.mgt.poll.PollResultReport;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.Transformer;

/**
 * A subscription for data changes.
 * 
 * @see DataSource
 * @see DataChangeReport
 */
public class DataSubscription implements PollListener, Serializable {

  private static Logger log = Logger.getLogger();
  static final long serialVersionUID = -6573050148151198778L;

  private String id;
  /**
   * Sources are keyed by MOID, and one MOID can hold several sources. idSet keeps source ids
   * unique across the whole subscription.
   */
  private MultiMap sources = new MultiHashMap();
  private Set idSet = new HashSet();
  private Collection customAlarmFilters = new ArrayList();
  /**
   * These fields are not serialised and are null after deserialisation until setService,
   * setListener and setId are called again.
   */
  private transient DynamicDataServiceImpl service;
  private transient DynamicDataListener listener;
  private transient AccessControlContext accessContext = null;
  private int seqid = 0;

  /**
   * Create new data subscription. The id is assigned from the
   * DynamicDataService.
   */
  public DataSubscription() {
    // If the service lookup fails, the error is only logged and the id stays null.
    try {
      DynamicDataService service = (DynamicDataService) ServiceLocator
          .getInstance().lookup("DynamicDataService", true);

      setId(service.getUniqueSubscriptionId());
    } catch (Exception e) {
      log.error("Could not assign id to DataSubscription", e);
    }
  }

  /**
   * Number of sources this subscription has
   */
  public int size() {
    // MultiHashMap.size() counts distinct MOIDs, not sources: three sources on one MOID give 1.
    return sources.size();
  }

  /**
   * Adds new data source
   */
  public DataSource add(DataSource source) {
    String id = source.getId();

    // A source with an explicit id already in use is rejected before anything is stored.
    if (id != null) {
      if (idSet.contains(id)) {
        String msg = "Subscription already contains source with id " + id;
        throw new IllegalArgumentException(msg);
      }
    } else {
      // Generated ids count from 1 within a subscription, skipping ids already in use, so the
      // first unnamed source becomes "src_1" unless that id is taken. seqid is serialised, so
      // numbering goes on after deserialisation.
      do {
        id = "src_" + (++seqid);
      } while (idSet.contains(id));
      source.setId(id);
    }

    MOID moid = source.getMoid();
    sources.put(moid, source);
    idSet.add(id);
    source.setSubscription(this);
    return source;
  }

  /**
   * Adds new attribute value source.<br>
   * 
   * @param moid
   *          ME to look for
   * @param attName
   *          name of attribute to fetch
   * @param srcId
   *          id of source
   * 
   * @return the new source that was created and added.
   */
  public AttributeValueSource addAttributeSource(MOID moid, String attName,
      String srcId) {
    return addAttributeSource(moid, attName, srcId, null);
  }

  /**
   * Adds an attribute value source. The specified transformer converts the
   * received attribute value.
   */
  public AttributeValueSource addAttributeSource(MOID moid, String attName,
      String srcId, Transformer trans) {
    AttributeValueSource source = new AttributeValueSource(moid, attName,
        srcId, trans);
    add(source);
    return source;
  }

  /**
   * Adds new alarm source.
   * 
   * @param moid
   *            ME to look for
   * @param almId
   *            id of alarm type to look for
   * @param id
   *            id of source
   * 
   */
  public AlarmNotificationSource addAlarmSource(MOID moid, String almId,
      String id) {
    AlarmNotificationSource source = new AlarmNotificationSource(moid, almId,
        id);
    add(source);
    return source;
  }

  /**
   * Add a new alarm information source for the specified MOID, using an ME
   * root filter for that MOID.
   */
  public AlarmNotificationSource addMeAggregation(MOID meRoot, String srcId) {
    NotExprFilter meRootFilter = FilterFactory.createMeRootFilter(meRoot);
    AlarmNotificationSource source = addAlarmAggregation(meRoot,
        meRootFilter, srcId);
    return source;
  }

  /**
   * Add a new alarm information source using a defined MO filter for the
   * specified MOID.
   */
  public AlarmNotificationSource addDefinedAggregation(MOID definedMoid,
      String srcId) {
    NotExprFilter definedMoFilter = FilterFactory
        .createDefinedMoFilter(definedMoid);
    AlarmNotificationSource source = addAlarmAggregation(definedMoid,
        definedMoFilter, srcId);
    return source;
  }

  /**
   * Add alarm source for links.
   */
  public AlarmNotificationSource addTopologyLinkAggregation(MOID linkMoid,
      String srcId) {
    NotExprFilter topologyLinkMoFilter = FilterFactory
        .createLinkFilter(linkMoid);
    AlarmNotificationSource source = addAlarmAggregation(linkMoid,
        topologyLinkMoFilter, srcId);
    return source;
  }

  /**
   * Add alarm source for trunks.
   */
  public AlarmNotificationSource addTopologyTrunkAggregation(MOID trunkMoid,
      String srcId) {
    NotExprFilter topologyTrunkMoFilter = FilterFactory
        .createTrunkFilter(trunkMoid);
    AlarmNotificationSource source = addAlarmAggregation(trunkMoid,
        topologyTrunkMoFilter, srcId);
    return source;
  }

  /**
   * Add a domain alarm source. All alarms from object belonging to the
   * specified domain will be reported.
   */
  public AlarmNotificationSource addDomainAggregation(MOID domainMoid,
      String srcId) {
    NotExprFilter domainFilter = FilterFactory.createDomainFilter(domainMoid);
    AlarmNotificationSource source = addAlarmAggregation(domainMoid,
        domainFilter, srcId);
    return source;
  }

  /**
   * Defines an alarm aggregation source.
   */
  public AlarmNotificationSource addAlarmAggregation(MOID moid,
      NotExprFilter filter, String srcId) {
    AlarmNotificationSource source = new AlarmNotificationSource(moid, filter,
        srcId);
    add(source);
    // A single custom filter makes matchesMoid accept every MOID, so the alarm sources themselves
    // must check each alarm.
    if (source.hasCustomFilter()) {
      customAlarmFilters.add(source.getFilter());
    }
    return source;
  }

  /**
   * Get result of poll by a poll source.
   */
  public void handlePollResult(PollResultReport result) {
    if (log.isDebugEnabled()) {
      log.debug(result);
    }
    String resultSourceId = result.getSourceId();
    MOID moid = result.getMoid();
    // Only sources stored under the result's MOID and carrying its source id receive the result. A
    // result without a source id is dropped.
    Collection filteredSources = (Collection) sources.get(moid);
    if ((filteredSources != null) && (resultSourceId != null)) {
      Iterator iter = filteredSources.iterator();
      while (iter.hasNext()) {
        DataSource source = (DataSource) iter.next();
        if ((source.getId().equals(resultSourceId))
            && (source instanceof PollListener)) {
          ((PollListener) source).handlePollResult(result);
        }
      }
    }
  }

  /**
   * Iterate over the specified data sources
   */
  public Iterator sources() {
    // values() of a MultiHashMap yields every source of every MOID.
    return sources.values().iterator();
  }

  /**
   * Gets the id for this subscription.
   */
  public String getId() {
    return id;
  }

  boolean matchesMoid(MOID moid) {
    boolean matches;
    // Without custom filters, a MOID matches only if some source is stored under it.
    if (customAlarmFilters.isEmpty()) {
      matches = sources.containsKey(moid);
    } else {
      matches = true; // all objects will be handled here; the alarm
                      // sources must weed out the rest.
    }
    return matches;
  }

  void handleNotification(Notification notif) {
    // Every notification is cast to an alarm, so only AlarmNotification instances may be passed
    // in.
    AlarmNotification alm = (AlarmNotification) notif;

    // Checking of MOID is done by the alarm sources.
    Collection filteredSources = sources.values();
    if (filteredSources != null) {
      // Filter on AlarmSource
      Iterator srcIter = filteredSources.iterator();
      Iterator filteredIter = IteratorUtils.filteredIterator(srcIter,
          DynamicDataServiceImpl.almSourcePred);
      while (filteredIter.hasNext()) {
        AlarmNotificationSource src = (AlarmNotificationSource) filteredIter
            .next();
        if (src.matches(alm)) {
          src.handleAlarm(alm);
        }
      }
    }
  }

  /**
   * Called from the constructor, so the context is that of the thread creating the subscription. A
   * later setId captures the context again.
   */
  void setId(String id) {
    this.id = id;

    // Capture the caller's access control context.
    this.accessContext = AccessController.getContext();
  }

  AccessControlContext getAccessContext() {
    return accessContext;
  }

  DynamicDataListener getListener() {
    return listener;
  }

  DynamicDataServiceImpl getService() {
    return service;
  }

  void setListener(DynamicDataListener listener) {
    this.listener = listener;
  }

  void setService(DynamicDataServiceImpl impl) {
    this.service = impl;

    // Only alarm sources already added get the repository here. Sources added after this call are
    // not given it by this method.
    FaultManagerMBean almRep = impl.getAlarmRepository();

    Iterator almSources = IteratorUtils.filteredIterator(sources(),
        DynamicDataServiceImpl.almSourcePred);
    while (almSources.hasNext()) {
      AlarmNotificationSource source = (AlarmNotificationSource) almSources
          .next();
      source.setAlarmRepository(almRep);
    }
  }

  void fireChangeReport(DataChangeReport newReport) {
    if (log.isDebugEnabled()) {
      log.debug("Sending DataChange [subscr.id=" + this.id + "] " + newReport);
    }
    // setListener must have been called first; listener is null until then.
    listener.handleDataChange(newReport);
  }

  /**
   * Called after the source's id has already changed. The source must belong to this subscription
   * and oldId must be registered, otherwise idSet is left unchanged and an exception is thrown.
   */
  void changeId(DataSource source, String oldId) {
    if ((sources.containsValue(source)) && (idSet.contains(oldId))) {
      idSet.remove(oldId);
      String id = source.getId();
      idSet.add(id);
    } else {
      throw new IllegalArgumentException(
          "Cannot change id on non-added source: " + oldId);
    }
  }

  /**
   * Add a availability source for the specified ME.
   * 
   * @param moid
   *          the ME.
   * @param objId
   *          the id used in the data change notification.
   */
  public void addAvailabilitySource(MOID moid, String objId) {
    AvailabilitySource source = new AvailabilitySource(moid, objId);
    add(source);
  }

  /**
   * Add a protection source for the specified ME.
   * 
   * @param moid
   *          the ME.
   * @param objId
   *          the id used in the data change notification.
   */
  public void addProtectionSource(MOID moid, String objId) {
    ProtectionSource source = new ProtectionSource(moid, objId);
    add(source);
  }
  
  
  @Override
  public String toString() {
    // #Source is the number of MOIDs (see size), while the per-type figures count sources.
    return "DataSubscription[#Source="+sources.size()+
          " AlarmSources="+getNumSource(AlarmNotificationSource.class)+
          " AttributeSources="+getNumSource(AttributeValueSource.class)+
          " AvailabilitySources="+getNumSource(AvailabilitySource.class)+
          " ProtectionSources="+getNumSource(ProtectionSource.class)+"]";
  }
  
  private int getNumSource(Class cls) {
    int i=0;
    Iterator iter=sources.values().iterator();
    while(iter.hasNext()) {
      DataSource src=(DataSource)iter.next();
      // Exact class comparison, so instances of subclasses are not counted.
      if(src.getClass().equals(cls)) {
        i++;
      }
    }
    return i;
  }
  
  
}
