/*
 * Produces the port rows offered when setting up ECC cross-connects. query always yields exactly
 * one row, for the resource's DCN object, by running that MOID through an iterator stack built
 * once in the constructor. IdToList wraps the MOID in an EccPortInfo, and EccFillClosure then adds
 * a reduced LayerRate enum and the ECCCrossConnect select info. createReducedEnum copies an enum's
 * allowed values, minus an exclude list, into a new dynamic constraint. EccPortInfo identifies,
 * hashes and orders rows by their "Id" MOID alone.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorStack;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ContId;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Transformer;

public class ECCPortHandler extends AbstractXcTypeHandler {
    protected final static Logger log = Logger.getLogger();
    /**
     * Template that query turns into a fresh iterator on each call; it holds the MOID-to-row
     * transformer followed by the fill closure.
     */
    protected AxxIteratorStack sdhItTemplate = null;
    /**
     * Attribute infos of the ECCCrossConnect class, read once in the constructor and attached as
     * select info to every row the fill closure completes.
     */
    protected MBeanAttributeInfo[] eccxcSelectInfo = null;

    public ECCPortHandler(MBeanContext context) {
        String xcInfoClass = "no.dravivio.im.AXXEDGE.xc.ECCCrossConnect";
        sdhItTemplate = new AxxIteratorStack(null);
        // IdToList must come first: EccFillClosure casts its input to PortInfo, so it only works
        // on rows that IdToList has created.
        sdhItTemplate.push(new IdToList());
        sdhItTemplate.push(new EccFillClosure());

    	// The closures read this field only when a row is filled, so assigning it after the stack
    	// is built is enough.
    	eccxcSelectInfo = getAttInfos(context, xcInfoClass);     
    }

    //Used to get correct toString
    static private class EccPortInfo extends PortInfo {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            return toColumnString();
        }
		/**
		 * Hashes the Id MOID only, matching equals; a row without an Id throws
		 * NullPointerException here.
		 */
		public int hashCode() {
			MOID idA = (MOID)getValue("Id");
			return idA.hashCode();

		}
        /**
         * Rows are equal only when both carry a non-null Id and the Ids are equal; other
         * attributes are ignored, and a non-PortInfo argument fails the cast.
         */
        public boolean equals(Object o) {
            boolean res = false;
            if (o != null) {
                PortInfo p = (PortInfo)o;
    			MOID idA = (MOID)getValue("Id");
    			MOID idB = (MOID)p.getValue("Id");
    			if (idA != null && idB != null) {
    				res = idA.equals(idB);			
    			}
            }
			return res;
		}
		/**
		 * Orders rows by Id alone; a missing Id on this row throws NullPointerException.
		 */
		public int compareTo(Object o) {
			PortInfo p = (PortInfo)o;
			MOID idA = (MOID)getValue("Id");
			MOID idB = (MOID)p.getValue("Id");
			
			return idA.compareTo(idB);
		}
        
    }

    public class IdToList implements Transformer {

        public Object transform(Object arg) {
            MOID moid = (MOID) arg;
            // The row starts with the Id attribute only; Layer, Groups and select info are added
            // later by EccFillClosure.
            AttributeList list = new EccPortInfo();
            list.add("Id", moid);
            return list;
        }

    }

    private class EccFillClosure implements Closure {
        private final static int VC12 = 4;

        public void execute(Object o) {
            PortInfo info = (PortInfo)o;
            try {
            	// The repository id selects which constraint set the LayerRate enum is resolved
            	// against.
            	ContId contId = new ContId(getContext().getResource().
						getConstraintRepository().getId().getId());            	
                AxxEnum layer = null;
                AxxEnum rate = new AxxEnum();
                
                rate.setValue(VC12);
    			// Values 4, 7, 2 and 3 are removed from the LayerRate choices, and 1 becomes the
    			// default.
    			int[] exl = {4, 7, 2, 3};
    			layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), exl, 1);

                info.add("Layer", layer);
                // The same Layer enum is also stored as the single grouping attribute of the row.
                info.add("Groups", new Attribute("Layer", layer));
                info.setSelectInfo(eccxcSelectInfo);                
                
            }
            catch (Exception e) {
                // On any failure the row keeps only the attributes added before the error, which
                // is at least its Id.
                log.error("Could not read SDH rate", e);
            }
        }
    }
        
    /**
     * select and where are not read. The result is always a chain holding one row, built for the
     * "DCN" object of this resource.
     */
    public AxxIterator query(String[] select, IWhere where) {
        RID rid = getContext().getResource().getRID();
        MOID dcnMOID = new MOID("no.dravivio.im.AXXEDGE.dcn.DCN", "DCN", rid);
    	MOIDList dccRes = new MOIDList();
    	dccRes.add(dcnMOID);
    	
        ChainedAxxIterator chain = new ChainedAxxIterator();
        
    	chain.add(sdhItTemplate.createIterator(dccRes.iterator()));
        
        
    	return chain;
    }

    /**
     * Builds a plain PortInfo carrying only the same reduced Layer enum as the fill closure, with
     * no Id and no select info.
     */
    protected PortInfo createPortInfo(MOID moid) {
        PortInfo portInfo = new PortInfo();
		ContId contId = new ContId(getContext().getResource().
				getConstraintRepository().getId().getId());
        AxxEnum layer = null;
		int[] exl = {4, 7, 2, 3};
		layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), exl, 1);

        portInfo.add("Layer", layer);
        return portInfo;
    }

	/**
	 * Keeps each value of the original constraint that is not in excludeFilter, with its label and
	 * description, in the original order. For example, an original set {1,2,3,4,5,6,7} with filter
	 * {4,7,2,3} yields {1,5,6}. defValue is set as given, without checking that it survives the
	 * filter.
	 */
	protected AxxEnum createReducedEnum(AxxEnum orgEnum,
			int[] excludeFilter, int defValue) {
		AxxEnumConstraint orgConstr = (AxxEnumConstraint) orgEnum.getConstraint();

		AxxEnum _enum = new AxxEnum(defValue);
		// The "xc:" prefix gives the new constraint an id distinct from the original constraint it
		// is copied from.
		AxxEnumConstraint newConstr = new AxxEnumConstraint("xc:" + orgConstr.getConstraintId());
		AxxEnum[] valueSet = orgConstr.getAxxValueSet();
		for (int i = 0; i < valueSet.length; i++) {
			AxxEnum tmpEnum = valueSet[i];
			int tmpValue = tmpEnum.value();
			boolean exclude = false;
			for (int j = 0; j < excludeFilter.length; j++) {
				int tmpExclude = excludeFilter[j];
				if (tmpExclude == tmpValue) {
					exclude = true;
					break;
				}
			}
			if (!exclude) {
				newConstr.addValue(tmpValue, tmpEnum.getLabel(), tmpEnum.getDescription());
			}
		}
		// Only the new enum gets the reduced constraint; orgEnum and its constraint are left as
		// they were.
		_enum.setDynamicConstraint(newConstr);
		
		return _enum;
	}

    protected ManagementServer getMgt() {
    	return getContext().getManagementServer();
    }

}
