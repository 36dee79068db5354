/*
 * Hands out one lazily created, shared factory through getInstance; the private constructor keeps
 * other code from making more.
 */
package no.dravivio.mgt;

public class ManagedResourceFactory {
	private static ManagedResourceFactory INSTANCE;
	private ManagedResourceFactory() {		
	}
	
	public ManagedResource createResource(Object nativeId,String classname,String connectionString) {
		return null;
	}
	
	public static ManagedResourceFactory getInstance() {
		if (INSTANCE==null) {
			INSTANCE = new ManagedResourceFactory();				
		}
		return INSTANCE;
	}
}
