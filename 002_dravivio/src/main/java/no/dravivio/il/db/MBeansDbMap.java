package no.dravivio.il.db;

import java.util.HashMap;

/**
 * Class which maps MOIDs to their attribute lists.
 */
public class MBeansDbMap extends HashMap {
}
