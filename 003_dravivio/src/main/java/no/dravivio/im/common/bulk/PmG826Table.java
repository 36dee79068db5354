/*
 * Parses a performance-monitoring XML document (pmdoc holding pmhead, pmdata and pmfoot) into a
 * PMDataCollectorResult that maps a MOID to an AttributeList of counters. The constructor wires
 * tag handlers into nested mappers and parses the stream at once. The module tag in the header
 * sets the slot and inst fields. The near and far tags put counter strings into the XmlContext,
 * and the end of each pmdata element combines these to pick a class name and OID and store one
 * result entry. The module element must therefore come before the pmdata elements that depend on
 * it.
 */
package no.dravivio.im.common.bulk;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import no.dravivio.common.xml.IgnoreHandler;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.im.common.pm.PMDataCollectorResult;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PmG826Table
   extends AbstractBulkTransferTable
{
   private static final Category cat = Category.getInstance("im.common.bulk.PmG826Table");

   private XmlTagMapper pmdocMap  = new XmlTagMapper();
   private XmlTagMapper pmheadMap = new XmlTagMapper();
   private XmlTagMapper pmdataMap = new XmlTagMapper();

   /**
    * Shared state: moduleTag writes these and pmdataTag's endElement reads them, so the last
    * module element seen wins. If no module has been seen yet, inst is 0 and takes the SDH table,
    * and slot concatenates as "null".
    */
   private String slot = null;
   private int inst = 0;

   /**
    * Values of the module inst attribute that pick the PDH or SMAP table in pmdataTag; any other
    * inst value uses SDH_VARS.
    */
   private final static int MODULE_6XE3          = 11;
   private final static int MODULE_8XE1          = 12;
   private final static int MODULE_21XE1         = 13;
   private final static int MODULE_63XE1         = 14;
   private final static int MODULE_21XE1_3XE3    = 15;
   private final static int MODULE_2XSTM1_21XE1  = 17;
   private final static int MODULE_3XE3          = 18;
   private final static int MODULE_GE_SMAP       = 19;
   private final static int MODULE_FE_SMAP       = 20;
   private final static int MODULE_16XE1         = 25;
	
   private final static String XML_MOC     = "moc";
   private final static String XML_PORT    = "port";
   private final static String XML_TYPE    = "type";
   private final static String XML_CBKLM   = "cbklm";
   private final static String XML_NEAR    = "near";
   private final static String XML_FAR     = "far";
   private final static String XML_BBE     = "bbe";
   private final static String XML_ES      = "es";
   private final static String XML_SES     = "ses";
   private final static String XML_UAS     = "uas";
   private final static String XML_VAL     = "valid";

   /**
    * Each map takes a moc attribute value to a pair: the MOID class name, then the OID prefix that
    * slot and port are appended to.
    */
   private final static HashMap SDH_VARS = new HashMap();
   private final static HashMap PDH_VARS = new HashMap();
   private final static HashMap SMAP_VARS = new HashMap();

   /**
    * moc values that have no table entry and are dropped without an error log.
    */
   private final static HashSet EXCLUDE_VARS = new HashSet();

   static {
       SDH_VARS.put("rs",       new String[] {"no.dravivio.im.AXXEDGE.sdh.RS","rs:"});
       SDH_VARS.put("ms",       new String[] {"no.dravivio.im.AXXEDGE.sdh.MS","ms:"});
       SDH_VARS.put("vc3",      new String[] {"no.dravivio.im.AXXEDGE.pdh.VC3","vc3:"});
       SDH_VARS.put("vc4",      new String[] {"no.dravivio.im.AXXEDGE.sdh.VC4","vc4:"});
       SDH_VARS.put("vc12",    new String[] {"no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel","vc12Channel:"});

       SDH_VARS.put("axx10rs",      new String[] {"no.dravivio.im.AXX10.sdh.RS","rs:"});
       SDH_VARS.put("axx10ms",      new String[] {"no.dravivio.im.AXX10.sdh.MS","ms:"});
       SDH_VARS.put("axx10pdh",		new String[] {"no.dravivio.im.AXX10.pdh.E1", "e1:"});
       SDH_VARS.put("axx10vc3",    new String[] {"no.dravivio.im.AXXEDGE.pdh.VC3","vc3:"});
       SDH_VARS.put("axx10vc4",    new String[] {"no.dravivio.im.AXX10.sdh.VC4","vc4:"});
       SDH_VARS.put("axx10vc12",  new String[] {"no.dravivio.im.AXX10.ethernet.WANVC12Channel","vc12Channel:"});

       PDH_VARS.put("rs",       new String[] {"no.dravivio.im.AXXEDGE.sdh.RS","rs:"});
       PDH_VARS.put("ms",       new String[] {"no.dravivio.im.AXXEDGE.sdh.MS","ms:"});
       PDH_VARS.put("vc3",      new String[] {"no.dravivio.im.AXXEDGE.pdh.VC3","vc3:"});
       PDH_VARS.put("vc4",      new String[] {"no.dravivio.im.AXXEDGE.sdh.VC4","vc4:"});
       PDH_VARS.put("vc12",    new String[] {"no.dravivio.im.AXXEDGE.pdh.VC12","vc12:"});
       PDH_VARS.put("pdhe1",    new String[] {"no.dravivio.im.AXXEDGE.pdh.E1","e1:"});

       SMAP_VARS.put("vc3",    new String[] {"no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel","vc3Channel:"});
       SMAP_VARS.put("vc4",    new String[] {"no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel","vc4Channel:"});
       SMAP_VARS.put("vc12",   new String[] {"no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel","vc12Channel:"});

       EXCLUDE_VARS.add("nimvc44c");
   }

   private PMDataCollectorResult result = null;
   private RID rid = null;

   /**
    * With a null source nothing is wired and getPmData returns null. Otherwise parsing happens
    * here, and failures are logged instead of thrown, so the result may hold only the entries
    * stored before the failure.
    */
   public PmG826Table(InputStream source, RID rid) {

       if (source != null) {
           result = new PMDataCollectorResult();
           this.rid = rid;
           
           // The handler fields used here are already built, because field initializers run before
           // the constructor body.
           pmdocMap.addHandlers(new XmlTagHandler[] {
               pmheadTag,
               pmdataTag,
               new IgnoreHandler("pmfoot")
           });

           XmlTagHandler rootTag = new XmlTagHandler("pmdoc", pmdocMap);

           pmheadMap.addHandlers(new XmlTagHandler[] {
               moduleTag,
               new IgnoreHandler("neid"),
               new IgnoreHandler("interval"),
               new IgnoreHandler("sts"),
               new IgnoreHandler("t15"),
               new IgnoreHandler("t24")
           });

           pmdataMap.addHandlers(new XmlTagHandler[] {
               farTag,
               nearTag,
           });

           initParser(rootTag);
       
           try {
               load(source);
           }
           catch (SAXParseException spe) {
               // SAXParseException is caught before the general Exception because it is a
               // subclass; it is logged by RID only, with no stack trace.
               cat.error("Corrupt PM doc for " + rid + "!");
           }
           catch (Exception e) {
              cat.error("PmG826Table init failed", e);
           }
       }
   }

   /**
    * Get the collected PM data.
    */
   public PMDataCollectorResult getPmData() {
      return result;
   }

   /**
    * Has no overrides; it only routes header children through pmheadMap, where all but module are
    * ignored.
    */
   XmlTagHandler pmheadTag = new XmlTagHandler("pmhead", pmheadMap) {
   };
    
   XmlTagHandler moduleTag = new XmlTagHandler("module") {
       public void startElement(Attributes atts, XmlContext stack)
       {
           slot = atts.getValue("slot");
           // A missing or non-numeric inst attribute makes parseInt throw, which stops the parse.
           inst = Integer.parseInt(atts.getValue("inst"));
       }
   };

   XmlTagHandler pmdataTag = new XmlTagHandler("pmdata", pmdataMap) {
       public void startElement(Attributes atts, XmlContext stack) {
           // The pmdata attributes are kept in the context so that endElement can read them after
           // the near and far children have run; an absent attribute is stored as null.
           stack.set(XML_MOC, atts.getValue(XML_MOC));
           stack.set(XML_PORT, atts.getValue(XML_PORT));
           stack.set(XML_TYPE, atts.getValue(XML_TYPE));
           stack.set(XML_CBKLM, atts.getValue(XML_CBKLM));
       }
      
       public void endElement(XmlContext stack) throws SAXException {
           String moc = stack.getString(XML_MOC);

           String[] mocVars = null;
	
           // The table is chosen by the module type from the header, not by the element itself, so
           // the same moc (for example "vc12") maps to different classes on PDH, SMAP and other
           // modules.
           switch(inst) {
               case MODULE_6XE3 :
               case MODULE_8XE1 :
               case MODULE_21XE1 :
               case MODULE_63XE1 :
               case MODULE_21XE1_3XE3 :
               case MODULE_2XSTM1_21XE1 :
               case MODULE_3XE3 :
               case MODULE_16XE1 :
                   mocVars = (String[])PDH_VARS.get(moc);
                   break;
               case MODULE_GE_SMAP:
               case MODULE_FE_SMAP:
                   mocVars = (String[])SMAP_VARS.get(moc);
                   break;
               default:
                   mocVars = (String[])SDH_VARS.get(moc);
           }
            
           if (mocVars != null) {
               String classname = mocVars[0];
               // Example: inst 12, moc "vc12", slot "3", port "2" and cbklm "1" select PDH_VARS
               // and give class no.dravivio.im.AXXEDGE.pdh.VC12 with OID "vc12:3.2.1".
               String oidname = mocVars[1] + slot + "." + stack.getString(XML_PORT);

               if (stack.get(XML_CBKLM) != null) {
                   oidname = oidname + "." + stack.get(XML_CBKLM);
               }
                
               // Create MOID for collected data
               MOID m = new MOID(classname, oidname, rid);
                
               // Create attributelist for result and convert string values to integer
               AttributeList atts = new AttributeList();
                
               String type = (String)stack.get(XML_TYPE);

               // new Integer throws NumberFormatException if the near element did not supply a
               // numeric value for one of these keys.
               atts.add(new Attribute("NE_BBE", new Integer(stack.getString("NE_BBE"))));
               atts.add(new Attribute("NE_ES", new Integer(stack.getString("NE_ES"))));
               atts.add(new Attribute("NE_SES", new Integer(stack.getString("NE_SES"))));
               atts.add(new Attribute("NE_UAS", new Integer(stack.getString("NE_UAS"))));
               // For types c15 and c24 the validity flag is forced to 1 and the valid attribute is
               // not read.
               if (type.equals("c15") || type.equals("c24")) {
                   atts.add(new Attribute("NE_VAL", new Integer(1)));
               } else {
                   atts.add(new Attribute("NE_VAL", new Integer(stack.getString("NE_VAL"))));
               }

               // An "rs" record stores only near-end counters, so a far element is neither needed
               // nor read for it.
               if (!moc.equals("rs")) {
                   atts.add(new Attribute("FE_BBE", new Integer(stack.getString("FE_BBE"))));
                   atts.add(new Attribute("FE_ES", new Integer(stack.getString("FE_ES"))));
                   atts.add(new Attribute("FE_SES", new Integer(stack.getString("FE_SES"))));
                   atts.add(new Attribute("FE_UAS", new Integer(stack.getString("FE_UAS"))));
                   if (type.equals("c15") || type.equals("c24")) {
                       atts.add(new Attribute("FE_VAL", new Integer(1)));
                   } else {
                       atts.add(new Attribute("FE_VAL", new Integer(stack.getString("FE_VAL"))));
                   }
               }        

               // One entry is stored per matched pmdata element, as it ends.
               result.putResult(m, atts);
           }
           else if (!EXCLUDE_VARS.contains(moc)) {
               // The log shows both moc and inst because the lookup depends on both.
               cat.error("Unable to identify moc value for pmdata tag :" + moc + "[" + inst +"]");
           }
       }
   };
    
   /**
    * Copies the near-end counter attributes into the context under NE_ keys for the enclosing
    * pmdata end handler.
    */
   XmlTagHandler nearTag = new XmlTagHandler(XML_NEAR) {
       public void startElement(Attributes atts, XmlContext stack) {
           stack.set("NE_BBE", atts.getValue(XML_BBE));
           stack.set("NE_ES", atts.getValue(XML_ES));
           stack.set("NE_SES", atts.getValue(XML_SES));
           stack.set("NE_UAS", atts.getValue(XML_UAS));
           stack.set("NE_VAL", atts.getValue(XML_VAL));
       }
   };

   /**
    * Same as nearTag, but for far-end counters, stored under FE_ keys.
    */
   XmlTagHandler farTag = new XmlTagHandler(XML_FAR) {
       public void startElement(Attributes atts, XmlContext stack) {
           stack.set("FE_BBE", atts.getValue(XML_BBE));
           stack.set("FE_ES", atts.getValue(XML_ES));
           stack.set("FE_SES", atts.getValue(XML_SES));
           stack.set("FE_UAS", atts.getValue(XML_UAS));
           stack.set("FE_VAL", atts.getValue(XML_VAL));
       }
   };
}
