/*
 * Handles unidirectional DC cross-connect objects of class UDCXC: listing, creating, deleting, and
 * reading and writing attributes. Queries take rows from a bulk-transfer XC table when the
 * resource's "bulktransfer" feature is on, fall back to per-layer resource iterators on any
 * failure, and then pass the rows through stacked wrapper stages. Create structures the TPs before
 * the object is made. Delete reads the TPs first so they can be unstructured once the object is
 * gone. The SNCP closure and TP join transformer are built once and shared by every call.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.XcTable;
import no.dravivio.im.common.fabric.AbstractEntityDomainManager;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

/**
 * Handler for Unidirectional DC XC's.
 */
public class UnidirDcXcHandler extends AbstractXcTypeHandler {

  private static final String BEANXC_CLASS = "no.dravivio.im.AXXEDGE.xc.UDCXC";

  private AutoStructureHandler structureHandler;
  private final SncpStatusClosure sncpClosure;
  private final JoinTpAttributes joinTpTransformer;

  /**
   * TP attribute names passed to the join transformer and the TP predicate, and read back before a
   * delete.
   */
  private static final String tpIds[] = new String[] { "A", "B", "Protection" };

  /**
   * Registers UDCXC as the handled class and takes the default select columns from the MBean info
   * of UDCCrossConnect.
   */
  public UnidirDcXcHandler(MBeanContext context) {
    super();
    addSupportedClass(BEANXC_CLASS);
    setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.UDCCrossConnect", context);

    sncpClosure = new SncpStatusClosure(context);
    joinTpTransformer = new JoinTpAttributes(context, tpIds);
    structureHandler = new AutoStructureHandler();
  }



  /**
   * A null where is rejected because it carries the layer. A null select falls back to the default
   * columns.
   */
  public AxxIterator query(String[] select, IWhere where) {
    if (where == null) {
      throw new IllegalArgumentException("Need at least layer in where (where==null)");
    }

    if (select == null) {
      select = getDefaultSelectColumns();
    }

    // Check for index constraints and layer
    AttributeList whereList  = (AttributeList)where;
    SlotPortPredicate slotPortFilter = null;
    // The slot/port filter is built only for an XcWhere. Other where lists get no slot/port stage
    // and give queryBulk no filter.
    if (where instanceof XcWhere) {
      slotPortFilter = new SlotPortPredicate(whereList);
    }

    // Layer stays -1 when "Layer" is absent or of another type, and querySnmp reads -1 as layers 1
    // to 4.
    int layer = -1;
    if (whereList != null) {
      Object layerObj = whereList.getValue("Layer");
      if (layerObj instanceof AxxEnum) layer = ((AxxEnum)layerObj).value();
      else if (layerObj instanceof Number) layer = ((Number)layerObj).intValue();
    }

    AxxIterator iter = null;

    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();
    FeatureList flist = resource.getFeatures(false);
    boolean useBulk = flist.isEnabled("bulktransfer");

    // Any exception from the bulk path, including a missing bean or an uninitialised table, falls
    // back to querySnmp.
    if (useBulk) {
      try {
        iter = queryBulk(slotPortFilter, layer);
      }
      catch (Exception e) {
        iter = querySnmp(slotPortFilter, layer);
      }
    } else {
      iter = querySnmp(slotPortFilter, layer);
    }

    // Stages are stacked in this order, so each wraps the output of the one before it.
    if (slotPortFilter != null) iter = new AxxIteratorWrapper(iter, slotPortFilter);
    if (whereList != null) iter = new AxxIteratorWrapper(iter, new TerminationPointsPredicate(whereList, tpIds));
    iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());

    // The SNCP closure is added here only when SncpStatus1 or SncpStatus2 is selected.
    if (isSelected(select, "SncpStatus1") || isSelected(select, "SncpStatus2")) iter = new AxxIteratorWrapper(iter, sncpClosure);

