/*
 * Lists the ports that point-to-point cross-connects can use on this node. query chains all SDH
 * ports of this resource, run through the inherited SDH template, ahead of all PDH ports, run
 * through a PDH template built in the constructor. For each PDH port, that template's predicate
 * decorates the port's PortInfo with slot, layer, groups, PDHSlotId and select info, which
 * PpXcHandler later reads back from a where list.
 */
package no.dravivio.im.OMS846.xc;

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
    public PpPortHandler(MBeanContext context) {
        super(context);

        // Replaces the inherited PDH template with a new stack holding IdToList and
        // PdhSlotPredicate, pushed in that order.
        pdhItTemplate = new AxxIteratorStack(null);
        pdhItTemplate.push(new IdToList());
        pdhItTemplate.push(new PdhSlotPredicate());
        ppxcSelectInfo = getAttInfos(context, "no.dravivio.im.AXXEDGE.xc.PPCrossConnect");
    }

    private class PdhSlotPredicate implements Predicate {            
		public boolean evaluate(Object o) {
			PortInfo info = (PortInfo) o;
			MOID port = (MOID) info.getValue("Id");
            try{
                // The layer enum offers only value 1, labelled TU12/VC12, through the dynamic
                // constraint xc:pdhlayer_e1_e3.
                AxxEnum e1e3Layer = new AxxEnum(1);
                AxxEnumConstraint newConstr = new AxxEnumConstraint("xc:pdhlayer_e1_e3");
                newConstr.addValue(1, "TU12/VC12", "TU12/VC12");
                e1e3Layer.setDynamicConstraint(newConstr);
                int [] excl1 = {2};
                AxxEnum e1Layer = createReducedEnum(e1e3Layer,
                                    excl1, 1);

                info.add("Slot", new Integer(MOIDUtil.getIndexAt(port,1)));
                info.add("Layer", e1Layer);
                info.add("Groups", new Attribute("Layer", e1Layer));

				// add a virtual attribute PDHSlotId to ensure that the incoming query can be fully answered 
				// by the system
				info.add("PDHSlotId", port);
                
                info.setSelectInfo(ppxcSelectInfo);    
            } catch (Exception e) {
                log.error("Could not read PDH excpected module", e);
            }
            
			// Always true: the predicate only decorates, so every port passes, even one whose
			// decoration failed and was logged, and attributes added before a failure stay.
			return true;
		}
    }
    
    public AxxIterator query(String [] select, IWhere where) {
        RID rid = getContext().getResource().getRID();
        
        // make query for SDHPorts
        MOIDList sdhRes = getMgt().queryMBeans(new MOID(
                SDHPort.class.getName(), null, rid));
        
        ChainedAxxIterator chain = new ChainedAxxIterator();
        // SDH ports come first in the chain, PDH ports after them.
        chain.add(sdhItTemplate.createIterator(sdhRes.iterator()));
        
        // make query for PDHPorts
        MOIDList res = getMgt().queryMBeans(new MOID(
                PDHPort.class.getName(), null, rid));
        
        chain.add(pdhItTemplate.createIterator(res.iterator()));
        
        return chain;
    }
}
