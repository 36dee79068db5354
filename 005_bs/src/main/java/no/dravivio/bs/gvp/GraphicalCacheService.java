/*
 * Caches storage resource content in memory, per storage id and then per path, so repeated reads
 * skip the storage round trip. When the "graphicalCache.enabled" profile property is not "true",
 * get always reads from the server and nothing is stored. When it is enabled, each of the map,
 * template and image kinds is capped at a configured count, and the earliest inserted entry is
 * dropped to make room. Entries are removed when a notification passing the type filter registered
 * in startup reports state 1 or 2 for that resource's path.
 */
package no.dravivio.bs.gvp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.bs.BSLookup;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.notification.DBResourceModNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.TypeFilter;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

public class GraphicalCacheService extends DefaultBaseService implements ICleanUp, NotificationListener {
	
	private static final Logger log = Logger.getLogger();
	
	/**
	 * Storage id to a LinkedHashMap of path to content, created lazily by add; all reads and
	 * writes in get and handleNotification synchronize on this map.
	 */
	private Map cache = new HashMap();
	private boolean enabled = false;
	/**
	 * Parsed only when enabled; they stay 0 otherwise, which is harmless because get then bypasses
	 * the cache.
	 */
	private int maxMaps, maxTemplates, maxImages;
	
	public static final String DS_MAP = "map",
	                          DS_IMAGE = "image",
	                          DS_TEMPLATE = "template";
	
	public void init(Properties profile) {
		super.init(profile);
		// Only the exact lowercase string "true" enables caching; "TRUE" or "yes" leave it off.
		enabled = profile.getProperty("graphicalCache.enabled", "false").equals("true");
		if (enabled) {
			// Integer.parseInt throws NumberFormatException on a non-numeric value, which aborts
			// init.
			maxMaps = Integer.parseInt(profile.getProperty("graphicalCache.maxMaps", "30"));
			maxTemplates = Integer.parseInt(profile.getProperty("graphicalCache.maxTemplates", "100"));			
			maxImages = Integer.parseInt(profile.getProperty("graphicalCache.maxImages", "15"));	
		}		
	}
	
	public void startup() {
		// Failures in this warm-up block are only logged, so listener registration below still
		// runs.
		try {				
			// Look up the GVP MBean
			BSLookup.getGVPMBean();			
	
			// Touch the map, image and template directory views
			DirectoryView dv = Storage.getDirectoryView("map");
			dv.getResources(dv.getRoot());
			
			// Unlike the map and template views, the image view is fetched but its resources are
			// not listed.
			Storage.getDirectoryView("image");

			DirectoryView dv2 = Storage.getDirectoryView("template");
			dv2.getResources(dv2.getRoot());
		} catch (Exception e) {
			log.warn("Some problems during initialization of graphical cache", e);
		}
		//Observe server side changes to templates, images, maps...
		ServiceLocator sl = ServiceLocator.getInstance();
		NotificationHandler nh = (NotificationHandler) sl.lookup("ClientNotificationHandler", true);
		// cleanUp unregisters this listener through IMLookup's client-side notification handler.
		nh.addNotificationListener(this, new TypeFilter(32), null);
		
		super.startup();
	}
	
	public void shutdown() {
		super.shutdown();
	}
	
	public String toString() {			
		Map maps = (Map)cache.get(DS_MAP);
		Map templates = (Map)cache.get(DS_TEMPLATE);
		Map images = (Map)cache.get(DS_IMAGE);
		int numMaps = maps == null ? 0 : maps.size();
		int numTemplates = templates == null ? 0 : templates.size();
		int numImages = images == null ? 0 : images.size();
		
		// Example with 3 maps, no templates and 1 image:
		// "GraphicalCache[#maps3,#templates0,#images1]".
		return "GraphicalCache["+ "#maps"+numMaps+",#templates"+numTemplates+",#images"+numImages+"]";
	}
	
	private Object getFromServer(String storageId, String path) {
		Object value = null;
		try {
			Resource res = Storage.getInstance().getResource(storageId, path);
			value = res.getContent();			
			return value;
		} catch (XMLDBException e) {
			throw new CommunicationException("Could not communicate with storage system. Datasource="+storageId+" path="+path);
		} catch (InitializeException e) {
			throw new CommunicationException("Could not initialize storage system. Datasource="+storageId+" path="+path);
		}
	}

