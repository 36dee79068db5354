package no.dravivio.common.db.support;

import no.dravivio.common.Logger;
import no.dravivio.common.db.IResourceModificationListener;
import no.dravivio.common.db.ResourceModificationEvent;

/** Prints notifications to the log file, or to stdout if no logger is given.
 * <p>Note that this class has no practical usage except in debugging
 * situations.</p>
 */
public class PrintoutModificationListener
implements IResourceModificationListener {
    String id;
    Logger log;


    public PrintoutModificationListener(final String id) {
        this.id=id;
    }

    public PrintoutModificationListener(final String id, final Logger log) {
        this.id=id;
        this.log=log;
    }

    public void resourceModified(ResourceModificationEvent event) {
        String msg=id+": Modification - "+event.toString();
        if(null==log) {
            System.out.println("NO_LOGGER: "+msg);
        }
        else {
            log.debug(msg);
        }
    }

    /**
     * Orders by id only among instances of this class. Any other object yields -1, so this
     * instance sorts before it.
     */
    public int compareTo(Object o) {
        int rc=-1;

        if(o instanceof PrintoutModificationListener) {
            rc=id.compareTo(((PrintoutModificationListener) o).id);
        }

        return rc;
    }
}
