/*
 * Builds a serialized SNMP MIB dictionary for one equipment type in three stages that main runs in
 * order. compileMIB compiles a built-in per-equipment list of MIB files, or a list read from a
 * text file, and writes the compiled MIBCompiler as a gzipped Java object stream named after the
 * equipment id. readMIBS reads that same file back into the compiler field.
 * createCompleteDictionary then walks the nodes of each compiled MIB, maps their base syntax
 * through SYNTAX_MAP and registers name, OID, syntax and child names in dict, which save writes as
 * a plain object stream. The static mainPath root must be set before an instance exists, because
 * the path arrays are built from it during construction.
 */
package no.dravivio.bd.mgt.tools;

import com.normevan.mibcompiler.MIB;
import com.normevan.mibcompiler.MIBCompiler;
import com.normevan.mibcompiler.MIBNode;
import com.normevan.mibcompiler.SyntaxError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.dravivio.il.cyberons.DictionaryEntry;
import no.dravivio.il.cyberons.SimpleMIBDictionary;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;



/**
 * Each instance owns its own dict, compiler and oidSet, while the static settings and SYNTAX_MAP
 * are shared by all instances.
 */
public class SimpleMIBDictionaryCreator {
    /**
     * Receives every entry from the two register methods and is the single object that save
     * serializes. Its lookupNode is consulted to decide whether a name already has an entry.
     */
    SimpleMIBDictionary dict = new SimpleMIBDictionary();
    /**
     * Starts as an empty compiler and is replaced in readMIBS by the one deserialized from the
     * gzip file. compileMIB never touches it and compiles into its own local compiler, so
     * createCompleteDictionary sees only what was written to disk and read back.
     */
    MIBCompiler compiler = new MIBCompiler();
    /**
     * Set by loadNameValidator and used only within that call to parse the name file.
     */
    private SAXParser theParser;
    /**
     * Filled by TopHandler with the value attributes of snmpOID and refSnmpOID elements. When
     * STRIPPED is true, include admits a node only if its name is in this set, and repeated values
     * collapse because it is a set.
     */
    private HashSet oidSet = new HashSet();
    /**
     * Static, but read by the instance array initializers below, so it must hold its final value
     * before the constructor runs. main assigns it first and only then creates the creator. If it
     * is never set, every path begins with the text "null". When set from the command line it ends
     * with the platform's separator: "C:\work" becomes "C:\work\", and the first AXXEDGE entry
     * becomes "C:\work\ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1155-SMI.my".
     */
    private static String mainPath;

    /**
     * MIB files for AXXLINK, found under "axxlink/res/mibs/AXXLINK" directly beneath the root
     * rather than in a "src/main/resources" tree. compileMIB compiles them in array order.
     */
    private String[] AXXLINK_MIBS = {
            mainPath+"axxlink/res/mibs/AXXLINK/RFC1155-SMI.my",
            mainPath+"axxlink/res/mibs/AXXLINK/RFC1213-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/SNMPv2-SMI.my",
            mainPath+"axxlink/res/mibs/AXXLINK/SNMPv2-TC.my",
            mainPath+"axxlink/res/mibs/AXXLINK/SNMPv2-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/IANAifType-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/PerfHist-TC-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/IF-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/DRAVIVIO-ROOT-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/AXX-IF-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/AXXLINK-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/IP-FORWARD-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/SONET-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/RMON-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/RFC1315-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/BRIDGE-MIB.my",
            mainPath+"axxlink/res/mibs/AXXLINK/RADLAN-MIB.my"
    };

    /**
     * MIB files for AXX155_R2, laid out like the AXXLINK list but in the "axx155_R2" tree, with
     * DS1-MIB and AXX155-MIB in place of AXXLINK-MIB and without IP-FORWARD-MIB.
     */
    private String[] AXX155_R2_MIBS = {
            mainPath+"axx155_R2/res/mibs/AXX155_R2/RFC1155-SMI.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/RFC1213-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/SNMPv2-SMI.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/SNMPv2-TC.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/SNMPv2-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/IANAifType-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/PerfHist-TC-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/IF-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/DS1-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/DRAVIVIO-ROOT-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/AXX-IF-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/AXX155-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/SONET-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/RMON-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/RFC1315-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/BRIDGE-MIB.my",
            mainPath+"axx155_R2/res/mibs/AXX155_R2/RADLAN-MIB.my"
    };

