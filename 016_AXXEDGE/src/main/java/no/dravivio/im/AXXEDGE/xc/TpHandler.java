package no.dravivio.im.AXXEDGE.xc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.sdh.AU4;
import no.dravivio.im.AXXEDGE.sdh.AU44c;
import no.dravivio.im.AXXEDGE.sdh.SDHPort;
import no.dravivio.im.AXXEDGE.sdh.TU12;
import no.dravivio.im.AXXEDGE.sdh.TU3;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPFilter;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.XcTable;
import no.dravivio.im.common.fabric.AbstractEntityDomainManager;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;

/**
 * Handler class for SDH TP cross connections
 */
public class TpHandler extends AbstractXcTypeHandler {

  private static final Logger log = Logger.getLogger();

  private XCFabricMBean oldFabric;
  /** Attribute types for this entity */
  protected XcConstants.AttTypes attTypes = new XcConstants.AttTypes();
  /** Transformer that joins TP with AU and TU attributes */
  private final JoinTpAttributes joinTpTransformer;

  private Closure renameId =
      new Closure() {
        public void execute(Object arg) {
          // Lists without AMOID pass through unchanged.
          AttributeList list = (AttributeList) arg;
          Attribute att = list.removeAttribute("AMOID");
          if ( att != null ) {
            att = new Attribute("Id", att.getValue());
            list.add(att);
          }
        } };

  /**
   * Function to switch direction on mapped tps.
   */
  private Closure switchAvailability = new Closure() {
    public void execute(Object arg) {
      AttributeList list = (AttributeList) arg;
      // Availability must be present, or this throws. Values other than 1 and 2 are left alone.
      Attribute avail = list.getAttribute("Availability");
      AxxEnum enum_value = (AxxEnum) avail.getValue();
      switch (enum_value.value()) {
        case 1:
          enum_value = new AxxEnum(2, enum_value.getConstraintId());
          list.set("Availability", enum_value);
          break;
        case 2:
          enum_value = new AxxEnum(1, enum_value.getConstraintId());
          list.set("Availability", enum_value);
          break;

      }
    }
  };

  /** Filter function that filter out vc12/vc3 from pdh tps */
  private Predicate pdhTpFilter = new Predicate() {
    public boolean evaluate(Object arg) {
      boolean result = true;
      AttributeList list = (AttributeList) arg;
      Object attVal = list.getValue("Id");

      // Returns false for VC12 and VC3 classes. Ids that are not MOIDs pass.
      if ( attVal != null && attVal instanceof MOID ) {
        MOID tp_moid = (MOID) attVal;
        if ( tp_moid.getClassname().endsWith(".VC12") ||
             tp_moid.getClassname().endsWith(".VC3") ) {
          result = false;
        }
      }

      return result;
    }
  };

  /*
   * Filter function that filters out vc12/vc3 tps on ports 33 and 34,
   * except for pdh ones
   */

  private Predicate eccTpFilter = new Predicate() {
    public boolean evaluate(Object arg) {
      // Only VC12/VC3 tps reach the port check. PDH ones always pass, and the others are dropped
      // only on ports 33 and 34.
      if ( !pdhTpFilter.evaluate(arg) ) {
        AttributeList list = (AttributeList) arg;
        Object attVal = list.getValue("Id");
        if ( attVal instanceof MOID ) {
          if (attVal.toString().contains("AXXEDGE.pdh")) {
            return true;
          }
          int portNr = MOIDUtil.getPortNr((MOID) attVal);
          if ( portNr == 33 ||
               portNr == 34 ) {
            return false;
          }
        }
      }
      return true;
    }
  };

  // Filter function that will take only vc12 and vc3 tps
  private Predicate auTuTpFilter = new Predicate() {
    public boolean evaluate(Object arg) {
      boolean result = false;
      AttributeList list = (AttributeList) arg;
      Object attVal = list.getValue("Id");

      // This is the inverse of pdhTpFilter, so rows with a non-MOID Id are dropped.
      if ( attVal != null && attVal instanceof MOID ) {
        MOID tp_moid = (MOID) attVal;
        if ( tp_moid.getClassname().endsWith(".VC12") ||
             tp_moid.getClassname().endsWith(".VC3") ) {
          result = true;
        }
      }
      return result;
    }
  };

  /** Predicate to do availability filtering of tps */
  private Predicate[] availabilityFilters = {
      new AvailabilityFilter(0),
      new AvailabilityFilter(1),
      new AvailabilityFilter(2)
  };

