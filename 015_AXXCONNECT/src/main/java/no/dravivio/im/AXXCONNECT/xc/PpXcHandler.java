/*
 * Queries point-to-point cross-connects. query requires a where clause, sets its XcType to 65 and
 * forwards it to fabric handler 0. For an XcWhere, it takes the slot, port and PDH slot conditions
 * out of the forwarded list and applies them afterwards, either through a PdhPredicate or through
 * a SlotPortPredicate. Every result then passes through the fill-empty closure and sncpClosure,
 * and is returned inside a chain holding that one iterator.
 */
package no.dravivio.im.AXXCONNECT.xc;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.pdh.PDHPort;
import no.dravivio.im.AXXEDGE.xc.SlotPortPredicate;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Predicate;

public class PpXcHandler
extends no.dravivio.im.AXXEDGE.xc.PpXcHandler {

  public PpXcHandler(MBeanContext context) {
    super(context);
  }


  public AxxIterator query(String[] select, IWhere where) {
    if (where == null) {
      throw new IllegalArgumentException("Need at least layer in where");
    }

    if (select == null) {
      select = getDefaultSelectColumns();
    }

    // The cast assumes the where clause is an AttributeList, and the changes below are made to the
    // caller's own object.
    AttributeList list = (AttributeList) where;

    // XcType is set to 65 whatever value the caller gave.
    list.set("XcType", new Integer(65));

    ChainedAxxIterator chain = new ChainedAxxIterator();

    AxxIterator iter = null;
    if (where instanceof XcWhere) {
      Attribute pdhSlotAtt = list.removeAttribute("PDHSlotId");
      MOID pdhSlotMOID = null;

      if (pdhSlotAtt != null) {
        pdhSlotMOID = (MOID) pdhSlotAtt.getValue();
        // A PDHSlotId of any other class is used unchanged.
        if (pdhSlotMOID.getClassname().equalsIgnoreCase(PDHPort.class.
            getName())) {
          // Convert PDHSlotId (PDHPort) to Slot.
          String index = pdhSlotMOID.getObjectId().getId();

          // The slot number is the text between the first ":" and the first "."; for an id such as
          // "port:2.3", that is "2". An id without a "." after the ":" makes substring throw.
          index = index.substring(index.indexOf(":") + 1, index.indexOf(
              "."));

          String clName = "no.dravivio.im.AXXCONNECT.slot.Slot";
          // Slot "2" maps to an E1Module MOID, and any other slot to a Slot MOID; for example, "3"
          // gives Slot "slot:3".
          if (index.equals("2")) {
            clName = "no.dravivio.im.AXXCONNECT.slot.E1Module";
          }
          
          pdhSlotMOID = new MOID(clName, "slot:"+index, pdhSlotMOID.getResourceId());
        }
      }

    
      Predicate predicate;
      if (pdhSlotAtt != null) {
        // The layer is read from the where clause, and it is null if the clause has none.
        predicate = new PdhPredicate(
            pdhSlotMOID,
            (AxxEnum) list.getValue("Layer"));
      } else {
        // A where clause including slot and port.
        predicate = new SlotPortPredicate(list);
      }
    
      // Remove wildcard attributes before forward.
      list.removeAttribute("Id");
      list.removeAttribute("Groups");
      list.removeAttribute("SelectInfo");
      list.removeAllAttributes("Slot");
      list.removeAttribute("Port");
      iter = fabric.query(0, select, list);
      iter = new AxxIteratorWrapper(iter, predicate);
    } else {
      // Other where clauses are forwarded with only XcType changed and are not filtered.
      iter =  fabric.query(0, select, list);
    }
    // The fill-empty closure wraps the results before sncpClosure does, so it is applied first.
    iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());

    iter = new AxxIteratorWrapper(iter, sncpClosure);

    chain.add(iter);


    return chain;
  }
}
