package no.dravivio.bs.fm.apc;

import java.util.Iterator;
import java.util.List;

import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.notification.Notification;

/**
 * Base of the alarm processing functions (APF): managed objects that the fault manager joins
 * into its circuit and hands each alarm notification in turn. A function of group "in" works on
 * an alarm before it enters the working memory (e.g. Lnk adds its topology link), one of group
 * "out" after (e.g. the alarm log).
 */
public class DefaultAPF extends DefaultMo {

    public static final String GROUP_IN = "in";
    public static final String GROUP_OUT = "out";

    /**
     * Set by the fault manager when it joins the function into its circuit.
     */
    protected ExecutionManager exeManager;

    public void setExecutionManager(ExecutionManager exeManager) {
        this.exeManager = exeManager;
    }

    public ExecutionManager getExecutionManager() {
        return exeManager;
    }

    /**
     * The group of the function in the circuit, "in" unless overridden.
     */
    public String getGroup() {
        return GROUP_IN;
    }

    /**
     * Called once the fault manager has joined the function into its circuit.
     */
    public void onCircuitResolved() {
    }

    /**
     * Processes an alarm of the circuit; does nothing unless overridden. (The notification is not
     * passed on to the notification handler as by a plain managed object.)
     */
    public void handleNotification(Notification notification, Object handback) {
    }

    public void handleNotifications(List notifications, Object handback) {
        Iterator it = notifications.iterator();
        while (it.hasNext()) {
            handleNotification((Notification) it.next(), handback);
        }
    }
}
