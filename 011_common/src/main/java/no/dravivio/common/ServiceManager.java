/*
 * Registry of service objects by name; each constructor call replaces the static instance, so
 * getInstance returns the latest manager, or null before any exists.
 */
package no.dravivio.common;

import java.util.HashMap;
import java.util.Iterator;

public class ServiceManager {
	private static ServiceManager instance;
	private HashMap services = new HashMap();

	public ServiceManager() {
		instance = this;
	}
	
	public static ServiceManager getInstance() {
		return instance;
	}


	public void addService(String name, Object service) {
		services.put(name, service);
	}
	
	public Object getService(String name) {
		return services.get(name);
	}
	
	/**
	 * Returns the first value, in HashMap order, whose class is assignable to interfaceType, so
	 * with several matches which one wins is unspecified.
	 */
	public Object getService(Class interfaceType) {
        Iterator i = services.values().iterator();
        while (i.hasNext()) {
            Object o = i.next();
            Class cls = o.getClass();
            if (interfaceType.isAssignableFrom(cls)) {
              return o;
            }
        }
        return null;
	}	
}
