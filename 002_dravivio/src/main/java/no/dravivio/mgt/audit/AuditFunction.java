package no.dravivio.mgt.audit;

import java.io.Serializable;

/**
 * One function of the audit configuration and whether its records are logged. A locked function
 * may not be switched by the user.
 */
public class AuditFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    private String function;
    private boolean enabled = true;
    private boolean locked = false;

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String toString() {
        return "AuditFunction[" + function + ",enabled=" + enabled + ",locked=" + locked + "]";
    }
}
