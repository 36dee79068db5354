package no.dravivio.mgt.notification;

/**
 * System management (type 24) for a session or the system (the source): the management type tells
 * what, e.g. 2 the session is logged out, 3 notifications to the client were dropped (the number
 * tells how many).
 */
public class SysMgtNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 24;

    private final int mgtType;
    private int number;

    public SysMgtNotification(int mgtType, Object source) {
        super(source);
        this.mgtType = mgtType;
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public int getMgtType() {
        return mgtType;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
