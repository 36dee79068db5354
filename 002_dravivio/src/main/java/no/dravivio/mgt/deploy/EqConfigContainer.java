/*
 * Reads equipment configuration into a container and answers queries over it. It holds
 * managed-object definitions, relations, a root oid and class, and relation and instance loader
 * definitions. Containers returned by getIncluded act as parents: the root class and both loader
 * maps fall back to them or merge from them lazily, on the first read after ensureInitialized
 * returns true. Two flags make each merge run once, and clear resets everything, flags included,
 * so the next read merges again.
 */
package no.dravivio.mgt.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * Every container returned by getIncluded is cast to this class, so including a container of any
 * other type fails with a ClassCastException on the first inherited lookup.
 */
public class EqConfigContainer extends ConfigContainerImpl {
	
	private String rootOid;
	private String rootClass;
	/**
	 * Relations in insertion order; duplicates are kept and nothing is merged from included
	 * containers.
	 */
	private List<RelDef> rels = new ArrayList<RelDef>();
	private List<String> loaders = new ArrayList<String>();
	/**
	 * Keyed by getRelationDefId. Local entries win over inherited ones because the merge only
	 * fills ids that are absent.
	 */
	private Hashtable<String, RelationDef> relationLoaders = new Hashtable<String, RelationDef>();
	/**
	 * Keyed by the bean class name, with the same local-first rule as relationLoaders.
	 */
	private Hashtable<String, InstanceDef> instanceLoaders = new Hashtable<String, InstanceDef>();
	/**
	 * Set only once the parent merge has actually run; while it is false, every read retries the
	 * merge.
	 */
	private boolean relationLoadersInited = false;
	private boolean instanceLoadersInited = false;

	public String getRootOid() {
		ensureInitialized();
		return rootOid;
	}

	public void setRootOid(String oid) {
		rootOid = oid;
	}

	/**
	 * A local value wins. Otherwise the included containers are asked in order and the first
	 * non-null answer is stored in rootClass, so the search runs once. For example, with no local
	 * value and parents A (null) and B ("X"), "X" is returned and cached.
	 */
	public String getRootClass() {
		ensureInitialized();
		if (rootClass == null) {
			Collection<ConfigContainer> parents = getIncluded();
			Iterator<ConfigContainer> iter = parents.iterator();
			while (iter.hasNext() && rootClass == null) {
				EqConfigContainer parent = (EqConfigContainer) iter.next();
				rootClass = parent.getRootClass();
			}
		}
		return rootClass;
	}

	public void setRootClass(String cls) {
		rootClass = cls;
	}

	/**
	 * Stored through the inherited add under the oid, so lookups by oid go through the base
	 * container.
	 */
	public void addMoid(String oid, String classname, List<Param> params, Collection<String> features) {
		MoidDef def = new MoidDef(oid, classname, params, features);
		super.add(oid, def);
	}

	public void addRelation(String reltype, String parentOid, String childOid) {
		RelDef def = new RelDef(reltype, parentOid, childOid);
		rels.add(def);
	}

	/**
	 * A later loader with the same id replaces the earlier one without any warning.
	 */
	public void addRelationLoader(RelationDef relationLoader) {
		relationLoaders.put(relationLoader.getRelationDefId(), relationLoader);
	}

	/**
	 * Triggers the parent merge first, so an id that exists only in an included container also
	 * counts.
	 */
	public boolean relationLoaderExsists(RelationDef relationLoader) {
		ensureInitialized();
		ensureRelationLoadersInited();
		return relationLoaders.containsKey(relationLoader.getRelationDefId());
	}

	public Iterator<RelationDef> getRelationLoaders() {
		ensureInitialized();
		ensureRelationLoadersInited();
		return relationLoaders.values().iterator();
	}
	
