/*
 * Holds one setup log record: an oid string, an operation text, the object it concerns and
 * attached attribute data, stamped with the current millisecond time when built. The constructor
 * and setData(AttributeList) wrap the data in a new AdditionalDataEntry with index -1, and a null
 * list becomes an empty entry.
 */
package no.dravivio.im.tplgy.db;

import java.util.Date;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Class representing a setuplog entry. EMS time is set to
 * System.currentTimeMillis() on construction.
 */
public class SetupLogEntry {

    private String oid;

    private String operation;

    private Object target;

    private AdditionalDataEntry data;

    private long emsTime;

    public SetupLogEntry(final String oid, final String op, final Object object, final AttributeList data) {
        this.oid = oid;
        this.operation = op;
        this.target = object;
        this.data = new AdditionalDataEntry(data);
        this.emsTime = System.currentTimeMillis();
    }

    public AttributeList getData() {
        return data;
    }

    public void setData(final AttributeList data) {
        // The new entry replaces the old one, so any index the previous entry carried is lost.
        this.data = new AdditionalDataEntry(data);
    }

    public void setData(final AdditionalDataEntry data) {
        this.data = data;
    }
    public long getEmsTime() {
        return emsTime;
    }

    public void setEmsTime(final long emsTime) {
        this.emsTime = emsTime;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(final String oid) {
        this.oid = oid;
    }

    public MOID getTranslatedOid() {
        // TODO Implement; currently always MOID.NULL.
        return MOID.NULL;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(final String operation) {
        this.operation = operation;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Returns the target itself when it is a MOID, parses a String starting with "MOID[" through
     * MOID.createMOID, and returns null for anything else, including a null target.
     */
    public MOID getTargetAsMOID() {
        MOID rc = null;
        if (target instanceof MOID) {
            rc = (MOID) target;
        } else if ((target instanceof String) && ((String) target).startsWith("MOID[")) {
            rc = MOID.createMOID((String) target);
        }
        return rc;
    }
    public void setTarget(final Object target) {
        this.target = target;
    }

    /**
     * The date must not be null; only its millisecond value is kept, so getEmsTimeDate returns an
     * equal but new Date.
     */
    public void setEmsTime(final Date date) {
        emsTime = date.getTime();
    }

    /**
     * Get the EMS time as a java.util.Date instance
     * @return Date Time.
     */
    public Date getEmsTimeDate() {
        return new Date(emsTime);
    }
}
