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

/**
 * PpPortHandler lists the SDH ports and the PDH slots that can take part in a
 * PP-XC, each filled in with the layers and XC groups it supports.
 */
public class PpPortHandler extends AbstractXcTypeHandler
{
    // logger
    protected static final Logger log = Logger.getLogger();

    /**
     * Iterator stack filters and transforms input (from sdhport) to provide a
     * result of MOID->TPInfo.
     */
    protected AxxIteratorStack sdhItTemplate = null;

    /**
     * Iterator stack filters and transforms input (to provide result
     * MOID->TPInfo.
     */
    protected AxxIteratorStack pdhItTemplate = null;

    /**
     * Select info for PPXC, read from the xc info class.
     */
    protected MBeanAttributeInfo[] ppxcSelectInfo = null;

    /*
     * constructor. 
     */
    public PpPortHandler(MBeanContext context)
    {
        // Uses the PPCrossConnect class as the source of the select info attached to every
        // returned row.
        this(context,"no.dravivio.im.AXXEDGE.xc.PPCrossConnect");
    }

    public PpPortHandler(MBeanContext context, String xcInfoClass)
    {
        // Create iterator stack for SDHport iterator. It should include :
        // Transform to CommonPort
        sdhItTemplate = new AxxIteratorStack(null);
        // IdToList has to come first: both SdhFillClosure and PdhSlotPredicate cast each element
        // to the PortInfo that IdToList builds from a MOID.
        sdhItTemplate.push(new IdToList());
        sdhItTemplate.push(new SdhFillClosure());

        // Create iterator stack for PDH slot iterator. It should include :
        // Transform to PP
        pdhItTemplate = new AxxIteratorStack(null);
        pdhItTemplate.push(new IdToList());
        // The predicate both filters and fills. A slot it rejects is dropped from the result, and
        // a slot it accepts gets its Slot, Layer, Groups and PDHSlotId filled in.
        pdhItTemplate.push(new PdhSlotPredicate());

        // populate select info for PPXC
        ppxcSelectInfo = getAttInfos(context, xcInfoClass);

    }

    /**
     * Specializes TPInfo. Overrides the comparison methods so that they work
     * on the MOID in "Id".
     */
    private static class SdhPortInfo extends PortInfo
    {
        @Override
        public String toString()
        {
            return toColumnString();
        }

        @Override
        public int hashCode()
        {
            // Equality, hashing and ordering all rest only on the "Id" MOID, so two infos for the
            // same port count as one element.
            MOID idA = (MOID) getValue("Id");
            return idA.hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            boolean res = false;
            if (o != null)
            {
                PortInfo p = (PortInfo) o;
                MOID idA = (MOID) getValue("Id");
                MOID idB = (MOID) p.getValue("Id");
                // If either side has no Id, the two infos are never equal, even to each other.
                if (idA != null && idB != null)
                {
                    res = idA.equals(idB);
                }
            }
            return res;
        }

        public int compareTo(Object o)
        {
            PortInfo p = (PortInfo) o;
            MOID idA = (MOID) getValue("Id");
            MOID idB = (MOID) p.getValue("Id");
            return idA.compareTo(idB);
        }
    }

    /**
     * Transforms MOID to a AttributeListImpl implementation (SdhPortInfo).
     */
    public class IdToList implements Transformer
    {
        public Object transform(Object arg)
        {
            MOID moid = (MOID) arg;
            AttributeList list = new SdhPortInfo();
            list.add("Id", moid);
            return list;
        }
    }

    /**
     * Fills a SdhPortInfo.
     */
    private class SdhFillClosure implements Closure
    {
        private static final int STM_1 = 1;

        public void execute(Object o)
        {
            PortInfo info = (PortInfo) o;
            MOID port = (MOID) info.getValue("Id");
            try
            {
                ContId contId = new ContId(getContext().getResource()
                        .getConstraintRepository().getId().getId());
                AxxEnum layer = null;
                AxxEnum rate = (AxxEnum) getMgt().getAttribute(port, "SdhRate");
                // STM-1 ports always drop value 4 from LayerRate. Other rates keep it only when
                // the "vc4-4c" feature is enabled. The default is always 1.
                if (rate.value() == STM_1)
                {
                    int exl[] =
                    { 4 };
                    layer = createReducedEnum(
                            new AxxEnum(1, "LayerRate", contId), exl, 1);
                }
                else
                {
                    // Features are read on each call, so enabling "vc4-4c" takes effect on the
                    // next query without rebuilding the handler.
                    FeatureList flist = getContext().getResource()
                            .getFeatures(false);
                    if (!flist.isEnabled("vc4-4c"))
                    {
                        int exl[] =
                        { 4 };
                        layer = createReducedEnum(new AxxEnum(1, "LayerRate",
                                contId), exl, 1);
                    }
                    else
                    {
                        layer = new AxxEnum(1, "LayerRate", contId);
                    }
                }
                info.add("Layer", layer);
                // Groups carries the same enum as Layer, so ports are grouped by the layers they
                // offer.
                info.add("Groups", new Attribute("Layer", layer));
                info.setSelectInfo(ppxcSelectInfo);
            }
            catch (Exception e)
            {
                // A closure cannot reject the port. On failure the port is still listed, but holds
                // only its Id, with no Layer, Groups or select info.
                log.error("Could not read SDH rate", e);
            }
        }
    }

