package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.im.tech.TechLookup;
import no.dravivio.im.tech.shelf.PortMBean;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericRelationLoader;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

public class WANXVCGroupRelationLoader extends GenericRelationLoader{

	/**
	 * Overridden to allow relation creation to be deligated. These
	 * relations cannot be automated since two different instance
	 * and relation handling is required depending on expected_module.
	 */
	public MOIDList queryMBeans(QueryPath qp) {
		
		
		MOIDList res = null;
		
		MOID fci = qp.getQueryPathElements()[0].getElementMOID();
		// The expected mode comes from the slot number at index 1 of the first path element. A
		// null value fails on the cast and unboxing.
		int expMod = ((Integer) TechLookup.getSlot(
			MOIDUtil.parseIntIndexAt(fci, 1),
			fci.getResourceId()
		).getExpectedMode().getValue()).intValue();
		
		// Only module 27 uses local handling. Every other module uses the generic loader.
		switch(expMod) {
			case 27:
				res = this.localQueryMBeans(qp);
				break;
			default:
				res = super.queryMBeans(qp);
				break;
		}
		return res;
	}

	/** 
	 * Implements the WANX/WANXVCG functionality.
	 * A WANX instance whose LANX port is in layer one shall have no
	 * children; otherwise the relations are loaded normally.
	 * Used for SMAP modules only - WANX instances MUST be of type WANX
	 */ 
	private MOIDList localQueryMBeans(QueryPath qp) {
	
		MOID fci = qp.getQueryPathElements()[0].getElementMOID();
		
		// The L1 check comes before any NE read, so stale relations are removed as soon as the
		// port is layer 1.
		if(
			this.lanxIsL1(fci)
		) {
				// Must delete possible old relations due to port type swap
				this.removeChildRelation(fci);
				// Terminate with empty list since mux is L1
				return new MOIDList();
		}

		// Create query path
		QueryPathElement qp_elems[] = new QueryPathElement[1];
		QueryPathElement qp1 = new QueryPathElement();
		MOID query_moid = new MOID(this.getToClass(), null, this.getRID());
		qp1.setElementMOID(query_moid);
		this.createContextFilter(fci, qp1);
		qp_elems[0] = qp1;

		// Read instances from NE
		MOIDList ne_instances = this.readFromNE(fci, qp_elems);
		// Read currently existing relations
		MOIDList rel_instances = this.readFromDB(fci);

		// Add missing instances
		this.createMissingRelations(fci, ne_instances, rel_instances);

		// Return the current children
		return this.getChildren(fci);
	}
	
	private boolean lanxIsL1(MOID fc) {
		// Defaults to layer 1 when the port is not found or a lookup fails, so an unknown state
		// yields no children.
		boolean res = true;
		try{
			// The LANX port is the WANX index minus 4, matching the i+4 suffix used by the
			// instance loader. For example, WANX .6 maps to LANX 2.
			PortMBean p = TechLookup.getPort(
				MOIDUtil.parseIntIndexAt(fc, 1),
				MOIDUtil.parseIntIndexAt(fc, 2) - 4,
				fc.getResourceId()
			);

			if(p != null) {
				int layer = ((Integer) this.getManagedResource().getAttribute(
					p.getId(),
					"Layer"
				)).intValue();
				
				res = layer == 1;
			}
		}catch(RemoteException re){
			res = true;
		}catch(OperationException e) {
			res = true;
		}
		
		return res;
	}
	
	/**
	 * Removes own relations from DB. Used when other port type than
	 * mux is set.
	 * 
	 * @param topMoid FindContextInstanceMoid for use in relation querying
	 */
	private void removeChildRelation(MOID topMoid) {
		try {
			// Find an exisiting relation with the current From MOID
			RelationResult[] results = this.managedResource.getRelationDB().getReferencedMBeans(
				getRelationType(),
				getFromRole(),
				topMoid,
				getToRole(),
				getToClass()
			);

			if (results != null && results.length>0) {
				// Loop through all own relations
				for (int i=0; i<results.length; i++) {
					// Every relation found is removed. A RelationNotFoundException stops the loop
					// and is ignored.
					this.managedResource.getRelationDB().removeRelation(results[i].getRelationId());
				}
			}
		}catch (RelationNotFoundException rnfEx) {
		}
	}

}
