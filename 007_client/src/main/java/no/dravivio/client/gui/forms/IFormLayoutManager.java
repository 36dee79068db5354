package no.dravivio.client.gui.forms;

import java.awt.Container;

/**
 * A form layout that tells where a new element goes in a container (used by the form designer).
 */
public interface IFormLayoutManager {

    /**
     * Node properties ("x", "y", ...) placing a new element after the ones in the container.
     */
    java.util.Map getInsertConstraints(Container container);
}
