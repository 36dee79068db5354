package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractGroup;
import com.loox.jloox.LxContainer;

/**
 * The place of a template in a map: a group that receives the components of the template map
 * when it is loaded ({@link AxxMap#loadTemplate}).
 */
public class MapTemplate extends LxAbstractGroup {
    public MapTemplate() {
        super();
    }

    public MapTemplate(LxContainer container) {
        super(container);
    }
}
