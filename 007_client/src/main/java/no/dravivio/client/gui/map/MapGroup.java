package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractGroup;
import com.loox.jloox.LxContainer;

/**
 * A group of map components; setting paint or line attributes on it sets them on all its
 * elements.
 */
public class MapGroup extends LxAbstractGroup {
    public MapGroup() {
        super();
    }

    public MapGroup(LxContainer container) {
        super(container);
    }
}
