/*
 * Keeps the relations between a slot and its child instances in step with the network element.
 * handleAttributesHook reads the child class names once from the ChildClasses attribute.
 * readFromNE queries each of those classes under the slot, then filters the result by the slot's
 * ExpectedModule value; each filter builds a set of accepted index strings. createMissingRelations
 * then adds relations for the children that were found and removes relations whose child is no
 * longer found.
 */
package no.dravivio.im.AXXEDGE.slot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.db.DBErrorException;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericRelationLoader;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.RelationNotFoundException;

public class SlotPortRelationLoader extends GenericRelationLoader implements IMC {

	private static final Logger log = Logger.getLogger();
    /**
     * Trimmed child class names; null until handleAttributesHook has split the attribute, and
     * while null readFromNE queries no class.
     */
    private String[] ccs = null;


    /**
     * The superclass hook runs first; a failure while reading ChildClasses leaves ccs at its
     * earlier value and is only logged.
     */
    protected void handleAttributesHook()
    {
		super.handleAttributesHook();
        try
        {
            String cc_str = (String) getAttributes().getValue("ChildClasses");
            // Splits on commas and trims each name, so "A, B" yields "A" and "B"; a null or
            // non-String attribute ends in the catch below.
            ccs = cc_str.split("\\,");
            for (int i = 0; i < ccs.length; i++)
            {
                ccs[i] = ccs[i].trim();
            }
        }
        catch (Throwable t)
        {
            log.error("Unable to init relation loader.",t);
        }
    }

    /**
     * Queries the child instances of all configured child classes for the
     * slot and keeps only those valid for the expected module.
     *
     * @param  fci
     * @param  qp_elems
     * @return
     */
    protected MOIDList readFromNE(MOID fci, QueryPathElement[] qp_elems)
    {

    	MOIDList rc = new MOIDList();

    	// With no child classes nothing is queried, but the module filter below still runs on the
    	// empty list.
    	if (ccs != null)
    	{
    		for (int i = 0; i < ccs.length; i++)
    		{
    			QueryPathElement[] qp_elems1 = new QueryPathElement[1];
    			QueryPathElement qp1 = new QueryPathElement();
    			// One query per child class: a MOID with no object id for the class in this
    			// resource, given the slot as context by createContextFilter.
    			MOID query_moid = new MOID(ccs[i],null,getRID());
    			qp1.setElementMOID(query_moid);
    			createContextFilter(fci,qp1);
    			qp_elems1[0] = qp1;
    			MOIDList sub_query = getManagedResource().queryMBeans(new QueryPath(qp_elems1));
    			rc.add(sub_query);
    		}
    	}

		int module_id = resolveModuleId(fci);
		rc = removeInvalidInstances(fci,module_id,rc);

		return rc;
	}

   /**
     * Creates relations for new instances and removes relations to
     * instances that no longer exist.
     *
     * @param  fc
     * @param  ne_instances
     * @param  rel_instances
     */
    protected void createMissingRelations(MOID fc, MOIDList ne_instances,
                                          MOIDList rel_instances)
    {
        //create missing relations
        Iterator iter = ne_instances.iterator();
        // Relations are created only for children that are not yet related; a failed creation is
        // logged and the loop goes on.
        while (iter.hasNext())
        {
            MOID next = (MOID) iter.next();
            if (!rel_instances.contains(next))
            {
                try
                {
                    createRelation(fc, next);
                }
                catch (InvalidRelationIdException irid) 
                { 
                	log.error("createMissingRelations",irid);
                }
            }
		}

        //delete irrelevant relations
        Iterator iter1 = rel_instances.iterator();
        // Removes relations whose child is absent from the network element list, rebuilding each
        // relation id from slot and child with createRelationId; database and not-found errors are
        // only logged.
        while (iter1.hasNext())
        {
            MOID next = (MOID) iter1.next();
            if (!ne_instances.contains(next))
            {
                try
                {
					String relId = createRelationId(fc,next);
                  	getManagedResource().getRelationDB().removeRelation(relId);
                }
                catch (DBErrorException dbee)
                {
                	log.error("createMissingRelations",dbee);
                }
                catch (RelationNotFoundException rnfe)
                {
                	log.error("createMissingRelations",rnfe);
                }
            }
        }
    }
    

