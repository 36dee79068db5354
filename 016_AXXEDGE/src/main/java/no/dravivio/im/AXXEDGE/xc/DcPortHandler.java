/*
 * Lists the ports and slots that can carry a DC cross-connect on this resource. query asks the
 * management server for every SDHPort and every Slot under the resource's RID and feeds each list
 * through one of two iterator stacks built once in the constructor. Both stacks first wrap each
 * MOID in an SdhPortInfo row holding "Id". For SDH ports, SdhFillClosure then adds the allowed
 * layer rates. For slots, PdhSlotPredicate adds PDH layer attributes and drops slots whose module
 * type maps to no layer. The two results are chained, SDH rows first, and share the select info
 * read at construction.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorStack;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ContId;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.AXXEDGE.sdh.SDHPort;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

public class DcPortHandler extends AbstractXcTypeHandler {
    protected static final Logger log = Logger.getLogger();

    /**
     * Reused by every query; holds IdToList followed by SdhFillClosure.
     */
    protected AxxIteratorStack sdhItTemplate = null;
    /**
     * Reused by every query; holds IdToList followed by PdhSlotPredicate, so slots rejected by the
     * predicate never appear.
     */
    protected AxxIteratorStack pdhItTemplate = null;
    /**
     * Attribute infos of the cross-connect MBean class, attached to every produced row as its
     * select info.
     */
    protected MBeanAttributeInfo[] dcxcSelectInfo = null;

    public DcPortHandler(MBeanContext context) {
        this(context, "no.dravivio.im.AXXEDGE.xc.DCCrossConnect");
    }

    /**
     * xcInfoClass names the MBean class whose attribute infos become dcxcSelectInfo.
     */
    public DcPortHandler(MBeanContext context, String xcInfoClass) {
        this.sdhItTemplate = new AxxIteratorStack(null);
        this.sdhItTemplate.push(new IdToList());
        this.sdhItTemplate.push(new SdhFillClosure());
        this.pdhItTemplate = new AxxIteratorStack(null);
        this.pdhItTemplate.push(new IdToList());
        this.pdhItTemplate.push(new PdhSlotPredicate());
        this.dcxcSelectInfo = getAttInfos(context, xcInfoClass);
    }

    /**
     * Row type for both SDH and slot rows: equality, hash and ordering use only the "Id" MOID, so
     * two rows for the same object match whatever else they hold.
     */
    private static class SdhPortInfo extends PortInfo {
        @Override
        public String toString() {
            return toColumnString();
        }

        @Override
        public int hashCode() {
            MOID idA = (MOID)getValue("Id");
            return idA.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            boolean res = false;
            // A null argument, or a missing Id on either side, gives false; any non-PortInfo
            // argument throws ClassCastException at the cast.
            if (o != null) {
                PortInfo p = (PortInfo) o;
                MOID idA = (MOID)getValue("Id");
                MOID idB = (MOID)p.getValue("Id");
                if (idA != null && idB != null) {
                    res = idA.equals(idB);
                }
            }
            return res;

        }

        /**
         * Needs a non-null Id on this row; ordering follows MOID.compareTo.
         */
        public int compareTo(Object o) {
            PortInfo p = (PortInfo) o;
            MOID idA = (MOID)getValue("Id");
            MOID idB = (MOID)p.getValue("Id");
            return idA.compareTo(idB);
        }
    }

    public class IdToList implements Transformer {
        public Object transform(Object arg) {
            MOID moid = (MOID)arg;
            AttributeList list = new SdhPortInfo();
            list.add("Id", moid);
            return list;
        }
    }

    /**
     * Attaches a LayerRate enum to an SDH port row, limited by the port's SdhRate and the "vc4-4c"
     * feature. Any exception is logged and the row is still passed on, just without Layer or
     * Groups.
     */
    private class SdhFillClosure implements Closure {
        private static final int STM_1 = 1;

        public void execute(Object o) {
            PortInfo info = (PortInfo)o;
            MOID port = (MOID)info.getValue("Id");

            try {
                // The container id tells AxxEnum which repository to resolve the "LayerRate"
                // constraint from.
                ContId contId = new ContId(getContext().getResource().getConstraintRepository().getId().getId());

                AxxEnum layer = null;
                AxxEnum rate = (AxxEnum)getMgt().getAttribute(port, "SdhRate");
                // STM_1 ports always lose value 4; other rates lose it only while the "vc4-4c"
                // feature is disabled, and in both cases the enum defaults to 1.
                if(rate.value() == STM_1) {
                    // filter layerrate Vc4_4c
                    int[] exl = { 4 };
                    layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), exl, 1);
                } else {
                    FeatureList flist = getContext().getResource().getFeatures(false);
                    if(!flist.isEnabled("vc4-4c")) {
                        // filter layerrate Vc4_4c
                        int[] exl = { 4 };
                        layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), exl, 1);
                    } else {
                        // May comprise all layerrates
                        layer = new AxxEnum(1, "LayerRate", contId);
                    }

                }
                info.add("Layer", layer);
                // Groups carries the same enum under the name "Layer".
                info.add("Groups", new Attribute("Layer", layer));
                info.setSelectInfo(dcxcSelectInfo);
            } catch (Exception e) {
                log.error("Could not read SDH rate", e);
            }
        }
    }

    /**
     * Keeps a slot only if its module type maps to a PDH layer set, filling Slot, Layer, Groups
     * and PDHSlotId first. The full constraint holds 1 and 2. e1Layer keeps only 1, e3Layer keeps
     * only 2. Example: type 15 gets both values; 12, 14 and 17 get only 1; 11 and 18 get only 2.
     * Any other type leaves layer null, and the slot is dropped.
     */
    private class PdhSlotPredicate implements Predicate {
        public boolean evaluate(Object o) {
            AxxEnum layer = null;
            PortInfo info = (PortInfo)o;
            MOID slot = (MOID)info.getValue("Id");
            try {
                AxxEnum e1e3Layer = new AxxEnum(1);
                AxxEnumConstraint newConstr = new AxxEnumConstraint("xc:pdhlayer_e1_e3");
                newConstr.addValue(1, "TU12/VC12", "TU12/VC12");
                newConstr.addValue(2, "TU3/VC3", "TU3/VC3");
                e1e3Layer.setDynamicConstraint(newConstr);

                int[] excl1 = {2};
                AxxEnum e1Layer = createReducedEnum(e1e3Layer, excl1, 1);

                int[] excl2 = {1};
                AxxEnum e3Layer = createReducedEnum(e1e3Layer, excl2, 2);

                // Slots whose class is AggregateModule report their type in NativeModule; every
                // other slot class uses ExpectedModule.
                String att = slot.getClassname().equalsIgnoreCase("no.dravivio.im.AXX155A.slot.AggregateModule") ? "NativeModule" : "ExpectedModule";
                AxxEnum expMod = (AxxEnum)getMgt().getAttribute(slot, att);
                int modType = expMod.value();
                switch(modType) {
                    case 11:
                        layer = e3Layer;
                        break;
                    case 12:
                        layer = e1Layer;
                        break;
                    case 14:
                        layer = e1Layer;
                        break;
                    case 15:
                        layer = e1e3Layer;
                        break;
                    case 17:
                        layer = e1Layer;
                        break;
                    case 18:
                        layer = e3Layer;
                        break;
                    default:
                        break;
                }

                if(layer != null) {
                    // The slot number is the integer at MOID index 1.
                    info.add("Slot", new Integer(MOIDUtil.parseIntIndexAt(slot, 1)));
                    info.add("Layer", layer);
                    info.add("Groups", new Attribute("Layer", layer));
                    info.add("PDHSlotId", slot);
                    info.setSelectInfo(dcxcSelectInfo);
                }
            } catch (Exception e) {
                // A failed read leaves layer null, so the slot is filtered out.
                log.error("Could not read PDH excpected module", e);
            }

            return layer != null;
        }
    }

    /**
     * select and where are not consulted; both lists are fetched in full on every call.
     */
    public AxxIterator query(String[] select, IWhere where) {

        RID rid = getContext().getResource().getRID();
        MOIDList sdhRes = getMgt().queryMBeans(new MOID(SDHPort.class.getName(), null, rid));
        ChainedAxxIterator chain = new ChainedAxxIterator();
        chain.add(this.sdhItTemplate.createIterator(sdhRes.iterator()));

        MOIDList res = getMgt().queryMBeans(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", null, rid));
        chain.add(this.pdhItTemplate.createIterator(res.iterator()));
        return chain;
    }

    /**
     * Builds a new enum with value defValue whose constraint copies orgEnum's values except those
     * listed in excludeFilter; the new constraint id is "xc:" plus the old one. Example: values
     * {1,2}, excludeFilter {2}, defValue 1 gives an enum with value 1 and the single allowed value
     * 1. defValue is not checked against the kept values.
     */
    protected AxxEnum createReducedEnum(AxxEnum orgEnum, int[] excludeFilter, int defValue) {
        AxxEnum _enum = new AxxEnum(defValue);
        AxxEnumConstraint orgConstr = (AxxEnumConstraint)orgEnum.getConstraint();
        AxxEnumConstraint newConstr = new AxxEnumConstraint("xc:" + orgConstr.getConstraintId());
        AxxEnum[] valueSet = orgConstr.getAxxValueSet();
        for(int i = 0; i < valueSet.length; i++) {
            AxxEnum tmpEnum = valueSet[i];
            int tmpValue = tmpEnum.value();
            boolean exclude = false;
            for(int j = 0; j < excludeFilter.length; j++) {
                int tmpExclude = excludeFilter[j];
                if(tmpExclude == tmpValue) {
                    exclude = true;
                    break;
                }
            }
            if(!exclude) {
                newConstr.addValue(tmpValue, tmpEnum.getLabel(), tmpEnum.getDescription());
            }
        }
        _enum.setDynamicConstraint(newConstr);
        return _enum;
    }

    protected ManagementServer getMgt() {
        return getContext().getManagementServer();
    }
}
