/*
 * Answers a relation query for an SDH port by syncing its link to an MSP object. It reads the
 * port's MSP attribute. A real MOID adds the missing relation, a null MOID removes an existing MSP
 * relation, and the port's children are then returned.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.db.DBErrorException;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericRelationLoader;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

public class SDHMSPRelationLoader extends GenericRelationLoader
{
	private static Logger log = Logger.getLogger();
	
	@Override
	public MOIDList queryMBeans(QueryPath queryPath) 
	{
        MOID sDHPort = queryPath.getQueryPathElements()[0].getElementMOID();
        MOID msp = null;
        
        try
        {
            // The port is taken from the first query path element.
            msp = (MOID)getManagedResource().getAttribute(sDHPort,"MSP");
        }
        catch (SystemException sE)
        {
            // After a failure, msp stays null, so neither branch runs and only getChildren is
            // returned.
            log.error("There was a problem retriving the SDHPort's msProtectionGroup attribute",sE);
        }
            
        
        if(msp != null)
        	if(!msp.isNull()){
	            MOIDList ne_instances = new MOIDList();
	            ne_instances.add(msp);
	            // createMissingRelations compares the single MSP against the relations already
	            // stored.
	            MOIDList rel_instances = readFromDB(sDHPort);
	            createMissingRelations(sDHPort, ne_instances, rel_instances);
            
        	}
        	else
        	{
        		try {
        			RelationResult[] relation =getRelationDB().getReferencedMBeans("*", "*", sDHPort, "*","no.dravivio.im.AXXEDGE.sdh.MSP");
        			// Only the first matching relation is removed.
        			if(relation.length>0)
        				getRelationDB().removeRelation(relation[0].getRelationId());
				} catch (DBErrorException e) {
					e.printStackTrace();
				} catch (RelationNotFoundException e) {
					e.printStackTrace();
				}
        		
        	}
        return getChildren(sDHPort);
        }
}
