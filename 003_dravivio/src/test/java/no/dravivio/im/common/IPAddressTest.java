package no.dravivio.im.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPAddressTest {

    @Test
    public void validAddresses() {
        assertTrue(IPAddress.validate("10.0.0.1"));
        assertTrue(IPAddress.validate("255.255.255.255"));
        assertTrue(IPAddress.validate("0.0.0.0"));
    }

    @Test
    public void invalidAddresses() {
        assertFalse(IPAddress.validate(null));
        assertFalse(IPAddress.validate(""));
        assertFalse(IPAddress.validate("10.0.0"));
        assertFalse(IPAddress.validate("10.0.0.1.5"));
        assertFalse(IPAddress.validate("10.0.0.256"));
        assertFalse(IPAddress.validate("10.a.0.1"));
        assertFalse(IPAddress.validate("10..0.1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesInvalidText() {
        new IPAddress("300.1.1.1");
    }
}