    /**
     * The five base files that each ne-axxedge based list below also begins with, in the same
     * order; selected by the id "STD".
     */
    private String[] STD_MIBS = {
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1155-SMI.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-SMI-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-SNMPv2.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-TC-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1213-MIB.my"
    };

    /**
     * The AXXEDGE list, taken entirely from the ne-axxedge resource tree. The AXX155E, AXX155A,
     * AXXCONNECT and OMS846 lists reuse most of these same paths.
     */
    private String[] AXXEDGE_MIBS = {
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1155-SMI.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-SMI-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-SNMPv2.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-TC-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1213-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANAifType-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PerfHist-TC-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DRAVIVIO-ROOT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXEDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXX10-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXGFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMAPPER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXPOLICE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXVCAT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXSFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMEF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OMS-OSI-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/INET-ENDPOINT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANA-RTPROTO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1315-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-LCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-SEC-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-IP-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-BRIDGE-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/ISDN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIAL-CONTROL-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-REPEATER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IP-FORWARD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1389-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RS-232-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-TRAP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/P-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/Q-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/MAU-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-FRAMEWORK-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/EtherLike-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/VRRP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/LAG-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IGMP-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIFF-SERV-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-POLICY-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/GALILEO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BROADCOM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IPMROUTE-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PIM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RSTP-MIB.my"
    };


    /**
     * AXX155E takes its own root, AXX155E, AXX-IF, DS1 and SONET files from the unpacked ne-axx155
     * tree, and the shared files from the ne-axxedge tree.
     */
    private String[] AXX155E_MIBS = {
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1155-SMI.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-SMI-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-SNMPv2.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-TC-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1213-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANAifType-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PerfHist-TC-MIB.my",

            mainPath+"ne-axx155/src/main/resources/unpacked/res/mibs/AXX155E/DRAVIVIO-ROOT-MIB.my",
            mainPath+"ne-axx155/src/main/resources/unpacked/res/mibs/AXX155E/AXX155E-MIB.my",
            mainPath+"ne-axx155/src/main/resources/unpacked/res/mibs/AXX155E/AXX-IF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXGFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMAPPER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXVCAT-MIB.my",
            mainPath+"ne-axx155/src/main/resources/unpacked/res/mibs/AXX155E/DS1-MIB.my",
            mainPath+"ne-axx155/src/main/resources/unpacked/res/mibs/AXX155E/SONET-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/INET-ENDPOINT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANA-RTPROTO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1315-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-LCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-SEC-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-IP-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-BRIDGE-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/ISDN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIAL-CONTROL-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-REPEATER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IP-FORWARD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1389-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RS-232-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-TRAP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/P-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/Q-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/MAU-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-FRAMEWORK-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/EtherLike-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/VRRP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/LAG-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IGMP-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIFF-SERV-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-POLICY-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/GALILEO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BROADCOM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IPMROUTE-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PIM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RSTP-MIB.my"
    };

    /**
     * AXX155A takes its root, AXX155A and AXX10 files from the unpacked ne-axx155A tree, and the
     * rest from ne-axxedge.
     */
    private String[] AXX155A_MIBS = {
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1155-SMI.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-SMI-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-SNMPv2.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-TC-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1213-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANAifType-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PerfHist-TC-MIB.my",

            mainPath+"/ne-axx155A/src/main/resources/unpacked/res/mibs/AXX155A/DRAVIVIO-ROOT-MIB.my",
            mainPath+"/ne-axx155A/src/main/resources/unpacked/res/mibs/AXX155A/AXX155A-MIB.my",
            mainPath+"/ne-axx155A/src/main/resources/unpacked/res/mibs/AXX155A/AXX10-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXGFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMAPPER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXPOLICE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXVCAT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXSFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/INET-ENDPOINT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANA-RTPROTO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1315-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-LCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-SEC-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-IP-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-BRIDGE-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/ISDN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIAL-CONTROL-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-REPEATER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IP-FORWARD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1389-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RS-232-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-TRAP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/P-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/Q-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/MAU-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-FRAMEWORK-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/EtherLike-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/VRRP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/LAG-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IGMP-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIFF-SERV-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-POLICY-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/GALILEO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BROADCOM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IPMROUTE-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PIM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RSTP-MIB.my"
    };

