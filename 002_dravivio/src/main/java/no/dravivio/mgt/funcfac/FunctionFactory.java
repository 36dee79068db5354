/*
 * Serves named functions, loaded lazily from every container of the "function" config type when a
 * query method first needs them. ensureInitialized activates the containers and walks them so that
 * a container is handled before the chain it includes. Each function is put into functionMap by
 * name: a repeated mapper function merges into the first one, and any other duplicate aborts the
 * load. The name list and the per-group lists are computed once and cached as sorted, read-only
 * lists.
 */
package no.dravivio.mgt.funcfac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.mgt.DefaultMo;

/**
 * The FunctionFactory is responsible of all defined functions which can be 
 * used from other classes, components or MBeans.
 */
public class FunctionFactory extends DefaultMo implements FunctionFactoryMBean  {

    private static final long serialVersionUID = 2238243060321988707L;

    public static Logger log = Logger.getLogger();
    
    /**
     * Maps function name to Function; written only during loading and emptied again if loading
     * fails.
     */
    private Map functionMap = Collections.synchronizedMap(new HashMap());
    private List allFunctionNames = null;
    private Map functionGroups = Collections.synchronizedMap(new HashMap());
    /**
     * Volatile, so the unlocked first check in ensureInitialized sees a load that has finished.
     */
    private volatile boolean isInitialized = false;
     
    public FunctionFactory() {
        super();
    }

    /**
     * Returns the functions values given the function name and 
     * single function value. 
     */
    public Object getValue(String functionName, Object inValue) throws FunctionException {
        if (functionName == null) {
            throw new FunctionException("Function name can't be null");
        }
        ensureInitialized();
        Object outValue = null;
        Function f = (Function)functionMap.get(functionName);
        if (f == null) {
            throw new FunctionException("Could not find function:" + functionName);
        }
        // A null from transform becomes a FunctionException naming the input, so callers never
        // receive null.
        outValue = f.transform(inValue);
        
        if (outValue == null) {
            throw new FunctionException("Illegal in value for in value " +  
                    (inValue == null ? "null" : inValue.toString()));
        }
        return outValue;
    }
    
    /**
     * Gets the funcion object given the function name.
     */
    public Function getFunction(String functionName) throws FunctionException {
        ensureInitialized();
        Function f = (Function)functionMap.get(functionName);
        if (f == null) {
            throw new FunctionException("Could not find function:" + functionName);
        }
        return f;
    }

    /**
     * Gets all the defined function names included within the system  
     */
    public synchronized List getFunctionNames() {
        ensureInitialized();
        if (allFunctionNames == null) {
            allFunctionNames = Collections.synchronizedList(new ArrayList());
            Iterator iter = functionMap.values().iterator();
            while (iter.hasNext()) {
                Function func = (Function)iter.next();
                allFunctionNames.add(func.getFunctionName());
            }
            Collections.sort(allFunctionNames);
            allFunctionNames = Collections.unmodifiableList(allFunctionNames);
        }
        return allFunctionNames;
    }

    public List getFunctionGroup(String groupName) throws FunctionException {
        if (groupName == null) {
            throw new FunctionException("GroupName name can't be null");
        }
        ensureInitialized();
        // A group's list is cached even when empty, so an unknown group keeps returning the same
        // empty list. For example, functions "B" and "A" in one group give ["A", "B"].
        List groupList = (List)functionGroups.get(groupName);
        if (groupList == null) {
            groupList = Collections.synchronizedList(new ArrayList());
            Iterator iter = functionMap.values().iterator();
            while (iter.hasNext()) {
                Function func = (Function)iter.next();
                if (func.getFunctionGroupName().equals(groupName)) {
                    groupList.add(func.getFunctionName());
                }
            }
            Collections.sort(groupList);
            groupList = Collections.unmodifiableList(groupList);
            functionGroups.put(groupName, groupList);
        }
        return groupList;
    }
    
