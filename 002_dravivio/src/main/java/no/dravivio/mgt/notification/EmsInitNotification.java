package no.dravivio.mgt.notification;

import no.dravivio.mgt.RID;

/**
 * The management system has started (type 14); names the resources that have not reported yet.
 */
public class EmsInitNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 14;

    private RID[] unInitializedResources = new RID[0];

    public EmsInitNotification(Object source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public RID[] getUnInitializedResources() {
        return unInitializedResources;
    }

    public void setUnInitializedResources(RID[] rids) {
        this.unInitializedResources = rids == null ? new RID[0] : rids;
    }
}
