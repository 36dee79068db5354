package no.dravivio.bs.fm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.bs.fm.apc.DefaultAPF;
import no.dravivio.bs.fm.apc.ExecutionManager;
import no.dravivio.bs.fm.apc.wm.WorkingMemoryMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.RIDFilter;
import no.dravivio.mgt.notification.filter.TypeFilter;

/**
 * The fault manager (MBean "FaultManager"). It takes every alarm notification (type 7) of the
 * server and runs it through its circuit of alarm processing functions: the functions of group
 * "in" (e.g. Lnk), then the working memory of the active alarms, then the functions of group
 * "out" (e.g. the alarm log). A cleared alarm ends the active alarm of its alarm point; any other
 * alarm replaces it.
 * <p>
 * The functions are managed objects named in the profile property "FaultManager.circuit"
 * (default "Lnk, WorkingMemory, AlarmLog"), found on the fault manager's resource the first time
 * they are needed. The working memory is the function implementing {@link WorkingMemoryMBean}.
 */
public class FaultManager extends DefaultMo implements FaultManagerMBean {

    public static final String PROP_CIRCUIT = "FaultManager.circuit";
    public static final String DEFAULT_CIRCUIT = "Lnk, WorkingMemory, AlarmLog";

    /** The MOID of the alarms object of a network element resource. */
    private static final String ALARMS_CLASS = "no.dravivio.im.Alarms";
    private static final String ALARMS_OID = "alarms";

    private static Logger log = Logger.getLogger();

    private transient List<DefaultAPF> inFunctions;
    private transient List<DefaultAPF> outFunctions;
    private transient Map<String, MOID> functionMoids;
    private transient WorkingMemoryMBean workingMemory;

    /**
     * Starts taking the alarm notifications of the server.
     */
    public void onCreate() {
        context.getNotificationHandler().addNotificationListener(this, new TypeFilter(AlarmNotification.TYPE_ID), null);
    }

    public void onDelete() {
        context.getNotificationHandler().removeNotificationListener(this);
    }

