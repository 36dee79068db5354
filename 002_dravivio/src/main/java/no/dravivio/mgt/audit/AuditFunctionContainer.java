package no.dravivio.mgt.audit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;

/**
 * The "audit" configuration: the functions audit records are filed under, and whether each is
 * logged.
 */
public class AuditFunctionContainer extends ConfigContainerImpl {
    private final Map functions = new LinkedHashMap();

    public void addFunction(AuditFunction function) {
        synchronized (functions) {
            functions.put(function.getFunction(), function);
        }
    }

    /**
     * @return a new map of the functions by name, own ones over those of included containers
     */
    public Map getFunctions() {
        ensureInitialized();
        Map result = new HashMap();
        Iterator iter = getIncluded().iterator();
        while (iter.hasNext()) {
            Object included = iter.next();
            if (included instanceof AuditFunctionContainer) {
                result.putAll(((AuditFunctionContainer) included).getFunctions());
            }
        }
        synchronized (functions) {
            result.putAll(functions);
        }
        return result;
    }

    public void clear() {
        super.clear();
        synchronized (functions) {
            functions.clear();
        }
    }
}
