package no.dravivio.common.update;

import java.util.EventObject;

/**
 * A change of an {@link Updatable}.
 */
public class UpdateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int type;

    /**
     * @param source what changed
     * @param type the change type
     */
    public UpdateEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
