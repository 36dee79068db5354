/*
 * Lists WAN ports, WANX and LANX beans as cross-connect endpoints and fills each row with layer,
 * LCAS mode, a Groups attribute and select info. query fetches all three classes from the
 * management server and narrows them by the where clause's Slot/Port; LANX is further limited to
 * layer 1. The three lists are then chained through iterator stacks that each hold idToList
 * followed by a fill closure. WAN ports get fixed values, while WANX and LANX values are derived
 * from their VC group, and getAttributes applies the same two steps to a single MOID. Layer and
 * direction group attributes are built on first use and cached in fields.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorStack;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.config.ContId;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.AXXEDGE.ethernet.LANX;
import no.dravivio.im.AXXEDGE.ethernet.VCGroup;
import no.dravivio.im.AXXEDGE.ethernet.WANPort;
import no.dravivio.im.AXXEDGE.ethernet.WANX;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Transformer;

/**
 * WAN port handler handles query on WAN ports, WANX and LANX.
 */
public class WanPortHandler extends AbstractXcTypeHandler {
    static Logger log = Logger.getLogger();
    /**
     * One stack for WAN ports and one shared by WANX and LANX, since both are filled from their VC
     * group.
     */
    private AxxIteratorStack wanStack = new AxxIteratorStack(null);
    private AxxIteratorStack wanxStack = new AxxIteratorStack(null);
    private Attribute unidirGroups = null;
    private Attribute[] layerGroups = null;
    /**
     * Attribute info for plain and LCAS cross-connects, attached to rows as select info under a
     * direction or layer value.
     */
    private MBeanAttributeInfo[] wanxcInfo;
    private MBeanAttributeInfo[] wanxcLcasInfo;
    // wraps a MOID in a PortInfo holding only its Id
    private Transformer idToList = new Transformer() {
            public Object transform(Object arg) {
                MOID moid = (MOID) arg;
                AttributeList list = new PortInfo();
                list.add("Id", moid);
                return list;
            }
        };

    public WanPortHandler(MBeanContext context) {
        // wanFillClosure and wanxFillClosure are declared further down, but as instance field
        // initializers they are already set when this body runs, so the pushes below receive
        // non-null closures.
        addSupportedClass(WANPort.class.getName());
        addSupportedClass(WANX.class.getName());
        addSupportedClass(LANX.class.getName());
        setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.WanPortInfo", context);
        wanxcInfo = getAttInfos(context, "no.dravivio.im.AXXEDGE.xc.WANCrossConnect");
        wanxcLcasInfo = getAttInfos(context, "no.dravivio.im.AXXEDGE.xc.WANCrossConnectLcas");
        wanStack.push(idToList);
        wanStack.push(wanFillClosure);
        wanxStack.push(idToList);
        wanxStack.push(wanxFillClosure);
    }

    // Layer group attributes indexed by layer value 1..4, built lazily
    private Attribute[] getLayerGroups() {
        if (layerGroups == null) {
            ContId contId = new ContId(getContext().getResource().getConstraintRepository().getId().getId());
            // Size 5 lets layer values 1 to 4 index the array directly, leaving index 0 unset, so
            // lookups must use layers 1 to 4.
            layerGroups = new Attribute[5];
            for (int layer = 1; layer <= 4; layer++) {
                layerGroups[layer] = new Attribute("Layer", new AxxEnum(layer, "LayerRate", contId));
            }
        }
        return layerGroups;
    }

    // Direction group attribute, built lazily
    private Attribute getUniDirGroup() {
        if (unidirGroups == null) {
            ContId contId = new ContId(getContext().getResource().getConstraintRepository().getId().getId());
            // The direction enum is keyed to the WAN cross-connect's Direction attribute under the
            // resource's constraint repository.
            AxxEnum up = new AxxEnum("no.dravivio.im.AXXEDGE.ethernet.WANXC:" + "Direction", contId);
            unidirGroups = new Attribute("Direction", up);
        }
        return unidirGroups;
    }

    @Override
    public AttributeList getAttributes(MOID moid, String[] attributes) {
        // The requested attribute names are ignored. The WANPort class gets the fixed fill, and
        // any other class gets the VC-group-based fill.
        AttributeList list = (AttributeList) idToList.transform(moid);
        String clname = moid.getClassname();
        if (WANPort.class.getName().equals(clname)) {
            wanFillClosure.execute(list);
        } else {
            wanxFillClosure.execute(list);
        }
        return list;
    }