    /**
     * Returns ExpectedModule as an int, or 0 when it is null or reading it throws, a non-Integer
     * value included; 0 selects no filter.
     */
    private int resolveModuleId(MOID slot)
    {
		try
		{
			Integer rc = (Integer) getManagedResource().getAttribute(slot,"ExpectedModule");
			if (rc == null)
			{
				return 0;
			}
			return rc;
		}
		catch (Exception ex)
		{
			return 0;
		}
    }
    
	/**
	 * Module ids 19, 20, 26, 27 and 29 have their own filter; any other id, including the 0 from
	 * resolveModuleId, returns childs unfiltered.
	 */
	private MOIDList removeInvalidInstances(MOID slot, int module_id, MOIDList childs)
    {
    	switch (module_id)
    	{
    		case 19: return removeInvalidInstances_2xGE_SMAP(slot,childs);
    		case 20: return removeInvalidInstances_8xFE_SMAP(slot,childs);
    		case 26: return removeInvalidInstances_CONNECT_4xFE_L1_SMAP(slot,childs);
    		case 27: return removeInvalidInstances_CONNECT_4xFE_SMAP(slot,childs);
    		case 29: return removeInvalidInstances_CONNECT_1xGE_L1_SMAP(slot,childs);
			default   :	return childs;
		}
    }
    
