package no.dravivio.mgt.audit;

import java.util.Date;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * One entry of the audit log: who did what, when, to which object, under which function. It is
 * handed to the audit log's storage plugin as the object itself (not serialized), which writes its
 * fields into the audit table.
 */
public class AuditLogRecord {

    /** Action codes of a record. */
    public static final int ACTION_OTHER = 0;
    public static final int ACTION_READ = 1;
    public static final int ACTION_WRITE = 2;
    public static final int ACTION_CREATE = 3;
    public static final int ACTION_DELETE = 4;
    public static final int ACTION_INVOKE = 5;

    private long seq_no = 0;
    private Date date = new Date();
    private String function;
    private int action = ACTION_OTHER;
    private String user;
    private MOID meMoid;
    private MOID moid;
    private String message;
    private boolean securityViolation = false;
    private AttributeList attributes;

    /**
     * @return the action code of a permission's action ("read", "write", "create", "delete",
     *         "invoke"), ACTION_OTHER for any other
     */
    public static int actionCode(String actions) {
        if ("read".equals(actions)) {
            return ACTION_READ;
        } else if ("write".equals(actions)) {
            return ACTION_WRITE;
        } else if ("create".equals(actions)) {
            return ACTION_CREATE;
        } else if ("delete".equals(actions)) {
            return ACTION_DELETE;
        } else if ("invoke".equals(actions)) {
            return ACTION_INVOKE;
        }
        return ACTION_OTHER;
    }

    public long getSeq_no() {
        return seq_no;
    }

    public void setSeq_no(long seq_no) {
        this.seq_no = seq_no;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public MOID getMeMoid() {
        return meMoid;
    }

    public void setMeMoid(MOID meMoid) {
        this.meMoid = meMoid;
    }

    public MOID getMoid() {
        return moid;
    }

    public void setMoid(MOID moid) {
        this.moid = moid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSecurityViolation() {
        return securityViolation;
    }

    public void setSecurityViolation(boolean securityViolation) {
        this.securityViolation = securityViolation;
    }

    public AttributeList getAttributes() {
        return attributes;
    }

    public void setAttributes(AttributeList attributes) {
        this.attributes = attributes;
    }

    public String toString() {
        return "AuditLogRecord[" + seq_no + "," + date + "," + function + "," + user + "," + moid + ","
                + message + (securityViolation ? ",violation" : "") + "]";
    }
}