    /**
     * The where clause is cast to AttributeList, and a null where keeps every bean.
     */
    public AxxIterator query(String[] select, IWhere where) {
        ChainedAxxIterator chain = new ChainedAxxIterator();
        AttributeList listWhere = (AttributeList) where;

        RID rid = getContext().getResource().getRID();
        MOIDList res1 = getMgt().queryMBeans(new MOID(WANPort.class.getName(), null, rid));
        MOIDList res2 = getMgt().queryMBeans(new MOID(WANX.class.getName(), null, rid));
        MOIDList res3 = getMgt().queryMBeans(new MOID(LANX.class.getName(), null, rid));

        filter(res1, listWhere);
        filter(res2, listWhere);
        filterLanx(res3, listWhere);

        chain.add(wanStack.createIterator(res1.iterator()));
        chain.add(wanxStack.createIterator(res2.iterator()));
        // LANX results reuse the WANX stack and fill.
        chain.add(wanxStack.createIterator(res3.iterator()));

        return chain;
    }

    /**
     * After the slot/port filter, drops each LANX whose Layer is non-null and not 1. A null layer
     * keeps the entry, and a read failure prints the stack trace and also keeps it.
     */
    private void filterLanx(MOIDList list, AttributeList where) {
        filter(list, where);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            MOID moid = (MOID) iter.next();
            try {
                AxxEnum layer = (AxxEnum) getMgt().getAttribute(moid, "Layer");
                if (layer != null && layer.value() != 1) {
                    iter.remove();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The mask is the slot, or "slot.port" when both are given, while a port without a slot
     * filters nothing. An entry is kept if the index taken after ':' equals the mask or starts
     * with mask plus ".". With mask "3.1", "3.1" and "3.1.2" stay, but "3.10" is dropped, which
     * avoids a plain prefix match.
     */
    private void filter(MOIDList list, AttributeList where) {
        if (where != null) {
            Object slot = where.getValue("Slot");
            Object port = where.getValue("Port");
            String mask = null;
            if (slot != null) {
                mask = slot.toString();
                if (port != null) {
                    mask = mask + "." + port;
                }
            }
            if (mask != null) {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    MOID moid = (MOID) iter.next();
                    String idx = StringUtil.substringFrom(moid.getObjectId().getId(), ':', 1);
                    boolean match = idx.equals(mask);
                    if (!match)
                        match = idx.startsWith(mask + ".");
                    if (!match) {
                        iter.remove();
                    }
                }
            }
        }
    }

    ManagementServer getMgt() {
        return getContext().getManagementServer();
    }

    private Closure wanFillClosure = new Closure() {
            public void execute(Object o) {
                ContId contId = new ContId(getContext().getResource().getConstraintRepository().getId().getId());
                PortInfo list = (PortInfo) o;
                // WAN ports are fixed at layer 1, op mode 3 and type 1, whatever the bean itself
                // holds.
                AxxEnum layer = new AxxEnum(1, "LayerRate", contId); // hardcode layer for WAN port
                AxxEnum opMode = new AxxEnum(3,
                                "no.dravivio.im.AXXEDGE.ethernet.VCAT:OperationalMode", contId);
                list.add("Layer", layer);
                list.add("LcasOperationalMode", opMode);
                list.add("Type", new Integer(1));
                // Groups becomes a Layer enum restricted to this single value, reusing the cached
                // group's label and description, and select info is the plain cross-connect info
                // under value 1.
                AxxEnum layerEnum = (AxxEnum) getLayerGroups()[layer.value()].getValue();
                AxxEnum newEnum = new AxxEnum();
                AxxEnumConstraint avc = new AxxEnumConstraint();
                avc.addValue(layer.value(), layerEnum.getLabel(), layerEnum.getDescription());
                newEnum.setDynamicConstraint(avc);
                newEnum.setValue(layer.value());
                list.add("Groups", new Attribute("Layer", newEnum));
                list.setSelectInfo(wanxcInfo, newEnum.value());
            }
        };

    private Closure wanxFillClosure = new Closure() {
            public void execute(Object o) {
                PortInfo list = (PortInfo) o;
                MOID moid = (MOID) list.getValue("Id");
                getMgt().queryMBeans(moid);
                try {
                    // Only the first VC group child is used; it supplies slot, port, concatenation
                    // and the LCAS reference.
                    RelationResult[] rels = getContext().getRelationService().getReferencedMBeans("AXXRelation", "parent", moid, "child", VCGroup.class.getName());
                    if(rels != null && rels.length > 0) {
                        MOID vcgMoid = rels[0].getMOID();
                        list.setSlot(PortInfo.getSlot(vcgMoid));
                        list.setPort(PortInfo.getPort(vcgMoid));
                        AxxEnum concat = (AxxEnum) getMgt().getAttribute(vcgMoid, "Concatenation");
                        AttRef lcasRef = (AttRef) getMgt().getAttribute(vcgMoid, "LCAS");
                        int layerInt = concat.value();
                        // map concatenation to layer
                        switch (layerInt) {
                            case 11:
                            case 20:
                                layerInt = 1;
                                break;
                            case 12:
                                layerInt = 2;
                                break;
                            case 13:
                                layerInt = 3;
                                break;
                            case 21:
                                layerInt = 1;
                                break;
                            case 22:
                                layerInt = 2;
                                break;
                            case 23:
                                layerInt = 3;
                                break;
                        }
                        ContId contId = new ContId(getContext().getResource().getConstraintRepository().getId().getId());
                        AxxEnum layer = new AxxEnum(layerInt, "LayerRate", contId);
                        list.add("Layer", layer);
                        Attribute groups;
                        // With an LCAS bean, a null op mode defaults to 3, and the axx155e3
                        // feature forces 3 whatever mode is set.
                        if (lcasRef != null && lcasRef.getMoid() != null) {
                            AxxEnum opMode = (AxxEnum) getMgt().getAttribute(lcasRef.getMoid(), "LcasOperationalMode");
                            list.add("LcasOperationalMode", opMode);
                            int switchVal = 3;
                            if (opMode != null) {
                                switchVal = opMode.value();
                            }
                            if (getMgt().getFeatures(lcasRef.getMoid(), true).containsKey("axx155e3")) {
                                switchVal = 3;
                            }
                            switch (switchVal) {
                                // Modes 1 and 2 use the direction group with select info under
                                // values 1 and 2. Mode 1 takes the LCAS info for value 1 and the
                                // plain info for value 2, while mode 2 takes the plain info for
                                // both.
                                case 1:
                                    groups = getUniDirGroup();
                                    list.setSelectInfo(wanxcLcasInfo, 1);
                                    list.setSelectInfo(wanxcInfo, 2);
                                    break;
                                case 2:
                                    groups = getUniDirGroup();
                                    list.setSelectInfo(wanxcInfo, 1);
                                    list.setSelectInfo(wanxcInfo, 2);
                                    break;
                                case 3:
                                    // Mode 3 builds a single-value layer group. With axx155e3, a
                                    // raw op mode of 2 selects the plain info and anything else
                                    // selects the LCAS info; without that feature, the plain info
                                    // is used.
                                    AxxEnum layerEnum = (AxxEnum) getLayerGroups()[layer.value()].getValue();
                                    AxxEnum newEnum = new AxxEnum();
                                    AxxEnumConstraint avc = new AxxEnumConstraint();
                                    avc.addValue(layer.value(), layerEnum.getLabel(), layerEnum.getDescription());
                                    newEnum.setDynamicConstraint(avc);
                                    newEnum.setValue(layerEnum.value());
                                    if (getMgt().getFeatures(lcasRef.getMoid(), true).containsKey("axx155e3")) {
                                        if (opMode != null && opMode.value() == 2) {
                                            list.setSelectInfo(wanxcInfo, newEnum.value());
                                        } else {
                                            list.setSelectInfo(wanxcLcasInfo, newEnum.value());
                                        }
                                    } else {
                                        list.setSelectInfo(wanxcInfo, newEnum.value());
                                    }
                                    groups = new Attribute("Layer", newEnum);
                                    break;
                                default:
                                    // The exception is caught below and logged, so the row keeps
                                    // Layer and LcasOperationalMode but gets no Groups.
                                    throw new IllegalArgumentException("Unknown op mode " + switchVal);
                            }
                        } else if (concat.value() == 21
                                || concat.value() == 22
                                || concat.value() == 23) {
                            // Without an LCAS bean, concatenation 21 to 23 is treated like op mode
                            // 2: direction group, plain info for both values, and op mode value 2.
                            groups = getUniDirGroup();
                            list.setSelectInfo(wanxcInfo, 1);
                            list.setSelectInfo(wanxcInfo, 2);
                            list.add("LcasOperationalMode", new AxxEnum(2));
                        } else {
                            // The remaining concatenations get a single-value layer group with
                            // plain select info, and no LcasOperationalMode is added.
                            AxxEnum layerEnum = (AxxEnum) getLayerGroups()[layer.value()].getValue();
                            AxxEnum newEnum = new AxxEnum();
                            AxxEnumConstraint avc = new AxxEnumConstraint();
                            avc.addValue(layer.value(), layerEnum.getLabel(), layerEnum.getDescription());
                            newEnum.setDynamicConstraint(avc);
                            newEnum.setValue(layerEnum.value());
                            list.setSelectInfo(wanxcInfo, newEnum.value());
                            groups = new Attribute("Layer", newEnum);
                        }
                        list.add("Groups", groups);
                    } else {
                        // Without a VC group, the row keeps only its Id.
                        log.warn("Unable to find VCGroup for " + moid);
                    }
                } catch (Exception e) {
                    // Failures are logged and the row is returned partly filled, so one bad bean
                    // does not end the query.
                    log.warn("Failed getting wanx data for " + moid, e);
                }
            }
        };
}
