package no.dravivio.client.appl.mapviewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.loox.jloox.LxComponent;

import no.dravivio.bs.dyndata.DataSubscription;
import no.dravivio.bs.dyndata.DynamicDataListener;
import no.dravivio.bs.dyndata.DynamicDataService;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;

/**
 * The data subscriptions of a map: the map's own, and one for each submap, template and link
 * set loaded into it. Each is kept with the managed object and context (the map part) it was
 * made for, so that part can be unsubscribed alone when it is loaded again.
 */
public class MapSubscriptionManager {
    private static final Logger log = Logger.getLogger();

    /** One subscription of the map. */
    private static final class Entry {
        final String id;
        final MOID moid;
        final Object context;
        final LxComponent[] components;

        Entry(String id, MOID moid, Object context, LxComponent[] components) {
            this.id = id;
            this.moid = moid;
            this.context = context;
            this.components = components;
        }
    }

    private final AxxMap map;
    private final List<Entry> entries = new ArrayList<Entry>();

    public MapSubscriptionManager(AxxMap map) {
        this.map = map;
    }

    public AxxMap getMap() {
        return map;
    }

    private static DynamicDataService getService() throws Exception {
        return (DynamicDataService) ServiceLocator.getInstance().lookup("DynamicDataService", true);
    }

    /**
     * Registers the subscription with the dynamic data service; the listener gets its change
     * reports.
     *
     * @param moid the managed object the map part was loaded for (may be null)
     * @param context the map part: "map", "Links", or the component a submap was loaded into
     * @param objects the components the subscription colors
     * @return the subscription id, or null when it could not be made
     */
    public synchronized String subscribe(DynamicDataListener listener, DataSubscription data, MOID moid,
            Object context, LxComponent[] objects) {
        if (data == null) {
            return null;
        }
        try {
            String id = getService().addSubscription(listener, data);
            entries.add(new Entry(id, moid, context, objects));
            return id;
        } catch (Exception e) {
            log.error("Unable to subscribe to map data", e);
            return null;
        }
    }

    /**
     * Ends the subscriptions made for a managed object or for a context (the map part); null
     * ends none.
     */
    public synchronized void unsubscribe(Object key) {
        if (key == null) {
            return;
        }
        for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
            Entry e = i.next();
            if (key.equals(e.moid) || key.equals(e.context)) {
                remove(e.id);
                i.remove();
            }
        }
    }

    /** Ends every subscription of the map. */
    public synchronized void unsubscribe() {
        for (Entry e : entries) {
            remove(e.id);
        }
        entries.clear();
    }

    private void remove(String id) {
        if (id == null) {
            return;
        }
        try {
            getService().removeSubscription(id);
        } catch (Exception e) {
            log.warn("Unable to unsubscribe map data " + id, e);
        }
    }
}
