package no.dravivio.common.config;

import java.util.EventObject;

/**
 * A config container was reloaded because its source changed.
 */
public class ConfigUpdateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * @param container the reloaded container
     */
    public ConfigUpdateEvent(ConfigContainer container) {
        super(container);
    }

    public ConfigContainer getContainer() {
        return (ConfigContainer) getSource();
    }
}
