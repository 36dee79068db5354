package no.dravivio.im.common.xc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import no.dravivio.im.common.SPContainerId;

/**
 * A double add-drop (ring to ring) cross-connection: A to B on one ring and A2 to B2 on the
 * other.
 */
public class RingToRingXc extends CrossConnection {

    private static final String[] ROLES = {"A", "B", "A2", "B2"};

    public RingToRingXc() {
    }

    /**
     * Built once, like BasicXc's.
     */
    public Set getCtps() {
        if (ctps == null) {
            Set s = new HashSet();
            for (int i = 0; i < ROLES.length; i++) {
                Object ctp = getValue(ROLES[i]);
                if (ctp != null) {
                    s.add(ctp);
                }
            }
            ctps = Collections.unmodifiableSet(s);
        }
        return ctps;
    }

    /**
     * Checked in the order A, B, A2, B2.
     */
    public String getRoleFor(SPContainerId ctp) {
        for (int i = 0; i < ROLES.length; i++) {
            if (ctp.equals(getValue(ROLES[i]))) {
                return ROLES[i];
            }
        }
        throw new IllegalArgumentException("CTP not associated with cross connection: " + ctp);
    }

    public SPContainerId getCtpForRole(String role) {
        for (int i = 0; i < ROLES.length; i++) {
            if (ROLES[i].equals(role)) {
                return (SPContainerId) getValue(role);
            }
        }
        throw new IllegalArgumentException("Unknown ctp role " + role);
    }
}
