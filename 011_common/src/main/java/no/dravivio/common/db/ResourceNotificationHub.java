/*
 * Keeps one shared list of resource-modification listeners and delivers each created, modified or
 * deleted event to every registered listener in registration order. Registration, removal and
 * delivery all synchronize on that list, so delivery holds back concurrent add and remove calls
 * until it has finished.
 */
package no.dravivio.common.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;

import org.apache.commons.collections.FastArrayList;
import org.xmldb.api.base.Collection;

public class ResourceNotificationHub implements IResourceModificationProvider{
	private static ResourceNotificationHub instance;
	private List set = new FastArrayList();
	private ResourceNotificationHub() {
	}
	
	public static synchronized ResourceNotificationHub getInstance() {
		if (null == instance) {
			instance = new ResourceNotificationHub();
		}
		return instance;
	}
	
	/**
	 * Adds a list hook which will be notified when certain events occur.
	 * @param l
	 */
	public void addResourceModificationListener(IResourceModificationListener l) {
		try {
			synchronized (set) {
				// Duplicate registrations are ignored, so a listener receives each event once.
				if (!set.contains(l)) {
					set.add(l);
				}
			}			
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Removes a list hook. Will take no action if the hook is already
	 * removed.
	 * @param l
	 */
	public void removeResourceModificationListener(IResourceModificationListener l) {
		synchronized (set) {
			set.remove(l);
		}
	}
	
	public void fireResourceDeleted(Collection col, String resId) {
		// Event kinds are passed as integers: 0 for created, 1 for modified and 2 for deleted.
		ResourceModificationEvent ev = new ResourceModificationEvent(col, resId, 2);
		fireEvent(ev);
	}
	
	public void fireResourceCreated(Collection col, String resId) {
		ResourceModificationEvent ev = new ResourceModificationEvent(col, resId, 0);
		fireEvent(ev);
	}
	
	public void fireResourceModified(Collection col, String resId) {
		ResourceModificationEvent ev = new ResourceModificationEvent(col, resId, 1);
		fireEvent(ev);
	}
	
	protected void fireEvent(ResourceModificationEvent ev) {
		synchronized (set) {
			// Looping over a copy lets a listener add or remove listeners inside its callback
			// without disturbing this loop. Such changes take effect from the next event.
			Iterator it = new ArrayList(set).iterator();
			while (it.hasNext()) {
				IResourceModificationListener l = (IResourceModificationListener) it.next();
				try {
					l.resourceModified(ev);
				}catch (Throwable t) {
					Logger.getLogger().error("Exception during event delivery", t);
				}
			}
		}
	}
	
	public void broadcast(ResourceModificationEvent event) {
		fireEvent(event);
	}
}
