package no.dravivio.common.as.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import no.dravivio.common.javacc.ParseException;

import org.junit.Test;

public class CommandLineParserTest {

    @Test
    public void wordsOptionsAndAssignments() throws Exception {
        Properties p = CommandLineParser.parse(new String[] {
            "NMServer", "-file", "../x.services.xml", "debug=true", "-verbose", "-port", "-5"});
        assertEquals("", p.getProperty("NMServer"));
        assertEquals("../x.services.xml", p.getProperty("file"));
        assertEquals("true", p.getProperty("debug"));
        assertEquals("", p.getProperty("verbose"));
        assertEquals("-5", p.getProperty("port"));
        assertEquals(5, p.size());
        assertTrue(CommandLineParser.parse(new String[0]).isEmpty());
    }

    @Test
    public void namelessOptionOrAssignmentIsRejected() {
        String[][] bad = {{"--"}, {"=value"}};
        for (int i = 0; i < bad.length; i++) {
            try {
                CommandLineParser.parse(bad[i]);
                fail("accepted " + bad[i][0]);
            } catch (ParseException expected) {
                // rejected
            }
        }
    }
}
