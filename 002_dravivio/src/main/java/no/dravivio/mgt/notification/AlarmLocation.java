package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * Where on an NE an alarm is raised: slot, port and CBKLM (channel within the port), each may be
 * absent. The text form is "slot.port.cbklm" of the parts present.
 */
public class AlarmLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer slot;
    private final Integer port;
    private final String cbklm;

    public AlarmLocation(Integer slot, Integer port, String cbklm) {
        this.slot = slot;
        this.port = port;
        this.cbklm = cbklm;
    }

    /**
     * The slot number, 0 if absent.
     */
    public int getSlot() {
        return slot == null ? 0 : slot.intValue();
    }

    /**
     * The port number, 0 if absent.
     */
    public int getPort() {
        return port == null ? 0 : port.intValue();
    }

    public String getCbklm() {
        return cbklm;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlarmLocation && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (slot != null) {
            sb.append(slot);
        }
        if (port != null) {
            sb.append('.').append(port);
        }
        if (cbklm != null && cbklm.length() > 0) {
            sb.append('.').append(cbklm);
        }
        return sb.toString();
    }
}