    /**
     * A predicate which filters PDH slots. A slot is accepted only if its
     * expected (or native) module type maps to a PP layer. Additionally the
     * Layer value is filled in and an XC group attribute.
     */
    private class PdhSlotPredicate implements Predicate
    {
        public boolean evaluate(Object o)
        {
            AxxEnum layer = null;
            PortInfo info = (PortInfo) o;
            MOID slot = (MOID) info.getValue("Id");
            try
            {

                // create the enums
                AxxEnum e1e3Layer = new AxxEnum(1);
                // create constraints for dualrate slot
                AxxEnumConstraint newConstr = new AxxEnumConstraint(
                        "xc:pdhlayer_e1_e3");
                // A dual-rate slot offers both layers, with default 1. The single-rate enums below
                // are cut down from this one.
                newConstr.addValue(1, "TU12/VC12", "TU12/VC12");
                newConstr.addValue(2, "TU3/VC3", "TU3/VC3");
                e1e3Layer.setDynamicConstraint(newConstr);
                int[] excl1 =
                { 2 };
                // createReducedEnum prefixes the constraint id, so these enums use
                // "xc:xc:pdhlayer_e1_e3" rather than the id set above.
                AxxEnum e1Layer = createReducedEnum(e1e3Layer, excl1, 1);
                int[] excl2 =
                { 1 };
                // Keeps only value 2 (TU3/VC3) and makes it the default. A default of 1 would not
                // be one of the allowed values.
                AxxEnum e3Layer = createReducedEnum(e1e3Layer, excl2, 2);

                // determine layer based on expectedmodule
                String att = slot.getClassname().equalsIgnoreCase(
                        "no.dravivio.im.AXX155A.slot.AggregateModule") ?
                        "NativeModule" : "ExpectedModule";
                AxxEnum expMod = (AxxEnum) getMgt().getAttribute(slot, att);
                int modType = expMod.value();
                // A module type with no case here leaves layer null, so the slot is filtered out.
                switch (modType)
                {
                case 0x0B:
                    layer = e3Layer;
                    break;
                case 0x0C:
                    layer = e1Layer;
                    break;
                case 0x0E:
                    layer = e1Layer;
                    break;
                case 0x0F:
                    layer = e1e3Layer;
                    break;
                case 0x11:
                    layer = e1Layer;
                    break;
                case 0x12:
                    layer = e3Layer;
                    break;
                }
                // create only if a layer was found
                if (layer != null)
                {
                    // Slot is the integer at index 1 of the slot MOID.
                    info.add("Slot", Integer.valueOf(MOIDUtil.parseIntIndexAt(slot, 1)));
                    info.add("Layer", layer);
                    info.add("Groups", new Attribute("Layer", layer));
                    info.add("PDHSlotId", slot);
                    info.setSelectInfo(ppxcSelectInfo);
                }
            }
            catch (Exception e)
            {
                // A failed read leaves layer null, and the slot is rejected.
                log.error("Could not read PDH excpected module", e);
            }
            return layer != null;
        }
    }

    /**
     * Returns the SDH ports followed by the PDH slots that can be used for a
     * PP-XC.
     */
    public AxxIterator query(String[] select, IWhere where)
    {
        // Every query is limited to MBeans under this handler's own resource RID.
        RID rid = getContext().getResource().getRID();
        MOIDList sdhRes = getMgt().queryMBeans(
                new MOID(SDHPort.class.getName(), null, rid));
        ChainedAxxIterator chain = new ChainedAxxIterator();
        AxxIterator iter = sdhItTemplate.createIterator(sdhRes.iterator());
        // The chain returns all SDH ports first, then the PDH slots that pass the predicate.
        chain.add(iter);
        // Slots of three classes are gathered into one list and go through the same PDH stack.
        MOIDList res = getMgt().queryMBeans(
                new MOID("no.dravivio.im.AXXEDGE.slot.Slot", null, rid));
        res.add(getMgt().queryMBeans(
                new MOID("no.dravivio.im.AXX155A.slot.Slot", null, rid)));
        res.add(getMgt().queryMBeans(
                new MOID("no.dravivio.im.AXX155A.slot.AggregateModule", null,
                        rid)));
        iter = pdhItTemplate.createIterator(res.iterator());
        chain.add(iter);
        return chain;
    }

    /**
     * Creates a reduced enum from the original enum. Creates the restricted
     * enum based on the excludeFilter array. The values from this array are
     * removed and the rest is copied to a resulting enum with type id
     * 'xc:&lt;orgId&gt;'.
     * 
     * @param orgEnum
     *            origin enum.
     * @param excludeFilter
     *            excluded values.
     * @param defValue
     *            default value for resulting enum.
     * @return the reduced enum.
     */
    protected AxxEnum createReducedEnum(AxxEnum orgEnum, int[] excludeFilter,
            int defValue)
    {
        // The default value is set as given. It is not checked against the values that are kept.
        AxxEnum _enum = new AxxEnum(defValue);
        AxxEnumConstraint orgConstr = (AxxEnumConstraint) orgEnum
                .getConstraint();
        AxxEnumConstraint newConstr = new AxxEnumConstraint("xc:"
                + orgConstr.getConstraintId());
        AxxEnum values[] = orgConstr.getAxxValueSet();

        // The original order is kept. For example, values {1,2,3,4} with exclude {4} give {1,2,3}.
        // An empty exclude array copies every value.
        for (int i = 0; i < values.length; i++)
        {
            AxxEnum tmpEnum = values[i];
            int tmpValue = tmpEnum.value();
            boolean exclude = false;
            for (int j = 0; j < excludeFilter.length; j++)
            {
                int tmpExclude = excludeFilter[j];
                if (tmpExclude == tmpValue)
                {
                    exclude = true;
                    break;
                }
            }
            if (!exclude)
            {
                newConstr.addValue(tmpValue, tmpEnum.getLabel(), tmpEnum
                        .getDescription());
            }
        }
        _enum.setDynamicConstraint(newConstr);
        return _enum;
    }

    protected ManagementServer getMgt()
    {
        // Looked up from the context on every call rather than cached.
        return getContext().getManagementServer();
    }
}