	/**
	 * Each parent's getRelationLoaders merges that parent's own parents first, so the whole
	 * include chain is pulled in. Only missing ids are added, so precedence is local, then earlier
	 * parents over later ones. For example, local {R1}, parent A {R1, R2} and parent B {R2} give
	 * R1 from local and R2 from A.
	 */
	private void ensureRelationLoadersInited() {
		if (! relationLoadersInited ) {
			boolean doneInit = ensureInitialized();
			if (doneInit) {
				Collection<ConfigContainer> parents = getIncluded();
				Iterator<ConfigContainer> iter = parents.iterator();
				while (iter.hasNext()) {
					EqConfigContainer parent = (EqConfigContainer) iter.next();
					Iterator<RelationDef> parent_loaders = parent.getRelationLoaders();
					while (parent_loaders.hasNext()) {
						RelationDef def = parent_loaders.next();
						if ( ! relationLoaders.containsKey(def.getRelationDefId()) ) {
							relationLoaders.put(def.getRelationDefId(), def);
						}
					}
				}
				relationLoadersInited = true;
			}
		}
	}

	public void addInstanceLoader(InstanceDef instanceLoader) {
		instanceLoaders.put(instanceLoader.getClassName(), instanceLoader);
	}

	public boolean instanceLoaderExsists(InstanceDef instanceLoader) {
		ensureInitialized();
		ensureInstanceLoadersInited();
		return instanceLoaders.containsKey(instanceLoader.getClassName());
	}

	public Iterator<InstanceDef> getInstanceLoaders() {
		ensureInitialized();
		ensureInstanceLoadersInited();
		return instanceLoaders.values().iterator();
	}

	/**
	 * Same scheme as ensureRelationLoadersInited, keyed by class name: local entries first, then
	 * earlier included containers before later ones.
	 */
	private void ensureInstanceLoadersInited() {
		if (! instanceLoadersInited ) {
			boolean doneInit = ensureInitialized();
			if (doneInit) {
				Collection<ConfigContainer> parents = getIncluded();
				Iterator<ConfigContainer> iter = parents.iterator();
				while (iter.hasNext()) {
					EqConfigContainer parent = (EqConfigContainer) iter.next();
					Iterator<InstanceDef> parent_loaders = parent.getInstanceLoaders();
					while (parent_loaders.hasNext()) {
						InstanceDef def = parent_loaders.next();
						if ( ! instanceLoaders.containsKey(def.getClassName()) ) {
							instanceLoaders.put(def.getClassName(), def);
						}
					}
				}
				instanceLoadersInited = true;
			}
		}
	}

	/**
	 * Only this container's own relations; included containers are not consulted.
	 */
	public Iterator<RelDef> relations() {
		ensureInitialized();
		return rels.iterator();
	}

	

	/**
	 * One managed-object declaration. createMOID uses only the class name and oid plus the
	 * caller's RID; params and features are just carried along.
	 */
	public static class MoidDef {
		String oid;
		String classname;
		List<Param> params;
		Collection<String> features;
		public MoidDef(String oid, String classname, List<Param> params, Collection<String> features) {
			this.oid = oid;
			this.classname = classname;
			this.params = params;
			this.features = features;
		}

		public MOID createMOID(RID rid) {
			return new MOID(classname, oid, rid);
		}
	}

	public static class Param {
		String type;
		String value;
		public Param(String type, String value) {
			this.type = type;
			this.value = value;
		}
	}

	public static class RelDef {
		String reltype;
		String parentOid;
		String childOid;
		public RelDef(String reltype, String parentOid, String childOid) {
			this.reltype = reltype;
			this.parentOid = parentOid;
			this.childOid = childOid;
		}
	}





	/**
	 * Class names kept in the order added, duplicates included, and never merged from included
	 * containers.
	 */
	@Deprecated
	public void addOldSynchLoader(String mainClass) {
		loaders.add(mainClass);
	}


	@Deprecated
	public Iterator<String> getOldSynchLoaders() {
		ensureInitialized();
		return loaders.iterator();
	}


	/**
	 * Resetting both flags makes the next loader read merge from included containers again.
	 */
	@Override
	public void clear() {
		super.clear();
		rootOid = null;
		rootClass = null;
		rels.clear();
		loaders.clear();
		relationLoaders.clear();
		instanceLoaders.clear();
		relationLoadersInited = false;
		instanceLoadersInited = false;
	}
}
