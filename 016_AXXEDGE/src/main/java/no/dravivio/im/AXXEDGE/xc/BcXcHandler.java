package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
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
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.ReflectionException;

import org.apache.commons.collections.Closure;

/**
 * The xc object handler for BC xcs.
 */
public class BcXcHandler extends AbstractXcTypeHandler
{
    /**
     * Java class for beanxc
     */
    static final String BEANXC_CLASS = "no.dravivio.im.AXXEDGE.xc.BCXC";

    /**
     * Java class for beanleg
     */
    static final String BEANLEG_CLASS = "no.dravivio.im.AXXEDGE.xc.BCLEG";

    /**
     * Adds the sncp status to query rows and to every getAttributes result.
     */
    private AutoStructureHandler structureHandler;

    /**
     * Adds the sncp status to each result
     */
    private final SncpStatusClosure sncpClosure;
    
    /**
     * Joins slot, port and CBKLM attributes into termination points
     */
    private final JoinTpAttributes joinTpTransformer; 

    /**
     * Fills each row's Legs from the xc MBean, with one management-server call per row.
     * Closure.execute declares no checked exceptions, so MBeanException is rethrown wrapped in
     * OperationException.
     */
    private static class GetLegs implements Closure {

        private final MBeanContext context;

        public GetLegs(MBeanContext context) {
            this.context = context;
        }
        
        public void execute(Object arg) {
            AttributeList list = (AttributeList)arg;
            MOID id = (MOID)list.getValue("Id");
            try {
                List<AttributeList> legs = (List<AttributeList>) context.getManagementServer().getAttribute(id, "Legs");
                list.set("Legs", legs);
            } catch (MBeanException e) {
                throw new OperationException("Unable to get legs for cross connection "+id, e);
            }
            
        }
        
    }

    /**
     * Termination point names that are joined into SPCBKLM values and matched by the where filter.
     * B is handled per leg instead.
     */
    private final static String[] tpIds = {"A", "Protection"};
    
    private GetLegs getLegsClosure;

    /**
     * Creates the handler.
     *
     * @param context the mbean context of the managed resource.
     */
    public BcXcHandler(MBeanContext context)
    {
        super();

        addSupportedClass(BEANXC_CLASS);
        setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.BCCrossConnect", context);
        sncpClosure         = new SncpStatusClosure(context);
        joinTpTransformer   = new JoinTpAttributes(context, tpIds); 
        getLegsClosure = new GetLegs(context);
        structureHandler = new AutoStructureHandler();
    }
    
    /**
     * Executes a query and returns an iterator over the matching cross connections.
     *
     * @param select indicates which attributes to be returned along with each resulting
     * MOID.
     * @param where defines which instance(s) to return values for. Unspecified attributes
     * are excluded from evaluation.
     *
     * @return an iterator over the matching cross connections.
     */
    public AxxIterator query(String[] select, IWhere where) {
        
        // where must be non-null and an AttributeList, or the cast below throws.
        if (where == null)
                throw new IllegalArgumentException("Need at least layer in where (where==null)");
        
        if (select == null)
            select = getDefaultSelectColumns(); 
        
        AttributeList whereList = (AttributeList)where;
        
        SlotPortPredicate slotPortFilter = null;
        
        // The slot/port filter is only built for XcWhere. It also checks B, which tpIds does not
        // cover.
        if (where instanceof XcWhere)
            slotPortFilter = new SlotPortPredicate(whereList, new String[]{"A", "Protection", "B"});
        
        // -1 means no layer was given. SNMP then queries layers 1 to 4, and the bulk table
        // receives -1 unchanged.
        int layer = -1;
        
        if (whereList != null) 
        {
            Object layerObj = whereList.getValue("Layer");
            if (layerObj instanceof AxxEnum)
                layer = ((AxxEnum)layerObj).value();
            else if (layerObj instanceof Number)
                layer = ((Number)layerObj).intValue();
        }
        
        MBeanContext context = getContext();
        ManagedResource resource = context.getResource();
        FeatureList flist = resource.getFeatures(false);
        boolean useBulk = flist.isEnabled("bulktransfer");

        AxxIterator iter;
        
        // Any failure in the bulk path, including an uninitialised table, falls back to SNMP for
        // the whole query.
        if (useBulk) 
        {
            try 
            {
                iter = queryBulk(slotPortFilter, layer);
            } 
            catch (Exception e) 
            {
                if (log.isDebugEnabled())
                    log.warn("Failed querying using bulk transfer", e);
                
                iter = querySnmp(slotPortFilter, layer);
            }
        } 
        else
        {
            iter = querySnmp(slotPortFilter, layer);
        }
        
        // Filter order is termination points, then fill empty values, then slot/port. SncpStatus
        // is added last, and only when it is selected.
        if (whereList != null)
            iter = new AxxIteratorWrapper(iter, new TerminationPointsPredicate(whereList, tpIds));
        
        iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());
        
