package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * One record of the audit log (type 12): who did what on which object, read back from the log.
 */
public class AuditRecordNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 12;

    private int action;
    private String function;
    private String message;
    private String user;
    private boolean securityViolation;
    private String attributes;

    public AuditRecordNotification(MOID source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
        put("Function", function);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        put("Message", message);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
        put("User", user);
    }

    public boolean isSecurityViolation() {
        return securityViolation;
    }

    public void setSecurityViolation(boolean securityViolation) {
        this.securityViolation = securityViolation;
    }

    /**
     * The audited attributes as text.
     */
    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }
}
