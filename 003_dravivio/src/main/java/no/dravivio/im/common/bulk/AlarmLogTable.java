/*
 * Parses an alarm log XML stream into two lists of rows, one per alarm element kind, and exposes
 * them by key. The constructor builds the tag tree alogdoc over alogdata, axx10alogdata, aloghead
 * and alogfoot, registers it with the base parser and loads the stream. It then stores the lists
 * under "AXXEDGE" and "AXX10", while the two anonymous handlers append one Object[] per element
 * during parsing.
 */
package no.dravivio.im.common.bulk;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.im.common.CBKLM;

import org.xml.sax.Attributes;

/**
 * The <code>AlarmLogTable</code> class
 */
public class AlarmLogTable extends AbstractBulkTransferTable {

  private XmlTagMapper configMap = new XmlTagMapper();

  private HashMap tableData = null;
  private ArrayList axxEdgeList;
  private ArrayList axx10List = null;

  public AlarmLogTable(InputStream source) {
    if(source != null) {
      tableData = new HashMap();
      axxEdgeList = new ArrayList();
      axx10List = new ArrayList();
      // The handler fields are instance initializers, which run before this constructor body, so
      // they are already set here.
      configMap.addHandlers(new XmlTagHandler[] {alogdataTag, axx10alogdataTag});
      XmlTagMapper aloghead = new XmlTagMapper();
      aloghead.addHandlers(new XmlTagHandler[] {new XmlTagHandler("ets"), new XmlTagHandler("message")});
      configMap.addHandler(new XmlTagHandler("aloghead", aloghead));
      
      XmlTagMapper boltonHead = new XmlTagMapper();
      // These tags join the aloghead mapper, which is also attached to alogfoot, so both elements
      // recognise ets, message, sts and neid.
      aloghead.addHandlers(new XmlTagHandler[] {new XmlTagHandler("sts"), new XmlTagHandler("neid")});
      configMap.addHandler(new XmlTagHandler("alogfoot", aloghead));
      XmlTagHandler alogdocTag = new XmlTagHandler("alogdoc", configMap);
      initParser(alogdocTag);


      // Any exception from load is dropped here; rows parsed before a failure stay in the lists,
      // and both map entries are still stored.
      try {
        load(source);
      }
      catch(Exception e) {
      }

      tableData.put("AXXEDGE", axxEdgeList);
      tableData.put("AXX10", axx10List);
    }
  }

  public ArrayList getTableData(String id) {
    return (ArrayList)tableData.get(id);
  }

  XmlTagHandler alogdataTag = new XmlTagHandler("alogdata") {

    public void startElement(final Attributes atts, XmlContext stack) {
      // Row columns in order: trap, mo, slot, port, cbklm, id, sev, desc, tim, typ; a missing or
      // non-numeric integer attribute makes the Integer constructor throw NumberFormatException.
      Object[] objs = new Object[10];
      objs[0] = new Integer(atts.getValue("trap"));
      objs[1] = new Integer(atts.getValue("mo"));
      objs[2] = new Integer(atts.getValue("slot"));
      objs[3] = new Integer(atts.getValue("port"));
      objs[4] = new CBKLM(atts.getValue("cbklm"));
      objs[5] = new Integer(atts.getValue("id"));
      objs[6] = new Integer(atts.getValue("sev"));
      objs[7] = atts.getValue("desc");
      objs[8] = ConverterUtil.toDate(atts.getValue("tim"));
      objs[9] = new Integer(atts.getValue("typ"));
      axxEdgeList.add(objs);
    }
  };


  XmlTagHandler axx10alogdataTag = new XmlTagHandler("axx10alogdata") {

    public void startElement(final Attributes atts, XmlContext stack) {
      // Same layout as alogdata, with axx10port inserted after port and rmtyp before typ, giving
      // twelve columns.
      Object[] objs = new Object[12];
      objs[0] = new Integer(atts.getValue("trap"));
      objs[1] = new Integer(atts.getValue("mo"));
      objs[2] = new Integer(atts.getValue("slot"));
      objs[3] = new Integer(atts.getValue("port"));
      objs[4] = new Integer(atts.getValue("axx10port"));
      objs[5] = new CBKLM(atts.getValue("cbklm"));
      objs[6] = new Integer(atts.getValue("id"));
      objs[7] = new Integer(atts.getValue("sev"));
      objs[8] = atts.getValue("desc");
      objs[9] = ConverterUtil.toDate(atts.getValue("tim"));
      objs[10] = new Integer(atts.getValue("rmtyp"));
      objs[11] = new Integer(atts.getValue("typ"));
      axx10List.add(objs);
    }
  };

}