    /**
     * Gets the map instance of the supplied function name 
     */
    public Map getFunctionMap(String functionName) throws FunctionException {	
        ensureInitialized();
        Map resMap = null;
        Function f = (Function)functionMap.get(functionName);
        if (f == null) {
            throw new FunctionException("Could not find function:" + functionName);
        }
        // Only mapper functions have a map; any other function yields null. The result is a
        // read-only view of the live mapper map, not a copy.
        if (f instanceof AbstractMapperFunction) {
            AbstractMapperFunction mf = (AbstractMapperFunction)f;
            Map mfm = mf.getFunctionMap();
            resMap = Collections.unmodifiableMap(mfm);
        }
        return resMap;
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * The outer check avoids locking once loaded; the inner one stops a thread that waited on the
     * lock from loading a second time. If handleConfig throws, the flag stays false and
     * functionMap is emptied, so the partial load is dropped and the next call retries.
     */
    private void ensureInitialized() {
        if (!isInitialized) {
            synchronized (this) {
                if (!isInitialized) {
                    Set ccSet = getConfigContainers();
                    try {
                        handleConfig(ccSet);
                        isInitialized = true;
                    } finally {
                        if (!isInitialized) {
                            functionMap.clear();
                        }
                    }
                }
            }
        }
    }
    
    private Set getConfigContainers() {
        ConfigManager cm = ConfigManager.Default.lookup();
        ConfigTypeManager typeManager = cm.getTypeManager("function");
        /**
         * Just triggers loading and activation of config.
         */
        Set s = typeManager.getContainers();
        Iterator iter = s.iterator();
        while (iter.hasNext()) {
            ConfigContainerImpl cc = (ConfigContainerImpl)iter.next();
            /**
             * Make sure it is activated.
             */
            cc.init();
        }
        return s;
    }
    
    /**
     * Containers with neither included nor including entries are handled directly. A container
     * with including entries is handled first, then everything reachable through including, depth
     * first. A container that has only included entries is skipped here and is reached only
     * through another container's including list. This order decides which mapper object stays in
     * functionMap and whose entries win on merge.
     */
    private void handleConfig(Collection s) {
        Iterator iter = s.iterator();
        // first of all, handle "including", to be able to support "super"
        while (iter.hasNext()) {
            ConfigContainerImpl cc = (ConfigContainerImpl)iter.next();
            Collection included = cc.getIncluded();
            Collection including = cc.getIncluding();
            if (included.size() == 0 && including.size() == 0) {
                // No included. "best" case. Just handle it.
                handleConfigContainer(cc);
            } else {
                if (!including.isEmpty()) {
                    // Give this cc a priority. Handle it first AND ALL BELOW IT.
                    handleConfigContainer(cc);
                    handleIncluding(including);
                }
            }
        }
    }

    private void handleIncluding(Collection c) {
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
            ConfigContainerImpl cc = (ConfigContainerImpl)iter.next();
            handleConfigContainer(cc);
            handleIncluding(cc.getIncluding());
        }
    }
    
    /**
     * Reads the name-to-function map the loader stored under FUNCTIONMAP; a container without one
     * adds nothing. On a mapper merge, new values replace old ones for equal inputs, e.g. existing
     * {1→10} merged with {1→11, 2→20} gives {1→11, 2→20}.
     */
    private void handleConfigContainer(ConfigContainerImpl cc) {
        Map funcs = (Map) cc.get(FunctionLoader.FUNCTIONMAP);
        if (funcs != null) {
            Iterator it = funcs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry funcEnt = (Map.Entry) it.next();
                String funcName = (String) funcEnt.getKey();
                Function func = (Function) funcEnt.getValue();
                Function extFunc = (Function) functionMap.get(funcName);
                // Merge OR create depending on context.
                if (extFunc != null && extFunc instanceof AbstractMapperFunction) {
                	AbstractMapperFunction extMapFunc = (AbstractMapperFunction)extFunc;
                	extMapFunc.merge((AbstractMapperFunction)func);
                } else if (extFunc != null) {
                	throw new ApplicationException("Duplicate function defined. Merge not supported since it is not a mapper function "+funcName);
                } else {
	                functionMap.put(funcName, func);
                }
            }
        }
    }
}