  /**
   * Helper class used to filter out tps based on availability, depending
   * on the given filter paramter.
   *
   */
  private static class AvailabilityFilter implements Predicate {
    private int dir;

    /**
     * Construct filter based on direction/availablity
     *
     * @param dir filtering based on Availability/Direction
     */
    public AvailabilityFilter(int dir) {
      this.dir = dir;
    }

    public boolean evaluate(Object arg) {
      boolean result = true;
      AttributeList list = (AttributeList) arg;
      Attribute avail = list.getAttribute("Availability");
      if ( avail != null ) {
        AxxEnum enum_value = (AxxEnum) avail.getValue();
        int availVal = enum_value.value();
        // Dir 0 keeps only 3, dir 1 keeps 3 or 1, and dir 2 keeps 3 or 2. Rows without
        // Availability, and any other dir, always pass.
        switch ( dir ) {
          case 0:
            result = availVal == 3;
            break;
          case 1:
            result = availVal == 3 ||
                availVal == 1;
            break;
          case 2:
            result = availVal == 3 ||
                availVal == 2;
            break;
        }
      }
      return result;
    }
  }

  /**
   * Construct handler for SDH TP XCs
   */
  public TpHandler(MBeanContext context) {
    addSupportedClass(TU12.class.getName());
    addSupportedClass(TU3.class.getName());
    addSupportedClass(AU4.class.getName());
    addSupportedClass(AU44c.class.getName());

    setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.FreeTP", context);
    joinTpTransformer = new JoinTpAttributes(context, new String[]{"A"});
  }


  @Override
  public AxxIterator query(String[] select, IWhere where) {
    AttributeList whereLst = (AttributeList) where;

    // The layer is mandatory, and the query fails fast without it.
    Integer layer = getFilterInt(whereLst, "Layer");
    if ( layer == null ) {
      throw new IllegalArgumentException("Need layer for tp query");
    }

    // The port filter is ignored when the TpContext is an SDH port
    MOID tpContext = (MOID) whereLst.getValue("TpContext");
    PortInfo portFilter = null;
    // The class name must match SDHPort exactly for the port filter to be skipped.
    if ( (tpContext != null) && SDHPort.class.getName().equals(tpContext.getClassname()))
    {
      portFilter = null;
    }
    else
    {
      portFilter = (PortInfo) whereLst.getValue("PortInfo");
    }

    if ( portFilter != null ) {
      // If portfilter is given we know it is channel query, and we only want to
      // return that
      if ( layer == portFilter.getLayer() ) {
        return queryChannels(getContext(), portFilter);
      } else {
        return new AxxIteratorWrapper(Collections.EMPTY_LIST);
      }
    }

    ChainedAxxIterator chain = new ChainedAxxIterator();

    // fetch the old fabric lazily
    if ( oldFabric == null ) {
      oldFabric = (XCFabricMBean)
          IMLookup.getOldXcFabric(getFabric().getId());
    }

    // Support SPFilter, passed either as a MOID representing a port
    // or as an SPFilter
    SPFilter spFilter = null;
    Object filterSource = whereLst.getValue("SPFilter");
    if ( filterSource != null && filterSource instanceof MOID ){
      try {
        MOID portMoid = (MOID) filterSource;
        // Port indexes 1 and 2 give the filter text, e.g. indexes 3 and 5 give "3/5". On any
        // failure the query runs without SP filtering.
        String filterStr =
            MOIDUtil.getIndexAt(portMoid, 1) + "/" + MOIDUtil.getIndexAt(portMoid, 2);

        spFilter = new SPFilter(filterStr);
      }
      catch (Exception ex) { // Be lenient, and don't filter if exception
        log.warn("Failed to resolve SPFilter from " + filterSource, ex);
      }
    } else if ( filterSource != null && filterSource instanceof SPFilter ){
      spFilter = (SPFilter) filterSource;
    }

    // First query  cross connects, this is common for all tp types
    AttributeList tpwhere = new AttributeList();
    tpwhere.add("Layer", layer);
    tpwhere.add("XcType", new Integer(17));

    if ( spFilter != null ) {
      tpwhere.add("SPFilter", spFilter);
    }
    AxxIterator iter = oldFabric.query(0, select, tpwhere);
    chain.add(iter);

    // Also query for potential tps
    PotentialTpLoader potentialTpLoader = getPotentialTpLoader();
    AxxIterator potentialTpIterator = potentialTpLoader.getPotentialTpIterator(layer, spFilter, getContext());
    chain.add(potentialTpIterator);

    // Ids are renamed before any filter runs, because every later filter reads "Id".
    iter = new AxxIteratorWrapper(chain, renameId);

    // Then check type and filter out according to that
    Integer type = (Integer) whereLst.getValue("Type");
    // No Type means 0. Types other than 0, 5 and 7 get no type or availability filtering.
    if ( type == null ) {
      type = new Integer(0);
    }
    switch (type.intValue()) {
      case 0 :
        // Filter out PDH tps, then filter on the requested direction
        iter = new AxxIteratorWrapper(iter, pdhTpFilter);
        Integer direction = getFilterInt(whereLst, "Direction");
        int dir = direction == null ? 0 : direction.intValue();
        // Direction must be 0, 1 or 2, otherwise the array index throws. A missing Direction means
        // 0.
        iter = new AxxIteratorWrapper(iter, availabilityFilters[dir]);
        // The filter keeps availabilities 3 and 2, and the values 1 and 2 are then swapped. Value
        // 3 stays as it is.
        if (dir == 2) {
          // Toggle the availability direction
          iter = new AxxIteratorWrapper(iter, switchAvailability);
        }
        break;
      case 5 :
        iter = new AxxIteratorWrapper(iter,pdhTpFilter);
        iter = new AxxIteratorWrapper(iter,availabilityFilters[0]);
        break;
      case 7 :
        // Only filter on availability,
        iter = new AxxIteratorWrapper(iter,availabilityFilters[0]);
        break;
    }

    FeatureList features = getContext().getResource().getFeatures(false);
    if (features.isDefined("ecc_xc")) {
      iter = new AxxIteratorWrapper(iter, eccTpFilter);
    }

    // Find out if we also want to return vc12 and vc3 tps
    if ( whereLst.getValue("PDHSlotId") != null ) {
      iter = new AxxIteratorWrapper(iter, auTuTpFilter);
    }
    return iter;
  }

