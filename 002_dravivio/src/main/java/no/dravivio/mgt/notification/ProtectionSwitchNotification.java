package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * Protection switch (type 5): traffic was switched from one protected object to another.
 */
public class ProtectionSwitchNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 5;

    private String switchId;
    private String switchType;
    private String switchReason;
    private MOID switchToMO;
    private MOID switchFromMO;

    public ProtectionSwitchNotification(Object source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public String getSwitchId() {
        return switchId;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }

    public String getSwitchType() {
        return switchType;
    }

    public void setSwitchType(String switchType) {
        this.switchType = switchType;
    }

    public String getSwitchReason() {
        return switchReason;
    }

    public void setSwitchReason(String switchReason) {
        this.switchReason = switchReason;
    }

    public MOID getSwitchToMO() {
        return switchToMO;
    }

    public void setSwitchToMO(MOID switchToMO) {
        this.switchToMO = switchToMO;
    }

    public MOID getSwitchFromMO() {
        return switchFromMO;
    }

    public void setSwitchFromMO(MOID switchFromMO) {
        this.switchFromMO = switchFromMO;
    }

    /**
     * The description, under the name the protection log uses.
     */
    public String getDesciption() {
        return getDescription();
    }
}
