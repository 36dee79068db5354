/*
 * Keeps a parent's containment children in step with the network element. queryChildren reads the
 * children stored in the relation DB and asks the NE for its current children through queryFromNE.
 * It then deletes stored children the NE no longer reports, creates and relates the new ones, and
 * reads the DB again. Subclasses supply, per parent class, a list of child class names and a list
 * of index-table mappings that are paired by position. reloadNeeded returns true here, so every
 * call resynchronises unless a subclass overrides it.
 */
package no.dravivio.im.AXXEDGE;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.TableUtil;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.RelationResult;

/** Abstract class that may be used when implementing Loaders that needs to synchronize
 * their containment query results with the information from the NE.
 * <p>
 * When queryChildren is called and a reload is needed, this loader
 * performs a query from the NE to find the "real" contents of the target MBean,
 * and compares this with the contents from the relationDB. Obsolete children are
 * deleted along with their relations, and new children are created and related.
 */
public abstract class AbstractSynchLoader extends Loader {
	
	private static Logger log = Logger.getLogger();

	public abstract String[] getChildrenMapping(String aClassname);
	public abstract MOIDList queryMBeans(QueryPath qPath);
	public abstract String[] getChildrenClasses(String aClassname);
	
	public MOIDList queryChildren(MOID aParent) {
	  MOIDList relationChildrenList = getChildren(aParent);
	  if (reloadNeeded(aParent, relationChildrenList)) {
		  try {
			  MOID[] relationChildren = relationChildrenList.toMOIDArray();
			  // If queryFromNE throws RemoteException, nothing has been deleted or created yet, so
			  // the catch below returns the stored list unchanged.
			  MOID[] neChildren = queryFromNE(aParent).toMOIDArray();
			  MOID[] toDelete = TableUtil.getObsoleteEntries(relationChildren,neChildren);
			  MOID[] toCreate = TableUtil.getNewEntries(relationChildren,neChildren);
	
			  deleteAndRemoveRelations(aParent,toDelete);
			  createAndAddRelations(aParent,toCreate); // also add to relations db
			  // Reading again picks up the instances createChild made or reused, instead of
			  // trusting the computed toCreate array.
			  return getChildren(aParent); // Gets them again from the DB			  
		  } catch (RemoteException re) {
			  if (log.isDebugEnabled()) log.debug("queryChildren",re);
		  }
	  }
	  return relationChildrenList;
	}

	protected boolean reloadNeeded(MOID parent, MOIDList relationChildrenList) {
		return true;
	}

	public MOIDList queryFromNE(MOID aParent) {
	  String[] childClasses = getChildrenClasses(aParent.getClassname());
	  MOIDList holder = new MOIDList();
	  // Indexed with the same i as childClasses, so this array must be at least as long as
	  // childClasses.
	  String[] childMappings = getChildrenMapping(aParent.getClassname());
	  try {
		  for (int i = 0; i < childClasses.length; i++) {
			  SnmpTable indexTable = ((SnmpResource)resource).getAdapter().getIndexTable(childMappings[i],null);
			  if (indexTable != null && indexTable.getRowCount() > 0) {
			  	  MOID[] allObjects = new MOID[indexTable.getRowCount()];
			  	  for (int row = 0; row < indexTable.getRowCount(); row++) {
			  	  	  String vlanIfIndex = (String)indexTable.getValueAt(row,0);
			  	  	  // The instance ID is the mapping, a colon and the row's first-column value;
			  	  	  // for example, mapping "wan" with value "3" gives "wan:3". Column 0 is cast
			  	  	  // to String.
			  	  	  allObjects[row] = new MOID(childClasses[i],childMappings[i]+":"+vlanIfIndex,resource.getRID());
			  	  }
			      holder.add(allObjects);
			  }
		  }
	  } catch (RemoteException re) {
		  if (log.isDebugEnabled()) log.debug("queryFromNE",re);
		  // Rethrown without a throws clause, so RemoteException is unchecked; queryChildren
		  // catches it and falls back to the stored children.
		  throw re;
	  }
	  return holder;
	}

	public void deleteAndRemoveRelations(MOID parent, MOID[] deadChildren) {
		for (int i = 0; i < deadChildren.length; i++) {
			MOID item = deadChildren[i];
			try {
				resource.getContainerDB().delete(item);
				// Finds every "AXXRelation" that references the deleted item, and each one is
				// removed. A failure on one child is logged, and the loop goes on with the next
				// child.
				RelationResult[] rresults = resource.getRelationDB().getReferencedMBeans("AXXRelation","*",item,"*","*");
				for (int r=0; r < rresults.length; r++) {
					resource.getRelationDB().removeRelation(rresults[r].getRelationId());
				}
			} catch (Exception ex) {
				log.error("Unable to delete "+ item,ex);
			}
		}
	}

	public void createAndAddRelations(MOID parent, MOID[] newChildren) {
		for (int i = 0; i < newChildren.length; i++) {
			// A null result means creation failed, and no relation is added for that child.
			MOID child = createChild(newChildren[i]);
			if (child != null) {
				try {
					addRelation(parent,child);
				} catch (Exception ex) {
					log.error("Problems adding relation",ex);
				}
			}
		}
	}

	public MOID createChild(MOID child) {
		try {
	  		MOID childInstance = null;
			try {
		  		childInstance = resource.getContainerDB().create(child).getId();
		  	} catch (InstanceAlreadyExistsException e) {
			  	MOIDList m = resource.getContainerDB().find(child, (QueryExp)null);
				if (m.size() > 0) {
			  		childInstance = m.getMOID(0);
			  	}    
		  	}
		    return childInstance;
		} catch (Exception ex) {
			log.error("createChildren",ex);
			return null;
		}    
	}

	/**
	 * Returns the first entry in list whose class name equals cn, or null if cn is null or nothing
	 * matches. list must not be null.
	 */
	public MOID getAnyInstanceOfClass(String cn,MOIDList list) {
		MOID retval = null;	
		if (cn != null) {
			for (int i=0; i < list.size() && retval == null;i++) {
				if (cn.equals(list.getMOID(i).getClassname())) {				
					retval = list.getMOID(i);
				}
			}
		}
		return retval;
	}

}