    return iter;
  }


  /**
   * Throws EnvironmentException when the fabric has no BulkTransferMBean or its XC table is not
   * initialised; query catches these.
   */
  private AxxIterator queryBulk(SlotPortPredicate slotPort, int layer) throws Exception {

    MOID fabricId = getFabric().getId();
    BulkTransferMBean bulkBean = (BulkTransferMBean)IMLookup.getBulkTransfer(fabricId);

    if (bulkBean == null)
      throw new EnvironmentException("Unable to get BulkTransferMBean");

    XcTable bulkXcTable = bulkBean.bulkXcData();

    if (!bulkXcTable.tableInited()) {
      bulkXcTable = null;
      throw new EnvironmentException("BulkTransfer: XcTable not inited!!");
    }

    String[] filters;

    if (slotPort != null) {
      // Builds one filter of the form "slot.port", so slot 3 and port 2 give "3.2". Without a
      // slot/port filter the array is empty.
      filters = new String[] {String.valueOf(slotPort.getSlot()) + "." + slotPort.getPort()};
    }
    else {
      filters = new String[0];
    }

    AxxIterator iter = bulkXcTable.queryXC(filters, 2048, layer);
    iter = new AxxIteratorWrapper(iter, joinTpTransformer);
    return iter;
  }



  /**
   * Chains one resource iterator per layer, in the list's order, so layer 1 rows come before layer
   * 2 rows when all layers are read.
   */
  public AxxIterator querySnmp(SlotPortPredicate filter, int requestedLayer) {

    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();

    ChainedAxxIterator chain = new ChainedAxxIterator();

    List layers = new ArrayList();

    if (requestedLayer == -1) {
      layers.add(new Integer(1));
      layers.add(new Integer(2));
      layers.add(new Integer(3));
      layers.add(new Integer(4));
    } else {
      layers.add(new Integer(requestedLayer));
    }

    Iterator iter = layers.iterator();

    while (iter.hasNext()) {

      int layer = ((Integer)iter.next()).intValue();

      // The layer number indexes layerString directly to get the OID context.
      String layerContext = XcConstants.layerString[layer];

      AttributeList snmpWhere = new AttributeList();
      // An empty where list is passed, so no constraint is given to the resource for this layer.
      AxxIterator iter2 = resource.getIterator(BEANXC_CLASS, layerContext, snmpWhere, null);

      // On this path SNCP status is applied before the TP join.
      iter2 = new AxxIteratorWrapper(iter2, sncpClosure);
      iter2 = new AxxIteratorWrapper(iter2, joinTpTransformer);

      chain.add(iter2);
    }

    return chain;
  }



  /**
   * Creates an UNIDIR XCO object. The termination points are structured
   * before the object is created.
   *
   * @param params the parameters needed for XCO creation.
   * @param fb a feedback message of progress.
   * @return the id of the created Object.
   * @throws MBeanException if something went wrong in creating the Object,
   *         or if the layer is missing in 'params'.
   */
  public MOID create(AttributeList params, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {

    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();
    String desc = (String)params.getValue("Description");
    SPCBKLM tpA = (SPCBKLM)params.getValue("A");
    SPCBKLM tpB = (SPCBKLM)params.getValue("B");
    SPCBKLM tpProtection = (SPCBKLM)params.getValue("Protection");
    // Layer must be an Integer when present. It is checked only after the TPs are structured and
    // the parameters built.
    Integer layer = (Integer)params.getValue("Layer");


    // --- ensure tps are structured
    structureHandler.ensureStructured(context, 2, params);

    // --- Do creation
    AttributeList resParams = new AttributeList();

    // Each TP becomes three attributes suffixed with its role, so tpA gives SlotA, PortA and
    // CBKLMA.
    TpUtil.splitTpAndAdd(tpA, "A", resParams);
    TpUtil.splitTpAndAdd(tpB, "B", resParams);
    TpUtil.splitTpAndAdd(tpProtection, "Protection", resParams);

    resParams.add("Description", desc);
    // Direction is fixed at 2 for objects created here.
    resParams.add("Direction", new Integer(2));

    SncIdUtil.encodeSncId(resParams);

    if (layer == null) {
      throw new ApplicationException("Layer info missing in Create message");
    }

    // The layer indexes layerString to give the context under which the resource creates the
    // object.
    String oidContext = XcConstants.layerString[layer.intValue()];
    return resource.create(BEANXC_CLASS, oidContext, resParams);
  }



  /**
   * Deletes a XCO object, and unstructures its tps when auto unstructure is enabled.
   *
   * @param victim the id of the XCO object to delete.
   * @param fb a feedback message of progress.
   * @return null.
   * @throws MBeanException if something failed in deleting the Object.
   */
  public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();
    // When this is off, tps stays empty and nothing is unstructured.
    boolean doUnstruct = structureHandler.autoUnstructureEnabled(context);

    List tps = new ArrayList();

    if (doUnstruct) {
      // Need to fetch tps 'before' deleting.
      AttributeList atts = getAttributes(victim, tpIds);
      Iterator iter = atts.iterator();
      while (iter.hasNext()) {
        Attribute att = (Attribute)iter.next();
        Object val = att.getValue();
        // Only SPCBKLM values are kept, so a TP attribute holding anything else is skipped.
        if (val instanceof SPCBKLM) {
          tps.add((SPCBKLM)val);
        }
      }
    }

    // Unstructuring runs only after delete returns. If delete throws, no TP is unstructured.
    resource.delete(victim);

    Iterator iter = tps.iterator();
    while (iter.hasNext()) {
      SPCBKLM tp = (SPCBKLM)iter.next();
      structureHandler.unstructureFree(context, tp);
    }

    return null;
  }








  public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {

    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();
    Attribute sncIdAtt = atts.getAttribute("Snc");
    Attribute descrAtt = atts.getAttribute("Description");

    /*
     * If only one of 'Snc' or 'Description' are given,
     * we have to fetch any missing value from the stored description - done to keep
     * both 'Snc' and 'Description' in sync.
     */
    if (sncIdAtt != null || descrAtt != null) {
      // When one of the pair is missing, the stored Description is read through the fabric, and
      // the missing part is taken from it if present.
      if (sncIdAtt == null || descrAtt == null) {
        AbstractEntityDomainManager fabric = getFabric();
        AttributeList dl = fabric.getAttributes(moid, new String[]{"Description"});
        String orgDescr = (String) dl.getValue("Description");
        if (sncIdAtt == null) {
          if (SncIdUtil.hasSncId(orgDescr)) {
            String sncId = SncIdUtil.getSncId(orgDescr);
            atts.add("Snc", sncId);
          }
        } else {
          if (SncIdUtil.hasDescription(orgDescr)) {
            atts.add("Description", SncIdUtil.getDescription(orgDescr));
          }
        }
      }
      // Runs only when Snc or Description was given. Other attribute changes pass through
      // unencoded.
      SncIdUtil.encodeSncId(atts);
    }

    // The return reads the values back with the default columns through getAttributes, so the SNCP
    // closure also runs on them.
    resource.setAttributes(moid, atts);

    // should return the modified values after setAttributes
    return getAttributes(moid, null);
  }







  /**
   * Reads through the management server. A missing object is created and then read again.
   */
  public AttributeList getAttributes(MOID moid, String[] atts) throws OperationException {

    MBeanContext context = getContext();
    ManagementServer ms = context.getManagementServer();
    String adjAtts[];

    // The names are copied into a new array, so the caller's array is not the one handed to the
    // server.
    if (atts != null) {
      adjAtts = new String[atts.length];
      System.arraycopy(atts, 0, adjAtts, 0, atts.length);
    }
    else {
      adjAtts = super.getDefaultSelectColumns();
    }

    AttributeList rc;

    try {
      rc = ms.getAttributes(moid, adjAtts);
    } catch (InstanceNotFoundException infe) {
      // Create the object when it is not found, then read it again.
      try {
        ms.create(moid, null, null);
        rc = ms.getAttributes(moid, adjAtts);
      } catch (MBeanException e) {
        // A failed create or second read, like a failed first read, surfaces as OperationException
        // with the same message.
        throw new OperationException(e.getMessage(), e);
      }
    }
    catch (MBeanException e) {
      throw new OperationException(e.getMessage(), e);
    }

      // The SNCP closure runs on the list after every successful read.
      sncpClosure.execute(rc);

    return rc;
  }




}
