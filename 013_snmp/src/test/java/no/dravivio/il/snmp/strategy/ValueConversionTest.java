package no.dravivio.il.snmp.strategy;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.FakeAdapter;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.junit.Test;

/**
 * Values between their MBean form and their SNMP form, both ways.
 */
public class ValueConversionTest {

    private static final RID NE = new RID("ne-1");

    private static Map fields(String[][] f) {
        Map m = new HashMap();
        for (int i = 0; i < f.length; i++) {
            Hashtable h = new Hashtable();
            h.put("value", f[i][1]);
            m.put(f[i][0], h);
        }
        return m;
    }

    @Test
    public void referenceToAnotherMoBothWays() {
        ComplexScalarTypeStrategy s = new ComplexScalarTypeStrategy();
        MappingEntry e = s.createEntry("test.Port", "Protection",
                fields(new String[][] {{"snmpOID", "portProtection"}, {"className", "test.Port"}}));
        new SnmpBeanMapping("test.Port", null).addEntry(e);
        FakeAdapter fake = FakeAdapter.create();
        MOID port = new MOID("test.Port", "port:3", NE);

        // MBean -> SNMP: the MOID referred to becomes its index number
        s.set(port, "Protection", e, fake.adapter(), new MOID("test.Port", "port:4", NE), false);
        assertEquals(Integer.valueOf(4), fake.values.get("portProtection.3"));

        // SNMP -> MBean: the number becomes a MOID of the class
        Object back = s.get(port, "Protection", e, false, fake.adapter());
        assertEquals(new MOID("test.Port", "Protection:4", NE), back);

        // 0 is no reference both ways
        s.set(port, "Protection", e, fake.adapter(), MOID.NULL, false);
        assertEquals(Integer.valueOf(0), fake.values.get("portProtection.3"));
        assertEquals(MOID.NULL, s.get(port, "Protection", e, false, fake.adapter()));
    }

    /** Exposes the index conversion of new rows. */
    static class RowCreate extends RowCreateAndGoStrategy {
        String oid(Object value) {
            return toOid(value);
        }
    }

    @Test
    public void rowIndexOfValues() {
        RowCreate r = new RowCreate();
        assertEquals(".7", r.oid(Integer.valueOf(7)));
        assertEquals(".10.0.0.1", r.oid("10.0.0.1"));
        assertEquals(".2.97.98", r.oid("ab"));
        assertEquals(".1.255", r.oid(new byte[] {1, (byte) 255}));
        assertEquals(".3", r.oid(new AxxEnum(3)));
    }
}
