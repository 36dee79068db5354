/*
 * Lists the SDH ports of a resource as candidate endpoints for broadcast cross-connections. query
 * fetches every SDHPort MBean id under the resource's RID and runs the ids through a shared
 * iterator template. In that template, IdToList wraps each id in an SdhPortInfo, and
 * SdhFillClosure then adds the allowed LayerRate enum and the select attribute infos of the
 * connection and leg classes. The closure casts its input to PortInfo, so the transformer has to
 * run before it.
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
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Transformer;

public class BcPortHandler extends AbstractXcTypeHandler {
    protected final static Logger log = Logger.getLogger();

    /**
     * Built once in the constructor and reused to create a fresh iterator for each query.
     */
    protected AxxIteratorStack sdhItTemplate = null;
    protected MBeanAttributeInfo[] bcxcSelectInfo = null;
    protected MBeanAttributeInfo[] bclegSelectInfo = null;

    public BcPortHandler(MBeanContext context) {
        this(context, "no.dravivio.im.AXXEDGE.xc.BCCrossConnect", "no.dravivio.im.AXXEDGE.xc.BCCrossConnectLeg");
    }

    /**
     * Sets up the iterator template and reads the attribute infos for the given connection and leg
     * classes; the one-argument constructor passes the BCCrossConnect and BCCrossConnectLeg
     * classes.
     */
    public BcPortHandler(MBeanContext context, String xcInfoClass, String xcLegClass) {
        sdhItTemplate = new AxxIteratorStack(null);
        sdhItTemplate.push(new IdToList());
        sdhItTemplate.push(new SdhFillClosure());
        bcxcSelectInfo = getAttInfos(context, xcInfoClass);
        bclegSelectInfo = getAttInfos(context, xcLegClass);
    }

    /**
     * Hashing, equality and ordering all use the Id attribute only; equals returns false when
     * either Id is null.
     */
    private static class SdhPortInfo extends PortInfo {
        public String toString() {
            return toColumnString();
        }

        public int hashCode() {
            MOID idA = (MOID)getValue("Id");
            return idA.hashCode();
        }

        public boolean equals(Object o) {
            boolean res = false;
            if (o != null) {
                PortInfo p = (PortInfo) o;
                MOID idA = (MOID)getValue("Id");
                MOID idB = (MOID)p.getValue("Id");

                if ((idA != null) && (idB != null)) {
                    res = idA.equals(idB);
                }
            }
            return res;
        }

        public int compareTo(Object o) {
            PortInfo p = (PortInfo) o;
            MOID idA = (MOID)getValue("Id");
            MOID idB = (MOID)p.getValue("Id");
            return idA.compareTo(idB);
        }
    }


    private class IdToList implements Transformer {
        public Object transform(Object arg) {
            MOID moid = (MOID)arg;
            AttributeList list = new SdhPortInfo();
            list.add("Id", moid);
            return list;
        }
    }


    private class SdhFillClosure implements Closure {

        private final static int STM_1 = 1;

        /**
         * For an STM_1 port, or when the feature vc4-4c is disabled, the layer choice is the
         * LayerRate enum without value 4; otherwise the full enum is offered. Either way the enum
         * starts at value 1.
         */
        public void execute(Object o) {
            PortInfo info = (PortInfo) o;
            MOID port = (MOID) info.getValue("Id");

            try {
                ContId contId = new ContId(getContext().getResource().getConstraintRepository().getId().getId());

                AxxEnum layer = null;
                AxxEnum rate = (AxxEnum)getMgt().getAttribute(port, "SdhRate");

                if (rate.value() == STM_1) {

                    int[] exl = {4};
                    layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), exl, 1);

                } else {
                    FeatureList flist = getContext().getResource().getFeatures(false);
                    if (! flist.isEnabled("vc4-4c") ) {

                        int[] exl = {4};
                        layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), exl, 1);

                    } else {
                        layer = new AxxEnum(1, "LayerRate", contId);
                    }
                }

                info.add("Layer", layer);
                // The layer is stored both as a plain attribute and as a group attribute.
                info.add("Groups", new Attribute("Layer", layer));

                info.setSelectInfo(bcxcSelectInfo);
                info.setSelectInfo(bclegSelectInfo, -777);
            }
            catch (Exception e) {
                log.error("Could not read SDH rate", e);
            }
        }
    }

    /**
     * Returns a chain holding a single iterator over all SDH ports of this resource.
     */
    public AxxIterator query(String[] select, IWhere where) {
        RID rid = getContext().getResource().getRID();
        MOIDList sdhRes = getMgt().queryMBeans(new MOID(SDHPort.class.getName(), null, rid));
        ChainedAxxIterator chain = new ChainedAxxIterator();
        chain.add(sdhItTemplate.createIterator(sdhRes.iterator()));
        return chain;
    }

    /**
     * Copies each value of the original constraint that is not in excludeFilter into a new
     * constraint whose id is prefixed with "xc:", then attaches it to a new enum holding defValue.
     * Example: values 1 to 4 with filter {4} leave 1, 2 and 3. defValue is not checked against the
     * remaining values.
     */
    private AxxEnum createReducedEnum(AxxEnum orgEnum, int[] excludeFilter, int defValue) {

        AxxEnum _enum = new AxxEnum(defValue);

        AxxEnumConstraint orgConstr = (AxxEnumConstraint)orgEnum.getConstraint();
        AxxEnumConstraint newConstr = new AxxEnumConstraint("xc:" + orgConstr.getConstraintId());

        AxxEnum[] valueSet = orgConstr.getAxxValueSet();

        for (int i=0;i<valueSet.length; i++) {
            AxxEnum tmpEnum = valueSet[i];
            int tmpValue = tmpEnum.value();

            boolean exclude = false;
            for (int j = 0; j<excludeFilter.length; j++) {
                int tmpExclude = excludeFilter[j];

                if (tmpExclude == tmpValue) {
                    exclude = true;
                    break;
                }
            }

            if (!exclude) {
                newConstr.addValue(tmpValue,tmpEnum.getLabel(),tmpEnum.getDescription());
            }
        }

        _enum.setDynamicConstraint(newConstr);

        return _enum;
    }

    private ManagementServer getMgt() {
        return getContext().getManagementServer();
    }
}
