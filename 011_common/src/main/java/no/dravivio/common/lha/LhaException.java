package no.dravivio.common.lha;

import java.io.IOException;

/**
 * Thrown for an LHA archive that cannot be expanded: an unknown method, a broken table or a
 * checksum that does not match.
 */
public class LhaException extends IOException {

    private static final long serialVersionUID = -1432771046217063618L;

    public LhaException(String message) {
        super(message);
    }
}
