package no.dravivio.client.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Notification;

/**
 * Keeps the one {@link GUIMOID} of each MOID in use and tells listeners when one of them changed.
 */
public class GUIMOIDContainer
{
    private static GUIMOIDContainer instance;

    private final Map cache = new WeakHashMap();
    private final ArrayList listeners = new ArrayList();

    public static synchronized GUIMOIDContainer getInstance()
    {
        if (instance == null)
        {
            instance = new GUIMOIDContainer();
        }
        return instance;
    }

    /**
     * The GUIMOID of the MOID, made on first request.
     */
    public synchronized GUIMOID get(MOID moid)
    {
        java.lang.ref.WeakReference ref = (java.lang.ref.WeakReference) cache.get(moid);
        GUIMOID g = ref != null ? (GUIMOID) ref.get() : null;
        if (g == null)
        {
            g = new GUIMOID(moid);
            cache.put(g, new java.lang.ref.WeakReference(g));
        }
        return g;
    }

    /**
     * Makes the managed element and the other MOID values of the notification GUIMOIDs, so they
     * are shown by their labels.
     */
    public void convert(Notification notification)
    {
        MOID me = notification.getMeMoid();
        if (me != null && !(me instanceof GUIMOID))
        {
            notification.setMeMoid(GUIMOID.getInstance(me));
        }
        for (Map.Entry e : notification.entrySet())
        {
            if (e.getValue() instanceof MOID)
            {
                e.setValue(GUIMOID.getInstance((MOID) e.getValue()));
            }
        }
    }

    public synchronized void addUpdateListener(GUIMOIDListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public synchronized void removeUpdateListener(GUIMOIDListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the GUIMOID changed.
     */
    public void fireUpdate(GUIMOID moid)
    {
        Object[] list;
        synchronized (this)
        {
            list = listeners.toArray();
        }
        for (int i = 0; i < list.length; i++)
        {
            ((GUIMOIDListener) list[i]).moidUpdate(moid);
        }
    }
}
