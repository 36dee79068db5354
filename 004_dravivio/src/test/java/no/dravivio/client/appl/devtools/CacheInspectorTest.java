package no.dravivio.client.appl.devtools;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.CacheFactory;
import no.dravivio.il.snmp.cache.SNMPCache;

import org.junit.Test;

/**
 * The Cache Inspector lists the caches of the service "CacheFactory" (the SNMP caches of the
 * NEs) and flushes the one selected.
 */
public class CacheInspectorTest {

    private static final String CACHE_CLASS = SNMPCache.class.getName();

    private static Component find(Container c, Class type, String text) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])
                    && (text == null || text.equals(((JButton) children[i]).getText()))) {
                return children[i];
            }
            if (children[i] instanceof Container) {
                Component found = find((Container) children[i], type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsTheCachesAndFlushesTheSelectedOne() {
        TestProfile.client("CacheInspectorTest");
        CacheFactory factory = new CacheFactory();
        factory.init(null);
        factory.startup();
        ServiceLocator.getInstance().bind("CacheFactory", factory);
        String[] ids = {"127.0.0.21", "127.0.0.22"};
        for (int i = 0; i < ids.length; i++) {
            SNMPCache cache = (SNMPCache) factory.getCache(CACHE_CLASS, "AXXEDGE", ids[i]);
            cache.addEntry(new AxxCacheFilter(ids[i], "ifEntry:*"),
                    new AxxCacheEntry("ifEntry:1", Collections.singletonMap("ifDescr", "port 1")));
        }

        CacheInspectorApplicationContext ctx = new CacheInspectorApplicationContext();
        ctx.initialize();
        CacheInspector inspector = (CacheInspector) ctx.instantiateApplication();
        inspector.initUI();
        Container pane = inspector.getContentPane();
        AxxTable table = (AxxTable) find(pane, AxxTable.class, null);

        assertEquals(2, table.getRowCount());
        Set listed = new HashSet();
        for (int row = 0; row < 2; row++) {
            listed.add(table.getValueAt(row, 0));
        }
        assertEquals(new HashSet(Arrays.asList(ids)), listed);

        // the first row, then the row below it, shows its own cache's filter
        for (int row = 0; row < ids.length; row++) {
            table.setRowSelectionInterval(row, row);
            AxxCacheFilter shown = (AxxCacheFilter) inspector.filter_list.getModel().getElementAt(0);
            assertEquals(table.getValueAt(row, 0), shown.getClassId());
        }

        String flushed = (String) table.getValueAt(0, 0);
        table.setRowSelectionInterval(0, 0);
        ((JButton) find(pane, JButton.class, "Flush")).doClick();

        for (int i = 0; i < ids.length; i++) {
            int size = factory.getCache(ids[i]).getCacheSize();
            assertEquals(ids[i], ids[i].equals(flushed) ? 0 : 1, size);
        }
    }
}
