package no.dravivio.client.appl.xc.wan;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import no.dravivio.common.OrderedMap;

/**
 * The WAN channels of a virtual concatenation group are created and set from the lowest
 * channel up and deleted from the highest down; rows without a channel come last.
 */
public class ChannelIteratorTest {

    private static Map rows(Object[] channels) {
        Map rows = new LinkedHashMap();
        for (int i = 0; i < channels.length; i++) {
            Map row = new OrderedMap();
            row.put("Name", "row" + i);
            if (channels[i] != null) {
                row.put("Channel", channels[i]);
            }
            rows.put(row, null);
        }
        return rows;
    }

    private static List names(ChannelIterator iter) {
        List names = new ArrayList();
        while (iter.hasNext()) {
            names.add(((Map) iter.next()).get("Name"));
        }
        return names;
    }

    @Test
    public void setAndAddGoUpDeleteGoesDown() {
        Map rows = rows(new Object[] {Integer.valueOf(3), null, Integer.valueOf(1), "2"});
        assertEquals("[row2, row3, row0, row1]", names(new ChannelIterator(rows, true)).toString());
        assertEquals("[row0, row3, row2, row1]", names(new ChannelIterator(rows, false)).toString());
    }
}
