package no.dravivio.mgt.funcfac;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the abstract class which concrete classes should extend to create 
 * new mapper functions to be used within the Function Factory. 
 * 
 */
public abstract class AbstractMapperFunction extends AbstractFunction {
	/**
	 * Keeps insertion order. Callers iterating the map returned by getFunctionMap must synchronize
	 * on it.
	 */
	private Map valueMap = Collections.synchronizedMap(new LinkedHashMap());
	
	public AbstractMapperFunction(String name, String groupName) {
	    super(name, groupName);
	}
	
	public void add(Object inValue, Object outValue){
		valueMap.put(inValue, outValue);
	}
	
	/**
	 *This method takes inValue as input value and return mapped 
	 out value .
	*/
	public Object get(Object inValue){
		return valueMap.get(inValue);
	}
	
	public Map getFunctionMap() {
		// Returns the live map, not a copy.
		return valueMap;
	}
	
	public abstract void addFunctionMap(String inValue,String outValue);
	
	/**
	 * Entries from the other function overwrite entries with the same in value.
	 */
	public void merge(AbstractMapperFunction function){
		valueMap.putAll(function.getFunctionMap());
	}
}
