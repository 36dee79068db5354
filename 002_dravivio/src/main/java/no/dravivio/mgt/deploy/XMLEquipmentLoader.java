/*
 * Builds the managed-object tree for one piece of equipment from the equipment's container under
 * the "loader" config type. load first registers the container's instance loaders. It then
 * resolves a root, either from a definition in the container or from an existing bean of the root
 * class. Only after that does it register relation loaders, run auto-init queries, create each
 * defined MBean, link the beans with parent/child relations and install loaders named by class.
 * createMBean fills oid-keyed maps that createRelation then reads, so every bean is attempted
 * before any relation is made.
 */
package no.dravivio.mgt.deploy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.ValParser;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ResourceLocator;
import no.dravivio.mgt.deploy.EqConfigContainer.MoidDef;
import no.dravivio.mgt.deploy.EqConfigContainer.Param;
import no.dravivio.mgt.deploy.EqConfigContainer.RelDef;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.RelationService;

public class XMLEquipmentLoader extends DefaultBaseService implements EquipmentLoader{

	static Logger cat = Logger.getLogger();
	
	private ManagementServer server; 
	private RelationService relationService;
	private ConfigManager confMgr;
	/**
	 * Type manager for the "loader" config type; load asks it for the container of an equipment
	 * id.
	 */
	private ConfigTypeManager eqloaderTypeMgr;
	
	/**
	 * Services are wired either by the three-argument constructor or by init; load runs init with
	 * default names when neither has run.
	 */
	public XMLEquipmentLoader() {
		super();
	}
	
	public XMLEquipmentLoader(ManagementServer server, RelationService relationService, ConfigManager confMgr) {
		this.server = server;
		this.relationService = relationService;
		this.confMgr = confMgr;
		eqloaderTypeMgr = confMgr.getTypeManager("loader");
	}
	
	/**
	 * Each collaborator is looked up in the ServiceLocator under a name read from properties,
	 * defaulting to the property key itself. For example, an empty Properties looks up
	 * "ManagementServer", "RelationService" and "ConfigManager". The type manager is fetched last
	 * because it comes from the looked-up ConfigManager.
	 */
	public void init(Properties properties) {
		super.init(properties);
		ServiceLocator locator = ServiceLocator.getInstance();
		String serverName = properties.getProperty("ManagementServer", "ManagementServer");
		server = (ManagementServer) locator.lookup(serverName, true);
		String relServiceName = properties.getProperty("RelationService", "RelationService");
		relationService = (RelationService) locator.lookup(relServiceName, true);
		String confMgrName = properties.getProperty("ConfigManager", "ConfigManager");
		confMgr = (ConfigManager) locator.lookup(confMgrName, true);
		eqloaderTypeMgr = confMgr.getTypeManager("loader");
	}

	/**
	 * Returns the root MOID, or null in three cases: the container is missing, no root can be
	 * resolved, or the root defined in the container was not created. A single bean or relation
	 * that fails is logged and does not stop the load.
	 */
	public MOID load(RID rid, String eqId) {
		if (server == null) {
			init(new Properties());
			if (cat.isDebugEnabled()) {
				cat.debug("load invoked before init, forcing default init!!!");
			}
		}
		/*
		 * The following algorithm is used: (in pseudo code...)
		 * Get the config container, holding all the info needed.
		 * Create a map cont moid -> created moid
		 *
		 * for each object in cont create a moid.
		 * 		Optionally check features in exbeans and continue if not enabled
		 * 		Create the mbean and add to map cont -> created
		 *      On failure, add cont -> moid
		 * for each relation in cont
		 *		Find parentbean, childbean in moidmap - remember to look among the created beans!
		 * 		Find relation id, create relation
		 *
		 */
		MOID rootMOID = null;

		EqConfigContainer cont = (EqConfigContainer) eqloaderTypeMgr.getContainer(eqId,true);
		if (cont != null) {
	
			ServiceLocator locator = ServiceLocator.getInstance();
			ResourceLocator resourceLocator = ((ResourceLocator) locator.lookup("ResourceLocator", true));
			// The RID leads through the ResourceLocator service to its MBean container and then to
			// the managed resource whose loader managers and queries the rest of load uses.
			MBeanContainer mops = (MBeanContainer) resourceLocator.getResource(rid);
			AbstractManagedResource r = (AbstractManagedResource) mops.getMResource(rid);
	

			// Instance loaders are registered even when the root stays unresolved; relation
			// loaders and everything after them are not.
			Iterator<InstanceDef> iter = cont.getInstanceLoaders();
			while(iter.hasNext()) {
				InstanceDef instanceDef = iter.next();
				r.getSynchLoaderManager().registerInstanceLoader(instanceDef);
			}
					
			
			boolean root_resolved = false;
			String rootOid = cont.getRootOid();
			// A root defined in the container counts as resolved, but its MOID is known only after
			// the creation loop. Otherwise the first existing bean of the root class on this RID
			// is used, e.g. a query returning two beans yields the one at index 0.
			MoidDef rootDef = (MoidDef) cont.get(rootOid);
			root_resolved = (rootDef != null);
			if(!root_resolved) {
				String rootclass = cont.getRootClass();
				if(rootclass != null) {
					MOIDList root_query_result = r.queryMBeans(new MOID(rootclass,null,rid));
					root_resolved = (root_query_result.size() > 0);
					if(root_resolved) rootMOID = root_query_result.getMOID(0);
				}
			}
			
			if(root_resolved) {
				
				Iterator<RelationDef> rel_iter = cont.getRelationLoaders();
				while(rel_iter.hasNext()) {
					RelationDef relationDef = rel_iter.next();
					r.getSynchLoaderManager().registerRelationLoader(relationDef);
				}
				
						
				Iterator<InstanceDef> ins_iter = cont.getInstanceLoaders();
				while(ins_iter.hasNext()) {
					InstanceDef instanceDef = ins_iter.next();
					// Each auto-init loader gets a class-wide query on this resource; the returned
					// list is not used.
					if(instanceDef.getAutoInit()==true) {
						MOID init_moid =new MOID(instanceDef.getClassName(),null,r.getRID());
						r.queryMBeans(init_moid);
					}
				}	
				
				
				// moidMap holds oids whose bean now exists, whether newly created or already
				// present. disabledMoidMap holds oids whose bean was not created, because no
				// feature was enabled or because creation failed, keyed to the MOID that was
				// attempted.
				Map<String, MOID> moidMap = new HashMap<String, MOID>();
				Map<String, MOID> disabledMoidMap = new HashMap<String, MOID>();
				Iterator moidDefs = cont.iterator();
				while (moidDefs.hasNext()) {
					MoidDef def = (MoidDef) moidDefs.next();
					String oid  = def.oid;
					MOID toCreate = def.createMOID(rid);
					MOID created = createMBean(toCreate, def);
					if (created != null) {
						moidMap.put(oid, created);
					} else {
						disabledMoidMap.put(oid, toCreate);
					}
				}

				if(rootMOID == null) rootMOID = moidMap.get(rootOid); // Root moid was not found before scan, found in scan.

				/*
				 * Loop over all relations and create them.
				 */
				Iterator<RelDef> relations = cont.relations();
				// Relations are made only after every bean has been attempted, so both ends can be
				// found by oid whatever the definition order.
				while (relations.hasNext()) {
					RelDef def = relations.next();
					createRelation(def, moidMap, disabledMoidMap);
				}

				// Register old-style synch loaders by class name.
				Iterator<String> old_loaders_iter = cont.getOldSynchLoaders();
				while(old_loaders_iter.hasNext()) {
					String next_old_loader = old_loaders_iter.next();
					try {
						// Each loader is built by class name through its no-argument constructor;
						// a failure is logged and the remaining classes are still tried.
						Loader loader = (Loader) Class.forName(next_old_loader).newInstance();
						r.getLoaderManager().addLoader(loader);
					}catch(Exception ex) {
						cat.error("Unable to register synch loader:"+next_old_loader, ex);
					}
				}				
			}else{
				cat.debug("Root oid/class is not defined");
			}
			
		} else {
			cat.error("Failed to find equipment loader configuration for " + eqId);
		}
		return rootMOID;
	}
	
