package no.dravivio.client.gui.map;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.gvp.ReadResponse;
import no.dravivio.mgt.MOID;

/**
 * Template documents read from the map service, kept per address and managed object so a
 * template used many times in a map is read once.
 */
public class MapTemplateCache {
    private final Map<String, ReadResponse> cache = new HashMap<String, ReadResponse>();

    /**
     * The template at the address, with its variables resolved for the managed object (may be
     * null).
     */
    public synchronized ReadResponse read(String address, MOID moid) throws Exception {
        String key = address + "|" + moid;
        ReadResponse result = cache.get(key);
        if (result == null) {
            result = moid != null ? BSLookup.getGVPMBean().loadMap(address, moid)
                    : BSLookup.getGVPMBean().loadMap(address);
            cache.put(key, result);
        }
        return result;
    }

    public synchronized void clear() {
        cache.clear();
    }
}
