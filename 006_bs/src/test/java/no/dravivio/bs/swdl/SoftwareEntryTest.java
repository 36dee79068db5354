package no.dravivio.bs.swdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Where a library entry is: a file, or an entry of a zip file ("folder/zip|entry").
 */
public class SoftwareEntryTest {

    @Test
    public void zipEntryAndPlainFile() {
        SoftwareEntry zipped = new SoftwareEntry();
        zipped.setLocation("NR/release.zip|app.def");
        assertTrue(zipped.isZip());
        assertEquals("NR/release.zip", zipped.getArchive());
        assertEquals("app.def", zipped.getActualLocation());

        SoftwareEntry plain = new SoftwareEntry();
        plain.setLocation("NR/app.bin");
        assertFalse(plain.isZip());
        assertNull(plain.getArchive());
        assertEquals("NR/app.bin", plain.getActualLocation());
    }
}
