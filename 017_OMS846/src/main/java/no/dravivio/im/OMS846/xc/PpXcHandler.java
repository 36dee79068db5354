/*
 * Answers point-to-point cross-connect queries by forcing the cross-connect type into the caller's
 * where list, asking the fabric, and wrapping the result in a filter, an empty-value filling
 * closure and the SNCP closure, in that order. When where is an XcWhere, a PDHSlotId selects a PDH
 * predicate; otherwise a slot-port predicate is used.
 */
package no.dravivio.im.OMS846.xc;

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

public class PpXcHandler extends no.dravivio.im.AXXEDGE.xc.PpXcHandler{
    public PpXcHandler(MBeanContext context) {
        super(context);
    }
    
	/**
	 * Returns an iterator over attributelists
	 * @param select selected columns
	 * @param where constraints
	 */
    public AxxIterator query(String[] select, IWhere where) {
        if (where == null) throw new IllegalArgumentException("Need at least layer in where");
        if (select == null) select = getDefaultSelectColumns();

        // Add type 'where' constraint
        AttributeList list = (AttributeList) where;
        list.set("XcType", new Integer(65));

        ChainedAxxIterator chain = new ChainedAxxIterator();
        AxxIterator iter = null;

        if (where instanceof XcWhere) {
			Attribute pdhSlotAtt = list.removeAttribute("PDHSlotId");
			MOID pdhSlotMOID = null;
			if (pdhSlotAtt != null) {
				pdhSlotMOID = (MOID) pdhSlotAtt.getValue();

				if (pdhSlotMOID.getClassname().equalsIgnoreCase(PDHPort.class.getName())) {
					// extract slot name from PDHSlotId

					// take the index part of the MOID (e.g. slot:2.3) and keep
					// the part between ':' and the first occurence of '.'
					String index = pdhSlotMOID.getObjectId().getId();
					// For id slot:2.3, indexOf(':') is 4 and indexOf('.') is 6, so substring(5, 6)
					// gives 2 and the new id is slot:2; an id with no '.' after the ':' makes
					// substring throw.
					index = index.substring(index.indexOf(":")+1, index.indexOf("."));
					String clName = "no.dravivio.im.OMS846.slot.Slot";
					pdhSlotMOID = new MOID(clName, "slot:" + index, pdhSlotMOID.getResourceId());
				}
			}

            Predicate predicate = null;
            if (pdhSlotAtt != null) {
				// For other MOID classes, pdhSlotMOID is the PDHSlotId value unchanged.
				predicate = new PdhPredicate(pdhSlotMOID, (AxxEnum)list.getValue("Layer"));
            } else {
    			predicate = new SlotPortPredicate(list);
            }

            // fabric.query sees the where list without these attributes; its results are then
            // passed through the predicate chosen above.
            list.removeAttribute("Id");
            list.removeAttribute("Groups");
            list.removeAttribute("SelectInfo");
            list.removeAllAttributes("Slot");
            list.removeAttribute("Port");

            iter = fabric.query(0,
                    select, (AttributeList) where);

			// do the filtering before SNCP is added
			iter = new AxxIteratorWrapper(iter, predicate);
        } else {
            iter = fabric.query(0,
                    select, (AttributeList) where);
        }
		
        iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());

        iter = new AxxIteratorWrapper(iter, sncpClosure);
        chain.add(iter);
        return chain;
    }
}
