package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * Hands the status of the operations on a network element to the listeners of that element. A
 * listener that fails (e.g. a client that is gone) is dropped.
 */
public class StatusDistributor {

    private static Logger log = Logger.getLogger(StatusDistributor.class);

    /** A listener and the element it listens to. */
    private static class Listener {
        final MOID ne;
        final IStatusFeedback feedback;

        Listener(MOID ne, IStatusFeedback feedback) {
            this.ne = ne;
            this.feedback = feedback;
        }
    }

    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * @param ne the element
     * @param feedback receives the status of the operations on the element
     */
    public synchronized void addListener(MOID ne, IStatusFeedback feedback) {
        listeners.add(new Listener(ne, feedback));
    }

    /**
     * Removes the listener from all elements.
     */
    public synchronized void removeListener(IStatusFeedback feedback) {
        Iterator<Listener> it = listeners.iterator();
        while (it.hasNext()) {
            if (it.next().feedback.equals(feedback)) {
                it.remove();
            }
        }
    }

    public void setStatus(MOID ne, Object id, Object statusValue) {
        Iterator<Listener> it = listenersOf(ne).iterator();
        while (it.hasNext()) {
            Listener l = it.next();
            try {
                l.feedback.setStatus(id, statusValue);
            } catch (RuntimeException e) {
                drop(l, e);
            }
        }
    }

    public void setStatusText(MOID ne, String text) {
        Iterator<Listener> it = listenersOf(ne).iterator();
        while (it.hasNext()) {
            Listener l = it.next();
            try {
                l.feedback.setStatusText(text);
            } catch (RuntimeException e) {
                drop(l, e);
            }
        }
    }

    public void setStatusText(MOID ne, String text, int mode) {
        Iterator<Listener> it = listenersOf(ne).iterator();
        while (it.hasNext()) {
            Listener l = it.next();
            try {
                l.feedback.setStatusText(text, mode);
            } catch (RuntimeException e) {
                drop(l, e);
            }
        }
    }

    public void setStatusProgress(MOID ne, int progress) {
        Iterator<Listener> it = listenersOf(ne).iterator();
        while (it.hasNext()) {
            Listener l = it.next();
            try {
                l.feedback.setStatusProgress(progress);
            } catch (RuntimeException e) {
                drop(l, e);
            }
        }
    }

    /** @return a copy of the listeners of the element, so that they are called unlocked */
    private synchronized List<Listener> listenersOf(MOID ne) {
        List<Listener> rc = new ArrayList<Listener>();
        Iterator<Listener> it = listeners.iterator();
        while (it.hasNext()) {
            Listener l = it.next();
            if (l.ne == null ? ne == null : l.ne.equals(ne)) {
                rc.add(l);
            }
        }
        return rc;
    }

    private synchronized void drop(Listener l, RuntimeException e) {
        log.warn("Status listener of " + l.ne + " failed and is removed", e);
        listeners.remove(l);
    }
}
