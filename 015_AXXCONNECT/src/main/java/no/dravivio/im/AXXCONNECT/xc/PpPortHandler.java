/*
 * Lists the ports that can take a point-to-point cross-connect. The constructor replaces the
 * inherited PDH iterator template with a stack that pushes IdToList and then PdhSlotPredicate, and
 * caches the PPCrossConnect select info. The predicate casts its input to PortInfo, so it depends
 * on IdToList having built one from each port id. query looks up every SDHPort and PDHPort MBean
 * of the current resource. It runs the SDH list through the inherited sdhItTemplate and the PDH
 * list through the template built here, and chains the two.
 */
package no.dravivio.im.AXXCONNECT.xc;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorStack;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.AXXEDGE.pdh.PDHPort;
import no.dravivio.im.AXXEDGE.sdh.SDHPort;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Predicate;

public class PpPortHandler extends no.dravivio.im.AXXEDGE.xc.PpPortHandler {

  /**
   * @param context MBeanContext
   */
  public PpPortHandler(MBeanContext context) {
    super(context);

    pdhItTemplate = new AxxIteratorStack(null);
    pdhItTemplate.push(new IdToList());
    pdhItTemplate.push(new PdhSlotPredicate());
    // This select info is attached to every PDH port the predicate accepts.
    ppxcSelectInfo = getAttInfos(context, "no.dravivio.im.AXXEDGE.xc.PPCrossConnect");
  }

  /**
   * Inner class, so it uses the handler's getResource, log and ppxcSelectInfo. It adds fields to
   * each accepted PortInfo in place.
   */
  private class PdhSlotPredicate implements Predicate {

    private static final String ATTR_PORTTYPE = "PortType";

    /**
     * Only accept pdh ports whose port type is E1 or E3
     * @param o Object
     * @return boolean
     */
    public boolean evaluate(Object o) {
      AxxEnum layer = null;
      PortInfo info = (PortInfo) o;
      MOID port = (MOID) info.getValue("Id");
      try {
        // A new two-value constraint is built on every call. e1Layer is derived with value 2
        // excluded, and e3Layer with value 1 excluded.
        AxxEnum e1e3Layer = new AxxEnum(1);
        AxxEnumConstraint newConstr = new
            AxxEnumConstraint(
            "xc:pdhlayer_e1_e3");
        newConstr.addValue(1, "TU12/VC12", "TU12/VC12");
        newConstr.addValue(2, "TU3/VC3", "TU3/VC3");
        e1e3Layer.setDynamicConstraint(newConstr);
        int[] excl1 = {
            2};
        AxxEnum e1Layer = createReducedEnum(e1e3Layer, excl1, 1);
        int[] excl2 = {
            1};
        AxxEnum e3Layer = createReducedEnum(e1e3Layer, excl2, 2);
        Integer portType = (Integer) getResource().
                           getAttribute(port,
            ATTR_PORTTYPE);
        // PortType 4 selects e1Layer and 5 selects e3Layer. Any other value leaves layer null, so
        // nothing is added and the port is rejected. A null PortType throws inside the try block
        // and also leads to rejection.
        switch (portType.intValue()) {
          case 4:
            layer = e1Layer;
            break;
          case 5:
            layer = e3Layer;
            break;
        }
        if (layer != null) {
          // Slot is the integer parsed at index position 1 of the port MOID.
          info.add("Slot", new Integer(MOIDUtil.parseIntIndexAt(port, 1)));
          info.add("Layer", layer);
          info.add("Groups", new Attribute("Layer", layer));
          // PDHSlotId holds the PDHPort MOID itself; PpXcHandler.query later turns it into a slot
          // MOID.
          info.add("PDHSlotId", port);
          info.setSelectInfo(ppxcSelectInfo);
        }
      }
      catch (Exception e) {
        // Any failure, such as an attribute read that fails, is logged and rejects the port
        // instead of propagating.
        log.error("Could not read PDH excpected module", e);
      }
      return layer != null;
    }

  }

  /**
   * Query the external ports avaliable for cross-connect,
   * both Sdh and Pdh ports.
   * @param select String[]
   * @param where IWhere
   * @return AxxIterator
   */
  public AxxIterator query(String[] select, IWhere where) {
    // select and where are not used; the method returns every SDH and PDH port of this resource.
    RID rid = getContext().getResource().getRID();
    MOIDList sdhRes = getMgt().queryMBeans(
        new MOID(SDHPort.class.getName(),
                 null, rid));
    ChainedAxxIterator chain = new ChainedAxxIterator();
    // SDH ports come first in the chain, followed by PDH ports.
    chain.add(sdhItTemplate.createIterator(sdhRes.iterator()));

    MOIDList res = getMgt().queryMBeans(
        new MOID(PDHPort.class.getName(),
                 null, rid));
    chain.add(pdhItTemplate.createIterator(res.iterator()));
    return chain;
  }
}