	/**
	 * Returns cached content on a hit; on a miss it fetches from storage and stores the result if
	 * it is not null. Null content is never cached, so it is fetched again on every call.
	 */
	public Object get(String storageId, String path) {
		Object value = null;
		
		if (enabled) {
			synchronized(cache) {				
				Map entryMap = (Map)cache.get(storageId);
				if (entryMap != null) {
					// Room is made before the lookup, and only if this path is absent, so a hit
					// never evicts anything.
					validateCacheSize(storageId, path);
					value = entryMap.get(path);				
				}				
			}
			if (value == null) {
				if (log.isDebugEnabled()) {
					log.debug("GET from TMNSERVER, storage="+storageId+" path="+path);
				}
				// The fetch runs outside the lock so a slow server call does not block other
				// callers. Two threads missing on the same path may both fetch it, and the later
				// add overwrites the earlier one.
				value = getFromServer(storageId, path);
				
				if (enabled) {
					synchronized(cache) {			
						add(storageId, path, value);
					}
				}
				
			} else {
				if (log.isDebugEnabled()) {
					log.debug("GET from CACHE, storage="+storageId+" path="+path);
				}
			}			
		} else {
			value = getFromServer(storageId, path);			
		}
		return value;
	}
	
	/**
	 * The first value of an insertion-ordered LinkedHashMap is the earliest inserted path.
	 * Re-putting an existing key does not move it, so this is eviction in insertion order, not
	 * least recently used.
	 */
	private void removeOldest(String storageId, String path) {	
		Map entryMap = (Map)cache.get(storageId);
		
		if (entryMap != null && !entryMap.containsKey(path)) {
			Iterator it = entryMap.values().iterator();		
			it.next();
								
			it.remove();
		}				
	}
	
	public void remove(String storageId, String path) {
		Map entryMap = (Map)cache.get(storageId);
		if (entryMap != null) {
			Object value = entryMap.get(path);
			if (value != null) {
				entryMap.remove(path);
				if (log.isDebugEnabled()) {
					log.debug("Removed: " + storageId + "://" + path + " from the cache");
				}					
			} else if (log.isDebugEnabled()) {
				log.debug(storageId + "://" + path + " wasn't in the cache...");
			}
		}		
	}
	
	/**
	 * Example: maxImages is 15 and the image map holds 15 paths. Requesting a new path gives 15 >=
	 * 15, so the oldest entry is removed. The add after the fetch brings the size back to 15.
	 */
	private void validateCacheSize(String storageId, String path) {			
	
		Map entryMap = (Map)cache.get(storageId);			
		if (entryMap != null && !entryMap.containsKey(path)) {
			if (storageId.equals(DS_MAP) && entryMap.size() >= maxMaps ||
			   (storageId.equals(DS_TEMPLATE) && entryMap.size() >= maxTemplates) ||
			   (storageId.equals(DS_IMAGE) && entryMap.size() >= maxImages)) {
					removeOldest(storageId, path);
			}
		}
	}
	
	private void add(String storageId, String path, Object value) {
		// Null values are skipped, which keeps a null from get(path) meaning "not cached".
		if (value != null) {
			Map entryMap = (Map)cache.get(storageId);									
			if (entryMap == null) {
				entryMap = new LinkedHashMap();		
				cache.put(storageId, entryMap);
			}			
			entryMap.put(path, value);
		}
	}
	
	public void cleanUp() {
		IMLookup.getClientSideNotificationHandler().removeNotificationListener(this);
	}

	public void handleNotification(Notification notif, Object handback) {
		// The cast assumes every delivered notification is a DBResourceModNotification; other
		// states are ignored.
		DBResourceModNotification modNot = (DBResourceModNotification) notif;
		switch(modNot.getState()) {
			case 1 :
			case 2 :
				if (log.isDebugEnabled()) {
					log.debug("Graphical Cache update "+((DBResourceModNotification)notif).getFullResourcePath());
				}
				synchronized(cache) {
					// This should remove the entry from the local cache
					String fullPath = modNot.getFullResourcePath();
					
					// Split into storage id and path at the first '/'
					int idx = fullPath.indexOf("/");
					// A full path with no '/' cannot be split into id and path and is ignored.
					if (idx != -1) {
						String storageId = fullPath.substring(0, idx-1);
						
						String path = fullPath.substring(idx+1, fullPath.length());
						
						if (storageId != null && path != null) {
							
							Map entryMap = (Map)cache.get(storageId);
							if (entryMap != null) {
								entryMap.remove(path);
							}							
						}
					}
				}
				break;
			default:
				break;		 
		}
	}

	/**
	 * @see no.dravivio.mgt.notification.NotificationListener#handleNotifications(List, Object)
	 */
	public void handleNotifications(List notifications, Object handback) {
		// Notifications are handled one at a time, in list order, each taking the cache lock
		// separately.
		Iterator it = notifications.iterator();
		while (it.hasNext()) {
			this.handleNotification((Notification)it.next(), handback);
		}
	}
}
