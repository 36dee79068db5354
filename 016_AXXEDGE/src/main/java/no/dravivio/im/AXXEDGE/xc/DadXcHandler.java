/*
 * Lists, creates, deletes and updates DADXC cross-connects on the node. query reads rows from the
 * bulk transfer table when the "bulktransfer" feature is on, and falls back to per-layer SNMP
 * iterators on any failure. It then wraps the result in slot/port and termination-point filters, a
 * fill-empty closure, and an SNCP status closure. Both sources pass rows through a
 * JoinTpAttributes transformer keyed by the four termination point ids. create and delete use
 * AutoStructureHandler to structure the termination points before a cross-connect is made and to
 * free them after one is removed.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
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

import org.apache.commons.collections.Closure;

public class DadXcHandler extends AbstractXcTypeHandler {

  private static final String XCBEAN_CLASS = "no.dravivio.im.AXXEDGE.xc.DADXC";

  private AutoStructureHandler structureHandler;

  private final SncpDoubleStatusClosure sncpClosure;
  private final JoinTpAttributes joinTpTransformer;
  
  /**
   * The termination point keys used by the transformer, the predicates, create and delete alike.
   */
  private static final String tpIds[] = new String[]{"A", "A2", "B", "B2"};

  public DadXcHandler(MBeanContext context) {
    addSupportedClass(XCBEAN_CLASS);
    setSelectInfoFromMBean( "no.dravivio.im.AXXEDGE.xc.DADCrossConnect", context );
    this.sncpClosure = new SncpDoubleStatusClosure(context);
    this.joinTpTransformer = new JoinTpAttributes(context, tpIds);
    this.structureHandler = new AutoStructureHandler();
  }

  /**
   * where is required. Its Layer may be an AxxEnum or a Number, and -1 means no layer was given,
   * so the SNMP path queries layers 1 to 4.
   */
  public AxxIterator query(String[] select, IWhere where) {
    if (where==null) {
      throw new IllegalArgumentException("Need at least layer in where (where==null)");
    }

    if (select==null) {
      select = getDefaultSelectColumns();
    }
    
    // Assumes every IWhere passed in is an AttributeList.
    AttributeList whereList = (AttributeList) where;

    SlotPortPredicate slotPortFilter = null;
    // A slot/port filter exists only for XcWhere. The bulk path also uses it to narrow its table
    // query.
    if (where instanceof XcWhere) {
      slotPortFilter = new SlotPortPredicate(whereList,tpIds);
    }

    int layer = -1;
    if (whereList != null) {
      Object layerObj = whereList.getValue("Layer");
      if (layerObj instanceof AxxEnum) {
        layer = ((AxxEnum)layerObj).value();
      } else if (layerObj instanceof Number) {
        layer = ((Number)layerObj).intValue();
      }
    }

    AxxIterator iter;    
    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();
    FeatureList flist = resource.getFeatures(false);
    boolean useBulk = flist.isEnabled("bulktransfer");
    // Any exception from the bulk path, including a missing bean or an uninitialised table,
    // switches to SNMP; the warning is written only when debug logging is on.
    if (useBulk) {
      try {
	  iter = queryBulk(slotPortFilter, layer);
      } catch (Exception e) {
	  // fallback to snmp
	  if (log.isDebugEnabled()) {
	    log.warn("Failed querying using bulk transfer", e);
	  }
	  iter = querySnmp(slotPortFilter, layer);
      }
    } else {
      iter = querySnmp(slotPortFilter, layer);
    }

    // Filtering is applied again on the iterator, on both paths.
    if (slotPortFilter != null) {
      iter = new AxxIteratorWrapper(iter,slotPortFilter);
    }

    if (whereList!=null) {
      iter = new AxxIteratorWrapper(iter, new TerminationPointsPredicate(whereList, tpIds));
    }

    iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());
    
    // Bulk rows get SNCP status only here. On the SNMP path querySnmp has already wrapped each
    // layer with this closure, so it runs a second time.
    if (isSelected(select,"SncpStatus1") ||
        isSelected(select,"SncpStatus2")) {
      iter = new AxxIteratorWrapper(iter, sncpClosure);
    }
    
    return iter;
  }

  /**
   * Throws EnvironmentException when the bean is absent or its table is not initialised; query
   * relies on this to fall back. The filter has the form "slot.port", so slot 3 and port 1 give
   * "3.1". An empty filter array means no slot/port restriction.
   */
  private AxxIterator queryBulk(SlotPortPredicate slotPort, int layer) throws Exception {
    MOID fabricId = getFabric().getId();
    BulkTransferMBean bulkBean = (BulkTransferMBean)IMLookup.getBulkTransfer(fabricId);
    if (bulkBean == null) {
      throw new EnvironmentException("Unable to get BulkTransferMBean");
    }
    
    XcTable bulkXcTable = bulkBean.bulkXcData();
    if (!bulkXcTable.tableInited()) {
      bulkXcTable = null;
      throw new EnvironmentException("BulkTransfer: XcTable not inited!!");
    }

    String filters[];
    if (slotPort != null) {
      filters = new String[] {
		String.valueOf(slotPort.getSlot()) + "." +
		String.valueOf(slotPort.getPort())
      };
    } else {
      filters = new String[0];
    }

    AxxIterator iter = bulkXcTable.queryXC(filters,1024,layer);
    iter = new AxxIteratorWrapper(iter,joinTpTransformer);
    return iter;
  }

  /**
   * Builds one SNMP iterator per layer, using XcConstants.layerString[layer] as the context, and
   * chains them in order. For example, requestedLayer -1 queries contexts for layers 1, 2, 3 and
   * 4, one after another.
   */
  public AxxIterator querySnmp(SlotPortPredicate filter, int requestedLayer) {
    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();
    ChainedAxxIterator chain = new ChainedAxxIterator();

    List<Integer> layers = new ArrayList<Integer>();
    if (requestedLayer == -1) {
      // query only supported layers
      setAllSupportedLayers(layers);
    } else {
      layers.add(requestedLayer);
    }

    for (int layer: layers) {
      String layerContext = XcConstants.layerString[layer];
      
      // An empty where asks for every cross-connect in that layer context.
      AttributeList snmpWhere = new AttributeList();

      String atts[] = new String[] {
        "SlotA", "PortA", "CBKLMA", 
        "SlotB", "PortB", "CBKLMB",
        "SlotA2","PortA2","CBKLMA2",  
        "SlotB2","PortB2","CBKLMB2",  
        "Description", "Direction",
        "Layer"
      };

      AxxIterator iter = resource.getIterator(XCBEAN_CLASS,
                                              layerContext,
                                              snmpWhere,
                                              atts);

      // With the "xc_label" feature present, Label is fetched per row by a separate getAttribute
      // call.
      if (getContext().getResource().getFeatures(true).containsKey("xc_label")) {
        iter = new AxxIteratorWrapper(iter, new Closure() {
          public void execute(Object input) {
            AttributeList al = (AttributeList)input;
            MOID id = (MOID) al.getValue("Id");
            Object lbl = getContext().getResource().getAttribute(id, "Label");
            al.set("Label",lbl);
          }
        });
      }
      
      iter = new AxxIteratorWrapper(iter, sncpClosure);

      iter = new AxxIteratorWrapper(iter,joinTpTransformer);
      chain.add(iter);
    }

    return chain;
  }

  /**
   * All four termination points A, A2, B and B2 must be present, because splitTpAndAdd reads each
   * one. ensureStructured runs before the parameters are built. Direction is always 2, and
   * encodeSncId combines Snc and Description before the MBean is created. A missing Layer raises
   * ApplicationException.
   */
  public MOID create(AttributeList params, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();

    String desc = (String)params.getValue("Description");
    String label = (String)params.getValue("Label");
    SPCBKLM tpA = (SPCBKLM)params.getValue("A");
    SPCBKLM tpA2 = (SPCBKLM)params.getValue("A2");
    SPCBKLM tpB = (SPCBKLM)params.getValue("B");
    SPCBKLM tpB2 = (SPCBKLM)params.getValue("B2");
    Integer layer = (Integer) params.getValue("Layer");

    // cleanup and create when missing
    this.structureHandler.ensureStructured(context, 1024, 
                                           params);
                                                                              
    AttributeList resParams = new AttributeList();
    splitTpAndAdd(tpA,"A",resParams);
    splitTpAndAdd(tpA2,"A2",resParams);
    splitTpAndAdd(tpB,"B",resParams);
    splitTpAndAdd(tpB2,"B2",resParams);
    resParams.add("Description", desc);
    resParams.add("Label", label);
    resParams.add("Direction",new Integer(2));
    SncIdUtil.encodeSncId(resParams);

    if (layer == null) {
      throw new ApplicationException("Layer info missing in Create message");
    }
    // Layer picks the OID context the same way querySnmp does.
    String oidContext = XcConstants.layerString[layer.intValue()];

    return resource.create(XCBEAN_CLASS, oidContext, resParams);
  }

  /**
   * For id "A2" this adds SlotA2, PortA2 and CBKLMA2, the same column names querySnmp reads.
   */
  private static void splitTpAndAdd(SPCBKLM tp, String id, AttributeList resParams) {
    resParams.add("Slot"+id, tp.getSlot());
    resParams.add("Port"+id, tp.getPort());
    resParams.add("CBKLM"+id, tp.getCbklm());
  }

  /**
   * Changes the array in place and replaces every match.
   */
  private static void replace(String id1, String id2, String[] array) {
    for (int i=0; i<array.length; i++) {
      String name = array[i];
      if (name.equals(id1)) {
        array[i] = id2;
      }
    }
  }

  /**
   * The termination points are read before the delete, because they must be known in order to be
   * freed afterwards. They are freed only if resource.delete returns normally. Always returns
   * null.
   */
  public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();
    boolean doUnstruct = structureHandler.autoUnstructureEnabled(context);
    
    List<SPCBKLM> tps = new ArrayList<SPCBKLM>();
    if (doUnstruct) {
      AttributeList atts = getAttributes(victim,tpIds);
      for (Attribute att: atts) {
        Object val = att.getValue();
        if (val instanceof SPCBKLM) {
          tps.add((SPCBKLM) val);
        }
      }
    }
    
    resource.delete(victim);

    for (SPCBKLM tp: tps) {
      structureHandler.unstructureFree(context, tp);
    }

    return null;
  }

  /**
   * Snc and Description are kept together in one encoded description. When only one of them is
   * supplied, the other is taken from the current Description so encoding keeps it. For example,
   * changing only Description makes the existing Snc id get pulled out and re-added. Returns a
   * fresh read of the default columns.
   */
  public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
    MBeanContext context = getContext();
    ManagedResource resource = context.getResource();

    Attribute sncIdAtt = atts.getAttribute("Snc");
    Attribute descrAtt = atts.getAttribute("Description");
    if (sncIdAtt != null || descrAtt != null) {
      if (sncIdAtt != null && descrAtt != null) {
        SncIdUtil.encodeSncId(atts);
      } else {
        AbstractEntityDomainManager fabric = getFabric();
        AttributeList dl = fabric.getAttributes(moid,new String[] {"Description"});
        String orgDescr = (String) dl.getValue("Description");
        
        if (sncIdAtt == null) {
          if (SncIdUtil.hasSncId(orgDescr)) {
            String sncId = SncIdUtil.getSncId(orgDescr);
            atts.add("Snc", sncId);
          }
        } else {
          if (SncIdUtil.hasDescription(orgDescr)) {
            atts.add("Description",SncIdUtil.getDescription(orgDescr));
          }
        }
        SncIdUtil.encodeSncId(atts);
      }
    }
    
    resource.setAttributes(moid,atts);
    return getAttributes(moid, null);
  }
  /**
   * Works on a copy, because replace edits the array in place and the caller's array must not
   * change. SncpStatus1 and SncpStatus2 are read as SncpA and SncpB, and sncpClosure then runs on
   * the result. If the MBean is missing, it is created and the read is retried once.
   */
  public AttributeList getAttributes(MOID moid, String[] atts) throws OperationException {
    MBeanContext context = getContext();
    ManagementServer ms = context.getManagementServer();

    String adjAtts[];
    if (atts != null) {
      adjAtts = new String[atts.length];
      System.arraycopy(atts,0,adjAtts,0,atts.length);
    } else {
      adjAtts = super.getDefaultSelectColumns();
    }
    replace("SncpStatus1","SncpA",adjAtts);
    replace("SncpStatus2","SncpB",adjAtts);
    AttributeList rc;
    try {
      rc = ms.getAttributes(moid,adjAtts);
    } catch (InstanceNotFoundException infe){
      // MBean missing; create it and retry
      try {
        ms.create(moid,null,null);
        rc = ms.getAttributes(moid,adjAtts);
      } catch (MBeanException e) {
        throw new OperationException(e.getMessage(), e);
      }
    } catch (MBeanException e) {
      throw new OperationException(e.getMessage(), e);
    }

    sncpClosure.execute(rc);

    return rc;
  }

  /**
   * A fixed set of layers 1 to 4; subclasses may override it.
   */
  protected void setAllSupportedLayers(List<Integer> layers) {
    layers.add(1);
    layers.add(2);
    layers.add(3);
    layers.add(4);
  }

}
