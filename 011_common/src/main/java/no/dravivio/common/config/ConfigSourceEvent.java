package no.dravivio.common.config;

import java.util.EventObject;

/**
 * A change of a config source or of a directory of sources.
 */
public class ConfigSourceEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String description;

    /**
     * @param source what changed
     * @param type the change type
     * @param description what changed, for the log; may be null
     */
    public ConfigSourceEvent(Object source, int type, String description) {
        super(source);
        this.type = type;
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return "ConfigSourceEvent[" + getSource() + ", " + type + (description != null ? ", " + description : "") + "]";
    }
}