    /**
     * The list used by default, since EQID starts as "AXXCONNECT". Only the root and
     * AXXCONNECT-MIB files come from the ne-axxconnect tree, with OSPF-MIB placed between them.
     */
    private String[]AXXCONNECT_MIBS = {
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1155-SMI.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-SMI-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-SNMPv2.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-TC-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1213-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANAifType-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PerfHist-TC-MIB.my",

            mainPath+"ne-axxconnect/src/main/resources/res/mibs/AXXCONNECT/DRAVIVIO-ROOT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-MIB.my",
            mainPath+"ne-axxconnect/src/main/resources/res/mibs/AXXCONNECT/AXXCONNECT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXGFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMAPPER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXPOLICE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXVCAT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXSFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMEF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OMS-OSI-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/INET-ENDPOINT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANA-RTPROTO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1315-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-LCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-SEC-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-IP-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-BRIDGE-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/ISDN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIAL-CONTROL-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-REPEATER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IP-FORWARD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1389-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RS-232-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-TRAP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/P-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/Q-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/MAU-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-FRAMEWORK-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/EtherLike-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/VRRP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/LAG-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IGMP-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIFF-SERV-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-POLICY-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/GALILEO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BROADCOM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IPMROUTE-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PIM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RSTP-MIB.my"

    };

    /**
     * OMS846 uses OMS846-ROOT-MIB as its root and takes OMS846-MIB and its own OMS-OSI-MIB from
     * the ne-oms846 tree. The remaining entries point into ne-axxedge.
     */
    private String[] OMS846_MIBS = {
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1155-SMI.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-SMI-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-SNMPv2.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-TC-v1.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1213-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANAifType-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMPv2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IF-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PerfHist-TC-MIB.my",

            mainPath+"ne-oms846/src/main/resources/res/mibs/OMS846/OMS846-ROOT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-MIB.my",
            mainPath+"ne-oms846/src/main/resources/res/mibs/OMS846/OMS846-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXGFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMAPPER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXPOLICE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXVCAT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXSFP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/AXXMEF-MIB.my",
            mainPath+"ne-oms846/src/main/resources/res/mibs/OMS846/OMS-OSI-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/INET-ENDPOINT-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IANA-RTPROTO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1315-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-LCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-SEC-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-IP-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PPP-BRIDGE-NCP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/ISDN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIAL-CONTROL-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-REPEATER-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IP-FORWARD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RFC1389-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RS-232-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/OSPF-TRAP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RMON2-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/P-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/Q-BRIDGE-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/MAU-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/SNMP-FRAMEWORK-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/EtherLike-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/VRRP-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/LAG-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IGMP-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/DIFF-SERV-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RADLAN-POLICY-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/GALILEO-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/BROADCOM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/IPMROUTE-STD-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/PIM-MIB.my",
            mainPath+"ne-axxedge/src/main/resources/res/mibs/AXXEDGE/RSTP-MIB.my"

    };



    /**
     * Fills the shared static SYNTAX_MAP that createCompleteDictionary uses to turn a base syntax
     * name into an int code. Because put overwrites, building a second creator leaves the same
     * twelve pairs. Keys match exactly: "OCTET STRING" gives 100 while "OCTETSTRING" gives 4, and
     * "OBJECT IDENTIFIER" gives 101 while "OID" gives 10. Any other name, "Gauge32" for instance,
     * has no code and is stored as text.
     */
    public SimpleMIBDictionaryCreator(){
        SYNTAX_MAP.put("INTEGER32",new Integer(1));
        SYNTAX_MAP.put("INTEGER",new Integer(2));
        SYNTAX_MAP.put("UNSIGNEDINTEGER32",new Integer(3));
        SYNTAX_MAP.put("OCTETSTRING",new Integer(4));
        SYNTAX_MAP.put("COUNTER32",new Integer(5));
        SYNTAX_MAP.put("COUNTER64",new Integer(6));
        SYNTAX_MAP.put("GAUGE",new Integer(7));
        SYNTAX_MAP.put("TIMETICKS",new Integer(8));
        SYNTAX_MAP.put("OPAQUE",new Integer(9));
        SYNTAX_MAP.put("OID",new Integer(10));
        SYNTAX_MAP.put("OBJECT IDENTIFIER",new Integer(101));
        SYNTAX_MAP.put("OCTET STRING",new Integer(100));

    }

