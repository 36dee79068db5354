package no.dravivio.client.appl.swdownload.dlwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * The options the NE offers for a download: times ("Restart", "...Time") are typed as
 * "yyyy-MM-dd HH:mm" (empty: none), anything else is a yes/no choice; a time not understood
 * is refused.
 */
public class DownloadOptionsPageTest {

    @Test
    public void timesAreParsedAndBadOnesRefused() throws Exception {
        assertTrue(DownloadOptionsPage.isTimeOption("Restart"));
        assertTrue(DownloadOptionsPage.isTimeOption("ActivationTime"));
        assertFalse(DownloadOptionsPage.isTimeOption("AutoSwitchBank"));

        assertNull(DownloadOptionsPage.parseTime("  "));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-01 02:30"),
            DownloadOptionsPage.parseTime("2024-03-01 02:30"));
        try {
            DownloadOptionsPage.parseTime("2024-13-01 02:30");
            fail("month 13 taken");
        } catch (ParseException e) {
            // refused
        }
    }
}
