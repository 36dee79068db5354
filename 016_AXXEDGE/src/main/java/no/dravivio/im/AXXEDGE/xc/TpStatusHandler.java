/*
 * Answers queries for the availability of termination points listed as a "TpSet" MOID list in the
 * where clause. It returns one row per TP with its Id and a TpAvailability enum, built lazily by
 * an inner transformer as the caller iterates. The transformer first reads the TP's sink and
 * source XC usage, taking it from the matching E1 or E3 for VC12 and VC3. Only when that read
 * fails does it load the potential TPs for the layer and slot/port into a map, which it keeps for
 * the rest of that query.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.common.SPFilter;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;

import org.apache.commons.collections.Transformer;

/**
 * Will find Termination Point status/availability. 
 */
public class TpStatusHandler extends AbstractXcTypeHandler implements IMC {
  
  private MBeanContext context = null;
  
  public TpStatusHandler(MBeanContext ctx) {
    context = ctx;
  }
  
  /**
   * The where clause must be an AttributeList. Without a "TpSet" value the result is an empty
   * iterator rather than an error.
   */
  public AxxIterator query(String[] select, IWhere where) {
    AttributeList awhere = (AttributeList)where;
    MOIDList tpSet = (MOIDList)awhere.getValue("TpSet");
    if (tpSet != null) return new AxxIteratorWrapper(tpSet.iterator(), new TpStatusTransformer());
    else return new EmptyIterator();
  }

  public AttributeList getAttributes(MOID o, String[] attributes) {
    throw new UnsupportedOperationException("Not implemented.");
  }

  class TpStatusTransformer implements Transformer {
  
    private String[] availAtts = { "SinkXcUsage", "SourceXcUsage" };
    /**
     * Filled on the first fallback lookup and kept for the life of this transformer, so any later
     * TP found in it skips the usage read.
     */
    private Map potentialTpMap = new HashMap();
  
    public Object transform(Object obj) {
      AttributeList rc = new AttributeList();
      MOID tpId = (MOID)obj;
      AxxEnum avail = resolveAvailability(tpId);
      rc.add("Id", tpId);
      rc.add("Availability", avail);
      return rc;
    }

    /**
     * Availability is 3 when both sink and source usage are 1 or the TP is a potential TP, 2 when
     * only sink is 1, 1 when only source is 1, and otherwise 0. For example, sink 1 and source 0
     * give 2.
     */
    private AxxEnum resolveAvailability(MOID tpId) {
      
      // 1. Check the sink/source XC usage of the TP
      
      int availValue = 0;

      if (potentialTpMap.containsKey(tpId)) availValue = 3;
      else {
        // VC12 and VC3 usage is read from the corresponding E1 / E3
        boolean found = false;

        try {
          MOID availMOID = tpId;
          String tpCls = tpId.getClassname();
          if (tpCls.equals("no.dravivio.im.AXXEDGE.pdh.VC12")) {
            // The E1 id reuses index parts 1 to 2 of the VC12 id under the same resource.
            availMOID = new MOID("no.dravivio.im.AXXEDGE.pdh.E1", "e1:" + MOIDUtil.getIndexPart(tpId, 1, 2),
                tpId.getResourceId());
          }
          else if (tpCls.equals("no.dravivio.im.AXXEDGE.pdh.VC3")) {
            availMOID = new MOID("no.dravivio.im.AXXEDGE.pdh.E3", "e3:" + MOIDUtil.getIndexPart(tpId, 1, 2),
                tpId.getResourceId());
          }
          
          AttributeList res = context.getResource().getAttributes(availMOID, availAtts, true);
          Object sinkStatus = res.getValue(availAtts[0]);
          Object srcStatus  = res.getValue(availAtts[1]);
          // A non-Integer value or a RemoteException leaves found false, which sends the TP to the
          // potential-TP fallback.
          if (sinkStatus instanceof Integer && srcStatus instanceof Integer) {
            found = true;
            int sink = ((Integer)sinkStatus).intValue();
            int src  = ((Integer)srcStatus ).intValue();

            if (sink == 1 && src == 1) availValue = 3;
            else if (sink == 1 && src != 1) availValue = 2;
            else if (sink != 1 && src == 1) availValue = 1;
          }
        }
        catch (RemoteException ignore) {}

        if (!found) {
          // 2. Check PotentialTP availability
          int layer = getLayer(tpId);
          // The filter text is index 1 and index 2 joined by "/". If SPFilter rejects it, null is
          // passed to the loader.
          String spFilterStr = MOIDUtil.getIndexAt(tpId, 1) + "/" + MOIDUtil.getIndexAt(tpId, 2);
          SPFilter spFilter = null;

          try {
            spFilter = new SPFilter(spFilterStr);
          }
          catch (Exception ignore) {}

          AxxIterator iter = getPotentialTpLoader().getPotentialTpIterator(layer, spFilter, context);

          // Every potential TP returned is added, not only tpId, in batches of ten.
          while (iter.hasNext()) {
            Object[] next_n = iter.next_n(10);
            for (int i=0; i<next_n.length; i++) {
              Object next = next_n[i];
              MOID potTpId = (MOID)((AttributeList)next).getValue("Id");
              potentialTpMap.put(potTpId, new Object());
            }
          }
          if (potentialTpMap.containsKey(tpId)) availValue = 3;
        }
      }
      return new AxxEnum(availValue, "TpAvailability");
    }
  }

  /**
   * Protected so a subclass can supply another loader. A new loader is made on each fallback.
   */
  protected PotentialTpLoader getPotentialTpLoader() {
    return new PotentialTpLoader();
  }
  
  /**
   * True when the class name contains "ethernet" anywhere.
   */
  public boolean isEthernet(MOID tpId) {
    return (-1 < tpId.getClassname().indexOf("ethernet"));
  } 


}
