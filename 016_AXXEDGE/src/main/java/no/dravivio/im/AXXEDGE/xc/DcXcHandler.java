/*
 * Handles query, create, delete and attribute access for DCXC cross-connects. query reads the
 * layer from the where list and gets rows from the bulk-transfer XC table when the "bulktransfer"
 * feature is on. If that feature is off, or the bulk read fails, it reads one resource iterator
 * per layer instead. It then wraps the rows with a slot-port filter, a termination-point filter,
 * empty-value filling and optional SNCP status. create and delete turn the A, B and Protection
 * termination points into resource parameters, and AutoStructureHandler structures modules before
 * a create and unstructures them after a delete. setAttributes and getAttributes keep the Snc id
 * encoded within Description via SncIdUtil, and share sncpClosure with the query path.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.XcTable;
import no.dravivio.im.common.fabric.AbstractEntityDomainManager;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

public class DcXcHandler extends AbstractXcTypeHandler {

    private static final String BEANXC_CLASS = "no.dravivio.im.AXXEDGE.xc.DCXC";
    private AutoStructureHandler structureHandler;
    private final SncpStatusClosure sncpClosure;
    private final JoinTpAttributes joinTpTransformer;

    /**
     * Termination-point attribute names used to join rows, filter by termination point and collect
     * points for unstructuring on delete.
     */
    private static final String tpIds[] = { "A" , "B" , "Protection" };
    private CreateEnumClosure createEnumClosure;

    public DcXcHandler(MBeanContext context) {
        addSupportedClass(BEANXC_CLASS);
        setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.DCCrossConnect", context);
        sncpClosure = new SncpStatusClosure(context);
        joinTpTransformer = new JoinTpAttributes(context, tpIds);
        final MBeanInfo queryInfo = getBeanInfo(context, BEANXC_CLASS);
        createEnumClosure = new CreateEnumClosure(queryInfo, getContainerId(context));
        structureHandler = new AutoStructureHandler();
    }

    /**
     * A null where throws IllegalArgumentException. A Layer given as an AxxEnum or a Number
     * selects that layer; any other value, or none, leaves -1, which means all layers. The
     * slot-port filter is built only for an XcWhere.
     */
    public AxxIterator query(String[] select, IWhere where) {
        if (where == null) {
            throw new IllegalArgumentException("Need at least layer in where (where==null)");
        }

        if (select == null) {
            select = getDefaultSelectColumns();
        }

        final AttributeList whereList = (AttributeList) where;

        SlotPortPredicate slotPortFilter = null;
        if (where instanceof XcWhere) {
            slotPortFilter = new SlotPortPredicate(whereList);
        }

        int layer = -1;
        final Object layerObj = whereList.getValue("Layer");
        if (layerObj instanceof AxxEnum) {
            layer = ((AxxEnum)layerObj).value();
        } else if (layerObj instanceof Number) {
            layer = ((Number)layerObj).intValue();
        }

        AxxIterator iter;
        final MBeanContext context = getContext();
        final ManagedResource resource = context.getResource();
        final FeatureList flist = resource.getFeatures(false);
        final boolean useBulk = flist.isEnabled("bulktransfer");

        // Any exception from the bulk path falls back to the per-layer query, so a missing bean or
        // an uninitialised table still returns rows.
        if (useBulk) {
            try {
                iter = queryBulk(slotPortFilter, layer);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.warn("Failed querying using bulk transfer", e);
                }
                iter = querySnmp(slotPortFilter, layer);
            }
        } else {
            iter = querySnmp(slotPortFilter, layer);
        }

        // Wrapping order: slot-port filter, then termination-point filter, then blank filling,
        // then SNCP status when it is selected.
        if (slotPortFilter != null) {
            iter = new AxxIteratorWrapper(iter, slotPortFilter);
        }

        if (whereList != null) {
            iter = new AxxIteratorWrapper(iter, new TerminationPointsPredicate(whereList, tpIds));
        }

        // add blank values as long as we don't have union select
        iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());

        // add requested info
        if (isSelected(select, "SncpStatus")) {
            iter = new AxxIteratorWrapper(iter, sncpClosure);
        }

        return iter;
    }

    /**
     * This method tries to use bulk transfer for getting the list of dcxcs.
     *
     * @param slotPort optional filter for only one slot-port
     * @param requestedLayer optional filter for only on layer
     * @return and iterator of DCXCs
     *
     * @throws Exception operation failed
     */
    private AxxIterator queryBulk(SlotPortPredicate slotPort, int requestedLayer) throws Exception {
        // Throws EnvironmentException when no bulk bean exists for the fabric or its XC table is
        // not yet initialised; query catches this and falls back. With a slot-port filter the
        // table filter is "slot.port", for example slot 3 and port 5 give "3.5"; otherwise the
        // filter array is empty. requestedLayer is passed through unchanged, including -1.
        final MOID fabricId = getFabric().getId();

        final BulkTransferMBean bulkBean = (BulkTransferMBean) IMLookup.getBulkTransfer(fabricId);
        if (bulkBean == null) {
            throw new EnvironmentException("Unable to get BulkTransferMBean");
        }
        XcTable bulkXcTable = bulkBean.bulkXcData();

        if (!bulkXcTable.tableInited()) {
            bulkXcTable = null;
            throw new EnvironmentException("BulkTransfer: XcTable not inited!!");
        }

        final String filters[];
        if (slotPort != null) {
            filters = new String[]{String.valueOf(slotPort.getSlot()) + "." + slotPort.getPort()};
        } else {
            filters = new String[0];
        }

        AxxIterator iter = bulkXcTable.queryXC(filters, 2, requestedLayer);
        iter = new AxxIteratorWrapper(iter, joinTpTransformer);

        return iter;
    }

    /**
     * @param filter an optional slot-port filter
     * @return an AxxIterator containing all dcxc mbeans
     */
    public AxxIterator querySnmp(SlotPortPredicate filter, int requestedLayer) {
        final MBeanContext context = getContext();
        final ManagedResource resource = context.getResource();

        final ChainedAxxIterator chain = new ChainedAxxIterator();
        final List<Integer> layers = new ArrayList<Integer>();
        if (requestedLayer == -1) {
            layers.add(Integer.valueOf(1));
            layers.add(Integer.valueOf(2));
            layers.add(Integer.valueOf(3));
            layers.add(Integer.valueOf(4));
        } else {
            layers.add(Integer.valueOf(requestedLayer));
        }

        for (Integer integer : layers) {
            int layer = integer.intValue();
            String layerContext = XcConstants.layerString[layer];
            AttributeList snmpWhere = new AttributeList();
            AxxIterator iter = resource.getIterator(BEANXC_CLASS, layerContext, snmpWhere, null);

            iter = new AxxIteratorWrapper(iter, createEnumClosure);
            iter = new AxxIteratorWrapper(iter, sncpClosure);
            iter = new AxxIteratorWrapper(iter, joinTpTransformer);

            chain.add(iter);
        }

        return chain;
    }

    /**
     * Layer is required and picks the OID context through XcConstants.layerString. Structuring
     * runs on params before the termination points are split, and encodeSncId runs after
     * Description has been added to resParams.
     */
    public MOID create(AttributeList params,IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        final MBeanContext context = getContext();
        final ManagedResource resource = context.getResource();

        String desc = (String)params.getValue("Description");
        String label = (String)params.getValue("Label");
        SPCBKLM a = (SPCBKLM)params.getValue("A");
        SPCBKLM b = (SPCBKLM)params.getValue("B");
        SPCBKLM p = (SPCBKLM)params.getValue("Protection");
        Integer layer = (Integer)params.getValue("Layer");
        if (layer == null) {
            throw new ApplicationException("Layer info missing in Create message");
        }
        AxxEnum type = (AxxEnum)params.getValue("DcType");

        // add parameters for structure module if we have enabled the feature
        structureHandler.ensureStructured(context, 2, params);

        AttributeList resParams = new AttributeList();
        TpUtil.splitTpAndAdd(a, "A", resParams);
        TpUtil.splitTpAndAdd(b, "B", resParams);
        TpUtil.splitTpAndAdd(p, "Protection", resParams);

        resParams.add("Description", desc);
        resParams.add("Label", label);
        resParams.add("Mode", new Integer(1)); // Bidirectional by default
        resParams.add("WorkingTp", new Integer(2)); // Tp B by default
        // DcType is sent as the raw value of the enum.
        resParams.add("DcType", type.getValue());

        SncIdUtil.encodeSncId(resParams);

        // do actual creation
        final String oidContext = XcConstants.layerString[layer.intValue()];
        return resource.create(BEANXC_CLASS, oidContext, resParams);
    }

    /**
     * Termination points are read before the delete, because the object is gone afterwards; each
     * one is unstructured after the delete succeeds. Nothing is collected when auto-unstructure is
     * disabled. Always returns null.
     */
    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        final MBeanContext context = getContext();
        final ManagedResource resource = context.getResource();

        final boolean doUnstruct = structureHandler.autoUnstructureEnabled(context);

        // query attributes if we do auto unstructure
        List<SPCBKLM> tps = new ArrayList<SPCBKLM>();
        if (doUnstruct) {
            AttributeList atts = getAttributes(victim, tpIds);
            for (Attribute att : atts) {
                Object val = att.getValue();
                if (val instanceof SPCBKLM) {
                    tps.add((SPCBKLM)val);
                }
            }
        }

        // do delete
        resource.delete(victim);

        // unstructure the termination points collected above
        for (SPCBKLM tp : tps) {
            structureHandler.unstructureFree(context, tp);
        }

        return null;
    }

    @Override
    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
        final MBeanContext context = getContext();
        final ManagedResource resource = context.getResource();

        Attribute sncIdAtt = atts.getAttribute("Snc");
        Attribute descrAtt = atts.getAttribute("Description");
        if (sncIdAtt != null || descrAtt != null) {
            if (sncIdAtt != null && descrAtt != null) {
                SncIdUtil.encodeSncId(atts);
            } else {
                // merge new description with snc id from old description
                final AbstractEntityDomainManager fabric = getFabric();
                final AttributeList dl = fabric.getAttributes(moid, new String[]{"Description"});
                final String orgDescr = (String)dl.getValue("Description");
                if (sncIdAtt == null) {
                    if (SncIdUtil.hasSncId(orgDescr)) {
                        final String sncId = SncIdUtil.getSncId(orgDescr);
                        atts.add("Snc", sncId);
                    }
                } else {
                    if (SncIdUtil.hasDescription(orgDescr)) {
                        atts.add("Description", SncIdUtil.getDescription(orgDescr));
                    }
                }
                SncIdUtil.encodeSncId(atts);
            }
        }

        resource.setAttributes(moid, atts);

        // query updated values and return
        return getAttributes(moid, null);
    }

    @Override
    public AttributeList getAttributes(MOID moid, final String[] atts) throws OperationException {
        final MBeanContext context = getContext();
        final ManagementServer ms = context.getManagementServer();

        // adjust attributes
        String[] adjAtts;
        if (atts != null) {
            adjAtts = new String[atts.length];
            System.arraycopy(atts, 0, adjAtts, 0, atts.length);
        } else {
            adjAtts = super.getDefaultSelectColumns();
        }
        for (int i = 0; i < adjAtts.length; i++) {
            if ("SncpStatus".equals(adjAtts[i])) {
                adjAtts[i] = "Sncp";
            }
        }

        // do actual query
        AttributeList rc;
        try {
            rc = ms.getAttributes(moid, adjAtts);
        } catch (InstanceNotFoundException infe) {
            // create the mbean again and retry
            try {
                ms.create(moid, null, null);
                rc = ms.getAttributes(moid, adjAtts);
            } catch (MBeanException e) {
                throw new OperationException(e.getMessage(), e);
            }
        } catch (MBeanException e) {
            throw new OperationException(e.getMessage(), e);
        }

        sncpClosure.execute(rc);
        return rc;
    }
}
