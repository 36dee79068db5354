package no.dravivio.il.snmp;

import java.util.EventObject;

/**
 * A trap received for one equipment type, with the community it came with.
 */
public class TrapEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String eqId;
    private final Trap trap;
    private String trapCommunity;

    /**
     * @param source the receiver that mapped the trap
     * @param eqId the equipment type the trap was mapped for
     * @param trap the trap
     */
    public TrapEvent(Object source, String eqId, Trap trap) {
        super(source);
        this.eqId = eqId;
        this.trap = trap;
    }

    public String getEqId() {
        return eqId;
    }

    public Trap getTrap() {
        return trap;
    }

    /**
     * @return the community of the trap, or null when it came without one
     */
    public String getTrapCommunity() {
        return trapCommunity;
    }

    public void setTrapCommunity(String trapCommunity) {
        this.trapCommunity = trapCommunity;
    }

    public String toString() {
        return "TrapEvent[" + eqId + ", " + trap + "]";
    }
}
