/*
 * Maps fabric manager class names to snapshot class names and builds snapshots by reflection. The
 * single instance comes from getInstance(), whose first call fills the shared static map in the
 * private constructor. supportsSnapshot() and supportedSnapshotClass() look up the bean's runtime
 * class name, while createEntityDomainSnapshot() looks up the class name held in the bean's MOID.
 * Every failure path logs and returns null.
 */
package no.dravivio.im.common.fabric;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import no.dravivio.common.Logger;

public class EntityDomainSnapshotFactory {
    private static EntityDomainSnapshotFactory _factory = null;
	private static Logger log = Logger.getLogger();
	/**
	 * Both keys and values are fully qualified class names, and the four entries all map to the
	 * same default snapshot class.
	 */
	private static HashMap FABRIC_SNAPSHOT_MAP = new HashMap();
	private EntityDomainSnapshotFactory() {
		FABRIC_SNAPSHOT_MAP.put("no.dravivio.im.AXXMETRO.xc.XCFabric","no.dravivio.im.common.fabric.DefaultEntityDomainSnapshot");
		FABRIC_SNAPSHOT_MAP.put("no.dravivio.im.AXXEDGE.xc.NewXCFabric","no.dravivio.im.common.fabric.DefaultEntityDomainSnapshot");
		FABRIC_SNAPSHOT_MAP.put("no.dravivio.im.AXX155A.xc.NewXCFabric","no.dravivio.im.common.fabric.DefaultEntityDomainSnapshot");
		FABRIC_SNAPSHOT_MAP.put("no.dravivio.im.AXXCONNECT.xc.NewXCFabric","no.dravivio.im.common.fabric.DefaultEntityDomainSnapshot");
	}
	public static synchronized EntityDomainSnapshotFactory getInstance() {
		if(_factory==null) _factory = new EntityDomainSnapshotFactory();
		return _factory;
	}
	public boolean supportsSnapshot(IEntityDomainManagerMBean fabric_bean) {
		String cc = (String)FABRIC_SNAPSHOT_MAP.get(fabric_bean.getClass().getName());
		return (cc!=null);
	}
	public Class supportedSnapshotClass(IEntityDomainManagerMBean fabric_bean) {
		String cc = (String)FABRIC_SNAPSHOT_MAP.get(fabric_bean.getClass().getName());
		if(cc==null) return null;
		try {
			// If the class cannot be loaded, the exception is logged and null is returned.
			return Class.forName(cc);
		} catch(Exception e) {
			log.error("supportedCacheClass failed.",e);
			return null;
		}
	}
	public IEntityDomainSnapshot createEntityDomainSnapshot(IEntityDomainManagerMBean fabric_bean) {
		String key = fabric_bean.getId().getClassname();
		String cc = (String)FABRIC_SNAPSHOT_MAP.get(key);
		if(cc!=null) {
			try {
				Class cache_class = Class.forName(cc);
				// The snapshot class must offer a public constructor taking exactly one
				// IEntityDomainManagerMBean; otherwise getConstructor throws and the method
				// returns null.
				Constructor constr = cache_class.getConstructor(new Class[] { 
					IEntityDomainManagerMBean.class
				});
				Object _instance = constr.newInstance(new Object[] { 
					fabric_bean});
				return (IEntityDomainSnapshot)_instance;
			} catch(Exception e ) {
				log.error("createEntityDomainSnapshot failed.",e);
				return null;
			}
		} else {
			log.warn("No snapshot configured for class '"+key+"'");
			return null;
		}
	}
}
