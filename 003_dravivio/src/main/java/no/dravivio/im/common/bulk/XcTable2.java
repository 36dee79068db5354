/*
 * Parses a cross-connect XML document for one RID into HSQLDB tables whose names carry a RID
 * suffix, then answers cross-connect, WAN channel, TP and circuit-info queries from them. The
 * constructor fills per-layer OID prefix maps, registers SAX tag handlers, creates each table with
 * a prepared insert, parses the source and, for document version 1.0, reshapes the tables with
 * fixTables. Handlers map attribute strings to AxxEnum values through enumParseValues and bind
 * them by position into their table's insert. Queries build SQL over table_names and pass rows to
 * processResultSet, which restores enums, typed objects or defaults. The connection and the type
 * and enum maps are static and shared by all instances.
 */
package no.dravivio.im.common.bulk;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.xml.IgnoreHandler;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.xc.BasicXc;
import no.dravivio.im.common.xc.BroadcastLeg;
import no.dravivio.im.common.xc.BroadcastXc;
import no.dravivio.im.common.xc.RingToRingXc;
import no.dravivio.im.common.xc.WanXc;
import no.dravivio.im.common.xc.XcConstants;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.util.AttributeModifyClosure;

import org.apache.commons.collections.map.MultiKeyMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implements the XcTable query methods on top of tables filled once in the constructor, so queries
 * see the rows loaded from that single document.
 */
public class XcTable2 extends XcTable implements XcConstants
{
    private static final Logger log = Logger.getLogger();

    /**
     * Each constant's string equals one value of the type attribute that the xcdata handler
     * dispatches on, and toString returns that string instead of the constant name, e.g. BCLEG
     * prints as bcleg.
     */
    public static enum XCDATATYPE
    {
        PP("pp"), WAN("wan"), DAD("dad"), DC("dc"), BC("bc"), BCLEG("bcleg");

        private final String typeval;

        XCDATATYPE(String typeval)
        {
            this.typeval = typeval;
        }

        @Override
        public String toString()
        {
            return typeval;
        }
    }

    /**
     * RID whose document is loaded; the constructor assigns it before load runs, so every MOID the
     * tag handlers build carries it.
     */
    private RID rid = null;
    /**
     * Child tag map of the xcdoc element; the constructor adds the xchead, xcdata, xcfree, xcwan,
     * cinfo, wanport and xcfoot handlers to it.
     */
    private XmlTagMapper configMap = new XmlTagMapper();

    /**
     * Opened by the first constructor that finds it null and reused by every later instance, so
     * the tables of all RIDs live in one in-memory database and differ only by their name suffix.
     */
    private static Connection con = null;
    /**
     * Indexes into table_names, COLUMN_NAMES and insert_stmts; the three arrays must keep the same
     * order, e.g. index 5 is cir_info with the InfoIndex, Id and CircuitInfo columns. The
     * MessageFormat patterns in queryWan, queryCircuitInfo, updateWithinLcas and fixTables use
     * these numbers as placeholders, so {2} is the WAN channel table and {1} the WAN cross-connect
     * table.
     */
    private static final int TABLE_PPXC = 0;
    private static final int TABLE_WANXC = 1;
    private static final int TABLE_WANCH = 2;
    private static final int TABLE_TP = 3;
    private static final int TABLE_WANPORT = 4;
    private static final int TABLE_CIRCUIT_INFO = 5;
    private static final int TABLE_DADXC = 6;
    private static final int TABLE_DCXC = 7;
    private static final int TABLE_BCXC = 8;
    private static final int TABLE_BCLEG = 9;

    /**
     * Base names; the constructor appends an underscore and the RID id with dots turned into
     * underscores, e.g. a RID id r.7 gives ppxc_r_7. The array belongs to the instance, so each
     * object adds its suffix once.
     */
    private String[] table_names = {
        "ppxc", "wanxc", "wanchannel", "tp", "wanport", "cir_info", "dadxc", "dcxc", "bcxc", "bcleg"
    };
    /**
     * One insert per table, prepared in the constructor; its parameters follow the column order of
     * the matching COLUMN_NAMES row, so every handler must call its setters in exactly that order.
     */
    private PreparedStatement[] insert_stmts = new PreparedStatement[10];
    private static final String A_IDENTITY = "IDENTITY";
    private static final String A_LCAS_ARRAY = "LCAS_ARRAY";
    private static final String A_LANX_PORT = "LANX_PORT";

    /**
     * Shared row counter for the IDENTITY column; every handler except cinfo takes the next value,
     * so IDENTITY values are unique across all of this instance's tables, starting at 0.
     */
    private int id_glob = 0;
    /**
     * Set only once the tables are created and the document is parsed with no exception escaping.
     */
    private boolean inited = false;

    /**
     * Column names per table index. Each name must be registered with putType so createTable finds
     * its SQL type. Each endpoint takes four adjacent columns (name, slot, port, CBKLM) because
     * fillTP binds four parameters. The circuit-info row has no IDENTITY column and is keyed by
     * InfoIndex instead.
     */
    private static final String[][] COLUMN_NAMES = {
        // ppxc
        { A_IDENTITY, "Id", "A","ASlot","APort","ACBKLM","B","BSlot","BPort","BCBKLM",
          "Protection","ProtectionSlot","ProtectionPort","ProtectionCBKLM","ProtectedTp",
          "Layer", "Direction", "Description", "Termination", "Label"},
        // wanxc/downwanxc/upwanxc
        { A_IDENTITY, "Id", "A","ASlot","APort","ACBKLM","B","BSlot","BPort","BCBKLM","Protection","ProtectionSlot",
          "ProtectionPort","ProtectionCBKLM","ProtectedTp","Layer","Direction",
          "Description", "Label"},
        // wan channel
        { A_IDENTITY,"Id","Channel","A","ASlot","APort","ACBKLM","Layer",
          "WithinCapacityUpstream","WithinCapacityDownstream","RxSeqNumber",
          "Availability", "LcasChannelStatus"},
        // tp
        { A_IDENTITY,"Id","A","Slot","Port","Cbklm","Availability","Layer","Type"},
        // wanport
        { A_IDENTITY,
          "Slot","Port","LcasOperationalMode","Layer",A_LCAS_ARRAY,A_LANX_PORT},
        // circuit info
        { "InfoIndex","Id","CircuitInfo"},
        // dadXC
        { A_IDENTITY,"Id","A","ASlot","APort","ACBKLM","B","BSlot","BPort","BCBKLM","A2","A2Slot",
          "A2Port","A2CBKLM","B2","B2Slot","B2Port","B2CBKLM","Layer","Description", "Label"},
         // dcXC
         { A_IDENTITY,"Id","A","ASlot","APort","ACBKLM","B","BSlot","BPort","BCBKLM",
           "Protection","ProtectionSlot","ProtectionPort","ProtectionCBKLM","WorkingTp",
           "Layer", "Mode", "DcType", "Description", "Termination", "Label"},
         // bcXC
         { A_IDENTITY,"Id","A","ASlot","APort","ACBKLM","Protection","ProtectionSlot","ProtectionPort","ProtectionCBKLM",
           "Layer","BcType","Direction","Description","Termination","Label"},
         // bcleg
         { A_IDENTITY,"Id","A","ASlot","APort","ACBKLM","B","BSlot","BPort","BCBKLM",
           "Type", "Layer", "Description", "Termination", "Label"},
    };

    /**
     * SQL type text per column name, read by createTable when it builds CREATE TABLE.
     */
    private static Map<String, String> dbTypes = new HashMap<String, String>();
    /**
     * String-argument constructor per column name; processResultSet calls it to turn VARCHAR
     * values back into MOID, SPCBKLM or CBKLM objects.
     */
    private static Map<String, Constructor<?>> axxTypes = new HashMap<String, Constructor<?>>();
    /**
     * Value that processResultSet puts into an attribute list when the column reads as SQL NULL.
     */
    private static Map<String, Object> axxDefaults = new HashMap<String, Object>();
    /**
     * Maps an upper-case column name to its registered name. Result metadata reports unquoted
     * HSQLDB identifiers in upper case, so query uses this map to restore names such as
     * ProtectedTp.
     */
    private static Map<String, String> upperCaseAtts = new HashMap<String, String>();
    /**
     * Registers a column with a SQL type only, so its values come back as read and a NULL stays
     * null.
     */
    static void putType(String name, String dbType)
    {
        putType(name, dbType, null, null);
    }