	/**
	 * Returns the new or already existing MOID, or null when the bean is skipped or creation
	 * fails. A non-null feature collection allows creation only if the server reports at least one
	 * listed feature enabled for this MOID, so an empty collection always skips the bean.
	 */
	private final MOID createMBean(MOID toCreate, MoidDef def) {
		MOID created = null;
		Collection<String> features = def.features;
		List<Param> paramList = def.params;
		boolean shouldCreate = true;
		if (features != null) {
			shouldCreate = false;
			Iterator<String> keys = features.iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (server.isEnabled(toCreate, key)) {
					// should only create if one feature is enabled
					shouldCreate = true;
					break;
				}
			}
			features = null;
		}
		if (shouldCreate) {
			Object[] params = null;
			String[] signature = null;
			// Each parameter string is parsed into its declared type, and that type name fills the
			// same slot of the signature; with no param list both arrays stay null.
			if (paramList != null) {
				params = new Object[paramList.size()];
				signature = new String[paramList.size()];
				for (int i = 0; i < paramList.size(); i++) {
					Param par = paramList.get(i);
					params[i] = ValParser.parse(par.value, par.type);
					signature[i] = par.type;		
				}
			}
			try {
				created = server.create(toCreate, params, signature);
			} catch (InstanceAlreadyExistsException ex) {
				created = ex.getMoid();
				if (cat.isDebugEnabled()){
					cat.debug("The moid already exists: " + toCreate);
				}
			} catch (OperationException e) {
				cat.error("Error creating " + toCreate, e);

			} catch (MBeanException e) {
				cat.error("Error creating " + toCreate, e);

			} catch (Throwable t) {
				cat.error("Error creating " + toCreate, t);
			}
		}
		return created;
	}

	/**
	 * Skips, at debug level, a relation when either end is in the disabled map, and logs an error
	 * when either end is absent from the created map. The relation id joins parent oid, child oid
	 * and the resource id, e.g. "shelf", "card1" and id 7 give "shelfcard17". An
	 * InvalidRelationIdException is taken to mean the relation already exists.
	 */
	private final void createRelation(RelDef def, Map<String, MOID> moidMap, Map<String, MOID> disabledMoids) {
		String reltype = def.reltype;
		String parentOid = def.parentOid;
		String childOid = def.childOid;
 		if (!disabledMoids.containsKey(parentOid) && !disabledMoids.containsKey(childOid)) { // Relation can be disabled
			MOID parent = moidMap.get(parentOid);
			MOID child = moidMap.get(childOid);
			if (parent != null && child != null) {
				RID rid = parent.getResourceId();
				String relId = parentOid + childOid + rid.getId();
				try {
					relationService.createRelation(relId, reltype, "parent", parent, "child", child);
				} catch (InvalidRelationIdException ex) {
					if(cat.isDebugEnabled())
						cat.debug("Relation already created: "+relId);
				} catch (Exception ex) {
					cat.error("Caught " + ex.getClass().getName() + ":" + ex.getMessage(), ex);
				}
			} else {
				cat.error("Cannot create relation " + parentOid + "-" + childOid + " beans missing");
			}
		} else {
			if (cat.isDebugEnabled()) {
				cat.debug("Cannot create relation " + parentOid + "-" + childOid + ", one of them are disabled");
			}
		}
				
	}

}
