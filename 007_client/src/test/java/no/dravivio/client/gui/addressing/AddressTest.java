package no.dravivio.client.gui.addressing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Parsing of the addresses the viewers open.
 */
public class AddressTest {

    @Test
    public void objectAddressGivesItsMoid() {
        Address a = new Address("object://MOID[a.b.Ne,12,R1]");
        assertEquals("object", a.getProtocol());
        assertEquals("MOID[a.b.Ne,12,R1]", a.getPath());
        assertEquals("a.b.Ne", a.getMOID().getClassname());
        assertEquals("object://MOID[a.b.Ne,12,R1]", a.getAbsolutePath());
        assertNull(a.getQuery());
    }

    @Test
    public void quotedQueryValuesKeepCommasAndQuotes() {
        Address a = new Address("form://../res/forms/Folder.form?moid='MOID[a.b.Ne,1,R]',title='it\\'s, mine'#top");
        assertEquals("form", a.getProtocol());
        assertEquals("../res/forms/Folder.form", a.getPath());
        assertEquals("MOID[a.b.Ne,1,R]", a.getParam("moid"));
        assertEquals("it's, mine", a.getParam("title"));
        assertEquals("top", a.getAnchor());
        assertEquals("MOID[a.b.Ne,1,R]", a.getContext("moid"));
    }

    @Test
    public void textWithoutProtocolIsACommand() {
        Address a = new Address("MapViewer.Run(views:single)");
        assertNull(a.getProtocol());
        assertNull(a.getAbsolutePath());
        assertEquals("MapViewer.Run(views:single)", a.getPath());
    }

    @Test
    public void setParamRewritesTheText() {
        Address a = new Address("map://net/Main.map#x");
        a.setParam("zoom", "2");
        a.setParam("title", "a,b");
        assertEquals("map://net/Main.map?zoom=2,title='a,b'#x", a.toString());
        assertEquals(a, new Address(a.toString()));
        a.setParam("zoom", null);
        assertEquals("map://net/Main.map?title='a,b'#x", a.toString());
    }

    @Test
    public void builtFromPartsEqualsParsed() {
        Address a = new Address("map", "net/Main.map", "zoom=2", null);
        assertEquals(new Address("map://net/Main.map?zoom=2"), a);
        assertEquals("2", a.getParam("zoom"));
    }
}
