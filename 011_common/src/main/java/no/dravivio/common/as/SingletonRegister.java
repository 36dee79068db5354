/*
 * Keeps a shared list of objects registered for cleanup and cleans them up last-registered first.
 * cleanUp empties the list and clears the shared instance, so a later getInstance creates a fresh
 * register.
 */
package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;

public class SingletonRegister implements ICleanUp {
    private static SingletonRegister instance = null;

    private static Logger log = Logger.getLogger();

    private List singletons = new ArrayList();

    private SingletonRegister() {
    }

    public static synchronized SingletonRegister getInstance() {
        if (instance == null) {
            instance = new SingletonRegister();
        }
        return instance;
    }

    public synchronized void add(ICleanUp singleton) {
        singletons.add(singleton);
    }

    public synchronized void cleanUp() {
        // Reversing in place does not matter, because each element is removed as it is cleaned up.
        Collections.reverse(singletons);

        Iterator iter = singletons.iterator();
        while (iter.hasNext()) {
            ICleanUp elt = (ICleanUp) iter.next();

            try {
                elt.cleanUp();

            } catch (Exception e) {
                log.error("Failed cleaning up singleton " + elt.getClass().getName(), e);
            } finally {
                // Removing in finally drops the entry even when its cleanUp throws, so one failure
                // neither stops the rest nor leaves that entry for a second run.
                iter.remove();
            }
        }

        synchronized (SingletonRegister.class) {
            instance = null;
        }
    }
}
