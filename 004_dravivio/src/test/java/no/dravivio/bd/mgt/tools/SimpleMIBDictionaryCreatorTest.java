package no.dravivio.bd.mgt.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import no.dravivio.il.cyberons.DictionaryEntry;
import no.dravivio.il.cyberons.MIBContainer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dictionary creator compiles a folder of MIB files (listed in a file) into EQ.gzip and
 * EQ.axd in the working folder; the .axd is the dictionary the SNMP adapter reads (MIBContainer).
 * A MIB with a syntax error is reported with the line of the error, and nothing is written.
 */
public class SimpleMIBDictionaryCreatorTest {

    private static final String EQ = "H004DICTTEST";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File mibDir = new File("../res/mibs/" + EQ);

    @After
    public void cleanUp() {
        new File(EQ + ".gzip").delete();
        new File(EQ + ".axd").delete();
        new File(mibDir, EQ + ".axd").delete();
        mibDir.delete();
    }

    @Test
    public void compiledDictionaryIsReadBackByTheMibContainer() throws Exception {
        File root = tmp.getRoot();
        File mibs = new File(root, "mibs");
        mibs.mkdirs();
        for (String std : new String[] {"SNMPv2-SMI.my", "SNMPv2-TC.my"}) {
            Files.copy(new File("../res/mibs/AXXEDGE/" + std).toPath(), new File(mibs, std).toPath());
        }
        Files.write(new File(mibs, "TEST-MIB.my").toPath(), (
                "TEST-MIB DEFINITIONS ::= BEGIN\n"
                + "IMPORTS OBJECT-TYPE, Integer32, enterprises FROM SNMPv2-SMI\n"
                + "    DisplayString FROM SNMPv2-TC;\n"
                + "testMib OBJECT IDENTIFIER ::= { enterprises 99999 }\n"
                + "testTable OBJECT-TYPE SYNTAX SEQUENCE OF TestEntry MAX-ACCESS not-accessible\n"
                + "    STATUS current DESCRIPTION \"rows\" ::= { testMib 1 }\n"
                + "testEntry OBJECT-TYPE SYNTAX TestEntry MAX-ACCESS not-accessible\n"
                + "    STATUS current DESCRIPTION \"a row\" INDEX { testIndex } ::= { testTable 1 }\n"
                + "TestEntry ::= SEQUENCE { testIndex Integer32, testName DisplayString }\n"
                + "testIndex OBJECT-TYPE SYNTAX Integer32 MAX-ACCESS read-only\n"
                + "    STATUS current DESCRIPTION \"index\" ::= { testEntry 1 }\n"
                + "testName OBJECT-TYPE SYNTAX DisplayString MAX-ACCESS read-write\n"
                + "    STATUS current DESCRIPTION \"name\" ::= { testEntry 2 }\n"
                + "END\n").getBytes("ISO-8859-1"));
        File list = new File(root, "mibs.txt");
        Files.write(list.toPath(), "# the MIBs in compile order\nmibs/SNMPv2-SMI.my\nmibs/SNMPv2-TC.my\nmibs/TEST-MIB.my\n"
                .getBytes("ISO-8859-1"));

        SimpleMIBDictionaryCreator.main(new String[] {EQ, root.getPath(), list.getPath()});

        mibDir.mkdirs();
        Files.copy(new File(EQ + ".axd").toPath(), new File(mibDir, EQ + ".axd").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        MIBContainer mc = MIBContainer.getInstance();
        mc.setMibs(EQ, Collections.singletonList(EQ + ".axd"));

        DictionaryEntry name = mc.lookupNode(EQ, "testName.3");
        assertEquals("1.3.6.1.4.1.99999.1.1.2", name.getOID());
        assertEquals("testName", mc.lookupOID(EQ, "1.3.6.1.4.1.99999.1.1.2.3").getName());
        assertArrayEquals(new String[] {"testIndex", "testName"}, mc.lookupNode(EQ, "testEntry").getChildren());
    }

    @Test
    public void syntaxErrorIsReportedWithItsLine() throws Exception {
        File bad = tmp.newFile("BAD-MIB.my");
        Files.write(bad.toPath(), ("BAD-MIB DEFINITIONS ::= BEGIN\n"
                + "IMPORTS OBJECT-TYPE, Integer32, enterprises FROM SNMPv2-SMI;\n"
                + "badMib OBJECT IDENTIFIER ::= { enterprises 99998 }\n"
                + "badObject OBJECT-TYPE SYNTAX Integer32 MAX-ACCESS read-only\n"
                + "    STATUS current DESCRIPTION \"no brace\" ::= badMib 1 }\n"
                + "END\n").getBytes("ISO-8859-1"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new SimpleMIBDictionaryCreator().compileMIB(EQ, new String[] {bad.getPath()});
        } finally {
            System.setOut(out);
        }
        String report = printed.toString("UTF-8");
        assertTrue(report, report.contains("Problem located at line 5"));
        assertFalse(new File(EQ + ".gzip").exists());
    }
}