    /**
     * Finds the functions of the circuit, once.
     */
    private synchronized void resolveCircuit() {
        if (functionMoids != null) {
            return;
        }
        List<DefaultAPF> in = new ArrayList<DefaultAPF>();
        List<DefaultAPF> out = new ArrayList<DefaultAPF>();
        List<DefaultAPF> all = new ArrayList<DefaultAPF>();
        Map<String, MOID> moids = new HashMap<String, MOID>();
        String names = ApplicationRunner.getCurrentProfile().getProperty(PROP_CIRCUIT, DEFAULT_CIRCUIT);
        StringTokenizer st = new StringTokenizer(names, " ,;");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            DefaultAPF apf = findFunction(name);
            if (apf == null) {
                log.warn("Alarm processing function '" + name + "' not found, left out of the circuit");
                continue;
            }
            apf.setExecutionManager(new ExecutionManager(name));
            moids.put(name, apf.getId());
            all.add(apf);
            if (apf instanceof WorkingMemoryMBean) {
                if (workingMemory == null) {
                    workingMemory = (WorkingMemoryMBean) apf;
                }
            } else if (DefaultAPF.GROUP_OUT.equals(apf.getGroup())) {
                out.add(apf);
            } else {
                in.add(apf);
            }
        }
        inFunctions = in;
        outFunctions = out;
        functionMoids = moids;
        for (Iterator<DefaultAPF> it = all.iterator(); it.hasNext();) {
            DefaultAPF apf = it.next();
            try {
                apf.onCircuitResolved();
            } catch (RuntimeException e) {
                log.error("Alarm processing function " + apf.getId() + " failed to start", e);
            }
        }
        if (workingMemory == null) {
            log.error("No working memory in the alarm processing circuit " + names);
        }
    }

    /**
     * @return the function with the object id of the name on this manager's resource, or null
     */
    private DefaultAPF findFunction(String name) {
        try {
            RID rid = getId().getResourceId();
            MOIDList found = context.getManagementServer().queryMBeans(new MOID(null, name, rid));
            if (found == null || found.isEmpty()) {
                return null;
            }
            MOID moid = found.getMOID(0);
            ManagedResource res = resource.getMBeanContainer().getMResource(moid.getResourceId());
            Mo mo = res.getContainerDB().getMBean(moid);
            return mo instanceof DefaultAPF ? (DefaultAPF) mo : null;
        } catch (Exception e) {
            log.error("Could not look up alarm processing function " + name, e);
            return null;
        }
    }

    private WorkingMemoryMBean getWorkingMemory() {
        resolveCircuit();
        if (workingMemory == null) {
            throw new OperationException("The fault manager has no working memory");
        }
        return workingMemory;
    }

    /**
     * Runs alarms through the circuit; other notifications are ignored.
     */
    public void handleNotification(Notification notification, Object handback) {
        if (notification instanceof AlarmNotification) {
            process((AlarmNotification) notification);
        }
    }

    public void handleNotifications(List notifications, Object handback) {
        Iterator it = notifications.iterator();
        while (it.hasNext()) {
            handleNotification((Notification) it.next(), handback);
        }
    }

    private synchronized void process(AlarmNotification alarm) {
        resolveCircuit();
        run(inFunctions, alarm);
        if (workingMemory != null) {
            updateWorkingMemory(workingMemory, alarm);
        }
        run(outFunctions, alarm);
    }

    private void run(List<DefaultAPF> functions, AlarmNotification alarm) {
        for (Iterator<DefaultAPF> it = functions.iterator(); it.hasNext();) {
            DefaultAPF apf = it.next();
            try {
                apf.handleNotification(alarm, null);
            } catch (RuntimeException e) {
                log.error("Alarm processing function " + apf.getId() + " failed on " + alarm, e);
            }
        }
    }

    /**
     * Ends the active alarm of the alarm's alarm point and, unless the alarm is a clear, makes the
     * alarm the active one.
     */
    private void updateWorkingMemory(WorkingMemoryMBean wm, AlarmNotification alarm) {
        List previous = wm.queryAlarmPoint(alarm.getMOID(), alarm.getAlarmId());
        if (previous != null) {
            for (Iterator it = previous.iterator(); it.hasNext();) {
                AlarmNotification prev = (AlarmNotification) it.next();
                if (prev.getSequenceNumber() != alarm.getSequenceNumber()) {
                    wm.remove(prev.getSequenceNumber());
                    if (alarm.getPreviousSequence() == 0) {
                        alarm.setPreviousSequence(prev.getSequenceNumber());
                    }
                }
            }
        }
        if (!Severity.SEVERITY_CLEARED.equals(alarm.getSeverity())) {
            wm.add(alarm);
        }
    }

    public SeverityInfo getSeverityInfo(MOID me) {
        return getWorkingMemory().getSeverityInfo(me);
    }

    public Severity getMostSevereAlarm(NotExprFilter filter) {
        return getWorkingMemory().getMostSevereAlarm(filter);
    }

    public AxxIterator getActiveAlarms(NotExprFilter filter) {
        AxxIterator it = getWorkingMemory().iterator(filter);
        return it != null ? it : new EmptyIterator();
    }

    /**
     * Reads the log of the network element from the "AlarmHistory", "EventHistory" or
     * "ProtectionSwitchHistory" attribute of its alarms object.
     */
    public AxxIterator getNeAlarms(RIDFilter filter, int nType) {
        String attribute;
        switch (nType) {
            case 7:
                attribute = "AlarmHistory";
                break;
            case 5:
                attribute = "ProtectionSwitchHistory";
                break;
            case 9:
                attribute = "EventHistory";
                break;
            default:
                attribute = "History";
                break;
        }
        MOID alarms = new MOID(ALARMS_CLASS, ALARMS_OID, filter.getRid());
        try {
            AxxIterator it = (AxxIterator) context.getManagementServer().getAttribute(alarms, attribute);
            return it != null ? it : new EmptyIterator();
        } catch (MBeanException e) {
            throw new OperationException("Could not read " + attribute + " of " + alarms, e);
        }
    }

    public MOID getAlarmProcessingFunctionMoid(String name) throws MBeanException {
        resolveCircuit();
        MOID moid = functionMoids.get(name);
        if (moid == null) {
            throw new MBeanException(new InstanceNotFoundException("No alarm processing function " + name),
                "No alarm processing function " + name);
        }
        return moid;
    }
}
