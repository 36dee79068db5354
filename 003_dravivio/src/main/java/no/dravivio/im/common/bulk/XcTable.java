/*
 * Loads a bulk dump of cross-connects and free termination points from an XML stream into
 * in-memory row arrays, then answers filtered queries by turning those rows into attribute lists.
 * The constructor fills the lookup tables and registers SAX tag handlers for xcdata, xcwan and
 * xcfree elements under an xcdoc root. It then parses the whole stream and drops point-to-point
 * rows that touch a WAN channel. A WAN cross-connect is built in two steps: an xcdata element of
 * type wan is parked in mappedHolder by its A endpoint, and a later xcwan element with that id
 * takes its B, protection and description. Queries read the lists filled during parsing, so they
 * need a table built from a non-null stream.
 */
package no.dravivio.im.common.bulk;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.BasicXc;
import no.dravivio.im.common.xc.WanXc;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XcTable extends AbstractBulkTransferTable {
    private static final Category cat = Category.getInstance("im.common.bulk.XcTable");

    /**
     * Resource every MOID is built for; its equipment type also picks the point-to-point OID
     * prefixes.
     */
    private RID                  rid  = null;
    /**
     * Returned by getDTDVersion; nothing in this class changes it from 1.0.
     */
    double dtdVersion = 1.0;

    /**
     * Holds the three element handlers and is wrapped by the xcdoc root handler given to
     * initParser.
     */
    private XmlTagMapper         configMap       = new XmlTagMapper();
    /**
     * Point-to-point rows, each an Object[9] indexed by the XC_ constants; processTable shrinks it
     * after parsing.
     */
    private ArrayList            ppXcData        = null;
    /**
     * WAN-type xcdata rows keyed by their A endpoint, waiting for the xcwan element with the same
     * id.
     */
    private HashMap              mappedHolder    = null;
    /**
     * WAN channel ids seen in xcwan elements; only the presence of a key matters, and the stored
     * value is just a non-null marker.
     */
    private HashMap              wanSPCBLKMs     = null;
    /**
     * WAN rows whose id matched a parked xcdata entry; only these get a MOID when queried.
     */
    private ArrayList            mappedWanData   = null;
    /**
     * WAN rows with no parked match; their B and protection slots hold NULL_SPCBKLM.
     */
    private ArrayList            freeWanData     = null;
    /**
     * Free TP rows, each an Object[4] indexed by the TP_ constants.
     */
    private ArrayList            tpData          = null;

    /**
     * Slots of an xcdata row; DIR and TERM stay null for WAN-type rows.
     */
    private static final int   XC_TYPE = 0;
    private static final int   XC_LAYER = 1;
    private static final int   XC_DIR = 2;
    private static final int   XC_TPA = 3;
    private static final int   XC_TPB = 4;
    private static final int   XC_PTP = 5;
    private static final int   XC_TPP = 6;
    private static final int   XC_TERM = 7;
    private static final int   XC_DESCR = 8;

    /**
     * Slots of an xcwan row, which has the same array size as an xcdata row but a different
     * layout.
     */
    private static final int   WAN_LAYER = 0;
    private static final int   WAN_ID = 1;
    private static final int   WAN_CH = 2;
    private static final int   WAN_SEQ = 3;
    private static final int   WAN_WITHIN = 4;
    private static final int   WAN_TPB = 5;
    private static final int   WAN_PTP = 6;
    private static final int   WAN_TPP = 7;
    private static final int   WAN_DESCR = 8;

    private static final int   TP_ID = 0;
    private static final int   TP_TYPE = 1;
    private static final int   TP_LAYER = 2;
    private static final int   TP_STAT = 3;

    public XcTable (InputStream source, RID rid) {
        // These static maps are refilled with the same values by every constructor call. One map
        // serves the type, moc, dir, ptp and term attributes, so several words share a code: pp
        // and uni are both 1, and au4 and vc4 are both 3. An attribute value not listed here
        // yields null.
        XC_CONSTANTS.put ("pp",    new Integer (1));
        XC_CONSTANTS.put ("wan",   new Integer (8));
        XC_CONSTANTS.put ("bi",    new Integer (2));
        XC_CONSTANTS.put ("uni",   new Integer (1));
        XC_CONSTANTS.put ("tu12",  new Integer (1));
        XC_CONSTANTS.put ("tu3",   new Integer (2));
        XC_CONSTANTS.put ("vc3",   new Integer (2));
        XC_CONSTANTS.put ("au4",   new Integer (3));
        XC_CONSTANTS.put ("vc4",   new Integer (3));
        XC_CONSTANTS.put ("au44c", new Integer (4));
        XC_CONSTANTS.put ("vc12",  new Integer (1));
        XC_CONSTANTS.put ("none",  new Integer (1));
        XC_CONSTANTS.put ("a",     new Integer (2));
        XC_CONSTANTS.put ("b",     new Integer (3));
        XC_CONSTANTS.put ("both",  new Integer (4));

        // OID prefixes of point-to-point xcs, keyed by layer rate
        XC_VARS = new HashMap();
        // Defaults used unless the equipment type below replaces them; the key is the layer code,
        // so moc vc4 maps to 3 and then to the Au4Vc4 prefix.
        XC_VARS.put (new Integer (1), "<Tu12Vc12>axxEdgeSdhXcTu12Vc12PpEntry:");
        XC_VARS.put (new Integer (2), "<Tu3Vc3>axxEdgeSdhXcTu3Vc3PpEntry:");
        XC_VARS.put (new Integer (3), "<Au4Vc4>axxEdgeSdhXcAu4Vc4PpEntry:");
        XC_VARS.put (new Integer (4), "<Au44cVc44c>axxEdgeSdhXcAu44cVc44cPpEntry:");

        // Layer codes match XC_CONSTANTS, but the availability codes differ: none is 0 here, which
        // queryTP uses to skip unavailable TPs.
        TP_CONSTANTS.put ("tu12",  new Integer (1));
        TP_CONSTANTS.put ("tu3",   new Integer (2));
        TP_CONSTANTS.put ("au4",   new Integer (3));
        TP_CONSTANTS.put ("au44c", new Integer (4));
        TP_CONSTANTS.put ("vc12",  new Integer (1));
        TP_CONSTANTS.put ("vc3",   new Integer (2));
        TP_CONSTANTS.put ("vc4",   new Integer (3));
        TP_CONSTANTS.put ("none",  new Integer (0));
        TP_CONSTANTS.put ("b",     new Integer (1));
        TP_CONSTANTS.put ("a",     new Integer (2));
        TP_CONSTANTS.put ("both",  new Integer (3));

        // first = CLNAME, second = AMOID idprefix

        TP_VARS.put (new Integer (0), new String[] {"no.dravivio.im.AXXEDGE.sdh.AU4","au4:"});
        // One map holds two kinds of entry: Integer type codes lead to a class name and OID prefix
        // pair, and the String keys below lead back to those codes. createTp casts the result to
        // String[], so it must look up Integer keys only.
        TP_VARS.put (new Integer (7), new String[] {"no.dravivio.im.AXXEDGE.sdh.AU44c", "au44c:"});
        TP_VARS.put (new Integer (4), new String[] {"no.dravivio.im.AXXEDGE.sdh.TU12", "tu12:"});
        TP_VARS.put (new Integer (2), new String[] {"no.dravivio.im.AXXEDGE.sdh.TU3", "tu3:"});

        TP_VARS.put (new Integer (5), new String[] {"no.dravivio.im.AXXEDGE.pdh.VC12", "vc12:"});
        TP_VARS.put (new Integer (3), new String[] {"no.dravivio.im.AXXEDGE.pdh.VC3", "vc3:"});

        TP_VARS.put (new Integer (10), new String[] {"no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel", "vc4Channel:"});
        TP_VARS.put (new Integer (9), new String[] {"no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel", "vc3Channel:"});
        TP_VARS.put (new Integer (6), new String[] {"no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel", "vc12Channel:"});

        // tp type codes, keyed by moc (prefixed with "wan" for WAN channels)
        TP_VARS.put ("au4", new Integer (0));
        TP_VARS.put ("au44c", new Integer (7));
        TP_VARS.put ("tu12", new Integer (4));
        TP_VARS.put ("tu3", new Integer (2));

        TP_VARS.put ("vc12", new Integer (5));
        TP_VARS.put ("vc3", new Integer (3));

        // WAN keys carry the wan prefix that the xcfree handler adds, so moc vc12 on a WAN TP
        // gives 6 and the WANVC12Channel class rather than 5 and the pdh VC12 class.
        TP_VARS.put ("wanvc4", new Integer (10));
        TP_VARS.put ("wanvc3", new Integer (9));
        TP_VARS.put ("wanvc12", new Integer (6));

        // Runs as each xcdata element opens. The type attribute must map to a code, or the
        // unboxing below throws. Codes other than 1 and 8 build a row and then discard it.
        xcdataTag = new XmlTagHandler("xcdata") {
                public void startElement(Attributes atts, XmlContext stack) {
                    Object[] objs = new Object[9];
                    Integer type = (Integer) XC_CONSTANTS.get (atts.getValue ("type"));
                    // point-to-point xc
                    if(type.intValue() == 1) {
                        objs[XC_TYPE] = type;
                        objs[XC_LAYER] = (Integer) XC_CONSTANTS.get (atts.getValue ("moc"));
                        objs[XC_DIR] = (Integer) XC_CONSTANTS.get (atts.getValue ("dir"));
                        objs[XC_TPA] = new SPCBKLM (atts.getValue ("a"));
                        objs[XC_TPB] = new SPCBKLM (atts.getValue ("b"));
                        objs[XC_PTP] = (Integer) XC_CONSTANTS.get (atts.getValue ("ptp"));
                        objs[XC_TPP] = new SPCBKLM (atts.getValue ("prot"));
                        objs[XC_TERM] = (Integer) XC_CONSTANTS.get (atts.getValue ("term"));
                        objs[XC_DESCR] = atts.getValue ("descr");
                        ppXcData.add (objs);
                    }

                    // WAN xc, kept until its xcwan element arrives
                    if (type.intValue() == 8) {
                        objs[XC_TYPE] = type;
                        objs[XC_LAYER] = (Integer) XC_CONSTANTS.get (atts.getValue ("moc"));
                        objs[XC_TPA] = new SPCBKLM (atts.getValue ("a"));
                        objs[XC_TPB] = new SPCBKLM (atts.getValue ("b"));
                        objs[XC_PTP] = (Integer) XC_CONSTANTS.get (atts.getValue ("ptp"));
                        objs[XC_TPP] = new SPCBKLM (atts.getValue ("prot"));
                        objs[XC_DESCR] = atts.getValue ("descr");
                        // A later WAN xcdata with the same A replaces this entry. The lookup
                        // happens when the xcwan element starts, so the xcdata element must come
                        // earlier in the stream to be matched.
                        mappedHolder.put (objs[XC_TPA], objs);
                    }
                }
            };

        // ch, seq and withinup are parsed as decimal integers, so each must be present and
        // numeric.
        xcwanTag = new XmlTagHandler("xcwan") {
                public void startElement(Attributes atts, XmlContext stack) {
                    Object[] objs = new Object[9];
                    objs [WAN_LAYER] = (Integer) XC_CONSTANTS.get (atts.getValue ("moc"));
                    objs [WAN_ID] = new SPCBKLM (atts.getValue ("id"));
                    objs [WAN_CH] = new Integer (atts.getValue ("ch"));
                    objs [WAN_SEQ] = new Integer (atts.getValue ("seq"));
                    objs [WAN_WITHIN] = new Integer (atts.getValue ("withinup"));
                    objs [WAN_DESCR] = atts.getValue ("descr");

                    // Remember the WAN TP so processTable drops its PP xcs
                    wanSPCBLKMs.put (objs[WAN_ID],PP_XC_CLASS);
                    // Insert connected PPXc
                    Object[] mapped = (Object[])mappedHolder.get(objs[WAN_ID]);
                    // With no parked match, the row gets NULL_SPCBKLM for B and protection and ptp
                    // code 1.
                    objs [WAN_TPB] = mapped != null ?
                        mapped[XC_TPB] : NULL_SPCBKLM;
                    objs [WAN_PTP] = mapped != null ?
                        mapped[XC_PTP] : new Integer (1);
                    objs [WAN_TPP] = mapped != null ?
                        mapped[XC_TPP] : NULL_SPCBKLM;
                    // The description comes from the matched xcdata entry; an unmatched
                    // channel keeps the one read from its xcwan element.
                    objs [WAN_DESCR] = mapped != null ?
                        mapped[XC_DESCR] : objs [WAN_DESCR];
                    if (mapped != null) {
                        mappedWanData.add(objs);
                    } else {
                        freeWanData.add(objs);
                    }
                }
            };

        // A missing type or type 1 keeps the plain moc as the key, and any other type adds the wan
        // prefix. For example, type 2 with moc vc3 gives wanvc3, code 9, and no type with moc tu3
        // gives tu3, code 2.
        xcfreeTag = new XmlTagHandler ("xcfree") {
                public void startElement(Attributes atts, XmlContext stack) {
                    Object[] objs = new Object[4];
                    objs [TP_ID] = new SPCBKLM (atts.getValue ("id"));
                    String key = atts.getValue ("type");
                    if (key == null || key.equals("1"))
                        key = "";
                    else
                        key = "wan";
                    key += atts.getValue("moc");
                    objs [TP_TYPE] = (Integer) TP_VARS.get(key);
                    // An unlisted moc or s value leaves the slot null; a null availability makes
                    // queryTP log a warning and skip the row.
                    objs [TP_LAYER] = (Integer) TP_CONSTANTS.get (atts.getValue ("moc"));
                    objs [TP_STAT] = (Integer) TP_CONSTANTS.get (atts.getValue ("s"));
                    tpData.add (objs);
                }
            };

        // The equipment type picks a prefix family by substring, checked in order, so a type
        // containing both CONNECT and OMS846 gets the CONNECT set. Types matching none of the
        // three keep the defaults above.
        this.rid = rid;
        String eqType = IMLookup.getMS().getEquipmentType(rid);
        if (eqType.indexOf("CONNECT") != -1) {
            XC_VARS.put (new Integer (1), "<Tu12Vc12>axxConnectSdhXcTu12Vc12PpEntry:");
            XC_VARS.put (new Integer (2), "<Tu3Vc3>axxConnectSdhXcTu3Vc3PpEntry:");
            XC_VARS.put (new Integer (3), "<Au4Vc4>axxConnectSdhXcAu4Vc4PpEntry:");
            XC_VARS.put (new Integer (4), "<Au44cVc44c>axxConnectSdhXcAu44cVc44cPpEntry:");
        } else if (eqType.indexOf("OMS846") != -1) {
            XC_VARS.put (new Integer (1), "<Tu12Vc12>oms846SdhXcTu12Vc12PpEntry:");
            XC_VARS.put (new Integer (2), "<Tu3Vc3>oms846SdhXcTu3Vc3PpEntry:");
            XC_VARS.put (new Integer (3), "<Au4Vc4>oms846SdhXcAu4Vc4PpEntry:");
            XC_VARS.put (new Integer (4), "<Au44cVc44c>oms846SdhXcAu44cVc44cPpEntry:");
        } else if (eqType.indexOf("155A") != -1) {
            XC_VARS.put (new Integer (1), "<Tu12Vc12>axx155ASdhXcTu12Vc12PpEntry:");
            XC_VARS.put (new Integer (2), "<Tu3Vc3>axx155ASdhXcTu3Vc3PpEntry:");
            XC_VARS.put (new Integer (3), "<Au4Vc4>axx155ASdhXcAu4Vc4PpEntry:");
            XC_VARS.put (new Integer (4), "<Au44cVc44c>axx155ASdhXcAu44cVc44cPpEntry:");
        }
        // With no source the lists stay null and tableInited returns false; the query methods
        // iterate these lists, so they need an inited table.
        if (source != null) {
            // The lists are created before parsing because the handlers add to them as elements
            // arrive.
            ppXcData        = new ArrayList ();
            tpData          = new ArrayList ();
            mappedHolder    = new HashMap ();
            wanSPCBLKMs     = new HashMap ();
            mappedWanData   = new ArrayList ();
            freeWanData     = new ArrayList ();
            configMap.addHandlers(new XmlTagHandler[] {
                    xcdataTag,
                    xcfreeTag,
                    xcwanTag
                });
            // Only elements inside an xcdoc root reach the three handlers.
            XmlTagHandler alogdocTag = new XmlTagHandler("xcdoc", configMap);
            initParser (alogdocTag);
            try {
                load(source);
            } catch(SAXException e) {
                throw new ApplicationException(e.getMessage(), e);
            } catch(IOException e) {
                throw new ApplicationException(e.getMessage(), e);
            }
            // Pruning runs after the whole stream is read, so every WAN id is known whatever the
            // element order.
            processTable();
        }
    }

    public boolean tableInited() {
        return ppXcData != null;
    }

    public double getDTDVersion () { return dtdVersion; }

    /**
     * xcType 1 returns point-to-point xcs, 8 returns matched WAN xcs followed by free ones, 64
     * returns matched WAN xcs only, and any other value returns an empty iterator. A layer of -1
     * accepts every layer; otherwise a row's layer must equal it before any filter is tried.
     */
    public AxxIterator queryXC (String[] filters, int xcType, int layer) {
        ArrayList result = new ArrayList();

        /** process point-to-point xc data */

        if (xcType == 1) {
            /** filters dont apply on layer */
            for (Iterator iter = ppXcData.iterator(); iter.hasNext();) {
                Object[] element = (Object[]) iter.next();
                if (layer != -1)
                    if (((Integer)element[XC_LAYER]).intValue() != layer)
                        continue;
                if(matches(filters, element, new int[]{XC_TPA, XC_TPB, XC_TPP}))
                    result.add(createXc(element));
            }
        }

        /** process wanxc data */
        if (xcType == 8) {
            /** filters dont apply on layer */
            for (Iterator iter = mappedWanData.iterator(); iter.hasNext();) {
                Object[] element = (Object[]) iter.next();
                if (layer != -1)
                    if (((Integer)element[WAN_LAYER]).intValue() != layer)
                        continue;
                if(matches(filters, element, new int[]{WAN_ID, WAN_TPB, WAN_TPP}))
                    result.add(createWanXc(true, element));
            }

            // Free rows are matched on their own id only, since their B and protection slots hold
            // the placeholder endpoint.
            for (Iterator iter = freeWanData.iterator(); iter.hasNext();) {
                Object[] element = (Object[]) iter.next();
                // Index 0 is WAN_LAYER.
                if (layer != -1)
                    if (((Integer)element[0]).intValue() != layer)
                        continue;
                if(matches(filters, element, new int[]{WAN_ID}))
                    result.add(createWanXc(false, element));
            }
        }

        /** mapped wanxc data only */
        if (xcType == 64) {
            /** filters dont apply on layer */
            for (Iterator iter = mappedWanData.iterator(); iter.hasNext();) {
                Object[] element = (Object[]) iter.next();
                if (layer != -1)
                    if (((Integer)element[WAN_LAYER]).intValue() != layer)
                        continue;
                if(matches(filters, element, new int[]{WAN_ID, WAN_TPB, WAN_TPP}))
                    result.add(createWanXc(true, element));
            }
        }
        return new AxxIteratorWrapper(result);
    }

    /**
     * Returns true as soon as any filter is a string prefix of the slot.port text of any listed
     * endpoint. An empty filter array matches nothing, while an empty filter string matches every
     * row. The test is textual, so filter 3.1 matches slot 3 port 1 and also slot 3 port 12,
     * rendered 3.12.
     */
    private boolean matches(String[] filters, Object[] element, int[] indexes) {
        for(int i = 0; i < filters.length; i++) {
            String filter = filters[i];

            for (int pos = 0; pos < indexes.length; pos++) {
                SPCBKLM tp = (SPCBKLM)element[indexes[pos]];
                String slotPort = tp.getSlot() + "." + tp.getPort();

                if(slotPort.startsWith(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns free TPs of type tpType, or of every type when it is -1. Rows with availability 0
     * (none) are left out, and rows with no availability are logged and left out.
     */
    public AxxIterator queryTP(String[] filters, int tpType) {
        ArrayList result = new ArrayList();
        for (Iterator iter = tpData.iterator(); iter.hasNext();) {
            Object[] element = (Object[]) iter.next();
            try {
                if(tpType != -1 && ((Integer)element[TP_TYPE]).intValue() != tpType)
                    continue;
                if (element[TP_STAT] != null) {
                    // skip tps with availability "none"
                    if(((Integer)element[TP_STAT]).intValue() != 0) {
                        result.add(createTp(element));
                    }
                } else
                    cat.warn("Missing availability for bulk trans tp");
            } catch(Exception ex) {
                cat.error("queryTP caught " + ex.getClass().getName(), ex);
            }
        }
        return new AxxIteratorWrapper(result);
    }

    /**
     * Null codes become valueless enums through createEnum, and a null description becomes empty
     * text.
     */
    private AttributeList createXc(Object[] xcAtts) {
        AttributeList list = new BasicXc();
        MOID xcMoid = createXcMOID(xcAtts);
        AxxEnum layerEnum = createEnum((Integer)xcAtts[XC_LAYER], "LayerRate");
        AxxEnum dirEnum = createEnum((Integer)xcAtts[XC_DIR], "Direction");
        AxxEnum termEnum = createEnum((Integer)xcAtts[XC_TERM], "Termination");
        AxxEnum pTpEnum = createEnum((Integer)xcAtts[XC_PTP], "ProtectedTp");
        String descr = (String)xcAtts[XC_DESCR];
        if (descr == null)
            descr = "";

        list.add("Layer", layerEnum);
        list.add("Id", xcMoid);
        list.add("A", xcAtts[XC_TPA]);
        list.add("B", xcAtts[XC_TPB]);
        list.add("Description", descr);
        list.add("Protection", xcAtts[XC_TPP]);
        list.add("Direction", dirEnum);
        list.add("Termination", termEnum);
        list.add("ProtectedTp", pTpEnum);
        return list;
    }

    /**
     * Only matched rows get a MOID. Its index is built as in createXcMOID, but the prefix is
     * always the fixed Tu12Vc12 WAN prefix whatever the layer, and Id is left out when no MOID was
     * made.
     */
    private AttributeList createWanXc(boolean createMOID, Object[] wanXcAtts) {
        AttributeList list = new WanXc();
        MOID xcMoid = null;

        if (createMOID) {
            SPCBKLM tpa = (SPCBKLM)wanXcAtts[WAN_ID];
            SPCBKLM tpb = (SPCBKLM)wanXcAtts[WAN_TPB];

            String idx = (tpa + "." + tpb).replace('/', '.');
            xcMoid = new MOID(
                WAN_XC_CLASS,
                WAN_XC_OID + idx,
                rid);
        }
        AxxEnum layerEnum = createEnum((Integer)wanXcAtts[WAN_LAYER], "LayerRate");
        AxxEnum pTpEnum = createEnum((Integer)wanXcAtts[WAN_PTP], "WanProtectedTp");
        // withinup 1 means within capacity; any other number gives false.
        Boolean within = ((Integer)wanXcAtts[WAN_WITHIN]).intValue() == 1 ?
            Boolean.TRUE : Boolean.FALSE;

        String descr = (String)wanXcAtts[WAN_DESCR];
        if (descr == null)
            descr = "";

        list.add("Layer", layerEnum);
        list.add("A", wanXcAtts[WAN_ID]);
        list.add("Channel", wanXcAtts[WAN_CH]);
        list.add("RxSeqNumber", wanXcAtts[WAN_SEQ]);
        list.add("WithinCapacity", within);
        list.add("B", wanXcAtts[WAN_TPB]);
        list.add("Protection", wanXcAtts[WAN_TPP]);
        list.add("Description", descr);
        list.add("ProtectedTp", pTpEnum);
        if (xcMoid != null)
            list.add("Id", xcMoid);
        return list;
    }


    /**
     * The type code picks the class name and OID prefix, and the same MOID is stored as both AMOID
     * and Id.
     */
    private AttributeList createTp(Object[] tpAtts) {
        String[] tpVars = (String[])TP_VARS.get((Integer)tpAtts[TP_TYPE]);
        AttributeList list = new AttributeList();
        MOID tpMoid = createTpMOID(tpVars, tpAtts);
        SPCBKLM spcbklm = (SPCBKLM)tpAtts[TP_ID];
        AxxEnum availEnum = createEnum((Integer)tpAtts[TP_STAT], "TpAvailability");
        AxxEnum layerEnum = createEnum((Integer)tpAtts[TP_LAYER], "LayerRate");
        list.add("AMOID", tpMoid);
        list.add("Id", tpMoid);
        list.add("A", spcbklm);
        list.add("Availability", availEnum);
        list.add("Layer", layerEnum);
        return list;
    }

    /**
     * The OID is the layer's prefix followed by A and B joined with a dot, with every slash turned
     * into a dot: A printing as 1/2 and B as 3/4 give the index 1.2.3.4.
     */
    private MOID createXcMOID(Object[] xcAtts) {
        String oidPrefix = (String)XC_VARS.get(
            xcAtts[XC_LAYER]);
        SPCBKLM tpa = (SPCBKLM)xcAtts[XC_TPA];
        SPCBKLM tpb = (SPCBKLM)xcAtts[XC_TPB];
        StringBuffer idx = new StringBuffer();
        idx.append(tpa).append(".").append(tpb);
        String idxStr = idx.toString().replace('/', '.');
        String oid = oidPrefix + idxStr;
        return new MOID(PP_XC_CLASS, oid, rid);
    }

    /**
     * The OID is the pair's prefix followed by the TP's text with slashes turned into dots, so a
     * TP printing as 1/2 under prefix tu12: gives tu12:1.2.
     */
    private MOID createTpMOID(String[] tpVars, Object[] tpAtts) {
        String tpClname = tpVars[0];
        String oidPrefix = tpVars[1];
        SPCBKLM tpa = (SPCBKLM)tpAtts[TP_ID];
        String idx = tpa.toString().replace('/', '.');
        String oid = oidPrefix + idx;
        return new MOID(tpClname, oid, rid);
    }

    /**
     * A null code gives an enum built from its id alone, with no value.
     */
    private AxxEnum createEnum(Integer val, String enumId) {
        if (val != null)
            return new AxxEnum(val.intValue(), enumId);
        else
            return new AxxEnum(enumId);
    }

    /**
     * Shared placeholder endpoint used for every WAN row with no matching xcdata.
     */
    private static final SPCBKLM NULL_SPCBKLM = new SPCBKLM (0, 0, new CBKLM("0.0.0.0.0"));

    /**
     * Class of point-to-point xc MOIDs; it is also the marker value stored in wanSPCBLKMs.
     */
    private static final String PP_XC_CLASS = "no.dravivio.im.AXXEDGE.xc.PPXC";
    private static final String WAN_XC_CLASS = "no.dravivio.im.AXXEDGE.xc.WANXC";
    private static final String WAN_XC_OID = "<Wan>axxEdgeSdhXcTu12Vc12WanEntry:";

    private static final HashMap XC_CONSTANTS = new HashMap();
    /**
     * Per instance, unlike the other maps, because its prefixes depend on this table's equipment
     * type.
     */
    private final HashMap XC_VARS;

    private static final HashMap TP_CONSTANTS = new HashMap();
    private static final HashMap TP_VARS      = new HashMap();

    /**
     * Assigned in the constructor before they are registered with configMap.
     */
    XmlTagHandler xcdataTag, xcwanTag, xcfreeTag;

    /**
     * Removes each point-to-point row whose A or B endpoint is a WAN channel id taken from an
     * xcwan element, so queryXC type 1 no longer returns it.
     */
    private void processTable() {
        // drop PP xcs that touch a WAN TP
        for (Iterator iter = ppXcData.iterator(); iter.hasNext();) {
            Object[] objs = (Object[]) iter.next();
            if (wanSPCBLKMs.get(objs[XC_TPA]) != null
                || wanSPCBLKMs.get(objs[XC_TPB]) != null) {
                // Removal goes through the iterator, since removing from the list directly during
                // the loop would throw ConcurrentModificationException.
                iter.remove();
            }
        }
    }
}