    /**
     * Looks up the built-in list for eqId and compiles it. An unknown id yields an empty list, so
     * the loop compiles nothing and the gzip file still receives a compiler on which no file was
     * compiled.
     */
    private void compileMIB(String eqId) {

        String[] mibList = getMibList(eqId);
        compileMIB(eqId, mibList);
    }

    /**
     * Compiles each path in mibList into one new MIBCompiler, in array order, then serializes that
     * compiler through GZIP to "<eqId>.gzip" in the working directory, the file main later passes
     * to readMIBS. The first file that throws ends the loop, so later files are not compiled and
     * no gzip file is written.
     */
    public void compileMIB(String eqId, String[] mibList) {
        // Declared outside the try so the outer catch can report which entry was being compiled
        // when the loop broke off.
        int i=0;
        try {
            System.out.println("Using "+mainPath+" as mibs root dir ");
            // A local compiler, not the compiler field, so each call starts with none of the MIBs
            // from earlier calls.
            MIBCompiler _compiler=new MIBCompiler();
            for (i=0;i<mibList.length;i++) {
                _compiler.compileFromFile(mibList[i]);
            }
            ObjectOutputStream os = null;
            try {
                // Writes an ObjectOutputStream over a GZIPOutputStream. readMIBS must unwrap in
                // the reverse order, GZIP first and then the object stream.
                os = new ObjectOutputStream(
                        new GZIPOutputStream(new FileOutputStream(eqId+".gzip")));
                os.writeObject(_compiler);
            } catch (Exception ex) {
                // A failure while writing is only printed here. compileMIB still returns normally,
                // and readMIBS later prints its own error when the file is missing or unreadable.
                System.out.println("Exception when generating zip file "+ex.getMessage());
            } finally {
                if (os != null) {
                    // Closing also finishes the GZIP stream. If this close throws, the exception
                    // escapes to the outer catch below.
                    os.close();
                }
            }
        } catch (Exception ex) {
            // The index tells where the failure happened. If the third file fails, i is 2 and
            // mibList[2] is named. If the loop had finished, i equals mibList.length, the failure
            // came from the close, and the gzip name is printed instead.
            System.out.println("Exception when compiling " + (i < mibList.length ? mibList[i] : eqId+".gzip"));
            // A SyntaxError from the MIB compiler carries the line in the MIB file where the
            // problem lies, so it is reported with that line number instead of a stack trace.
            if ((ex instanceof com.normevan.mibcompiler.SyntaxError)) {
                SyntaxError se = (SyntaxError) ex;
                String message = "Problem located at line " + se.getLineNumber() + "\n";
                message += "Detailed message : " + se.toString();
                System.out.println(message);
            } else {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the compiler field from the gzip file written by compileMIB. On a missing file, a
     * read error or a class that cannot be found, it prints the message and assigns a fresh
     * MIBCompiler, so createCompleteDictionary then runs on that new compiler instead of the
     * program stopping.
     */
    private void readMIBS(String gzipFile){
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(
                        new GZIPInputStream(
                                new FileInputStream(gzipFile)));
            // The cast requires the stream's first object to be a MIBCompiler, which is what
            // compileMIB writes.
            compiler=(MIBCompiler)in.readObject();
            in.close();
        } catch (ClassNotFoundException ex) {
            System.out.println("setMibs caught ClassNotFoundException : " +
                               ex.getMessage());
            compiler = new MIBCompiler();
        } catch (IOException ex) {
            System.out.println("setMibs caught IOException : " +
                               ex.getMessage());
        compiler = new MIBCompiler();

        } finally {
            // Closes the stream when readObject threw after the stream was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    System.out.println("setMibs caught IOException : " +
                                       ex.getMessage());
                }
            }
        }

    }

    /**
     * Turns compiled nodes into dictionary entries and prints how many were registered and how
     * many threw. A node counts as failed if any step throws, and that exception is dropped
     * without a message. A node that include rejects counts as neither. With STRIPPED set, the
     * name file is parsed first so that include has a filled oidSet.
     */
    private void createCompleteDictionary() {
        if (STRIPPED)loadNameValidator();
        int success=0;
        int failed=0;
        // Comes from the compiler read back by readMIBS, so this method must run after that call.
        MIB[] allMIBs=compiler.getMIBs();
        for (int i=0;i<allMIBs.length;i++) {
            MIBNode[] allNodes=allMIBs[i].getNodes();
            for (int j=0;j<allNodes.length;j++) {
                MIBNode node=allNodes[j];
                try {
                    String entryName=node.getName();
                    // With STRIPPED false every name passes. Otherwise only names found in oidSet
                    // go on.
                    if (include(entryName)) {
                        String entryOid=node.getOID().toString();
                        // These two checks only print. When getObjectType returns null, the
                        // chained call on the next line throws a NullPointerException, which the
                        // catch below counts as failed.
                        if (node.getObjectType()==null)System.out.println("Node.getObjectType() failed for "+entryName);
                        else if (node.getObjectType().getSyntax()==null)System.out.println("Node.getObjectType().getSyntax() failed!!!!!");
                        // The string returned here is used both as the SYNTAX_MAP key and, when it
                        // has no code, as the syntax text stored for the entry.
                        String syntax=compiler.baseSyntax(node.getObjectType().getSyntax());
                        String[] childNames;

                        // Only names ending in "Entry" or "Table" carry child names. Every other
                        // node is registered with an empty array, whatever children it has. For a
                        // node "fooTable" whose only child is "fooEntry", childNames is
                        // {"fooEntry"}.
                        if (entryName.endsWith("Entry")||entryName.endsWith("Table")) {
                            MIBNode[] childrenNodes=node.getChildren();
                            childNames=new String[childrenNodes.length];
                            for (int k=0;k<childrenNodes.length;k++) {
                                childNames[k]=childrenNodes[k].getName();
                            }
                        } else childNames=new String[0];
                        // A mapped name goes to the int overload, so "COUNTER32" registers with 5.
                        // An unmapped name goes to the String overload with the syntax text
                        // itself.
                        Integer known_syntax=(Integer) SYNTAX_MAP.get(syntax);
                        if (known_syntax!=null)register(entryName,entryOid,known_syntax.intValue(),childNames);
                        else register(entryName,entryOid,syntax,childNames);
                        // Counts registration attempts, including those that register turns away
                        // as duplicates, since that case prints but does not throw.
                        success++;
                    }
                } catch (Exception ex) {
                    failed++;
                }
            }

        }
        System.out.println("Result: "+success+" success, "+failed+" failed");
    }

    /**
     * Registers under an int syntax code. A name not yet in dict is registered. A name already
     * there is registered again only if the new child list is strictly longer, so a new entry with
     * 3 children is passed on over a stored one with 0, while an equal or shorter list is reported
     * as a duplicate and dropped. The DictionaryEntry built here serves only for that child count
     * comparison.
     */
    private void register(String entryName,String entryOid,int known_syntax,String[] childrenNames) {
        DictionaryEntry entry=new DictionaryEntry(entryName,entryOid,known_syntax,childrenNames);
        DictionaryEntry theEntry=dict.lookupNode(entryName);
        if (theEntry==null) {
            dict.register(entryName,entryOid,known_syntax,childrenNames);
        } else {
            if (entry.getChildren().length>theEntry.getChildren().length) {
                dict.register(entryName,entryOid,known_syntax,childrenNames);
            } else System.out.println("Duplicate definition of "+entryName);
        }
    }

    /**
     * Follows the same rule as the int overload, for syntaxes that SYNTAX_MAP has no code for. The
     * text is passed on as given, and a repeated name is registered again only when its child list
     * is longer than the stored one.
     */
    public void register(String entryName, String entryOid, String baseSyntax,
            String[] childrenNames) {
        DictionaryEntry entry=new DictionaryEntry(entryName,entryOid,baseSyntax,childrenNames);
        DictionaryEntry theEntry=dict.lookupNode(entryName);
        if (theEntry==null) {
            dict.register(entryName,entryOid,baseSyntax,childrenNames);
        } else {
            if (entry.getChildren().length>theEntry.getChildren().length) {
                dict.register(entryName,entryOid,baseSyntax,childrenNames);
            } else System.out.println("Duplicate definition of "+entryName);
        }
    }

    /**
     * Writes dict as a single object through a plain ObjectOutputStream, without the GZIP layer
     * used for the compiler file. Any IOException is printed, and "Saved file" is printed
     * afterwards whether or not the write succeeded.
     */
    private void save(String fileName) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(fileName));
            // Serializing requires dict and everything it holds to be Serializable. Otherwise
            // writeObject throws NotSerializableException, an IOException that is printed below.
            out.writeObject(dict);
            out.flush();
            out.close();
        } catch (IOException ex) {
            System.out.println("setMibs caught IOException : " +
                               ex.getMessage());
        } finally {
            // Also reached after the normal close. It matters when writeObject or flush threw and
            // the stream is still open.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    System.out.println("setMibs caught IOException : " +
                                       ex.getMessage());
                }
            }
        }
        System.out.println("Saved file "+fileName);
    }




    /**
     * Decides which node names createCompleteDictionary registers: all of them when STRIPPED is
     * false, otherwise only names present in oidSet. With STRIPPED on and an empty set, nothing is
     * admitted.
     */
    private boolean include(String nodeName) {
        if (STRIPPED) return oidSet.contains(nodeName);
        else return true;
    }

    /**
     * Parses the file named here with a SAX parser and TopHandler, adding values to oidSet. Any
     * exception, including a file that cannot be opened, is printed as one line, and oidSet keeps
     * whatever values were added before the failure.
     */
    private void loadNameValidator() {
        File file=new File("");
        try {
            theParser = SAXParserFactory.newInstance().newSAXParser();
            TopHandler th = new TopHandler();
            theParser.parse(file, th);
        } catch (Exception ex) {System.out.println("Exception:"+ex.getMessage());}
    }

    /**
     * Collects values as elements start. Only start tags are handled, so text content and end tags
     * are ignored.
     */
    private class TopHandler extends DefaultHandler {
        public void startElement(String namespaceURI,
                                 String sName,
                                 String qName,
                                 Attributes atts) throws SAXException {

            // qName is the tag as written, including any prefix, so a prefixed "x:snmpOID" does
            // not match.
            if (qName.equals("snmpOID")||qName.equals("refSnmpOID")) {
                String oidValue = atts.getValue("value");
                // An element without a value attribute is reported and skipped, so no null enters
                // the set.
                if (oidValue == null)System.out.println("oidValue was null");
                else oidSet.add(oidValue);
            }
        }
    }

    /**
     * Maps an equipment id to its built-in list by exact, case-sensitive match. "axxedge", or any
     * other unknown id, falls through to the empty array. A match returns the field array itself.
     */
    private String[] getMibList(String eqId) {
        String[] mibList = new String[0];
        if (eqId.equals("AXXEDGE")) {
            mibList = AXXEDGE_MIBS;
        } else if (eqId.equals("AXX155E")) {
            mibList = AXX155E_MIBS;
        } else if (eqId.equals("AXX155A")) {
            mibList = AXX155A_MIBS;
        } else if (eqId.equals("AXXCONNECT")) {
            mibList = AXXCONNECT_MIBS;
        } else if (eqId.equals("OMS846")) {
            mibList = OMS846_MIBS;
        } else if (eqId.equals("AXX155_R2")) {
            mibList = AXX155_R2_MIBS;
        } else if (eqId.equals("AXXLINK")) {
            mibList = AXXLINK_MIBS;
        } else if (eqId.equals("STD")) {
            mibList = STD_MIBS;
        }
        return mibList;
    }

    /**
     * When true, only node names listed in the parsed name file are registered. main does not
     * change it.
     */
    static boolean STRIPPED=false;
    /**
     * Default id used when no argument is given. MIBS and COMPLETE_OUT below are built from it
     * once during class initialization, which is why main rebuilds them when it changes EQID.
     */
    static String EQID="AXXCONNECT";
    /**
     * Name of the gzip file that compileMIB writes for the id and readMIBS reads. With the default
     * id it is "AXXCONNECT.gzip".
     */
    static String MIBS=EQID+".gzip";
    /**
     * Output file for save. With the default id it is "AXXCONNECT.axd".
     */
    static String COMPLETE_OUT=EQID+".axd";


    /**
     * A raw map from syntax name to Integer code, shared by all instances and filled in the
     * constructor, so it stays empty until a creator has been built.
     */
    static HashMap SYNTAX_MAP=new HashMap();

    /**
     * Main entry point
     * @param args the args
     */
    public static void main(String[] args) {
        // Arguments are positional: the equipment id, then the MIB root directory, then an
        // optional MIB list file. A list file can only be given after a root, so mainPath is
        // always set when readMibList runs.
        String mibListFile = null;
        if (args.length>0) {
            // Changes the id and the two names derived from it together, since the static
            // initializers computed them only once from the default.
            EQID=args[0];
            MIBS=EQID+".gzip";
            COMPLETE_OUT=EQID+".axd";
        }
        if (args.length>1){
            // If getCanonicalPath throws, mainPath keeps the argument as typed and no separator is
            // appended.
            mainPath=args[1];
            try {
                mainPath = new File(mainPath).getCanonicalPath();
                // The MIB paths are appended directly to the root, so it must end in a separator.
                if (!mainPath.endsWith(File.separator))
                mainPath += File.separator;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (args.length>2)mibListFile=args[2];
        // Constructing also fills SYNTAX_MAP, which createCompleteDictionary relies on for its int
        // codes.
        SimpleMIBDictionaryCreator creator=new SimpleMIBDictionaryCreator();
        // The pattern prints date, thread, level padded to seven characters, category, nested
        // diagnostic context and message. Setting the root category to WARN keeps info and debug
        // output sent through log4j during compilation off the console.
        String pattern = "%d [%t] %-7p %c %x - %m%n";
        Layout layout = new PatternLayout(pattern);
        Appender appender = new WriterAppender(layout, System.out);
        BasicConfigurator.configure(appender);
        Category.getRoot().setLevel(Level.WARN);
        System.out.println("Compiling mib files....");
        // Without a list file, the built-in list for EQID is compiled. With one, its lines replace
        // that list, but the gzip file is still named after EQID.
        if (mibListFile==null) {
            creator.compileMIB(EQID);
        } else {
            creator.compileMIB(EQID, readMibList(mibListFile));
        }
        System.out.println("Reading compiled mib");
        // Reads back the file compileMIB has just written, since MIBS and the name used by
        // compileMIB are both EQID plus ".gzip".
        creator.readMIBS(MIBS);
        creator.createCompleteDictionary();
        creator.save(COMPLETE_OUT);
    }

    /**
     * Reads one relative MIB path per line, keeping file order, and skips blank lines and lines
     * starting with "#" after trimming. If the file cannot be opened or read, the trace is printed
     * and the paths read so far, possibly none, are returned.
     */
    private static String[] readMibList(String mibListFile) {
        List list = new ArrayList();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(mibListFile));
            // Reading stops once ready() reports no more input that can be read without blocking.
            while (br.ready()) {
                String readLine = br.readLine().trim();
                if (readLine.length() > 0 && !readLine.startsWith("#")) {
                    // Adds a "/" between root and line. With root "C:\work\", the line
                    // "mibs/IF-MIB.my" becomes "C:\work\/mibs/IF-MIB.my".
                    list.add(mainPath+"/"+readLine);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

}
