package no.dravivio.bs.gvp;

import java.util.Map;

import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * Management interface of the graphic views provider: it reads the maps and the topology links
 * shown on them, with the data subscriptions of their objects.
 */
public interface GVProviderMBean extends Mo {

    /**
     * Reads a map, e.g. "map://folder/name.xml".
     */
    ReadResponse loadMap(String location);

    /**
     * Reads a map whose variables (e.g. %RID%) are resolved against the MOID.
     */
    ReadResponse loadMap(String location, MOID moid);

    /**
     * The topology links and trunks between the managed elements that are the keys of the map,
     * with a subscription for their alarms.
     */
    LinkResponse getLinks(Map objects) throws MBeanException;

    /**
     * The location of the map shown for a managed object by default.
     */
    String getDefaultMapId(MOID moid);
}
