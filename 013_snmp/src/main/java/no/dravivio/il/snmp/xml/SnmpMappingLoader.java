/*
 * Builds an SNMP mapping table from a nested XML document, using SAX tag handlers that share state
 * through an XmlContext. The root mapping handler sets up registries of named strategy and
 * transformer instances, which strategydef and transformerdef elements fill by reflection. Each
 * mbean element pushes a SnmpBeanMapping. Its attribute, operation and transformer children clear
 * a shared field map, let child collectors fill it, and on close turn it into an entry through the
 * named strategy or transformer and add that entry to the bean. When the mbean closes, the bean
 * goes into the current SnmpMappingTable under its context.
 */
package no.dravivio.il.snmp.xml;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.config.ConfigEntityResolver;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.OperationMappingStrategy;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.il.snmp.SnmpMappingTable;
import no.dravivio.mgt.MappingTransformer;
import no.dravivio.mgt.MappingTransformerEntry;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SnmpMappingLoader extends XmlConfigLoader {

  private static Category cat = Category.getInstance("SnmpMappingLoader");

  private static final String CURRENT_MBEAN = "cmb";
  private static final String CURRENT_STRAT = "cstr";
  /**
   * Key of the one field map shared by the attribute, operation and transformer handlers; each
   * clears it at start and reads it at end, so children must be collected between those two calls.
   */
  private static final String CURRENT_FIELDS = "cf";
  private static final String CURRENT_ATT = "ca";
  /**
   * Holds the same key as CURRENT_ATT, so the operation error message reads back the name stored
   * by the operation's startElement.
   */
  private static final String CURRENT_OP = "ca";
  private static final String CURRENT_CONTEXT = "ccon";

  private static final String STRATEGIES = "strats";
  private static final String TRANSFORMERS = "trans";

  /**
   * One tag mapper per nesting level; each lists the child tags accepted inside the element whose
   * handler owns it.
   */
  private XmlTagMapper mappingMap = new XmlTagMapper();
  private XmlTagMapper mbeanMap = new XmlTagMapper();
  private XmlTagMapper attMap = new XmlTagMapper();
  private XmlTagMapper transMap = new XmlTagMapper();
  private XmlTagMapper opMap = new XmlTagMapper();


  public SnmpMappingLoader() {

    // Field initializers have already run, so the handler fields are set here; the parser is
    // started only at the end, once every level is wired.
    mappingMap.addHandlers(new XmlTagHandler[]{strategyTag, transformerTag, mbeanTag});

    mbeanMap.addHandlers(new XmlTagHandler[]{attTag, opTag, transTag});
    // Each collector stores its element's attributes in the shared field map under the tag name,
    // so a repeated tag replaces the earlier one.
    attMap.addHandler(new XmlAttCollector("snmpOID"));
    attMap.addHandler(new XmlAttCollector("refSnmpOID"));
    attMap.addHandler(new XmlAttCollector("indexColSnmp"));
    attMap.addHandler(new XmlAttCollector("offset"));
    attMap.addHandler(new XmlAttCollector("mask"));
    attMap.addHandler(new XmlAttCollector("sendIndices"));
    attMap.addHandler(new XmlAttCollector("className"));
    attMap.addHandler(new XmlAttCollector("alarmloader"));
    attMap.addHandler(new XmlAttCollector("parentIndexed"));
    attMap.addHandler(new XmlAttCollector("oidName"));
    attMap.addHandler(new XmlAttCollector("oidFormat"));
    attMap.addHandler(new XmlAttCollector("context"));
    transMap.addHandler(new XmlAttCollector("transformer"));

    opMap.addHandler(new XmlAttCollector("snmpOID"));
    opMap.addHandler(new XmlAttCollector("nextIndexOID"));
    // Unlike the collectors, hidden attributes accumulate, so one operation can carry several.
    opMap.addHandler(hiddenAttTag);


    super.initParser(mappingTag);
  }

  XmlTagHandler mappingTag = new XmlTagHandler("mapping", mappingMap) {
    public void startElement(Attributes atts, XmlContext stack) {

      // Fresh registries per mapping element; strategydef and transformerdef fill them and the
      // entry handlers look names up in them, so a definition must appear before any element that
      // names it.
      Map strats = new HashMap();
      Map trans = new HashMap();
      stack.set(STRATEGIES, strats);
      stack.set(TRANSFORMERS, trans);
      stack.set(CURRENT_FIELDS, new HashMap());
      // Pushing and popping leaves an empty CURRENT_STRAT stack. attTag checks it through
      // isEmpty(CURRENT_STRAT) before its first push.
      stack.push(CURRENT_STRAT, "tmp");
      stack.pop(CURRENT_STRAT);
    }
  };


  XmlTagHandler strategyTag = new XmlTagHandler("strategydef") {
    public void startElement(Attributes atts, XmlContext stack) {
      try {
        Map strats = (HashMap)stack.get(STRATEGIES);
        String strategyDefName = atts.getValue("name");
        String strategyDefClass = atts.getValue("class");
        try {
          // Instantiates through the no-argument constructor; on failure the error is logged with
          // the element's position and the name stays unregistered. A repeated name replaces the
          // earlier instance.
          Class cl = Class.forName(strategyDefClass);
          Object strategy = cl.newInstance();
          strats.put(strategyDefName, strategy);
        } catch (Exception ex) {
          log.error("Could not create strategydef class " + strategyDefClass +
                    " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber(), ex);
        }
      } catch (Exception e) {
        cat.error("", e);
      }
    }
  };

  XmlTagHandler transformerTag = new XmlTagHandler("transformerdef") {
    public void startElement(Attributes atts, XmlContext stack) {
      try {
        Map trans = (HashMap)stack.get(TRANSFORMERS);
        String transDefName = atts.getValue("name");
        String transDefClass = atts.getValue("class");
        try {
          // As for strategydef: no-argument constructor, a failure is logged and skipped, and a
          // repeated name replaces the earlier instance.
          Class cl = Class.forName(transDefClass);
          Object transformer = cl.newInstance();
          trans.put(transDefName, transformer);
        } catch (Exception ex) {
          log.error("Could not create transformerdef class " + transDefClass +
                    " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber(), ex);
        }
      } catch (Exception e) {
        cat.error("", e);
      }
    }
  };


  XmlTagHandler mbeanTag = new XmlTagHandler("mbean", mbeanMap) {
    public void startElement(Attributes atts, XmlContext stack) {
      try {

        /////////////////////////////
        // MBean mapping
        /////////////////////////////
        String classname = atts.getValue("name");
        String oid = atts.getValue("oid");
        String idxPtrn = atts.getValue("idxPattern");
        String setDelay = atts.getValue("delayAfterSet");
        String cntxt = atts.getValue("context");
        // The context is pushed only when given, and endElement pops only from a non-empty stack,
        // so a bean without a context is added under null.
        if (cntxt != null){
          stack.push(CURRENT_CONTEXT,cntxt);
        }
        SnmpBeanMapping currentMBean = new SnmpBeanMapping(classname,cntxt);
        currentMBean.setOid(oid);
        currentMBean.setIndexPattern(idxPtrn);
        // A non-numeric delay such as "5s" is logged as a warning and the delay stays unset; the
        // bean is still built.
        if (setDelay != null) {
          try {
            currentMBean.setDelayAfterSet(Long.parseLong(setDelay));
          } catch (NumberFormatException nfe) {
            cat.warn("Failed setting delay after set for " + classname + " in " + getCurrentSource(), nfe);
          }
        }
        String extClass = atts.getValue("extends");
        if (extClass != null) {
         // For example "A, B,C" becomes the ordered set {A, B, C}.
         currentMBean.setParentClasses(parseList(extClass));
        }
        // Child handlers peek this bean to attach their entries; it stays on the stack until
        // endElement.
        stack.push(CURRENT_MBEAN, currentMBean);
      } catch (Exception e) {
        cat.error("", e);
      }
    }

    public void endElement(XmlContext stack) {
      try{
        String ctx = null;
        // The loader's container must be a SnmpMappingTable; a failed cast or a missing bean is
        // caught and logged, and the bean is dropped.
        SnmpMappingTable currentTable = (SnmpMappingTable)getCurrentContainer();
        SnmpBeanMapping currentMBean = (SnmpBeanMapping)stack.pop(CURRENT_MBEAN);
        if (!(stack.isEmpty(CURRENT_CONTEXT))){        
          ctx = (String)stack.pop(CURRENT_CONTEXT);
        }
        currentTable.addMapping(ctx,currentMBean);
      }catch (Exception e){
        cat.error("", e);
      }
    }
  };

  XmlTagHandler attTag = new XmlTagHandler("attribute", attMap) {
    public void startElement(Attributes atts, XmlContext stack) {
      try {
        // clear the fields from last mappingsection
        Map currentFields = (Map)stack.get(CURRENT_FIELDS);
        currentFields.clear();

        MappingStrategy currentStrat = null;
        // Starts from the strategy on top of the stack, if any; a strategy attribute overrides it,
        // and an unknown name gives null.
        if (!stack.isEmpty(CURRENT_STRAT)) {
          currentStrat = (MappingStrategy)stack.peek(CURRENT_STRAT);
        }
        String currentAttribute = atts.getValue("name");
        stack.push(CURRENT_ATT, currentAttribute);
        String strategyName = atts.getValue("strategy");
        if (strategyName != null) {
          HashMap strats = (HashMap)stack.get(STRATEGIES);
          currentStrat = (MappingStrategy)strats.get(strategyName);
        }
        // Pushed even when null, so the pop in endElement stays paired with this push.
        stack.push(CURRENT_STRAT, currentStrat);
      } catch (Exception e) {
        cat.error("", e);
      }
    }

    public void endElement(XmlContext stack) throws SAXException {
      try {
        MappingStrategy currentStrat = (MappingStrategy)stack.pop(CURRENT_STRAT);
        String currentAttribute = (String)stack.pop(CURRENT_ATT);
        SnmpBeanMapping currentMBean = (SnmpBeanMapping)stack.peek(CURRENT_MBEAN);
        // A null strategy logs an error and drops only this attribute; the bean keeps its other
        // entries.
        if (currentStrat == null) {
          cat.error("Current strat is null for " + currentMBean.getBeanClassname() + "." + currentAttribute);
        } else {
          Map currentFields = (Map)stack.get(CURRENT_FIELDS);

          MappingEntry entry = currentStrat.createEntry(currentMBean.getBeanClassname(), currentAttribute,
                                                        currentFields);
          entry.setBeanMapping(currentMBean);
          // A context child element sets the entry's context from its value attribute; unlike
          // operations, attributes take no fallback from the bean's context.
          if (currentFields.get("context") != null){
            entry.setContext((String)((Hashtable)currentFields.get("context")).get("value"));
          }
          currentMBean.addEntry(entry);
        }

      } catch (Exception e) {
        cat.error("", e);
      }
    }
  };

  XmlTagHandler hiddenAttTag = new XmlTagHandler("hiddenAttribute") {
    public void startElement(Attributes atts, XmlContext stack) {
      Map currentFields = (Map)stack.get(CURRENT_FIELDS);
      Hashtable values = copyAtts(atts, null);
      // Stored under keys numbered by the current count: the first becomes hiddenAttribute0 and
      // the second hiddenAttribute1, all in one Hashtable under the tag name.
      Map storemap = (Map)currentFields.get(getTag());
      if (storemap == null) {
        storemap = new Hashtable();
        currentFields.put(getTag(), storemap);
      }
      storemap.put("" + getTag() + storemap.size(), values);
    }
  };


  XmlTagHandler transTag = new XmlTagHandler("transformer", transMap) {
    public void startElement(Attributes atts, XmlContext stack) {
      try {
        Map currentFields = (Map)stack.get(CURRENT_FIELDS);
        // Clearing here drops fields left by an earlier sibling element; the transformer children
        // then add to the cleared map.
        currentFields.clear();
        String currentTransformerName = atts.getValue("name");
        String attribute = atts.getValue("attribute");
        String attsNE = atts.getValue("attributesNE");
        String constraint = atts.getValue("constraint");
        // These two are stored as raw strings, while collected child elements are stored as
        // attribute tables.
        if (attsNE != null)
          currentFields.put("neatts", attsNE);
        if (constraint != null)
          currentFields.put("listconstraint", constraint);
        // Kept in the context until endElement, which reads them back after the children have been
        // collected.
        stack.set("transname", currentTransformerName);
        stack.set("transatt", attribute);
      } catch (Exception e) {
        cat.error("", e);
      }
    }

    public void endElement(XmlContext stack) {
      try {
        Map currentFields = (Map)stack.get(CURRENT_FIELDS);
        MappingTransformer currentTransformer = null;
        String currentTransformerName = stack.getString("transname");
        String attribute = stack.getString("transatt");
        // Without a name no entry is made; a name with no transformerdef gives null, and the call
        // below throws, which is caught and logged.
        if (currentTransformerName != null) {
          HashMap transformers = (HashMap)stack.get(TRANSFORMERS);
          currentTransformer = (MappingTransformer)transformers.get(currentTransformerName);
          MappingTransformerEntry mappingEntry = currentTransformer.createEntry(attribute,
                                                                                                         currentFields);
          SnmpBeanMapping currentMBean = (SnmpBeanMapping)stack.peek(CURRENT_MBEAN);
          currentMBean.addEntry(mappingEntry);
        }

      } catch (Exception e) {
        cat.error("", e);
      }
    }
  };

  XmlTagHandler opTag = new XmlTagHandler("operation", opMap) {
    public void startElement(Attributes atts, XmlContext stack) {
      try {
        String strategyName = atts.getValue("strategy");
        String opName = atts.getValue("name");
        // Name and strategy are kept until endElement, so the strategy lookup happens only after
        // all child fields are collected.
        stack.set(CURRENT_ATT, opName);
        stack.set("opstrategy", strategyName);
        Map fields = (Map)stack.get(CURRENT_FIELDS);
        fields.clear();
      } catch (Exception e) {
        String errMsg = e.getClass().getName() + " caught in operationHandler(start):";
        errMsg += "{[Strategy->" + atts.getValue("strategy") + "],[Opname->,";
        errMsg += atts.getValue("name") + "]}";
        cat.error(errMsg, e);
      }
    }

    public void endElement(XmlContext stack) {
      try {
        SnmpBeanMapping currentMBean = (SnmpBeanMapping)stack.peek(CURRENT_MBEAN);
        Map currentFields = (Map)stack.get(CURRENT_FIELDS);
        String strategyName = stack.getString("opstrategy");
        String opName = stack.getString(CURRENT_ATT);
        Map strategies = (Map)stack.get(STRATEGIES);
        // A missing name logs an error and disables the operation; a strategydef of another type
        // fails the cast and is caught below.
        OperationMappingStrategy strategy = (OperationMappingStrategy)strategies.get(strategyName);
        if (strategy != null) {
          OperationMappingEntry entry = strategy.createEntry(currentMBean, opName, currentFields);

           String beanContext = null;
           // Peeked, not popped: the bean's context stays available for later operations and for
           // the mbean's endElement.
           if (!(stack.isEmpty(CURRENT_CONTEXT))){
             beanContext = (String) stack.peek(CURRENT_CONTEXT);
           }

           // Precedence: the value of a context child element first, then the enclosing bean's
           // context, else none.
           if (currentFields.get("context") != null){
            entry.setContext((String)((Hashtable)currentFields.get("context")).get("value"));
          }else if (beanContext != null){
            entry.setContext(beanContext);
          }
          currentMBean.addEntry(entry);
        } else {
          cat.error("Strategy " + strategyName + " not found, operation " + opName + " in bean " + currentMBean.getBeanClassname() + " disabled");
        }
      } catch (Exception e) {
        String errMsg = e.getClass().getName() + " caught in operationHandler(end):";
        errMsg += "{[Strategy->" + stack.getString("opstrategy") + "],[Opname->,";
        errMsg += stack.getString(CURRENT_OP) + "]}";
        cat.error(errMsg, e);
      }
    }
  };

  class XmlAttCollector extends XmlTagHandler {
    XmlAttCollector(String tag) {
      super(tag);
    }

    public void startElement(Attributes atts, XmlContext stack) {
      // Keyed by tag name, so each collected tag keeps only the attributes of its last occurrence.
      Map fields = (Map)stack.get(CURRENT_FIELDS);
      Hashtable values = copyAtts(atts, null);
      fields.put(getTag(), values);
    }
  }

  /**
   * Splits on commas and spaces, keeps first-seen order and drops duplicates; null gives an empty
   * set.
   */
  private static final Set parseList(String str) {
    Set result = new LinkedHashSet();
    if (str != null) {
      StringTokenizer tok = new StringTokenizer(str, ", ");
      while (tok.hasMoreTokens()) {
        result.add(tok.nextToken().trim());
      }
    }
    return result;
  }

  protected void handleInclude(String include) {
    // Installs an SNMPInheritanceResolver on the current container unless one is already set, so
    // the include is resolved through it before the superclass processes it.
    ConfigEntityResolver res = getCurrentContainer().getEntityResolver();
    if (res == null || (!(res instanceof SNMPInheritanceResolver))) {
      getCurrentContainer().setEntityResolver(new SNMPInheritanceResolver());
    }
    super.handleInclude(include);
  }
}
