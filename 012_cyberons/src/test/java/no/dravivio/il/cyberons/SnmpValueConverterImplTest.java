package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;

import com.normevan.snmp.Counter;
import com.normevan.snmp.Counter64;
import com.normevan.snmp.Gauge;
import com.normevan.snmp.Integer32;
import com.normevan.snmp.IpAddress;
import com.normevan.snmp.OID;
import com.normevan.snmp.OctetString;
import com.normevan.snmp.TimeTicks;
import com.normevan.snmp.Variable;
import com.normevan.snmp.VariableBinding;

import org.junit.Test;

/**
 * Java values of SNMP values, by the syntax of the value.
 */
public class SnmpValueConverterImplTest {

    private static Object toJava(Variable v) {
        VariableBinding vb = new VariableBinding();
        vb.setOid(new OID("1.3.6.1.4.1.99999.1.1.0"));
        vb.setVariable(v);
        return SnmpValueConverterImpl.getInstance("SYNTAX").convertToJava(null, vb);
    }

    @Test
    public void valuesConvertBySyntax() {
        assertEquals(Integer.valueOf(-5), toJava(new Integer32(-5)));
        assertEquals("port one", toJava(new OctetString("port one")));
        assertEquals("1.3.6.1.4.1.99999", toJava(new OID("1.3.6.1.4.1.99999")));
        assertEquals("10.1.2.3", toJava(new IpAddress("10.1.2.3")));
        // the unsigned 32 bit types become Long, above Integer.MAX_VALUE too
        assertEquals(Long.valueOf(4294967295L), toJava(new Counter(4294967295L)));
        assertEquals(Long.valueOf(100000L), toJava(new Gauge(100000L)));
        assertEquals(Long.valueOf(4200L), toJava(new TimeTicks(4200L)));
        assertEquals(Long.valueOf(1L << 40), toJava(new Counter64(1L << 40)));
    }
}