  private AxxIterator queryChannels(MBeanContext context,
                             PortInfo portFilter) {

    AbstractEntityDomainManager fabric = getFabric();
    MOID portId = portFilter.getPortId();
    ChainedAxxIterator chain = new ChainedAxxIterator();

    ManagedResource resource = context.getResource();
    FeatureList flist = resource.getFeatures(false);
    boolean useBulk = flist.isEnabled("bulktransfer");

    boolean bulkOk = false;
    if ( useBulk ) {

      SlotPortPredicate slotPortFilter = new SlotPortPredicate(portFilter);
      // Any exception, including an unsupported layer, falls back to the fabric queries. Nothing
      // is added to the chain in that case, since queryWanChannelBulk throws before returning.
      try {
        AxxIterator iter = queryWanChannelBulk(slotPortFilter, portFilter.getLayer());
        chain.add(iter);
        bulkOk = true;

      }
      catch (Exception e) {
        log.warn("Failed querying using bulk transfer", e);
      }
    }

    // Not using bulk, or bulk failed
    if ( !bulkOk ) {
      // Query the fabric, with one query per direction
      // unless the port filter is bidirectional
      if ( portFilter.isBidir() ) {
        XcWhere xcWhere =
          new XcWhere(portFilter.getSlot(), portFilter.getPort());
        if ( portId != null ) {
          xcWhere.set("Id", portId);
        }
        AxxIterator bidirIter = fabric.query(0, null, xcWhere);
        chain.add(bidirIter);
      } else {
        XcWhere xcWhereUp =
          new XcWhere(portFilter.getSlot(), portFilter.getPort());
        if ( portId != null ) {
          xcWhereUp.set("Id", portId);
        }
        xcWhereUp.set("Direction", 1);
        AxxIterator upIter = fabric.query(0, null, xcWhereUp);

        XcWhere xcWhereDown =
          new XcWhere(portFilter.getSlot(), portFilter.getPort());
        if ( portId != null ) {
          xcWhereDown.set("Id", portId);
        }
        xcWhereDown.set("Direction", 2);
        AxxIterator downIter = fabric.query(0, null, xcWhereDown);
        // Up must be chained before down, because ChannelFilter treats the first row it sees for
        // an A as the up direction.
        chain.add(upIter);
        chain.add(downIter);
      }
    }

    // ChannelFilter keeps state across rows in upMapped, so each channel query needs its own
    // instance.
    AxxIterator iter  = new AxxIteratorWrapper(chain, new ChannelFilter(context, portFilter));
    return iter;
  }

