package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * A row of a table MBean (the source) was added (event 0) or removed (event 1) (type 29).
 */
public class TableAlteredNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 29;

    public static final int ROW_ADDED = 0;
    public static final int ROW_DELETED = 1;

    private final MOID row;
    private final int event;

    public TableAlteredNotification(MOID table, MOID row, int event, long sequenceNumber) {
        super(table, sequenceNumber);
        this.row = row;
        this.event = event;
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public MOID getRow() {
        return row;
    }

    public int getEvent() {
        return event;
    }
}
