package no.dravivio.im.common.fabric;

import java.util.regex.Pattern;

import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Predicate;

/**
 * True for a class name (or class name pattern) that the MOID's MBean class matches.
 */
public class FindPredicate implements Predicate {

    private final MOID moid;

    public FindPredicate(MOID moid) {
        this.moid = moid;
    }

    public boolean evaluate(Object className) {
        String cl = moid.getClassname();
        if (cl == null || className == null) {
            return false;
        }
        String name = className.toString();
        if (name.equals(cl)) {
            return true;
        }
        try {
            return Pattern.matches(name, cl);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
