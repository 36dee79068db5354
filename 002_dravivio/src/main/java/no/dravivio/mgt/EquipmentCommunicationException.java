package no.dravivio.mgt;

import no.dravivio.common.msg.CommunicationException;

/**
 * Communication with a network element failed, e.g. a request timed out.
 */
public class EquipmentCommunicationException extends CommunicationException {

    private static final long serialVersionUID = 1L;

    private MOID rootMoid;

    public EquipmentCommunicationException(String message) {
        super(message);
    }

    public EquipmentCommunicationException(String message, MOID rootMoid) {
        super(message);
        this.rootMoid = rootMoid;
    }

    /**
     * The root MOID of the network element, or null.
     */
    public MOID getRootMoid() {
        return rootMoid;
    }

    /**
     * The id of the message of this exception.
     */
    public int getMsgId() {
        return getMsg().getId();
    }
}
