/*
 * Fills a sorted list of network element choices for a filter that does not accept free text, each
 * shown through the GUIMOID renderer. init chooses the source from the config. For history views
 * it merges the elements stored by the matching log with the current ones. For notification type
 * 28 it uses the elements stored by the performance monitoring manager. Otherwise it uses the
 * current roots together with each root's remote modules. Each MOID found is wrapped as a GUIMOID,
 * and the list is rebuilt from scratch.
 */
package no.dravivio.client.gui.filter;

import java.util.HashSet;
import java.util.Iterator;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.bs.pm.monitor.G826Monitor;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class PossibleValuesNE extends PossibleValuesList {

    private static final String PROTECTION_SWITCH_FEATURE = "protswitchevents";
    private GUIMOIDRenderer guiMOIDRenderer;

    public PossibleValuesNE() {
        super();
        guiMOIDRenderer = new GUIMOIDRenderer();
        setSorted(true);
        setRenderer(guiMOIDRenderer);
        setAllowFreeText(false);
    }

    public void init(final Env config) {
        // The config must supply isHistory, notificationType and a Logger under "log". Lookup
        // failures are logged through that Logger rather than thrown.
        final boolean isHistory = config.getBoolean("isHistory");
        final int notificationType = config.getInt("notificationType");
        final Logger log = (Logger)config.getObject("log");
        MOIDList neRoots = null;

        if (isHistory) {
            try {
                MOIDList currentNEs = null;
                if (notificationType == 7) {
                    neRoots = BSLookup.getAlarmLog().getStoredNetworkElements();
                    currentNEs = BSLookup.getNeRoots();
                } else if (notificationType == 9) {
                    neRoots = BSLookup.getEventLog().getStoredNetworkElements();
                    currentNEs = BSLookup.getNeRoots();
                } else if (notificationType == 5) {
                    neRoots = BSLookup.getProtectionSwitchLog().getStoredNetworkElements();
                    currentNEs = MgtUtil.getInstance().getNeRoots(PROTECTION_SWITCH_FEATURE);
                }
                // merge stored and current network elements without duplicates
                final HashSet set = new HashSet(neRoots);
                set.addAll(currentNEs);
                neRoots.clear();
                neRoots.addAll(set);
            } catch (MBeanException e) {
                log.error("Failed getting stored network elements.", e);
            }
        } else if (notificationType == 28) {
            final PMManagerMBean pmManager = BSLookup.getPerformanceMonitoringManager();
            try {
                neRoots = pmManager.getStoredNetworkElements(G826Monitor.TYPE);
            } catch (MBeanException e) {
                log.error("Unable to get list of Network Elements in PM Database.", e);
            }
        } else {
            neRoots = BSLookup.getNeRoots();
            if (neRoots != null) {
                final MOIDList extRoots = new MOIDList();
                // Each root is followed directly by its remote modules, so before sorting the list
                // reads root, its modules, then the next root.
                for (Iterator i = neRoots.iterator(); i.hasNext();) {
                    final MOID neMOID = (MOID) i.next();
                    extRoots.add(neMOID);
                    final MOIDList axx10s = IMUtil.getInstance().getRemoteModules(neMOID);
                    if (axx10s != null) {
                        extRoots.addAll(axx10s);
                    }
                }
                neRoots = extRoots;
            }
        }

        // Existing items are removed in every case, so the list ends up empty when neRoots stayed
        // null.
        removeAllElements();
        if (neRoots != null) {
            for (Iterator i = neRoots.iterator(); i.hasNext();) {
                final MOID moid = (MOID) i.next();
                final GUIMOID guiMoid = GUIMOID.getInstance(moid);
                addElement(guiMoid);
            }
        }
    }
}