        if (slotPortFilter != null)
            iter = new AxxIteratorWrapper(iter, slotPortFilter);
        
        if (isSelected(select, "SncpStatus")) 
        {
            iter = new AxxIteratorWrapper(iter, sncpClosure);
        } 
        return iter;
    }

    /**
     * Reads from the fabric's bulk transfer table. It throws EnvironmentException when the bean is
     * missing or its table is not yet inited, and query() turns that into an SNMP fallback.
     */
    private AxxIterator queryBulk(SlotPortPredicate slotPort, int layer) throws Exception
    {
        MOID fabricId = getFabric().getId();
        BulkTransferMBean bulkBean = (BulkTransferMBean) IMLookup.getBulkTransfer(fabricId);
        
        if (bulkBean == null) {
            throw new EnvironmentException("Unable to get BulkTransferMBean");
        }
        XcTable bulkXcTable = bulkBean.bulkXcData();
        
        // even if the BulkData bean is activated we cant proceed the table isInited() is false
        if (!bulkXcTable.tableInited()) {
            bulkXcTable = null;
            throw new EnvironmentException("BulkTransfer: XcTable not inited!!");
        }
        
        String[] filters;
        
        if (slotPort != null)
        {
            // The filter string is slot.port, so slot 3, port 1 gives "3.1". An empty array
            // applies no slot/port filter.
            filters = new String[] {slotPort.getSlot()+"."+slotPort.getPort()};
        }
        else
        {
            filters = new String[0];
        }
        
        AxxIterator iter = bulkXcTable.queryXC(filters, 4, layer);
        // Here the tp join runs before MBean creation, the reverse of the SNMP path.
        iter = new AxxIteratorWrapper(iter, joinTpTransformer);
        iter = new AxxIteratorWrapper(iter, new MBeanCreateClosure(getContext()));
        return iter;
    }
    
    /**
     * Builds one iterator per layer and chains them in layer order. Each layer must be a valid
     * index into XcConstants.layerString, or ArrayIndexOutOfBoundsException is thrown.
     */
    public AxxIterator querySnmp(SlotPortPredicate filter, int requestedLayer)
    {
        MBeanContext context = getContext();
        ManagedResource resource = context.getResource();
        
        ChainedAxxIterator chain = new ChainedAxxIterator();
        
        List<Integer> layers = new ArrayList<Integer>();
        
        if (requestedLayer == -1) 
        {
            layers.add(1);
            layers.add(2);
            layers.add(3);
            layers.add(4);
        } 
        else 
        {
            layers.add(requestedLayer);
        }
        try 
        {
            for (int layer : layers) 
            {
                String layerContext = XcConstants.layerString[layer];
  
                AttributeList snmpWhere = new AttributeList();
                AxxIterator iter = resource.getIterator(BEANXC_CLASS, layerContext, snmpWhere, null);
                MOID bcInfoQuery = new MOID(BEANXC_CLASS, null, resource.getRID());
                MBeanInfo bcInfo = getContext().getManagementServer().getMBeanInfo(bcInfoQuery);
                CreateEnumClosure createEnum = new CreateEnumClosure(bcInfo, getContainerId(getContext()));
                // Per row: create the MBean, convert enum integers, load legs, add sncp status,
                // then join the tps. GetLegs queries the MBean by Id, so creation must run before
                // it.
                iter = new AxxIteratorWrapper(iter, new MBeanCreateClosure(context));
                iter = new AxxIteratorWrapper(iter, createEnum);
                iter = new AxxIteratorWrapper(iter, getLegsClosure);
                iter = new AxxIteratorWrapper(iter, sncpClosure);
                iter = new AxxIteratorWrapper(iter, joinTpTransformer);
                chain.add(iter);
            }
        } 
        catch (InstanceNotFoundException e) 
        {
            throw new OperationException(e.getMessage(), e);
        } 
        catch (IntrospectionException e) 
        {
            throw new OperationException(e.getMessage(), e);
        } 
        catch (ReflectionException e) 
        {
            throw new OperationException(e.getMessage(), e);
        }
        return chain;
    }

    /**
     * Creates a new cross connection.
     *
     * @param params parameters to create the object from.
     * @param fb status feedback used to notify progress of operation.
     *
     * @return the id of the created cross connection.
     * @throws MBeanException
     * @throws IllegalArgumentException
     */
    public MOID create(AttributeList params, IStatusFeedback fb) throws MBeanException, IllegalArgumentException
    {
        MBeanContext context     = getContext();
        ManagedResource resource = context.getResource();

        // Layer must be present and be a valid index into XcConstants.layerString.
        Integer layer        = (Integer)params.getValue("Layer");
        if (layer == null)
            throw new ApplicationException("Layer info missing in Create message");

        String desc = (String)params.getValue("Description");
        String userLabel = (String)params.getValue("Label");

        // get legs
        List<AttributeList> legs = (List<AttributeList>)params.getValue("Legs");
        // Validated before anything is created on the resource.
        BCXC.ensureNormalLegExists(legs);

        // get A and protection tps
        SPCBKLM tpA = (SPCBKLM)params.getValue("A");
        SPCBKLM tpProtection = (SPCBKLM)params.getValue("Protection");
        AxxEnum bcType = (AxxEnum)params.getValue("BcType");

        // structure the A and Protection endpoints
        structureHandler.ensureStructured(context, 68, params);

        // split A and protection into parameters
        AttributeList resParams  = new AttributeList();
        // Each tp becomes SlotX, PortX and CBKLMX, so A gives SlotA, PortA and CBKLMA.
        splitTpAndAdd(tpA, "A", resParams);
        splitTpAndAdd(tpProtection, "Protection", resParams);

        // Description and Label are passed even when null.
        resParams.add("BcType", new Integer(bcType.value()));
        resParams.add("Description", desc);
        resParams.add("Label", userLabel);

        String oidContext = XcConstants.layerString[layer];
        MOID result = resource.create(BEANXC_CLASS, oidContext, resParams);

        // Legs are created after the xc, in the same layer context, with normal legs first.
        List<AttributeList> sortedLegList = createSortedLegList(legs, true);

        // create legs
        for (AttributeList leg : sortedLegList)
        {
            SPCBKLM tpB           = (SPCBKLM)leg.getValue("B");
            AxxEnum legType       = (AxxEnum)leg.getValue("Type");
            String legDesc        = (String)leg.getValue("Description");
            String legUserLabel   = (String)leg.getValue("Label");
            Integer operation     = (Integer)leg.getValue("Operation");

            // split into parameters
            AttributeList legParams = new AttributeList();
            // Every leg repeats the xc's A point; only B differs per leg.
            splitTpAndAdd(tpA, "A", legParams);
            splitTpAndAdd(tpB, "B", legParams);
            legParams.add("Description", legDesc);

            // Label is optional per leg, while Description is always passed, possibly null.
            if (legUserLabel != null)
              legParams.add("Label", legUserLabel);

            legParams.add("Type", legType.getValue());

            // create the leg MBean
            resource.create(BEANLEG_CLASS, oidContext, legParams);
        }
        return result;
    }

    /**
     * Sorts leg types so that normal legs comes first (or last)
     */
    private static class LegTypeComparator implements Comparator<AttributeList>
    {
        public static LegTypeComparator NORMAL_FIRST  = new LegTypeComparator(true);
        public static LegTypeComparator NORMAL_LAST   = new LegTypeComparator(false);

        private final boolean normalLegsFirst;

        private LegTypeComparator(boolean normalLegsFirst)
        {
            super();
            this.normalLegsFirst = normalLegsFirst;
        }

        /**
         * Compares a pair of leg beans
         *
         * @param  leg1 the first leg to be compared
         * @param  leg2 the second leg to be compared
         *
         * @return a negative integer, zero, or a positive integer as leg1 leg type
         * is less than, equal to, or greater than second.
         */
        public int compare(AttributeList leg1, AttributeList leg2)
        {
            AxxEnum type1 = (AxxEnum)leg1.getValue("Type");
            AxxEnum type2 = (AxxEnum)leg2.getValue("Type");

            // Type values ascend when normalLegsFirst and descend otherwise. Ties keep their input
            // order because Collections.sort is stable.
            if (normalLegsFirst)
            {
                return type1.value() - type2.value();
            }
            else
            {
                return type2.value() - type1.value();
            }
        }
    }

    /**
     * Creates a sorted list of legs
     *
     * @param  legs the legs to be sorted
     * @param  normalFirst whether or not normal legs should appear first
     * @return  a sorted list of legs
     */
    private List<AttributeList> createSortedLegList(List<AttributeList> legs, boolean normalFirst)
    {
        // Sorts a copy, so the caller's list keeps its order.
        List<AttributeList> sortedList = new ArrayList<AttributeList>(legs);

        Collections.sort(sortedList, (normalFirst?LegTypeComparator.NORMAL_FIRST:LegTypeComparator.NORMAL_LAST));

        return sortedList;
    }

    /**
     * Splits a trail termination point somewhere on the path into identity parameters, and adds these
     * parameters to the resource parameters.
     *
     * @param  tp the spcbklm to be split
     * @param  id the base parameter name of the CBKLM value
     * @param  resParams the splitted values
     */
    static void splitTpAndAdd(SPCBKLM tp, String id, AttributeList resParams)
    {
        // tp must be non-null.
        resParams.add("Slot"+id, tp.getSlot());
        resParams.add("Port"+id, tp.getPort());
        resParams.add("CBKLM"+id, tp.getCbklm());
    }

    /**
     * Deletes a cross connection.
     *
     * @param victim the cross connection to be deleted
     * @param cascade the boolean value of the DeleteCascade message
     * @param fb status feedback used to notify progress of operation.
     *
     * @return an optional delete-result attribute list
     * @throws MBeanException
     * @throws IllegalArgumentException
     */
    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException
    {
        MBeanContext context     = getContext();
        ManagedResource resource = context.getResource();

        boolean doUnstruct = structureHandler.autoUnstructureEnabled(context);
        List<SPCBKLM> tps  = new ArrayList<SPCBKLM>();

        // get source and protection tp as well legs
        AttributeList atts = getAttributes(victim, new String[] { "A", "Protection", "Legs" });

        // A, Protection and Legs are fetched before any delete, because the tps are needed for
        // unstructuring after the objects are gone.
        List<AttributeList> legs = (List<AttributeList>)atts.getValue("Legs");

        // Legs are deleted in the reverse of creation order, normal legs last, and the xc itself
        // after them.
        List<AttributeList> sortedLegList = createSortedLegList(legs, false);

        // delete the bcleg mbeans
        for (AttributeList leg : sortedLegList)
        {
            MOID legId = (MOID)leg.getValue("Id");
            resource.delete(legId);
        }

        resource.delete(victim);

        // unstructure end points
        if (doUnstruct)
        {
          // Unstructuring runs only after every delete and walks the unsorted list. Null or empty
          // B and Protection points are skipped; A is always included.
          for (AttributeList leg : legs)
          {
              SPCBKLM tpB = (SPCBKLM)leg.getValue("B");

              if (tpB != null && !tpB.isEmpty())
              {
                  tps.add(tpB);
              }
          }

          SPCBKLM tpA          = (SPCBKLM)atts.getValue("A");
          SPCBKLM tpProtection = (SPCBKLM)atts.getValue("Protection");

          tps.add(tpA);
          if (tpProtection != null && !tpProtection.isEmpty())
          {
              tps.add(tpProtection);
          }

          for (SPCBKLM tp : tps)
          {
            structureHandler.unstructureFree(context, tp);
          }
        }
        // No delete-result list is produced.
        return null;
    }

    /**
     * Sets the attributes of the specified object to the specified values.
     *
     * @param moid the object that is to have its attributes set.
     * @param atts the attribute values to set.
     *
     * @return an attribute list with the new values of the set attributes.
     * @throws MBeanException
     */
    @Override
    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException
    {
        MBeanContext context     = getContext();
        ManagedResource mr       = context.getResource();
        ManagementServer ms      = context.getManagementServer();

        // Only Protection, Description, Label and BcType go through the resource. Legs are set
        // separately at the end through the management server.
        AttributeList resParams = new AttributeList();

        List<AttributeList> legs = (List<AttributeList>)atts.getValue("Legs");
        String desc              = (String)atts.getValue("Description");
        String label             = (String)atts.getValue("Label");
        SPCBKLM tpP              = (SPCBKLM)atts.getValue("Protection");
        AxxEnum bcType           = (AxxEnum)atts.getValue("BcType");

        // add protection if required
        if (tpP != null)
            splitTpAndAdd(tpP, "Protection", resParams);
        if (desc != null)
            resParams.add("Description", desc);
        if (label != null)
            resParams.add("Label", label);

        boolean doUnstruct = structureHandler.autoUnstructureEnabled(context);

        // handle the bctype change
        if (bcType != null)
        {
            resParams.add("BcType", bcType);

            // BcType 2 removes every type-3 leg. Any other BcType structures the tps in atts
            // instead.
            if (bcType.value() == 2)
            {
                // get current legs
                List<AttributeList> currentLegs;

                if (legs == null)
                {
                    AttributeList currentAtts = getAttributes(moid, new String[] { "Legs" });

                    currentLegs = (List<AttributeList>)currentAtts.getValue("Legs");
                }
                else
                {
                    // Copied so the removals below leave the caller's list untouched.
                    currentLegs = new ArrayList<AttributeList>(legs);
                }

                // remove all legs of type 3
                for (Iterator<AttributeList> legIter = currentLegs.iterator(); legIter.hasNext();)
                {
                    AttributeList leg = legIter.next();
                    AxxEnum legType   = (AxxEnum)leg.getValue("Type");
                    Integer operation = (Integer)leg.getValue("Operation");
                    MOID legId        = (MOID)leg.getValue("Id");

                    // Operation 1 only drops the leg from the list. Operations 0, 2 and 3 also
                    // remove it on the node and free its B point. Other values keep the leg.
                    switch (legType.value())
                    {
                        case 3:
                            switch (operation.intValue())
                            {
                                case 1:
                                    // only drop the leg from the list
                                    legIter.remove();
                                    break;

                                case 0: // fall through
                                case 2: // fall through
                                case 3:
                                    // invoke to delete the legs from the node
                                    ms.invoke(moid, "removeLeg", new Object[] { legId }, new String[] { MOID.class.getName() });
                                    // unstructure the B end point
                                    if (doUnstruct)
                                        {
                                          SPCBKLM tpB = (SPCBKLM)leg.getValue("B");

                                          if (tpB != null)
                                            {
                                              structureHandler.unstructureFree(context, tpB);
                                            }
                                        }
                                    legIter.remove();
                                    break;

                                default:
                                    break;
                            }

                            break;
                    }
                }

                // Legs read from the node are used only for the removals. Legs is written back
                // only when the caller supplied it.
                if (legs != null)
                {
                    legs = currentLegs;
                }
            }
            else
            {
                // structure any tps that are not already structured
                structureHandler.ensureStructured(context, 68, atts);
            }
        }
        // set attributes except for legs
        mr.setAttributes(moid, resParams);
        // unstructure the protection tp
        if (doUnstruct && tpP != null)
        {
          // Runs after the resource update, whenever a Protection value was given.
          structureHandler.unstructureFree(context, tpP);
        }
        // set the legs
        if (legs != null && !legs.isEmpty())
            ms.setAttribute(moid, new Attribute("Legs", legs));

        // Returns a fresh read with the default columns, not the values that were set.
        return getAttributes(moid, null);
    }

    /**
     * Returns the current values of the attributes of the object identified by id.
     *
     * @param moid the id of the object for which a set of attributes is being retrieved.
     * @param atts the attributes to be retrieved.
     *
     * @return the values of the requested attributes.
     * @throws OperationException if an unsuccessful operation occurs.
     */
    @Override
    public AttributeList getAttributes(MOID moid, String[] atts) throws OperationException
    {
        MBeanContext context = getContext();
        ManagementServer ms = context.getManagementServer();

        AttributeList rc;
        // select may be the caller's array. SncpStatus entries are renamed to Sncp in place and
        // renamed back after the read.
        String[] select = atts;
        if (select == null) {
        	select = super.getDefaultSelectColumns();
        } 
        //Select sncp from actual object if the sncp status is selected
        for (int i = 0; i < select.length; i++)
        {
        	if("SncpStatus".equals(select[i]))
        	{
        		select[i] = "Sncp";
        	}
        }
        try
        {
            rc = ms.getAttributes(moid, select);
        }
        catch (InstanceNotFoundException infe)
        {
            // create the mbean if it does not exist yet and try again
            try
            {
                // A missing MBean is created once and the read retried. A second failure becomes
                // OperationException.
                ms.create(moid, null, null);

                rc = ms.getAttributes(moid, select);
            }
            catch (MBeanException e)
            {
                throw new OperationException(e.getMessage(), e);
            }
        }
        catch (MBeanException e)
        {
            throw new OperationException(e.getMessage(), e);
        }
        
        //Rename back for closure
        for (int i = 0; i < select.length; i++)
        {
            if(select[i].equals("Sncp"))
            {
            	select[i] = "SncpStatus";
            }
        }
        
        // Adds the sncp status to the result, as query does.
        sncpClosure.execute(rc);
        
        return rc;
    }

}
