package no.dravivio.common.val;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The states of the processes of a task run on several objects at once.
 */
public class MultiFeedback implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List states = new ArrayList();

    /**
     * @param status state of one process
     */
    public void add(ProcessStatus status) {
        states.add(status);
    }

    /**
     * @return the {@link ProcessStatus}es, in the order added
     */
    public Iterator iterator() {
        return states.iterator();
    }
}
