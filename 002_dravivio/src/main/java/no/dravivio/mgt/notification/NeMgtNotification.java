package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * NE management (type 22): a change in how an NE is managed. The management type tells what,
 * e.g. 2 connection state changed, 9 the NE has reported after start-up, 10/11 the NE was added
 * to or removed from a domain (the parent).
 */
public class NeMgtNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 22;

    private final int mgtNotifType;
    private MOID parent;
    private boolean rebootRelated;

    public NeMgtNotification(int mgtNotifType, MOID source) {
        super(source);
        this.mgtNotifType = mgtNotifType;
    }

    /**
     * @param neTimeStamp the time of the change as the NE side saw it
     */
    public NeMgtNotification(int mgtNotifType, MOID source, long sequenceNumber, long neTimeStamp) {
        super(source, sequenceNumber);
        this.mgtNotifType = mgtNotifType;
        setNeTimeStamp(neTimeStamp);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public int getMgtNotifType() {
        return mgtNotifType;
    }

    /**
     * The parent (e.g. the domain) an NE was added to or removed from, or null.
     */
    public MOID getParent() {
        return parent;
    }

    public void setParent(MOID parent) {
        this.parent = parent;
    }

    public boolean isRebootRelated() {
        return rebootRelated;
    }

    public void setRebootRelated(boolean rebootRelated) {
        this.rebootRelated = rebootRelated;
    }
}
