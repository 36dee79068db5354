package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one process of a {@link MultiFeedback}: which process, its status and progress, its
 * messages so far and, when it failed, what went wrong.
 */
public class ProcessStatus extends Status {

    private static final long serialVersionUID = 1L;

    private final Object processIdentifier;
    private final List msgs = new ArrayList();
    private String errorDescription;

    /**
     * @param processIdentifier what the process works on, e.g. a MOID
     */
    public ProcessStatus(Object processIdentifier) {
        this.processIdentifier = processIdentifier;
    }

    public Object getProcessIdentifier() {
        return processIdentifier;
    }

    /**
     * Sets the current message and adds it to the messages.
     */
    public void setMsg(String msg) {
        super.setMsg(msg);
        if (msg != null) {
            msgs.add(msg);
        }
    }

    /**
     * @return all messages, oldest first
     */
    public String[] getAllMsgs() {
        return (String[]) msgs.toArray(new String[msgs.size()]);
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public boolean equals(Object o) {
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}