    /**
     * Accepts the slot's own index plus sixteen suffixes picked by the MapperConfig Mode: Mode 14
     * and Mode 16 each have their own table, and any other value, null included, gives .1 to .16.
     */
    private MOIDList removeInvalidInstances_8xFE_SMAP(MOID slot, MOIDList childs)
    {
    	// The mapper mode decides which child indexes are valid.
    	MOID mc = new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig",slot.getObjectId().getId(),slot.getResourceId()); 
		Integer wanx_cnt = (Integer)getManagedResource().getAttribute(mc,"Mode");
    	
    	String[] footprint = new String[] { "", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9", ".10", ".11", ".12", ".13", ".14", ".15", ".16" }; // default
    	
    	if (wanx_cnt != null && wanx_cnt.intValue() == 14)
    	{
    		footprint = new String[] { "", ".1", ".2", ".9", ".10", ".11", ".12", ".13", ".14", ".15", ".16", ".19", ".20", ".21", ".22", ".23", ".24" }; 
    	}
    	else if (wanx_cnt != null && wanx_cnt.intValue() == 16)
    	{
    		footprint = new String[] { "", ".9", ".10", ".11", ".12", ".13", ".14", ".15", ".16", ".17", ".18", ".19", ".20", ".21", ".22", ".23", ".24" };
    	}
    	
    	Map accept = new HashMap();
    	
    	// Keys are the slot's index part joined with each suffix, so slot index "3" with the
    	// default table accepts "3", "3.1" up to "3.16".
    	String slot_idx = MOIDUtil.getIndexPart(slot);
    	for (int i = 0; i < footprint.length; i++)
    	{
    		accept.put(slot_idx + footprint[i],"");
    	}

		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		while (iter.hasNext())
        {
            MOID next = (MOID) iter.next();
            // A child is kept only when its index part equals an accepted key exactly.
            if (accept.containsKey(MOIDUtil.getIndexPart(next)))
            {
            	rc.add(next);
            }
        }
    	return rc;
    }
    
    /**
     * Accepts the slot index with .1 and .2, plus .3 only when MapperConfig Mode is 1 and the LANX
     * with object id slot id + ".1" has Layer 2; a null Mode or Layer keeps three keys.
     */
    private MOIDList removeInvalidInstances_2xGE_SMAP(MOID slot, MOIDList childs)
    {
    	// In mode 1 a layer 2 LANX 1 adds a third child index.
    	MOID mc = new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig",slot.getObjectId().getId(),slot.getResourceId()); 
		Integer lanx_cnt = (Integer)getManagedResource().getAttribute(mc,"Mode");
    	
    	String[] footprint = new String[] { "", ".1", ".2" };
    	
    	if (lanx_cnt != null && lanx_cnt.intValue() == 1)
    	{
    		String lanx1_oid = slot.getObjectId().getId() + ".1";
    		MOID lanx1 = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX",lanx1_oid,slot.getResourceId());
    		Integer lanx1_layer = (Integer)getManagedResource().getAttribute(lanx1,"Layer");
    		
    		if (lanx1_layer != null && lanx1_layer.intValue() == 2)
    		{
    			footprint = new String[] { "", ".1", ".2", ".3" }; 
    		}
    	}

    	Map accept = new HashMap();
    	
    	String slot_idx = MOIDUtil.getIndexPart(slot);
    	for (int i = 0; i < footprint.length; i++)
    	{
    		accept.put(slot_idx + footprint[i],"");
    	}

		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		while (iter.hasNext())
        {
            MOID next = (MOID) iter.next();
            if (accept.containsKey(MOIDUtil.getIndexPart(next)))
            {
            	rc.add(next);
            }
        }
    	return rc;
    }

	/**
	 * Starts from .1 to .4 without the slot's own index, then checks the LANX objects with object
	 * ids slot id + ".1" to ".4"; each one at Layer 2 adds suffix i + 4, so Layer 2 on LANX 1 and
	 * 3 adds .5 and .7.
	 */
	private MOIDList removeInvalidInstances_CONNECT_4xFE_SMAP(MOID slot, MOIDList childs)
	{
    	// Each layer 2 LANX i adds the child index i + 4.
		ArrayList holder = new ArrayList();
		holder.add(".1");
		holder.add(".2");
		holder.add(".3");
		holder.add(".4");
		
		for (int i = 1; i <= 4; i++)
		{
			String lanx_oid = slot.getObjectId().getId() + "." + i;
			MOID lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX",lanx_oid,slot.getResourceId());
    		Integer lanx_layer = (Integer)getManagedResource().getAttribute(lanx,"Layer");
    		
    		if (lanx_layer != null && lanx_layer.intValue() == 2)
    		{
    			holder.add("." + (i + 4));
    		}
		}
    	
		String[] footprint = new String[holder.size()];
		footprint = (String[]) holder.toArray(footprint);
		
    	Map accept = new HashMap();

    	String slot_idx = MOIDUtil.getIndexPart(slot);
    	for (int i = 0; i < footprint.length; i++)
    	{
    		accept.put(slot_idx + footprint[i],"");
    	}

		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		while (iter.hasNext())
        {
            MOID next = (MOID) iter.next();
            if (accept.containsKey(MOIDUtil.getIndexPart(next)))
            {
            	rc.add(next);
            }
        }
    	return rc;
	}
	
    /**
     * Fixed filter that accepts only slot index plus .1 to .4; the bare slot index is not
     * accepted.
     */
    private MOIDList removeInvalidInstances_CONNECT_4xFE_L1_SMAP(MOID slot, MOIDList childs)
	{
		String[] footprint = new String[] { ".1", ".2", ".3", ".4" }; 
		
    	Map accept = new HashMap();

    	String slot_idx = MOIDUtil.getIndexPart(slot);
    	for (int i = 0; i < footprint.length; i++)
    	{
    		accept.put(slot_idx + footprint[i],"");
    	}

		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		while (iter.hasNext())
        {
            MOID next = (MOID) iter.next();
            if (accept.containsKey(MOIDUtil.getIndexPart(next)))
            {
            	rc.add(next);
            }
        }
    	return rc;
	}

    /**
     * Fixed filter that accepts only slot index plus .1.
     */
    private MOIDList removeInvalidInstances_CONNECT_1xGE_L1_SMAP(MOID slot, MOIDList childs)
	{
		String[] footprint = new String[] { ".1" }; 
		
    	Map accept = new HashMap();

    	String slot_idx = MOIDUtil.getIndexPart(slot);
    	for (int i = 0; i < footprint.length; i++)
    	{
    		accept.put(slot_idx + footprint[i],"");
    	}

		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		while (iter.hasNext())
        {
            MOID next = (MOID) iter.next();
            if (accept.containsKey(MOIDUtil.getIndexPart(next)))
            {
            	rc.add(next);
            }
        }
    	return rc;
	}
}
