package no.dravivio.im.common.wfm;

import java.util.Map;
import java.util.TreeMap;

import no.dravivio.common.Logger;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;

/**
 * The workflow factory (object id "WorkflowFactory"): makes a new engine for a workflow id. The
 * engine class of an id is, in this order: the one registered with {@link #registerEngine}, the
 * system property "wfm.engine.&lt;id&gt;", or the engine of the product's workflows (COM, MCN,
 * ESC, PUB, TPLGY, Structuring). An engine class needs a public no-argument constructor.
 */
public class WFFactory extends DefaultDynamicMBean implements WFFactoryMBean {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger();

    /** Prefix of the system properties naming an engine class. */
    public static final String PROPERTY_PREFIX = "wfm.engine.";

    /** Engines registered at run time. */
    private static final Map<String, String> registered = new TreeMap<String, String>();

    /** The engines of the product's workflows. */
    private static final Map<String, String> defaults = new TreeMap<String, String>();

    static {
        defaults.put("COM", "no.dravivio.bs.com.COMEngineImpl");
        defaults.put("MCN", "no.dravivio.bs.mcn.MCNEngineImpl");
        defaults.put("ESC", "no.dravivio.bs.esc.ESCEngineImpl");
        defaults.put("PUB", "no.dravivio.bs.pub.PUBEngineImpl");
        defaults.put("TPLGY", "no.dravivio.bs.tplgy.TopologyDiscoveryEngineImpl");
        defaults.put("Structuring", "no.dravivio.bs.sdh.struct.StructuringEngineImpl");
    }

    public WFFactory(MBeanInfo info) {
        super(info);
    }

    /**
     * Makes the engine class of a workflow id known (replacing an earlier one).
     */
    public static void registerEngine(String workflowId, String engineClass) {
        synchronized (registered) {
            registered.put(workflowId, engineClass);
        }
    }

    /**
     * @return the engine class of a workflow id, null if none is known
     */
    public static String getEngineClass(String workflowId) {
        synchronized (registered) {
            String cls = registered.get(workflowId);
            if (cls != null) {
                return cls;
            }
        }
        String prop = System.getProperty(PROPERTY_PREFIX + workflowId);
        return prop != null ? prop : defaults.get(workflowId);
    }

    /**
     * Makes a new engine of a workflow id (the static part of createWorkflowEngine).
     */
    public static WFEngine newEngine(String workflowId) throws MBeanException {
        String cls = getEngineClass(workflowId);
        if (cls == null) {
            throw new MBeanException(new IllegalArgumentException("Unknown workflow: " + workflowId),
                    "Unknown workflow: " + workflowId);
        }
        try {
            Object o = Class.forName(cls).getDeclaredConstructor().newInstance();
            if (!(o instanceof WFEngine)) {
                throw new MBeanException(new ClassCastException(cls + " is no WFEngine"), cls + " is no WFEngine");
            }
            if (log.isDebugEnabled()) {
                log.debug("created workflow engine " + cls + " for " + workflowId);
            }
            return (WFEngine) o;
        } catch (MBeanException e) {
            throw e;
        } catch (Exception e) {
            throw new MBeanException(e, "Could not create the engine " + cls + " of workflow " + workflowId);
        }
    }

    public WFEngine createWorkflowEngine(String workflowId) throws MBeanException {
        return newEngine(workflowId);
    }

    public String[] getWorkflowIds() {
        Map<String, String> all = new TreeMap<String, String>(defaults);
        synchronized (registered) {
            all.putAll(registered);
        }
        return all.keySet().toArray(new String[all.size()]);
    }
}
