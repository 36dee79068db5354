/*
 * Routes dotted ids to registered providers. The text before the first dot picks a provider and
 * the rest is passed on to it, so nested stores resolve "a.b.c" one level at a time.
 */
package no.dravivio.common;

import java.util.HashMap;

public class ContextStore implements IContextProvider {
    private HashMap table;

    public ContextStore() {
        table = new HashMap();
    }
    
    public void addContext(String id, IContextProvider provider) {
        table.put(id, provider);
    }
    
    public void removeContext(String id) {
        table.remove(id);
    }
    
    public String getContext(String id) {
        String key = id;
        // With no dot, the whole id is both the key and the argument passed on.
        int idx = id.indexOf('.');
        if(idx != -1) {
            key = id.substring(0, idx);
            id  = id.substring(idx + 1);
        }
        IContextProvider context = (IContextProvider)table.get(key);
        if(context != null) {
            return context.getContext(id);
        }
        return null;
    }
}
