package no.dravivio.common.val;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import no.dravivio.common.config.FileConfigSource;
import no.dravivio.common.msg.ValidationException;

import org.junit.Test;

/**
 * What the value constraints allow.
 */
public class ConstraintTest {

    @Test
    public void enumItemsAndLabels() {
        AxxEnumConstraint c = new AxxEnumConstraint("ADMIN");
        c.addValue(2, "down", "Out of service", "DOWN");
        c.addValue(1, "up");
        AxxEnum e = new AxxEnum(1, c);
        assertTrue(e.isLegal());
        assertEquals("up", e.getLabel());
        e.setValue("down");
        assertEquals(2, e.value());
        assertEquals("DOWN", e.getId());
        assertEquals(2, c.getAxxValueSet().length);
        assertEquals(1, c.getAxxValueSet()[0].value());
        e.setValue(7);
        assertFalse(e.isLegal());
        assertEquals("7", e.getLabel());
        try {
            e.setValue("sideways");
            fail("unknown label accepted");
        } catch (IllegalArgumentException expected) {
            // no such item
        }
        try {
            c.validate(e);
            fail("illegal value passed");
        } catch (ValidationException expected) {
            // 7 is no item
        }
    }

    @Test
    public void integerRangesAndNames() {
        AxxIntConstraint c = new AxxIntConstraint();
        AxxIntConstraint.parseIntegerConstraint(c, "1..10; 20, unlimited=-1");
        assertTrue(c.isLegal(5));
        assertTrue(c.isLegal(20));
        assertTrue(c.isLegal(-1));
        assertFalse(c.isLegal(11));
        assertEquals(1, c.getMinValue());
        assertEquals(20, c.getMaxValue());
        AxxInteger named = (AxxInteger) c.createValue("unlimited");
        assertEquals(-1, named.value());
        assertEquals("unlimited", named.toString());
        try {
            AxxIntConstraint.parseIntegerConstraint(c, "1..x");
            fail("bad range accepted");
        } catch (NumberFormatException expected) {
            // not a number
        }
    }

    @Test
    public void integerSteps() {
        AxxIntStepConstraint strict = new AxxIntStepConstraint("BW", Boolean.TRUE);
        strict.parseIntegerConstraint(strict, "0..100", "5");
        assertTrue(strict.isLegal(15));
        assertFalse(strict.isLegal(17));
        assertFalse(strict.isLegal(105));
        AxxIntStepConstraint loose = new AxxIntStepConstraint("BW", Boolean.FALSE);
        loose.parseIntegerConstraint(loose, "0..100", "5");
        assertTrue(loose.isLegal(17));
    }

    @Test
    public void stringPattern() {
        AxxStringConstraint c = new AxxStringConstraint("NAME");
        assertTrue(c.isLegal("anything"));
        c.setPattern("[A-Z][A-Z0-9]*");
        assertTrue(new AxxString("NE1", null) {
            {
                setDynamicConstraint(c);
            }
        }.isLegal());
        assertFalse(c.isLegal("ne1"));
        assertFalse(c.isLegal(null));
    }

    /** An enum that extends another has the other's items; its own replace those of the same value. */
    @Test
    public void enumHasTheItemsOfTheEnumItExtends() throws Exception {
        File f = File.createTempFile("EXT", ".constraints.xml");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("<constraints><enum id='ADMIN'><item val='1' label='up'/><item val='2' label='down'/></enum>"
                + "<enum id='PORT' extends='ADMIN'><item val='2' label='off'/><item val='3' label='testing'/></enum></constraints>");
        }
        ConstraintRepositoryImpl rep = new ConstraintRepositoryImpl();
        rep.setSource(new FileConfigSource(f, null));
        rep.setLoader(new ConstraintLoader());
        assertArrayEquals(new String[] {"up", "off", "testing"}, ((AxxEnumConstraint) rep.getConstraint("PORT")).getLabels());
    }
}