  private AxxIterator queryWanChannelBulk(SlotPortPredicate slotPort, int layer) {
    MOID fabricId = getFabric().getId();
    BulkTransferMBean bulkBean = (BulkTransferMBean) IMLookup.getBulkTransfer(fabricId);
    if ( bulkBean == null ) {
      throw new EnvironmentException("Unable to get BulkTransferMBean");
    }
    XcTable bulkXcTable = bulkBean.bulkXcData();
    if ( !bulkXcTable.tableInited() ) {
      bulkXcTable = null;
      throw new EnvironmentException("BulkTransfer: XcTable not inited!!");
    }

    String[] filters;
    if ( slotPort != null ) {
      // The filter has the form slot.port, e.g. slot 3 port 5 gives "3.5". A null predicate gives
      // no filter at all.
      filters = new String[]{String.valueOf(slotPort.getSlot()) + "." + slotPort.getPort()};
    } else {
      filters = new String[0];
    }

    // Map the layer to the bulk tp type
    int tptype;
    // Layers 1, 2 and 3 map to bulk tp types 6, 9 and 10. Any other layer throws.
    switch ( layer ) {
      case 1:
        tptype = 6;
        break;
      case 2:
        tptype = 9;
        break;
      case 3:
        tptype = 10;
        break;
      default:
        throw new ApplicationException("Internal error");
    }
    AxxIterator iter = bulkXcTable.queryTP(filters, tptype);
    return iter;
  }

  private class ChannelFilter implements Predicate {

    private final PortInfo portFilter;
    private final MBeanContext context;

    /** Map keyd on A containing if CBAKLM is mapped UP */
    private final Map<SPCBKLM,Boolean> upMapped = new HashMap<SPCBKLM,Boolean>();

    public ChannelFilter(MBeanContext context, PortInfo portFilter) {
      this.context = context;
      this.portFilter = portFilter;
    }

    public boolean evaluate(Object arg) {

      AttributeList list = (AttributeList) arg;
      SPCBKLM a = (SPCBKLM) list.getValue("A");
      SPCBKLM b = (SPCBKLM) list.getValue("B");

      // A B that is null or SPCBKLM.EMPTY counts as not mapped.
      boolean mapped = b!=null &&  !SPCBKLM.EMPTY.equals(b);
      AxxEnum avail = (AxxEnum) list.getValue("Availability");
      // A row that already carries Availability keeps it unchanged.
      if ( avail == null ) {
        if ( portFilter.isBidir() ) {
          // Only display when not mapped
          if ( mapped ) {
            return false;
          }
          avail =
              new AxxEnum(3, "TpAvailability");
        } else {
          // Use a map to store and find out if "reverse" resource is mapped
          if ( !upMapped.containsKey(a) ) {
            upMapped.put(a, mapped);
            // The first occurrence is only recorded, not displayed
            return false;
          }
          else {
            boolean isDownMapped  = mapped;
            boolean isUpMapped = upMapped.get(a);

            // If both places are mapped, we don't want to display
            if ( isUpMapped && isDownMapped ) {
              return false;
            }
            if ( isUpMapped && !isDownMapped ) {
              avail = new AxxEnum(1, "TpAvailability");
            }
            else if ( !isUpMapped && isDownMapped ) {
              avail = new AxxEnum(2, "TpAvailability");
            }
            else {
              // Neither up-mapped or down-mapped
              avail =
                  new AxxEnum(3, "TpAvailability");
            }
          }
        }
        list.set("Availability", avail);
      }

      // Now add a channel MoId, needed to identify the Tp
      String chClass;
      // A must be present here, because a row with no A throws. Unknown layers fall back to the
      // VC12 channel class.
      switch ( a.getCbklm().getLayer() ) {
        case 1:
          chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
          break;
        case 2:
          chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
          break;
        case 3:
          chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
          break;
        default:
          // Just to keep compiler happy
          chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
      }
      // Any '/' in the A text becomes '.', so an A shown as 1/2/3 gives the id wanch:1.2.3.
      String oid = "wanch:" + a.toString().replace('/', '.');
      MOID id =
          new MOID(chClass, oid, context.getResource().getRID());
      list.set("Id", id);
      // Rows whose availability value is 0 are dropped. Values 1 to 3 are kept.
      return avail.value() != 0;
    }
  }

  /**
   * A new loader is made on each query, and subclasses may override this to supply another.
   */
  protected PotentialTpLoader getPotentialTpLoader() {
    return new PotentialTpLoader();
  }
}