    /**
     * A later call for the same name replaces the dbTypes entry; it replaces the axxTypes and
     * axxDefaults entries only when it supplies a class or a default. If the class has no public
     * String constructor, the exception is printed and values of that column stay plain strings.
     */
    static void putType(String name, String dbType, Class<?> axxType, Object defVal)
    {
        dbTypes.put(name, dbType);
        if(axxType != null)
            try {
                axxTypes.put(name, axxType.getConstructor(String.class));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        upperCaseAtts.put(name.toUpperCase(), name);
        if(defVal != null) {
            axxDefaults.put(name, defVal);
        }
    }

    /**
     * Registers every column named in COLUMN_NAMES, plus A1 and B1 variants. Endpoint names are
     * VARCHAR(20) read back as SPCBKLM, CBKLM columns become CBKLM objects, and numeric fields are
     * INTEGER or BIT.
     */
    static
    {
        putType("Id",  "VARCHAR(255)", MOID.class, null);
        putType(A_IDENTITY, "INTEGER");
        putType("Channel", "INTEGER");
        putType("A",   "VARCHAR(20)", SPCBKLM.class, null);
        putType("ASlot", "INTEGER");
        putType("APort", "INTEGER");
        putType("ACBKLM", "VARCHAR(20)", CBKLM.class, null);
        // B, B2 and Protection read back as an empty SPCBKLM instead of null when the endpoint was
        // absent, so callers get an object even for one-sided cross-connects.
        putType("B", "VARCHAR(20)", SPCBKLM.class, new SPCBKLM());
        putType("BSlot", "INTEGER");
        putType("BPort", "INTEGER");
        putType("BCBKLM", "VARCHAR(20)", CBKLM.class, null);
        putType("A1",   "VARCHAR(20)", SPCBKLM.class, null);
        putType("A1Slot", "INTEGER");
        putType("A1Port", "INTEGER");
        putType("A1CBKLM", "VARCHAR(20)", CBKLM.class, null);
        putType("B1", "VARCHAR(20)", SPCBKLM.class, new SPCBKLM());
        putType("B1Slot", "INTEGER");
        putType("B1Port", "INTEGER");
        putType("B1CBKLM", "VARCHAR(20)", CBKLM.class, null);
        putType("A2",   "VARCHAR(20)", SPCBKLM.class, null);
        putType("A2Slot", "INTEGER");
        putType("A2Port", "INTEGER");
        putType("A2CBKLM", "VARCHAR(20)", CBKLM.class, null);
        putType("B2", "VARCHAR(20)", SPCBKLM.class, new SPCBKLM());
        putType("B2Slot", "INTEGER");
        putType("B2Port", "INTEGER");
        putType("B2CBKLM", "VARCHAR(20)", CBKLM.class, null);
        putType("Protection",  "VARCHAR(20)", SPCBKLM.class, new SPCBKLM());
        putType("ProtectionSlot", "INTEGER");
        putType("ProtectionPort", "INTEGER");
        putType("ProtectionCBKLM", "VARCHAR(20)", CBKLM.class, null);
        putType("Slot", "INTEGER");
        putType("Port", "INTEGER");
        putType("Cbklm", "VARCHAR(20)", CBKLM.class, null);
        // A NULL ProtectedTp reads back as value 1 in the ProtectedTp constraint, the same value
        // the none entry below registers.
        putType("ProtectedTp", "INTEGER", null, new AxxEnum(1, "ProtectedTp"));
        putType("Direction", "INTEGER");
        putType("Termination", "INTEGER");
        putType("Description", "VARCHAR(255)", null, "");
        putType("Label", "VARCHAR(20)", null, "");
        putType("WithinCapacity", "BIT");
        putType("WithinCapacityUpstream", "BIT");
        putType("WithinCapacityDownstream", "BIT");
        putType("RxSeqNumber", "INTEGER");
        putType("LcasChannelStatus", "BIT");
        putType("Availability", "INTEGER");
        putType("Layer", "INTEGER");
        putType("Type", "INTEGER");
        putType("CircuitInfo", "VARCHAR(255)");
        putType("InfoIndex", "INTEGER");
        putType(A_LANX_PORT, "INTEGER");
        putType("LcasOperationalMode", "INTEGER");
        putType(A_LCAS_ARRAY, "VARCHAR(20)");
        putType("WorkingTp", "INTEGER", null, new AxxEnum(2, "DcTp"));
        putType("Mode", "INTEGER", null, new AxxEnum(1, "DcMode"));
        putType("DcType", "INTEGER", null, new AxxEnum(2, "DcType"));
        putType("BcType", "INTEGER", null, new AxxEnum(2, "BcType"));
        // Type is registered twice, and this second call replaces the first. INTEGER stays the
        // type, and a NULL Type reads back as BcLegType value 1 in every table that has the
        // column.
        putType("Type", "INTEGER", null, new AxxEnum(1, "BcLegType"));
    }

    private static Map<String, String> enums = new HashMap<String, String>();
    static {
        enums.put("ProtectedTp", "ProtectedTp");
        enums.put("Direction", "Direction");
        enums.put("Termination", "Termination");
    }
    /**
     * Keyed by attribute name and XML string. The entry with a null XML string acts as the
     * default, because Attributes.getValue returns null for an absent attribute and the lookup
     * then hits that key. A later put with the same pair replaces the earlier value.
     */
    private static MultiKeyMap enumParseValues = new MultiKeyMap();
    /**
     * Keyed by attribute name and integer value; processResultSet uses it to turn a stored number
     * back into a clone of the matching AxxEnum.
     */
    private static MultiKeyMap enumResultValues = new MultiKeyMap();
    /**
     * Holds the result entries registered with wan=true; processResultSet checks them before
     * enumResultValues, and only for WAN queries.
     */
    private static MultiKeyMap wanEnumResultValues = new MultiKeyMap();
    /**
     * Registers an enum in the parse map and, when named, in the general result map.
     */
    private static void addEnum(String attname, String xmlname, int value, String constraintId) {
        addEnum(attname, xmlname, value, constraintId, false);
    }

    /**
     * Every call writes the parse map, but only calls with a non-null XML string write a result
     * map, so defaults never become result entries. For one attribute and value the last named
     * entry wins, e.g. Layer 1 is registered from tu12 and then from vc12, and the enum from the
     * vc12 call is the one stored.
     */
    private static void addEnum(String attname, String xmlname, int value, String constraintId, boolean wan) {
        AxxEnum axx_enum = new AxxEnum(value, constraintId);
        enumParseValues.put(attname, xmlname, axx_enum);
        if (xmlname != null) {
            if (wan) { //WAN xcs keep their own result values
                wanEnumResultValues.put(attname, axx_enum.getValue(), axx_enum);
            } else {
                enumResultValues.put(attname, axx_enum.getValue(), axx_enum);
            }
        }
    }

    static {
        // ProtectedTp: a is 2, b is 3, and none and absent are 1.
        addEnum("ProtectedTp", "a", 2, "ProtectedTp");
        addEnum("ProtectedTp", "b", 3, "ProtectedTp");
        addEnum("ProtectedTp", "none", 1, "ProtectedTp");
        addEnum("ProtectedTp", null, 1, "ProtectedTp");

        // Every default entry repeats one named value: an absent DcType is 3 (bi), BcType 2
        // (unpro), Mode 1 (prim), WorkingTp 2 (east) and leg Type 1 (n).
        addEnum("DcType", "bi", 3, "DcType");
        addEnum("DcType", "uni dp", 2, "DcType");
        addEnum("DcType", "uni add", 1, "DcType");
        addEnum("DcType", null, 3, "DcType");

        addEnum("BcType", "prot", 1, "BcType");
        addEnum("BcType", "unpro", 2, "BcType");
        addEnum("BcType", null, 2, "BcType");

        addEnum("Mode", "prim", 1, "DcMode");
        addEnum("Mode", "sec", 2, "DcMode");
        addEnum("Mode", null, 1, "DcMode");

        addEnum("WorkingTp", "east", 2, "DcTp");
        addEnum("WorkingTp", "west", 1, "DcTp");
        addEnum("WorkingTp", null, 2, "DcTp");

        addEnum("Type", "n", 1, "BcLegType");
        addEnum("Type", "c", 2, "BcLegType");
        addEnum("Type", "cp", 3, "BcLegType");
        addEnum("Type", null, 1, "BcLegType");

        //////////////// Wan XC ////////////////
        addEnum("ProtectedTp", "a", 2, "WanProtectedTp", true);
        // The WAN ProtectedTp calls use the same parse keys as the earlier ProtectedTp calls. In
        // enumParseValues they therefore replace the a, none and absent entries with
        // WanProtectedTp enums, while b keeps its ProtectedTp entry. Their result entries go only
        // to wanEnumResultValues.
        addEnum("ProtectedTp", "none", 1, "WanProtectedTp", true);
        addEnum("ProtectedTp", null, 1, "WanProtectedTp", true);

        // An absent Termination is 2, the value of a. The WAN branch of xcdata tests for this
        // value to pick the stream, so a cross-connect without term counts as terminated at a.
        addEnum("Termination", "a", 2, "Termination");
        addEnum("Termination", "b", 3, "Termination");
        addEnum("Termination", "none", 1, "Termination");
        addEnum("Termination", "both", 4, "Termination");
        addEnum("Termination", null, 2, "Termination");

        // Direction: uni is 1, bi 2 and absent 2; the xcdata branches and fixTables compare
        // against these numbers.
        addEnum("Direction", "uni", 1, "Direction");
        addEnum("Direction", "bi", 2, "Direction");
        addEnum("Direction", null, 2, "Direction");

        // Availability from the s attribute: a is 2, b 1, none 0, both 3 and absent 3. fixTables
        // later subtracts 1 or 2 from a channel's value.
        addEnum("Availability", "a", 2, "TpAvailability");
        addEnum("Availability", "b", 1, "TpAvailability");
        addEnum("Availability", "none", 0, "TpAvailability");
        addEnum("Availability", "both", 3, "TpAvailability");
        addEnum("Availability", null, 3, "TpAvailability");

        // Layer comes from the moc or layer attribute. TU and VC names of one size share a value
        // from 1 to 4, and that value also keys the OID prefix maps. An absent moc means 1.
        addEnum("Layer", "tu12",  1, "LayerRate");
        addEnum("Layer", "vc12",  1, "LayerRate");
        addEnum("Layer", "tu3",   2, "LayerRate");
        addEnum("Layer", "vc3",   2, "LayerRate");
        addEnum("Layer", "au4",   3, "LayerRate");
        addEnum("Layer", "vc4",   3, "LayerRate");
        addEnum("Layer", "au44c", 4, "LayerRate");
        addEnum("Layer", null,   1, "LayerRate");

        // LcasOperationalMode has no constraint id and no entry for an absent mode attribute.
        addEnum("LcasOperationalMode", "axx", 0, null);
        addEnum("LcasOperationalMode", "lcas", 1, null);
        addEnum("LcasOperationalMode", "nolcas", 2, null);
        addEnum("LcasOperationalMode", "swlcas", 3, null);
    }

    /**
     * Order matters. The OID maps and tag handlers are built first, then rid is set, then
     * equipment-specific prefixes replace the defaults, then the tables and inserts are created,
     * and only then does load parse the stream and fire the handlers. A driver class that cannot
     * load becomes EnvironmentException. SQL, SAX and IO failures become ApplicationException with
     * the RID appended to the message.
     */
    public XcTable2(InputStream source, RID rid)
    {
        // The stream is not passed to the superclass; load parses it later, once the tables exist.
        super(null, rid);

        // Default prefix set, keyed by Layer enum value; the WAN map has no entry for layer 4.
        // WAN_TABLE_OIDS already exists through its field initializer, while the other maps are
        // final fields first assigned here.
        WAN_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxEdgeSdhXcTu12Vc12WanEntry:");
        WAN_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxEdgeSdhXcTu3Vc3WanEntry:");
        WAN_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxEdgeSdhXcAu4Vc4WanEntry:");

        PP_TABLE_OIDS = new HashMap<Integer, String>();
        PP_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxEdgeSdhXcTu12Vc12PpEntry:");
        PP_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxEdgeSdhXcTu3Vc3PpEntry:");
        PP_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxEdgeSdhXcAu4Vc4PpEntry:");
        PP_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxEdgeSdhXcAu44cVc44cPpEntry:");

        DAD_TABLE_OIDS = new HashMap<Integer, String>();
        DAD_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxEdgeSdhXcTu12Vc12DadEntry:");
        DAD_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxEdgeSdhXcTu3Vc3DadEntry:");
        DAD_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxEdgeSdhXcAu4Vc4DadEntry:");
        DAD_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxEdgeSdhXcAu44cVc44cDadEntry:");

        DC_TABLE_OIDS = new HashMap<Integer, String>();
        DC_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxEdgeSdhXcTu12Vc12DcEntry:");
        DC_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxEdgeSdhXcTu3Vc3DcEntry:");
        DC_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxEdgeSdhXcAu4Vc4DcEntry:");
        DC_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxEdgeSdhXcAu44cVc44cDcEntry:");

        BC_TABLE_OIDS = new HashMap<Integer, String>();
        BC_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxEdgeSdhXcTu12Vc12BcEntry:");
        BC_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxEdgeSdhXcTu3Vc3BcEntry:");
        BC_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxEdgeSdhXcAu4Vc4BcEntry:");
        BC_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxEdgeSdhXcAu44cVc44cBcEntry:");

        BCLEG_TABLE_OIDS = new HashMap<Integer, String>();
        BCLEG_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxEdgeSdhXcTu12Vc12BcLegEntry:");
        BCLEG_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxEdgeSdhXcTu3Vc3BcLegEntry:");
        BCLEG_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxEdgeSdhXcAu4Vc4BcLegEntry:");
        BCLEG_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxEdgeSdhXcAu44cVc44cBcLegEntry:");

        // Handles one cross-connect element. The type attribute picks the branch and target table,
        // and an unknown type inserts nothing. The layer is parsed from moc before the branch, so
        // every branch shares it and its default of 1. An SQLException is logged and the element
        // skipped, and parsing goes on with the next element.
        xcdataTag = new XmlTagHandler("xcdata", new XmlTagMapper()) {
            @Override
            public void startElement(Attributes atts, XmlContext context) {

                String type = atts.getValue("type");
                String moc = atts.getValue("moc");
                AxxEnum layer = (AxxEnum)enumParseValues.get("Layer", moc);
                String descr = atts.getValue("descr");
                String label = atts.getValue("label");

                try {
                    // Point-to-point: a and b are both parsed. prot is optional, and an absent one
                    // binds four NULL columns through fillTP.
                    if ("pp".equals(type)) {
                        AxxEnum dir = (AxxEnum)enumParseValues.get("Direction",  atts.getValue("dir"));

                        String aStr = atts.getValue("a");
                        String bStr = atts.getValue("b");
                        SPCBKLM a = new SPCBKLM(aStr);
                        SPCBKLM b = new SPCBKLM(bStr);
                        SPCBKLM p = null;
                        String pStr = atts.getValue("prot");
                        if (pStr != null) {
                            p = new SPCBKLM(pStr);
                        }

                        AxxEnum protTp = (AxxEnum)enumParseValues.get("ProtectedTp", atts.getValue("ptp"));
                        AxxEnum term = (AxxEnum)enumParseValues.get("Termination", atts.getValue("term"));

                        // Binds 20 parameters in COLUMN_NAMES order: IDENTITY, Id, three
                        // four-column endpoints, then ProtectedTp, Layer, Direction, Description,
                        // Termination and Label. descr and label come straight from the XML and
                        // may be null.
                        int idx = 1;
                        PreparedStatement stmt = insert_stmts[TABLE_PPXC];
                        MOID moid = createPPXCMOID(a, b, layer.value());
                        stmt.setInt(idx++, id_glob++);
                        stmt.setString(idx++, moid.toString());
                        idx = fillTP(stmt, idx, a);
                        idx = fillTP(stmt, idx, b);
                        idx = fillTP(stmt, idx, p);
                        stmt.setInt(idx++, protTp.value());
                        stmt.setInt(idx++, layer.value());
                        stmt.setInt(idx++, dir.value());
                        stmt.setString(idx++, descr);
                        stmt.setInt(idx++, term.value());
                        stmt.setString(idx++, label);

                        stmt.executeUpdate();

                    } else if ("wan".equals(type)) {
                        // WAN cross-connect: b is optional, and a null b binds four NULL columns.
                        AxxEnum dir = (AxxEnum)enumParseValues.get("Direction",  atts.getValue("dir"));

                        String aStr = atts.getValue("a");
                        String bStr = atts.getValue("b");
                        SPCBKLM a = new SPCBKLM(aStr);
                        SPCBKLM b = (bStr == null) ? null : new SPCBKLM(bStr);
                        SPCBKLM p = null;
                        String pStr = atts.getValue("prot");
                        if (pStr != null) {
                            p = new SPCBKLM(pStr);
                        }

                        AxxEnum protTp = (AxxEnum)enumParseValues.get("ProtectedTp", atts.getValue("ptp"));
                        AxxEnum term = (AxxEnum)enumParseValues.get("Termination", atts.getValue("term"));

                        int idx = 1;
                        MOID moid = null;
                        PreparedStatement stmt = insert_stmts[TABLE_WANXC];
                        // Stream 0 means bidirectional. For dir uni (1) the stream is 1 when term
                        // is 2 (a or absent) and 2 otherwise, e.g. dir=uni with term=b gives
                        // stream 2.
                        int stream = 0;
                        if (dir.value() == 1) {
                            stream = (term.value() == 2) ? 1 : 2;
                        }
                        // For stream 2 the endpoints swap before binding, and ProtectedTp's a/b
                        // label swaps with them, so the stored A column holds the XML b.
                        // createWANXCMOID writes b before a for stream 2, so the MOID index still
                        // reads in the XML's a.b order.
                        if(stream == 2) {
                            //Swap a and b
                            SPCBKLM tmp = a;
                            a = b;
                            b = tmp;
                            protTp = switchAB(protTp);
                        }
                        moid = createWANXCMOID(a, b, layer.value(), stream);
                        stmt.setInt(idx++, id_glob++);
                        stmt.setString(idx++, moid.toString());
                        idx = fillTP(stmt, idx, a);
                        idx = fillTP(stmt, idx, b);
                        idx = fillTP(stmt, idx, p);
                        stmt.setInt(idx++, protTp.value());
                        stmt.setInt(idx++, layer.value());
                        // Direction column holds null for bidirectional, otherwise the stream
                        if (dir.value() == 2)
                            stmt.setNull(idx++, Types.INTEGER);
                        else
                            stmt.setInt(idx++, (term.value() == 2) ? 1 : 2);
                        // 19 parameters in total, one fewer than ppxc, because the wanxc columns
                        // have no Termination.
                        stmt.setString(idx++, descr);
                        stmt.setString(idx++, label);

                        stmt.executeUpdate();

                    } else if ("dad".equals(type)) {
                        // Ring-to-ring: a and b fall back to a1 and b1, while a2 and b2 are read
                        // without a fallback. Only the first pair enters the MOID.
                        String aStr = atts.getValue("a");
                        if (aStr == null)
                        	aStr = atts.getValue("a1");
                        String bStr = atts.getValue("b");
                        if (bStr == null)
                        	bStr = atts.getValue("b1");
                        SPCBKLM a = new SPCBKLM(aStr);
                        SPCBKLM b = (bStr == null) ? null : new SPCBKLM(bStr);
                        SPCBKLM a2 = null;
                        SPCBKLM b2 = null;
                        String a2Str = atts.getValue("a2");
                        a2 = new SPCBKLM(a2Str);
                        String b2Str = atts.getValue("b2");
                        b2 = new SPCBKLM(b2Str);

                        // 21 parameters: IDENTITY, Id, four endpoints of four columns each, Layer,
                        // Description and Label.
                        int idx = 1;
                        PreparedStatement stmt = insert_stmts[TABLE_DADXC];
                        MOID moid = createDADXCMOID(a, b, layer.value());
                        stmt.setInt(idx++, id_glob++);
                        stmt.setString(idx++, moid.toString());
                        idx = fillTP(stmt, idx, a);
                        idx = fillTP(stmt, idx, b);
                        idx = fillTP(stmt, idx, a2);
                        idx = fillTP(stmt, idx, b2);
                        stmt.setInt(idx++, layer.value());
                        stmt.setString(idx++, descr);
                        stmt.setString(idx++, label);
                        stmt.executeUpdate();

                    } else if ("dc".equals(type)) {
                        // east, drop and west are accepted as alternative names for a, b and prot.
                        String aStr = atts.getValue("a");
                        if (aStr == null)
                        	aStr = atts.getValue("east");
                        String bStr = atts.getValue("b");
                        if (bStr == null)
                        	bStr = atts.getValue("drop");

                        SPCBKLM a = new SPCBKLM(aStr);
                        SPCBKLM b = (bStr == null) ? null : new SPCBKLM(bStr);
                        SPCBKLM p = null;
                        String pStr = atts.getValue("prot");
                        if (pStr == null)
                        	pStr = atts.getValue("west");
                        if (pStr != null) {
                            p = new SPCBKLM(pStr);
                        }

                        AxxEnum dcType = (AxxEnum)enumParseValues.get("DcType",  atts.getValue("dctype"));

                        int idx = 1;
                        MOID moid = null;
                        PreparedStatement stmt = insert_stmts[TABLE_DCXC];
                        moid = createDCXCMOID(a, b, layer.value());
                        stmt.setInt(idx++, id_glob++);
                        stmt.setString(idx++, moid.toString());
                        idx = fillTP(stmt, idx, a);
                        idx = fillTP(stmt, idx, b);
                        idx = fillTP(stmt, idx, p);
                        // WorkingTp is bound as 2 and Mode as 1 whatever the XML holds. Layer is
                        // the TP's own layer from verifyLayer, while the MOID above was built from
                        // the reported layer.
                        stmt.setInt(idx++, 2);
                        stmt.setInt(idx++, verifyLayer(layer, a));
                        stmt.setInt(idx++, 1);
                        stmt.setInt(idx++, dcType.value());
                        stmt.setString(idx++, descr);
                        // Advances past the Termination parameter without binding it, so Label
                        // lands in the 21st position.
                        idx++;
                        stmt.setString(idx++, label);

                        stmt.executeUpdate();

                    } else if ("bc".equals(type)) {
                        // Broadcast: only a and an optional protection endpoint, which this branch
                        // reads from the p attribute rather than prot.
                        AxxEnum dir = (AxxEnum)enumParseValues.get("Direction",  atts.getValue("dir"));
                        AxxEnum bctype = (AxxEnum)enumParseValues.get("BcType",  atts.getValue("bctype"));

                        String aStr = atts.getValue("a");
                        SPCBKLM a = new SPCBKLM(aStr);
                        SPCBKLM p = null;
                        String pStr = atts.getValue("p");
                        if (pStr != null) {
                            p = new SPCBKLM(pStr);
                        }

                        AxxEnum term = (AxxEnum)enumParseValues.get("Termination", atts.getValue("term"));

                        // verifyLayer runs twice with the same inputs, so a mismatch logs its
                        // warning twice; the MOID prefix and the Layer column both use the TP's
                        // layer. 16 parameters follow the bcxc column order.
                        int idx = 1;
                        MOID moid = null;
                        PreparedStatement stmt = insert_stmts[TABLE_BCXC];
                        moid = createBCXCMOID(a, verifyLayer(layer, a));
                        stmt.setInt(idx++, id_glob++);
                        stmt.setString(idx++, moid.toString());
                        idx = fillTP(stmt, idx, a);
                        idx = fillTP(stmt, idx, p);
                        stmt.setInt(idx++, verifyLayer(layer, a));
                        stmt.setInt(idx++, bctype.value());
                        stmt.setInt(idx++, dir.value());
                        stmt.setString(idx++, descr);
                        stmt.setInt(idx++, term.value());
                        stmt.setString(idx++, label);

                        stmt.executeUpdate();

                    } else if ("bcleg".equals(type)) {
                        // Broadcast leg: the leg attribute is stored as B. processResultSet later
                        // attaches these rows to the broadcast cross-connect whose A column
                        // matches.
                        String aStr = atts.getValue("a");
                        String bStr = atts.getValue("leg");
                        SPCBKLM a = new SPCBKLM(aStr);
                        SPCBKLM b = new SPCBKLM(bStr);

                        AxxEnum term = (AxxEnum)enumParseValues.get("Termination", atts.getValue("term"));
                        AxxEnum legType = (AxxEnum)enumParseValues.get("Type", atts.getValue("legtype"));

                        // 15 parameters: IDENTITY, Id, the A and B endpoints, Type from legtype
                        // (absent is 1), Layer, Description, Termination and Label.
                        int idx = 1;
                        MOID moid = null;
                        PreparedStatement stmt = insert_stmts[TABLE_BCLEG];
                        moid = createBCLEGMOID(a, b, verifyLayer(layer, a));
                        stmt.setInt(idx++, id_glob++);
                        stmt.setString(idx++, moid.toString());
                        idx = fillTP(stmt, idx, a);
                        idx = fillTP(stmt, idx, b);
                        stmt.setInt(idx++, legType.value());
                        stmt.setInt(idx++, verifyLayer(layer, a));
                        stmt.setString(idx++, descr);
                        stmt.setInt(idx++, term.value());
                        stmt.setString(idx++, label);

                        stmt.executeUpdate();

                    }
                } catch(SQLException sqle) {
                    log.error("Failed inserting xc in table", sqle);
                }
            }
        };
        // Handles one WAN channel element of a WAN port. The rows land in the wanchannel table,
        // which queryWan and queryTP with type 2 read.
        xcwanTag = new XmlTagHandler("xcwan") {
            @Override
            public void startElement(Attributes atts, XmlContext context) {
                // Channel rows leave Id NULL and bind 12 of the 13 wanchannel columns.
                // updateWithinLcas writes LcasChannelStatus afterwards, when a wanport element for
                // the same slot and port carries lcasstat.
                PreparedStatement stmt = insert_stmts[TABLE_WANCH];
                //Get the id attribute which is the tp name
                SPCBKLM spcbklm = new SPCBKLM(atts.getValue("id"));
                AxxEnum layer = (AxxEnum)enumParseValues.get("Layer", atts.getValue("moc"));

                // ch and seq must be numeric; an absent or non-numeric value throws
                // NumberFormatException, which this handler does not catch.
                Integer ch = new Integer(atts.getValue("ch"));
                Integer seq = new Integer(atts.getValue("seq"));
                //Get boolean values
                Boolean within_up   = "1".equals(atts.getValue("withinup"));
                // Only the exact string 1 counts as true, and an absent attribute gives false.
                Boolean within_do = "1".equals(atts.getValue("withindown"));
                //Get int value of availability
                int avail = ((AxxEnum)enumParseValues.get("Availability", atts.getValue("s"))).value();

                int idx = 1;
                //Fetch and delete the corresponding TP
                try {
                    PreparedStatement tpStmt = con.prepareStatement("SELECT Availability FROM "+table_names[TABLE_TP]+" WHERE " +
                                                                    "A"+"=?");
                    tpStmt.setString(1, spcbklm.toString());
                    ResultSet rs = tpStmt.executeQuery();

                    // A TP of this name listed by an earlier xcfree element moves into the channel
                    // row: its availability overrides s and its tp row is deleted. An xcfree
                    // element that comes after this one leaves both rows in place.
                    if(rs.next()) {
                        avail = rs.getInt(1);
                        PreparedStatement delStmt = con.prepareStatement("DELETE FROM "+table_names[TABLE_TP]+" WHERE " +
                                                                         "A"+"=?");
                        delStmt.setString(1, spcbklm.toString());
                        delStmt.executeUpdate();
                        delStmt.close();
                    }
                    tpStmt.close();

                    // Clears the bindings of the previous element before rebinding.
                    stmt.clearParameters();
                    stmt.setInt(idx++, id_glob++);
                    stmt.setNull(idx++, Types.VARCHAR);
                    stmt.setInt(idx++, ch);
                    idx = fillTP(stmt, idx, spcbklm);
                    stmt.setInt(idx++, layer.value());
                    stmt.setBoolean(idx++, within_up);
                    stmt.setBoolean(idx++, within_do);
                    stmt.setInt(idx++, seq);
                    stmt.setInt(idx++, avail);
                    stmt.executeUpdate();

                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            }
        };
        // Handles one free TP element, inserting a tp row with its MOID.
        xcfreeTag = new XmlTagHandler("xcfree") {
            @Override
            public void startElement(Attributes atts, XmlContext context) {
                SPCBKLM spcbklm = new SPCBKLM(atts.getValue("id"));

                AxxEnum layer = (AxxEnum)enumParseValues.get("Layer", atts.getValue("moc"));

                AxxEnum avail = (AxxEnum)enumParseValues.get("Availability", atts.getValue("s"));
                //Get the type
                String typeStr = atts.getValue("type");
                // Without a type attribute, the type is 1 for moc vc3 or vc12 and 0 otherwise. For
                // example, moc=vc12 gives layer 1 and type 1, so createTpMOID picks the VC12 class
                // and the vc12: prefix.
                int type = typeStr == null ? 0 : Integer.parseInt(typeStr);
                //check if vc and set type
                if (typeStr == null) {
                    String mocStr = atts.getValue("moc");
                    if ("vc3".equals(mocStr) || "vc12".equals(mocStr)) {
                        type = 1;
                    }
                }

                MOID moid = createTpMOID(layer.value(), spcbklm, type);

                // Nine parameters: IDENTITY, Id, four TP columns, Availability, Layer and Type.
                PreparedStatement stmt = insert_stmts[TABLE_TP];
                int idx = 1;
                try {
                    stmt.clearParameters();
                    stmt.setInt(idx++, id_glob++);
                    stmt.setString(idx++, moid.toString());
                    idx = fillTP(stmt, idx, spcbklm);
                    stmt.setInt(idx++, avail.value());
                    stmt.setInt(idx++, layer.value());
                    stmt.setInt(idx++, type);
                    stmt.executeUpdate();

                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            }
        };

        // Handles one circuit-info element. Unlike the other handlers it keys the row by the
        // numeric id attribute instead of id_glob, so a repeated id gives a second row with the
        // same InfoIndex. For example, id 5 gives the OID CIRCUIT_INFO_OID followed by 5.
        cinfoTag = new XmlTagHandler("cinfo") {
            @Override
            public void startElement(Attributes atts, XmlContext context) {
                int id = Integer.parseInt(atts.getValue("id"));
                String data = atts.getValue("data");

                PreparedStatement stmt = insert_stmts[TABLE_CIRCUIT_INFO];
                int idx = 1;
                try {
                    MOID moid = new MOID(CIRCUIT_INFO_CLASS, CIRCUIT_INFO_OID + id, XcTable2.this.rid);
                    stmt.clearParameters();
                    stmt.setInt(idx++, id);
                    stmt.setString(idx++, moid.toString());
                    stmt.setString(idx++, data);
                    stmt.executeUpdate();

                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            }
        };

        // Handles one WAN port element. The id attribute holds the slot in its first character and
        // the port from its third character on, e.g. 3.12 gives slot 3 and port 12, so the slot
        // must be a single digit.
        wanportTag = new XmlTagHandler("wanport") {
            @Override
            public void startElement(Attributes atts, XmlContext context) {
                String id = atts.getValue("id");
                AxxEnum mode = (AxxEnum)enumParseValues.get("LcasOperationalMode", atts.getValue("mode"));
                AxxEnum layer = (AxxEnum)enumParseValues.get("Layer", atts.getValue("layer"));
                String lcas = atts.getValue("lcasstat");
                String lanx = atts.getValue("lanx");
                int slot = Integer.parseInt(id.substring(0, 1));
                int port = Integer.parseInt(id.substring(2));
                PreparedStatement stmt = insert_stmts[TABLE_WANPORT];
                int idx = 1;
                try {
                    stmt.clearParameters();
                    stmt.setInt(idx++, id_glob++);
                    stmt.setInt(idx++, slot);
                    stmt.setInt(idx++, port);
                    stmt.setInt(idx++, mode.value());
                    stmt.setInt(idx++, layer.value());
                    stmt.setString(idx++, lcas);
                    // A missing lanx binds SQL NULL; a present one must parse as an integer.
                    if (lanx != null) {
                        int lanxPort = Integer.parseInt(lanx);
                        stmt.setInt(idx++, lanxPort);
                    } else {
                        stmt.setNull(idx++, Types.INTEGER);
                    }
                    stmt.executeUpdate();
                    // Runs after the port row is inserted and updates the wanchannel rows of this
                    // slot and port. The xcwan elements of the port must therefore come earlier in
                    // the document to get a status.
                    if (lcas != null)
                        updateWithinLcas(slot, port, lcas);

                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            }
        };

        // Set after the handlers exist but before load, because the handlers read it only while
        // parsing.
        this.rid = rid;
    	// The equipment type is matched by substring in a fixed order, and the first match
    	// replaces prefixes. The first two markers replace the WAN, PP, DAD, DC and BC prefixes;
    	// the third replaces only WAN and PP. The BcLeg prefixes are never replaced, and any other
    	// type keeps the defaults.
    	String eqType = IMLookup.getMS().getEquipmentType(rid);

    	if (eqType.indexOf("CONNECT") != -1) {
    		WAN_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxConnectSdhXcTu12Vc12WanEntry:");
    		WAN_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxConnectSdhXcTu3Vc3WanEntry:");
    		WAN_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxConnectSdhXcAu4Vc4WanEntry:");

    		PP_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxConnectSdhXcTu12Vc12PpEntry:");
    		PP_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxConnectSdhXcTu3Vc3PpEntry:");
    		PP_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxConnectSdhXcAu4Vc4PpEntry:");
    		PP_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxConnectSdhXcAu44cVc44cPpEntry:");

    		DAD_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxConnectSdhXcTu12Vc12DadEntry:");
    		DAD_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxConnectSdhXcTu3Vc3DadEntry:");
    		DAD_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxConnectSdhXcAu4Vc4DadEntry:");
    		DAD_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxConnectSdhXcAu44cVc44cDadEntry:");

    		DC_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxConnectSdhXcTu12Vc12DcEntry:");
    		DC_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxConnectSdhXcTu3Vc3DcEntry:");
            DC_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxConnectSdhXcAu4Vc4DcEntry:");
    		DC_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxConnectSdhXcAu44cVc44cDcEntry:");

    		BC_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axxConnectSdhXcTu12Vc12BcEntry:");
    		BC_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axxConnectSdhXcTu3Vc3BcEntry:");
            BC_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axxConnectSdhXcAu4Vc4BcEntry:");
    	   	BC_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axxConnectSdhXcAu44cVc44cBcEntry:");

    	} else if (eqType.indexOf("OMS846") != -1) {
    		WAN_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>oms846SdhXcTu12Vc12WanEntry:");
    		WAN_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>oms846SdhXcTu3Vc3WanEntry:");
    		WAN_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>oms846SdhXcAu4Vc4WanEntry:");

    		PP_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>oms846SdhXcTu12Vc12PpEntry:");
    		PP_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>oms846SdhXcTu3Vc3PpEntry:");
            PP_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>oms846SdhXcAu4Vc4PpEntry:");
    		PP_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>oms846SdhXcAu44cVc44cPpEntry:");

    		DAD_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>oms846SdhXcTu12Vc12DadEntry:");
    		DAD_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>oms846SdhXcTu3Vc3DadEntry:");
    		DAD_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>oms846SdhXcAu4Vc4DadEntry:");
    		DAD_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>oms846SdhXcAu44cVc44cDadEntry:");

    		DC_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>oms846SdhXcTu12Vc12DcEntry:");
    		DC_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>oms846SdhXcTu3Vc3DcEntry:");
            DC_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>oms846SdhXcAu4Vc4DcEntry:");
    		DC_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>oms846SdhXcAu44cVc44cDcEntry:");

    		BC_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>oms846SdhXcTu12Vc12BcEntry:");
    		BC_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>oms846SdhXcTu3Vc3BcEntry:");
            BC_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>oms846SdhXcAu4Vc4BcEntry:");
    		BC_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>oms846SdhXcAu44cVc44cBcEntry:");

    	} else if (eqType.indexOf("155A") != -1) {
            WAN_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axx155ASdhXcTu12Vc12WanEntry:");
            WAN_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axx155ASdhXcTu3Vc3WanEntry:");
            WAN_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axx155ASdhXcAu4Vc4WanEntry:");

            PP_TABLE_OIDS.put(new Integer(1), "<Tu12Vc12>axx155ASdhXcTu12Vc12PpEntry:");
            PP_TABLE_OIDS.put(new Integer(2), "<Tu3Vc3>axx155ASdhXcTu3Vc3PpEntry:");
            PP_TABLE_OIDS.put(new Integer(3), "<Au4Vc4>axx155ASdhXcAu4Vc4PpEntry:");
            PP_TABLE_OIDS.put(new Integer(4), "<Au44cVc44c>axx155ASdhXcAu44cVc44cPpEntry:");
    	}

        // The driver class is loaded before the connection is opened. The URL names an in-process
        // in-memory HSQLDB database, created on first use and reused afterwards through the static
        // field.
        try {
            Class.forName("org.hsqldb.jdbcDriver");
            if (con == null)
            {
                con = DriverManager.getConnection("jdbc:hsqldb:.", "sa", "");
            }
            // Dots in the RID id become underscores so the suffix can be part of an SQL
            // identifier. createTable first drops any table of the same name, so building a second
            // instance for one RID discards the first instance's rows.
            String ridStr = rid.getId().replace('.','_');
            for (int i = 0; i < table_names.length; i++) {
            	table_names[i] = table_names[i] + "_" + ridStr;
                createTable(table_names[i], COLUMN_NAMES[i]);
                insert_stmts[i] = prepareInsert(table_names[i], COLUMN_NAMES[i]);
            }
            // Declare tags
            XmlTagHandler xcHeadTag = new IgnoreHandler("xchead");
            // xchead and xcfoot are matched but ignored.
            XmlTagHandler xcFootTag = new IgnoreHandler("xcfoot");
            configMap.addHandlers(new XmlTagHandler[] {
                                      xcHeadTag,   // do nothing
                                      xcdataTag,   // add xc to temp-table
                                      xcfreeTag,   // add tp to temp-table
                                      xcwanTag,    // add WanChannel to temp-table
                                      cinfoTag,    // add CircuitInfo to temp-table
                                      wanportTag,  // add WanPort to temp-table
                                      xcFootTag    // do nothing
            });
            // Root handler; its children are dispatched through configMap. A ver attribute sets
            // dtdVersion, and an absent or unparsable one leaves the inherited value.
            XmlTagHandler xcdocTag = new XmlTagHandler("xcdoc", configMap) {
                @Override
                public void startElement(Attributes atts, XmlContext context) throws SAXException {
                    try {
                        String verStr = atts.getValue("ver");
                        if (verStr != null) {
                            XcTable2.this.dtdVersion = Double.parseDouble(verStr);
                        }
                    } catch (Exception e) {
                        // unparsable version is ignored
                    }
                }
            };
            initParser(xcdocTag);

            // Parses the whole stream and fires the handlers in document order. Rows are inserted
            // during parsing, so element order matters for xcwan against xcfree and wanport.
            load(source);
            // The comparison is exact: only a document whose version is 1.0 gets its WAN rows
            // rebuilt by fixTables.
            if (getDTDVersion() == 1.0) {
                fixTables();
            }

            // If any exception escapes above, inited stays false and the constructor throws.
            inited = (con != null);
        } catch (ClassNotFoundException cnfe) {
            throw new EnvironmentException("Unable to load hsql classes", cnfe);
        } catch (SQLException sqle) {
            throw new ApplicationException(sqle.getMessage() + " (" + rid + ")", sqle);
        } catch (SAXException se) {
            throw new ApplicationException(se.getMessage() + " (" + rid + ")", se);
        } catch (IOException ioe) {
            throw new ApplicationException(ioe.getMessage() + " (" + rid + ")", ioe);
        }
    }

    /**
     * Reports whether construction completed.
     */
    @Override
    public boolean tableInited() {
        return inited;
    }

    /**
     * The insert statements are closed. The tables stay in the shared database until an instance
     * for the same RID recreates them.
     */
    public void dispose() {
        // Each statement is closed on its own: a failing close is logged and the loop goes on, and
        // null slots left by a failed constructor are skipped.
        for (int i = 0; i < insert_stmts.length; i++) {
            try {
                if (insert_stmts[i] != null)
                    insert_stmts[i].close();
            } catch (SQLException sqle) {
                log.warn("Failed closing insert statement", sqle);
            }
        }
    }

    /**
     * Drops any table of that name, ignoring the error when none exists, then creates it; the
     * create sits in finally, so it runs after either outcome. Each column becomes its name plus
     * its dbTypes text, e.g. the cir_info columns give CREATE TABLE cir_info_r_7 (InfoIndex
     * INTEGER, Id VARCHAR(255), CircuitInfo VARCHAR(255)).
     */
    private void createTable(String name, String[] columns) throws SQLException {
        Statement stmt = con.createStatement();
        StringBuffer str;
        String column;
        String datatype;
        try {
            stmt.executeUpdate("DROP TABLE "+name);
        } catch (SQLException sqle) {
            // table did not exist yet
        } finally {
            str = new StringBuffer("CREATE TABLE "+name+" (");
            // i is advanced inside the loop body, so the last column is closed with a parenthesis
            // instead of a comma.
            for (int i = 0; i < columns.length;) {
                column = columns[i];
                datatype = dbTypes.get(column);
                str.append(column).append(" ").append(datatype);
                if (++i == columns.length) {
                    str.append(")");
                } else {
                    str.append(", ");
                }
            }
            stmt.executeUpdate(str.toString());
            stmt.close();
        }
    }

    /**
     * Emits one placeholder per column: the loop adds columns.length-1 entries and then a closing
     * one, e.g. three columns give VALUES(?, ?, ?).
     */
    private PreparedStatement prepareInsert(String name, String[] columns) throws SQLException {
        StringBuffer str = new StringBuffer("INSERT INTO "+name+" (");
        appendCommaList(Arrays.asList(columns), str);
        str.append(") VALUES(");
        for (int i = 1; i < columns.length; i++) {
            str.append("?, ");
        }
        str.append("?)");

        PreparedStatement stat = con.prepareStatement(str.toString());

        return stat;
    }

    /**
     * Runs query with no bound parameters, so where must be literal SQL.
     */
    private Collection<AttributeList> query(String table, String[] columns, String where, XcEntityType type) throws SQLException {
        return query(table, columns, where, type, new Object[0]);
    }

    /**
     * If columns is null or empty, every column is selected and named from the result metadata,
     * mapped through upperCaseAtts; otherwise the given names are paired with values by position.
     * where is inserted as SQL text, and its ? marks are bound from params in order via setObject.
     * The statement is closed in finally, after processResultSet has read every row.
     */
    private Collection<AttributeList> query(String table, String[] columns, String where, XcEntityType type, Object[] params) throws SQLException {
        StringBuffer str = new StringBuffer("SELECT ");
        if (columns != null && columns.length > 0) {
            appendCommaList(Arrays.asList(columns), str);
        } else {
            str.append("*");
        }
        str.append(" FROM "+table);
        if (where != null && where.length() > 0) {
            str.append(" WHERE ").append(where);
        }
        PreparedStatement stmt = con.prepareStatement(str.toString());
        Collection<AttributeList> res;
        try {
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        ResultSet rs = stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();
        if (columns == null || columns.length == 0) {
            columns = new String[count];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = rsmd.getColumnName(i+1);
                String lower = columns[i] = upperCaseAtts.get(columns[i]);
                if (lower != null)
                    columns[i] = lower;
            }
        }

        res = processResultSet(columns, rs, type);
        } finally {
            stmt.close();
        }
        return res;
    }

    /**
     * Builds one attribute list per row. The container class follows the entity type, with DC and
     * BASIC both giving BasicXc. Columns are paired with values by position, so columns must match
     * the select order.
     */
    private Collection<AttributeList> processResultSet(String[] columns, ResultSet rs, XcEntityType type) throws SQLException {
        Collection<AttributeList> res = new ArrayList<AttributeList>();
        int count = columns.length;
        while (rs.next()) {
        	AttributeList xc;
            switch (type) {
            case BC:
            	xc = new BroadcastXc();
            	break;
            case BCLEG:
            	xc = new BroadcastLeg();
            	break;
            case WAN:
                xc = new WanXc();
                break;
            case DAD:
            	xc = new RingToRingXc();
            	break;
            case CIRCUITINFO:
            case TP:
            case WANCH:
            	xc = new AttributeList();
            	break;
            default:
                xc = new BasicXc();
            }
            // Each value is converted in this order. WAN queries try the WAN result map first,
            // then every query tries the general enum map, and a match is cloned, so each list
            // gets its own object rather than the map's entry. Otherwise a string goes to the
            // column's registered constructor, and a failing constructor logs and keeps the
            // string. For example, Layer 3 becomes a clone of the LayerRate enum with value 3.
            for (int i = 1; i <= count; i++) {
                Object val = rs.getObject(i);
                String name = columns[i-1];
                if (val != null) {
                    Object axx_enum = null;
                    if (type.equals(XcEntityType.WAN)) {
                        axx_enum = wanEnumResultValues.get(name, val);
                    }
                    if (axx_enum == null) {
                        axx_enum = enumResultValues.get(name, val);
                    }
                    if (axx_enum != null) {
                        val = ((AxxEnum) axx_enum).clone();
                    } else if (val instanceof String) {
                        Constructor<?> constr = (Constructor<?>) axxTypes.get(name);
                        if (constr != null)
                            try {
                                val = constr.newInstance(val);
                            } catch (Exception e) {
                                log.warn("Failed creating object for " + val, e);
                            }
                    }
                }
                // A NULL column takes the registered default, and a column without a default stays
                // null. WAN queries get WanProtectedTp value 1 for ProtectedTp instead of the
                // general ProtectedTp default.
                if (val == null) {
                    if (type.equals(XcEntityType.WAN) && name.equalsIgnoreCase("ProtectedTp")) {
                        val = new AxxEnum(1, "WanProtectedTp");
                    } else {
                        val = axxDefaults.get(name);
                    }
                }
                xc.add(name, val);
            }
            // Each broadcast cross-connect runs a further query on the bcleg table for legs with
            // the same A, marks each leg with Operation 0 and adds it. A broadcast query therefore
            // issues one extra SELECT per row.
            if (type.equals(XcEntityType.BC)) {
            	BroadcastXc bc = (BroadcastXc)xc;
            	String tableName = table_names[TABLE_BCLEG];
            	SPContainerId a = bc.getA();
            	String where = "A = ?";
            	Collection<AttributeList> legs = query(tableName, null, where, XcEntityType.BCLEG, new Object[] { a.toString() });
            	Iterator<AttributeList> iter = legs.iterator();
            	while (iter.hasNext()) {
            		AttributeList leg = iter.next();
            		leg.add("Operation", Integer.valueOf(0));
                	bc.addLeg((BroadcastLeg)leg);
            	}
            }
            res.add(xc);
        }
        return res;
    }

	/**
	 * Lists WAN channels left-joined with the WAN cross-connects that share their A endpoint.
	 * Channels without a cross-connect still appear, and processResultSet turns their NULL
	 * cross-connect columns into defaults.
	 */
	public AxxIterator queryWan(XcWhere where) {
		String sqlWhere = "";
		String dirWhere = "";
		int dirVal = 0;
		if (where != null) {
			where = new XcWhere(where);
			// Direction is taken out of the filter and applied inside the joined subquery, so it
			// narrows which cross-connects join, not which channels are listed.
			Attribute dir = where.removeAttribute("Direction");
			sqlWhere = where.getStatement();
            log.debug("queryWan " + sqlWhere);
			// Slot, port and layer names are qualified so they stay unambiguous after the join: A
			// and Layer against the channel table, B and Protection against the subquery t1. The
			// {2} this rewrite inserts is filled with the channel table name by the MessageFormat
			// call below.
			sqlWhere = sqlWhere.replaceAll("ASlot", "{2}.ASlot").replaceAll("APort", "{2}.APort");
			sqlWhere = sqlWhere.replaceAll("BSlot", "t1.BSlot").replaceAll("BPort", "t1.BPort");
			sqlWhere = sqlWhere.replaceAll("ProtectionSlot", "t1.ProtectionSlot").replaceAll("ProtectionPort", "t1.ProtectionPort");
			sqlWhere = sqlWhere.replaceAll("Layer", "{2}.Layer");
			if (dir != null) {
				// The value may be an AxxEnum or an Integer. For example, uni gives 1, and the
				// subquery then selects only wanxc rows with direction=1.
				dirVal = (dir.getValue() instanceof AxxEnum) ? ((AxxEnum)dir.getValue()).value() : ((Integer)dir.getValue()).intValue();
				dirWhere = " WHERE {1}.direction=" + dirVal;
			}
		}
		// A non-empty filter gets its WHERE keyword and a trailing space, so it runs straight into
		// the ORDER BY text.
		if (!"".equals(sqlWhere)) sqlWhere = "WHERE " + sqlWhere + " ";
		String withinColumn;
		// Direction 2 reads downstream capacity, while 1 or no direction reads upstream. The
		// chosen column is returned under the single name WithinCapacity.
		if (dirVal == 2) {
			withinColumn = "withincapacitydownstream";
		} else {
			withinColumn = "withincapacityupstream";
		}

		// Names for the twelve selected columns in select order; processResultSet pairs them by
		// position.
		String[] columns = new String[] {
			"Id", "Channel", "A", "B", "Layer", "WithinCapacity", "RxSeqNumber", "Protection", "ProtectedTp", "Direction", "Description", "Label"
		};

		// {1} and {2} are taken from table_names, so they stand for the WAN cross-connect and
		// channel tables. Rows come back ordered by the channel's slot, port and channel number.
		String sql = MessageFormat.format(
			"SELECT t1.id, {2}.channel, {2}.a, t1.b, {2}.layer, {2}." + withinColumn + ", {2}.rxseqnumber, t1.protection, t1.protectedTp, t1.direction, t1.description, t1.label " +
			"FROM {2} " +
			"LEFT JOIN (SELECT * FROM {1} " + dirWhere + ") as t1 ON {2}.a = t1.a " +
			sqlWhere +
			"ORDER BY {2}.aslot, {2}.aport, {2}.channel ",
			table_names);

        // An SQLException becomes ApplicationException, and the statement is closed whether
        // processing succeeds or not.
        Collection res;
        try {
			Statement stmt = con.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				res = processResultSet(columns, rs, XcEntityType.WAN);
			} finally {
				stmt.close();
			}
		}
		catch (SQLException e) {
			throw new ApplicationException(e.getMessage(), e);
		}

        return new AxxIteratorWrapper(res);
	}

	/**
	 * Returns every circuit-info row with Id, InfoIndex and CircuitInfo in that order; {5} is the
	 * cir_info table.
	 */
	public AxxIterator queryCircuitInfo() {
		String[] columns = new String[] { "Id", "InfoIndex", "CircuitInfo"};
		String sql = MessageFormat.format("SELECT id, infoindex, circuitinfo FROM {5}", table_names);

        Collection res;
        try {
			Statement stmt = con.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				res = processResultSet(columns, rs, XcEntityType.CIRCUITINFO);
			} finally {
				stmt.close();
			}
		}
		catch (SQLException e) {
			throw new ApplicationException(e.getMessage(), e);
		}

        return new AxxIteratorWrapper(res);
	}

    /**
     * xcType picks the table: 1 is ppxc; 2 and 2048 are dcxc; 4 is bcxc with legs attached; 8 and
     * 64 are wanxc; 1024 is dadxc. Slot and port filters apply only to types 1, 2, 2048 and 1024,
     * and a layer of -1 means no layer condition. An unhandled type is logged and yields an empty
     * iterator; an SQL error becomes ApplicationException.
     */
    @Override
    public AxxIterator queryXC(String[] filters, int xcType, int layer) {
    	try {
            ArrayList<AttributeList> result = new ArrayList<AttributeList>();
            log.debug("queryXC");
            String where = "";
            switch (xcType) {
            case 1:
            case 2:
            case 2048:
            	String tablename = xcType == 1 ? table_names[TABLE_PPXC]
            	                               : table_names[TABLE_DCXC];
            	where = getSlotPortFilter(filters, xcType);
            	// An empty filter leaves only the layer condition. Otherwise the OR chain is
            	// parenthesized before AND so the layer applies to every alternative, e.g. filter
            	// 3 with layer 2 gives (ASlot=3 OR BSlot=3 OR ProtectionSlot=3) AND layer=2.
            	if (layer != -1 && where.equals("")) {
            		where += " layer="+layer;
            	} else if (layer != -1) {
            		where = "(" + where + ") AND layer="+layer;
            	}
            	// Rows from the dcxc table also use BASIC, so they come back as BasicXc objects.
            	Collection<AttributeList> ppList = query(tablename, null, where, XcEntityType.BASIC);
            	result.addAll(ppList);
            	break;

            // Types 4, 8 and 64 ignore filters, so where is either empty or a single layer
            // condition.
            case 4:
            	if (layer != -1) {
            		where += " layer="+layer;
            	}
            	result.addAll(query(table_names[TABLE_BCXC], null, where, XcEntityType.BC));
            	break;
            case 8:
            	if (layer != -1) {
            		where += " layer="+layer;
            	}
            	result.addAll(query(table_names[TABLE_WANXC], null, where, XcEntityType.WAN));
            	break;
            case 64:
            	if (layer != -1) {
            		where += " layer="+layer;
            	}
            	result.addAll(query(table_names[TABLE_WANXC], null, where, XcEntityType.WAN));
            	break;
            case 1024:
            	where = getSlotPortFilter(filters, xcType);
            	if (layer != -1 && where.equals("")) {
            		where += " layer="+layer;
            	} else if (layer != -1) {
            		where = "(" + where + ") AND layer="+layer;
            	}
            	Collection<AttributeList> dadList = query(table_names[TABLE_DADXC], null, where, XcEntityType.DAD);
        		result.addAll(dadList);

            	break;
            default:
            	log.warn("Query for type "+xcType+" not handled");
            }

            return new AxxIteratorWrapper(result);
        } catch (SQLException sqle) {
            throw new ApplicationException(sqle.getMessage(), sqle);
        }
    }

    /**
     * Parses and re-renders the number so only digits reach the SQL text, e.g. " 07 " becomes 7.
     * Non-numeric input throws ApplicationException naming the value.
     */
    private static String slotPortNumber(String value) {
        try {
            return String.valueOf(Integer.parseInt(value.trim()));
        } catch (NumberFormatException nfe) {
            throw new ApplicationException("Invalid slot/port filter " + value);
        }
    }

    /**
     * Turns each filter into a clause and joins the clauses with OR; an empty array or a null
     * first entry gives an empty string. A filter without a dot matches the slot only, and one
     * with a dot matches slot and port on the same endpoint. Type 1024 checks A, B, A2 and B2, and
     * the others check A, B and Protection. For example, 3.4 gives (ASlot=3 AND APort=4) OR
     * (BSlot=3 AND BPort=4) OR (ProtectionSlot=3 AND ProtectionPort=4).
     */
    private String getSlotPortFilter(String[] filters, int xcType) {
    	String res = "";
    	if (filters.length >= 1 && filters[0] != null) {
    		String slotWhereTmpl;
    		String slotPortWhereTmpl;
    		if (xcType != 1024) {
        		slotWhereTmpl = "ASlot=<S> OR BSlot=<S> OR ProtectionSlot=<S>";
        		slotPortWhereTmpl = "(ASlot=<S> AND APort=<P>) OR (" +
        			  				      "BSlot=<S> AND BPort=<P>) OR (" +
        			  				      "ProtectionSlot=<S> AND ProtectionPort=<P>)";
    		} else {
        		slotWhereTmpl = "ASlot=<S> OR BSlot=<S> OR A2Slot=<S> OR B2Slot=<S>";
        		slotPortWhereTmpl = "(ASlot=<S> AND APort=<P>) OR (" +
        			  				      "BSlot=<S> AND BPort=<P>) OR (" +
        			  				      "A2Slot=<S> AND A2Port=<P>) OR (" +
        			  				      "B2Slot=<S> AND B2Port=<P>)";
    		}
    		StringBuffer sb = new StringBuffer();
            for (int i = 0; i < filters.length; i++) {
            	String filter = filters[i];
            	int idxDot = filter.indexOf('.');
            	if (idxDot == -1) {//means slot filter ie only slot number, no port
            		String slotWhere = slotWhereTmpl.replaceAll("<S>", slotPortNumber(filter));
            		sb.append(slotWhere);
            	} else {
                	String slot = slotPortNumber(filter.substring(0, idxDot));
                	String port = slotPortNumber(filter.substring(idxDot+1, filter.length()));
                    String where = slotPortWhereTmpl.replaceAll("<S>", slot);
                    where = where.replaceAll("<P>", port);
                	sb.append(where);
            	}
            	if ((i+1) < filters.length) {
            		sb.append(" OR ");
            	}
            }
            res = sb.toString();
    	}
    	return res;
    }

    /**
     * Same filter syntax for single-endpoint tables; the prefix names the columns. A null prefix
     * gives Slot and Port for the tp table, and A gives ASlot and APort for the channel table,
     * e.g. filters 2 and 5.1 with prefix A give ASlot=2 OR (ASlot=5 AND APort=1).
     */
    private String getSlotPortFilterForTPs(String[] filters, String tpPrefix) {
    	String res = "";
    	if (tpPrefix == null) {
    		tpPrefix = "";
    	}
    	if (filters.length >= 1 && filters[0] != null) {
    		String slotWhereTmpl = tpPrefix+"Slot"+"=<S>";
    		String slotPortWhereTmpl = "(" + tpPrefix+ "Slot"+"=<S> AND "+tpPrefix+"Port"+"=<P>)";
    		StringBuffer sb = new StringBuffer();
            for (int i = 0; i < filters.length; i++) {
            	String filter = filters[i];
            	int idxDot = filter.indexOf('.');
            	if (idxDot == -1) {//means slot filter ie only slot number, no port
            		String slotWhere = slotWhereTmpl.replaceAll("<S>", slotPortNumber(filter));
            		sb.append(slotWhere);
            	} else {
                	String slot = slotPortNumber(filter.substring(0, idxDot));
                	String port = slotPortNumber(filter.substring(idxDot+1, filter.length()));
                    String where = slotPortWhereTmpl.replaceAll("<S>", slot);
                    where = where.replaceAll("<P>", port);
                	sb.append(where);
            	}
            	if ((i+1) < filters.length) {
            		sb.append(" OR ");
            	}
            }
            res = sb.toString();
    	}
    	return res;
    }

	/**
	 * tpType maps to a layer and a type. Types 0 and 1 query the tp table with a type condition,
	 * and type 2 queries the channel table. For example, tpType 5 is layer 1, type 1, and with
	 * filter 2 the condition is (Slot=2) AND layer=1 AND type=1. An unknown tpType throws
	 * ApplicationException.
	 */
	@Override
	public AxxIterator queryTP(String[] filters, int tpType) {
    	int layer = -1;
    	int type = -1;
        String where = "";
        String tableName;
        XcEntityType entityType;
    	switch (tpType) {
    	case 0:
    		layer = 3;
            type = 0;
            break;
    	case 1:
    		layer = 3;
    		type = 1;
            break;
    	case 2:
    		layer = 2;
            type = 0;
            break;
    	case 3:
    		layer = 2;
    		type = 1;
            break;
    	case 4:
    		layer = 1;
            type = 0;
            break;
    	case 5:
    		layer = 1;
    		type = 1;
            break;
    	case 6:
    		layer = 1;
            type = 2;
            break;
    	case 7:
    		layer = 4;
            type = 0;
            break;
    	case 8:
    		layer = 4;
    		type = 1;
            break;
    	case 9:
    		layer = 2;
            type = 2;
            break;
    	case 10:
    		layer = 3;
    		type = 2;
            break;
        default:
        	throw new ApplicationException("Unknown tpType " + tpType);
    	}

        // Every case above sets a layer, so both layer checks below hold and the text takes the
        // form [filter AND] layer=L AND type=T.
        switch (type) {
        case 0:
        case 1:
            where = getSlotPortFilterForTPs(filters, null);
            if (!where.equals("")) {
                where = "("+where+") AND";
            }
            if (layer != -1) {
            	where += " layer="+layer;
            }
            if (layer != -1) {
            	where += " AND";
            }
            where += " type="+type;
    		tableName = table_names[TABLE_TP];
        	entityType = XcEntityType.TP;
        	break;

        // Channel rows have no type column, so only the filter and the layer apply.
        case 2:
            where = getSlotPortFilterForTPs(filters, "A");
            if (!where.equals("")) {
                where = "("+where+") AND";
            }
            if (layer != -1) {
            	where += " layer="+layer;
            }
    		tableName = table_names[TABLE_WANCH];
    		entityType = XcEntityType.WANCH;
        	break;

        default:
        	throw new ApplicationException("Internal error");
        }

		try {
			Collection<AttributeList> result = query(tableName, null, where, entityType);
			// Duplicate Id column with name AMOID
			AxxIteratorWrapper iter = new AxxIteratorWrapper(result);
			iter = new AxxIteratorWrapper(iter, new AttributeModifyClosure("Id", "AMOID", true));
			return iter;
		}
		catch (SQLException e) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	/**
	 * The OID is the layer's PP prefix followed by a.b, with every / turned into . so the whole
	 * index is dot separated.
	 */
	private MOID createPPXCMOID(SPCBKLM a, SPCBKLM b, int layer) {
        String oid = PP_TABLE_OIDS.get(new Integer(layer));
        StringBuffer idx = new StringBuffer();
        idx.append(a).append(".").append(b);
        String idxStr = idx.toString().replace('/','.');
        oid += idxStr;
        MOID xcMoid = new MOID(PPXC_CLASS, oid, rid);

        return xcMoid;
    }

    /**
     * Only the first endpoint pair enters the index; A2 and B2 are not part of the MOID.
     */
    private MOID createDADXCMOID(SPCBKLM a1, SPCBKLM b1, int layer) {
        String oid = DAD_TABLE_OIDS.get(new Integer(layer));
        StringBuffer idx = new StringBuffer();
        idx.append(a1).append(".").append(b1);
        String idxStr = idx.toString().replace('/','.');
        oid += idxStr;
        return new MOID(DADXC_CLASS, oid, rid);
    }

    private MOID createDCXCMOID(SPCBKLM a, SPCBKLM b, int layer) {
        String oid = DC_TABLE_OIDS.get(new Integer(layer));
        StringBuffer idx = new StringBuffer();
        idx.append(a);
        idx.append(".");
        idx.append(b);
        String idxStr = idx.toString().replace('/','.');
        oid = oid + idxStr;
        return new MOID(DCXC_CLASS, oid, rid);
    }

    /**
     * The index holds only the A endpoint.
     */
    private MOID createBCXCMOID(SPCBKLM a, int layer) {
        String oid = BC_TABLE_OIDS.get(new Integer(layer));
        StringBuffer idx = new StringBuffer();
        idx.append(a);
        String idxStr = idx.toString().replace('/','.');
        oid = oid + idxStr;
        return new MOID(BCXC_CLASS, oid, rid);
    }

    /**
     * The index is a followed by the leg endpoint. The prefix comes from BCLEG_TABLE_OIDS, which
     * the equipment check never replaces.
     */
    private MOID createBCLEGMOID(SPCBKLM a, SPCBKLM b, int layer) {
        String oid = BCLEG_TABLE_OIDS.get(new Integer(layer));
        StringBuffer idx = new StringBuffer();
        idx.append(a).append(".").append(b);
        String idxStr = idx.toString().replace('/','.');
        oid = oid + idxStr;
        return new MOID(BCLEG_CLASS, oid, rid);
    }

    /**
     * direction is the stream from the xcdata handler. 0 uses the WAN prefix and the WANXC class;
     * 1 uses the PP prefix with UpWANXC; 2 uses the PP prefix with DownWANXC and writes the index
     * b before a.
     */
    private MOID createWANXCMOID(SPCBKLM a, SPCBKLM b, int layer, int direction) {
        String oid = null;
        String clname = null;
        StringBuffer idx = new StringBuffer();
        switch(direction) {
        case 0:
            oid = WAN_TABLE_OIDS.get(new Integer(layer));
            clname = WANXC_CLASS;
            idx.append(a).append(".").append(b);
            break;
        case 1:
            oid = PP_TABLE_OIDS.get(new Integer(layer));
            clname = UPWANXC_CLASS;
            idx.append(a).append(".").append(b);
            break;
        case 2:
            oid = PP_TABLE_OIDS.get(new Integer(layer));
            clname = DOWNWANXC_CLASS;
            idx.append(b).append(".").append(a);
            break;
        }
        String idxStr = idx.toString().replace('/','.');
        oid += idxStr;
        return new MOID(clname, oid, rid);
    }

    /**
     * Type 0 picks the sdh TU or AU class for layers 1 to 4, type 1 picks the pdh VC class for
     * layers 1 and 2, and other pairs select no class. The OID is the layer prefix plus the TP
     * name with / turned into ., e.g. layer 3 with type 0 gives au4: followed by the name.
     */
    private MOID createTpMOID(int layer, SPCBKLM spcbklm, int type)
    {
        String clname = null;
        String oid = null;

        switch(type)
        {
        case 0:
        	 switch(layer)
             {
             case 1:
            	 clname = "no.dravivio.im.AXXEDGE.sdh.TU12";
            	 oid = "tu12:";
            	 break;
             case 2:
            	 clname = "no.dravivio.im.AXXEDGE.sdh.TU3";
            	 oid = "tu3:";
            	 break;
             case 3:
            	 clname = "no.dravivio.im.AXXEDGE.sdh.AU4";
            	 oid = "au4:";
            	 break;
             case 4:
            	 clname = "no.dravivio.im.AXXEDGE.sdh.AU44c";
            	 oid = "au44c:";
	        }
	        break;
        case 1:
        	 switch(layer)
             {
             case 1:
            	 clname = "no.dravivio.im.AXXEDGE.pdh.VC12";
            	 oid = "vc12:";
            	 break;
             case 2:
            	 clname = "no.dravivio.im.AXXEDGE.pdh.VC3";
            	 oid = "vc3:";
	        }
	        break;
        }

        String idx = spcbklm.toString().replace('/','.');
        oid += idx;
        return new MOID(clname, oid, rid);
    }

    /**
     * Binds one endpoint as four parameters: full name, slot, port and CBKLM text, or four typed
     * NULLs when absent. Returns the next free index so calls can be chained.
     */
    private static int fillTP(PreparedStatement stmt, int idx, SPCBKLM spcbklm) throws SQLException {
        if (spcbklm != null) {
            stmt.setString(idx++, spcbklm.toString());
            stmt.setInt(idx++, spcbklm.getSlot());
            stmt.setInt(idx++, spcbklm.getPort());
            stmt.setString(idx++, spcbklm.getCbklm().toString());
        } else {
            stmt.setNull(idx++, Types.VARCHAR);
            stmt.setNull(idx++, Types.INTEGER);
            stmt.setNull(idx++, Types.INTEGER);
            stmt.setNull(idx++, Types.VARCHAR);
        }
        return idx;
    }

    /**
     * Joins the items with comma and space and no trailing separator; an empty list adds nothing.
     */
    private static StringBuffer appendCommaList(List<String> list, StringBuffer sb) {
        Iterator<?> iter = list.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        return sb;
    }

    /**
     * Selects the container class and the WAN enum handling in processResultSet.
     */
    enum XcEntityType { BASIC, WAN, DC, DAD, BC, BCLEG, CIRCUITINFO, TP, WANCH };

    /**
     * The layer encoded in the TP's CBKLM wins over the reported one, and a mismatch logs a
     * warning, e.g. reported layer 1 for a TP whose CBKLM layer is 3 returns 3.
     */
    private final int verifyLayer(AxxEnum reportedLayer, SPCBKLM tp) {
        int tpLayer = tp.getCbklm().getLayer();
        if(tpLayer != reportedLayer.value()) {
            log.warn("Wrong layer reported for xc using " + tp + " "+reportedLayer+" changed to " + tpLayer);
            return tpLayer;
        }
        return reportedLayer.value();
    }

    /**
     * Returns a new enum with the same constraint id, labelled b for a and a for b; other labels
     * and null come back unchanged. Used when a WAN cross-connect's endpoints are swapped, so
     * ProtectedTp still points at the same endpoint.
     */
    private AxxEnum switchAB(AxxEnum enumeration) {
        if(enumeration != null) {
            String lbl = enumeration.getLabel();
            if("a".equals(lbl)) {
                enumeration = new AxxEnum(enumeration.getConstraintId());
                enumeration.setValue("b");
             } else if("b".equals(lbl)) {
                enumeration = new AxxEnum(enumeration.getConstraintId());
                enumeration.setValue("a");
            }
        }
        return enumeration;
    }

    /**
     * Maps a layer value to an OID prefix. Only this map is created by a field initializer, which
     * Java runs after the super call and before the constructor body, so the constructor can fill
     * it without creating it.
     */
    private final HashMap<Integer,String> WAN_TABLE_OIDS = new HashMap<Integer,String>();
    private final HashMap<Integer,String> PP_TABLE_OIDS;
    private final HashMap<Integer,String> DAD_TABLE_OIDS;
    private final HashMap<Integer,String> DC_TABLE_OIDS;
    private final HashMap<Integer,String> BC_TABLE_OIDS;
    private final HashMap<Integer,String> BCLEG_TABLE_OIDS;
    /**
     * Built as anonymous handlers in the constructor and then added to configMap there.
     */
    XmlTagHandler xcdataTag;
    XmlTagHandler xcwanTag;
    XmlTagHandler xcfreeTag;
    XmlTagHandler cinfoTag;
    XmlTagHandler wanportTag;

    /**
     * Class names for MOIDs; a WAN cross-connect uses one of the last three, depending on its
     * stream.
     */
    private static final String PPXC_CLASS = "no.dravivio.im.AXXEDGE.xc.PPXC";
    private static final String DADXC_CLASS = "no.dravivio.im.AXXEDGE.xc.DADXC";
    private static final String BCXC_CLASS = "no.dravivio.im.AXXEDGE.xc.BCXC";
    private static final String BCLEG_CLASS = "no.dravivio.im.AXXEDGE.xc.BCLEG";
    private static final String DCXC_CLASS = "no.dravivio.im.AXXEDGE.xc.DCXC";
    private static final String UPWANXC_CLASS = "no.dravivio.im.AXXEDGE.xc.UpWANXC";
    private static final String DOWNWANXC_CLASS = "no.dravivio.im.AXXEDGE.xc.DownWANXC";
    private static final String WANXC_CLASS = "no.dravivio.im.AXXEDGE.xc.WANXC";

    /**
     * Class and OID prefix for circuit-info MOIDs; the cinfo handler appends the numeric id.
     */
    private static final String CIRCUIT_INFO_CLASS = "no.dravivio.im.common.xc.CircuitInfo";
    private static final String CIRCUIT_INFO_OID = "axxEdgeSdhXcCircuitEntry:";

    // Sets LcasChannelStatus of each channel on the port from the hex encoded lcas status
    protected void updateWithinLcas(int slot, int port, String lcas) throws SQLException {
        // lcas must hold at least 16 hex digits. Each pair becomes one of eight bytes, so 64
        // channel flags are available, and a shorter string throws
        // StringIndexOutOfBoundsException.
        byte[] bytes = new byte[8];
        int idx = 0;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(lcas.substring(idx, idx + 2), 16).byteValue();
            idx += 2;
        }
        ByteArray ba = new ByteArray(bytes);

        // {2} resolves to the channel table, and slot and port are ints, so the text joined into
        // the SQL is purely numeric.
        String sql = MessageFormat.format("SELECT COUNT(*) FROM {2} WHERE " +
                                          "aslot="+slot+" AND aport="+port, table_names);
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        int count = 0;
        if (rs.next()) {
            count = rs.getInt(1);
        }
        // Channel numbers are taken to run from 1 to the row count, and channel i takes flag i-1,
        // e.g. three channels read flags 0, 1 and 2. status is written as the Java boolean text
        // true or false.
        for (int i = 1; i <= count; i++) {
            boolean status = ba.get(i - 1);
            sql = MessageFormat.format("UPDATE {2} SET LcasChannelStatus=" + status +
                                                      " " +
                                                      "WHERE (aslot=" + slot + " AND aport=" +
                                                      port + " AND channel=" + i + ")", table_names);
            stmt.executeUpdate(sql);
        }
    }

    /**
     * For version 1.0 documents, turns WAN traffic stored as ppxc rows into wanxc rows, then
     * lowers the channels' availability for it. An SQLException is logged and stops the remaining
     * steps, leaving earlier changes in place.
     */
    private void fixTables() {
        try {
            // The first insert copies ppxc rows whose A is some channel's A into wanxc with
            // Direction 1. Columns are listed explicitly, and Termination is not carried over.
            Statement stmt = con.createStatement();
            // Fix PPXCs
            String sql = MessageFormat.format("INSERT INTO {1} " +
                                              "(identity,id,a,aslot,aport,acbklm,b,bslot,bport,bcbklm," +
                                              "protection,protectionslot,protectionport,protectioncbklm," +
                                              "protectedtp,layer,direction,description,label) " +
                                              "SELECT {0}.identity,{0}.id,{0}.a,{0}.aslot,{0}.aport,{0}.acbklm," +
                                              "{0}.b,{0}.bslot,{0}.bport,{0}.bcbklm,{0}.protection,{0}.protectionslot," +
                                              "{0}.protectionport,{0}.protectioncbklm,{0}.protectedtp,{0}.layer,1," +
                                              "{0}.description,{0}.label FROM {0}, {2} WHERE {0}.A={2}.A", table_names);
            stmt.executeUpdate(sql);
            // The second insert copies ppxc rows whose B is some channel's A, with A and B swapped
            // and Direction 2, so for these copied rows the stored A is the channel side.
            sql = MessageFormat.format("INSERT INTO {1} " +
                                       "(identity,id,a,aslot,aport,acbklm,b,bslot,bport,bcbklm," +
                                       "protection,protectionslot,protectionport,protectioncbklm," +
                                       "protectedtp,layer,direction,description,label) " +
                                       "SELECT {0}.identity,{0}.id,{0}.b,{0}.bslot,{0}.bport,{0}.bcbklm," +
                                       "{0}.a,{0}.aslot,{0}.aport,{0}.acbklm,{0}.protection,{0}.protectionslot," +
                                       "{0}.protectionport,{0}.protectioncbklm,{0}.protectedtp,{0}.layer,2," +
                                       "{0}.description,{0}.label FROM {0}, {2} WHERE {0}.b={2}.a", table_names);
            stmt.executeUpdate(sql);
            // Make the id column unique
            sql = MessageFormat.format("UPDATE {1} SET id = SUBSTRING(id, 1, 31)+''UpWANXC''+SUBSTRING(id, 36) " +
                                       "WHERE direction=1", table_names);
            // The Id keeps its first 31 characters and its tail from the 36th on, and the four
            // characters between are replaced by the class name for the direction. '' inside
            // MessageFormat yields a single quote, so the SQL sees a string literal, and +
            // concatenates strings here.
            stmt.executeUpdate(sql);
            sql = MessageFormat.format("UPDATE {1} SET id = SUBSTRING(id, 1, 31)+''DownWANXC''+SUBSTRING(id, 36) " +
                                       "WHERE direction=2", table_names);
            stmt.executeUpdate(sql);
            // Fix availability
            PreparedStatement deleteByA = con.prepareStatement(MessageFormat.format("DELETE FROM {0} WHERE a=?", table_names));
            // Prepared once and reused inside the loop; {0} is ppxc and {2} is the channel table.
            PreparedStatement deleteByB = con.prepareStatement(MessageFormat.format("DELETE FROM {0} WHERE b=?", table_names));
            PreparedStatement availMinus1 = con.prepareStatement(MessageFormat.format("UPDATE {2} SET availability=availability-1 WHERE a=?", table_names));
            PreparedStatement availMinus2 = con.prepareStatement(MessageFormat.format("UPDATE {2} SET availability=availability-2 WHERE a=?", table_names));
            // Visits every wanxc row, including those the xcdata handler inserted. Direction 1
            // deletes ppxc rows with that A and, if any were deleted, lowers the channel's
            // availability by 1. Direction 2 deletes ppxc rows whose B is that A and lowers it by
            // 2. For example, a channel at 3 with one copied row of each direction ends at 0. Rows
            // with a NULL direction read 0 and match no case.
            ResultSet rs = stmt.executeQuery(MessageFormat.format("SELECT a,direction FROM {1}", table_names));
            while (rs.next()) {
                String a = rs.getString(1);
                int dir = rs.getInt(2);
                switch (dir) {
                case 1:
                    deleteByA.setString(1, a);
                    int updated = deleteByA.executeUpdate();
                    if (updated > 0) {
                        availMinus1.setString(1, a);
                        availMinus1.executeUpdate();
                    }
                    break;
                case 2:
                    deleteByB.setString(1, a);
                    updated = deleteByB.executeUpdate();
                    if (updated > 0) {
                        availMinus2.setString(1, a);
                        availMinus2.executeUpdate();
                    }
                    break;
                }
            }
        } catch (SQLException sqle) {
            log.warn("failed normalizing tables", sqle);
        }
    }

}
