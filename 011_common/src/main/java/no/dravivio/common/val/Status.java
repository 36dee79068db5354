package no.dravivio.common.val;

import java.io.Serializable;

/**
 * State of a task: a status code, a progress in percent and a message. As text it is
 * "label:progress", e.g. "Running:40".
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Not started. */
    public static final int IDLE = 0;
    /** Running. */
    public static final int RUNNING = 1;
    /** Finished. */
    public static final int FINISHED = 2;
    /** Failed. */
    public static final int FAILED = 3;

    private static final String[] LABELS = {"Idle", "Running", "Finished", "Failed"};

    private int status = IDLE;
    private int progress = 0;
    private String msg;

    public Status() {
    }

    /**
     * @param label a status label, any case
     * @return its status code; IDLE for an unknown label
     */
    public static int getStatus(String label) {
        if (label != null) {
            for (int i = 0; i < LABELS.length; i++) {
                if (LABELS[i].equalsIgnoreCase(label.trim())) {
                    return i;
                }
            }
        }
        return IDLE;
    }

    /**
     * @param status a status code
     * @return its label; the code as text when unknown
     */
    public static String getLabel(int status) {
        return status >= 0 && status < LABELS.length ? LABELS[status] : String.valueOf(status);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Status)) {
            return false;
        }
        Status s = (Status) o;
        return s.status == status && s.progress == progress;
    }

    public int hashCode() {
        return status * 1000 + progress;
    }

    public String toString() {
        return getLabel(status) + ":" + progress;
    }
}
