package no.dravivio.mgt.confhelp;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.confhelp.xml.NeSetupContentHandler;

import org.apache.commons.collections.FastArrayList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The class that collects operations applied to NE elements during setup.
 */
public class NeSetupLog implements Serializable {
  private static Logger log = Logger.getLogger();
  protected AttributeList headerAttributes;
  protected List neList;
  protected Map neInfo;

  protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);

  private boolean inRollback = false;
  public static final String A_NE = "NE";
  public static final String A_TIME = "time";
  protected int operationCount;
  
  public NeSetupLog() {
    neList = new FastArrayList();
    neInfo = new HashMap();
  }

  private List getNeList(MOID ne) {
    List al = null;
    if(!neList.contains(ne)) {
      neList.add(ne);
      neInfo.put(ne, new ArrayList());
    }
    al = (List) neInfo.get(ne);
    return al;

  }

  /**
   * Adds an operation to a particular NE log.
   * <p>
   * Note that it is the callers responsibility to convert of prepare 
   * operation arguments "by hand". 
   * <p>The "time" Attribute may be inserted in the 
   * parameters by the caller or automatically.
   * 
   * @param ne The MOID of the NE
   * @param operation The operation name
   * @param parameters The parameters. Values must be serializable and convertible by  
   * <link>no.dravivio.mgt.confhelp.xml.val.[Value class short name]Factory</link>. 
   * See <link>no.dravivio.mgt.confhelp.xml.NeSetupContentHandler</link> 
   * for details. 
   * @throws RollbackInProgressException if a rollback iteration is active.
   * 
   */
  public void addPerformedOperation(MOID ne, String operation, AttributeList parameters) throws RollbackInProgressException  {
    addPerformedOperation(ne, operation, parameters, dateFormatter.format(new Date()), null);
  }
  /**
   * A variation of <link>NeSetupLog#addPerformedOperation(MOID, String, AttributeList)</link> 
   * with the ability to specify the time tag and "addendum". 
   *  
   * @param timeTag used as "time" parameter unless the parameters already hold one.
   * @param addendum extra attributes added to the operation entry, may be null.
   * @throws RollbackInProgressException if a rollback iteration is active.
   */
  public void addPerformedOperation(MOID ne, String operation, AttributeList parameters,
                                    String timeTag, AttributeList addendum) throws RollbackInProgressException  {
    if(!inRollback) {
      List l = getNeList(ne);

      AttributeList al = new AttributeList();
      if(null == parameters.getValue(A_TIME)) {
        parameters.add(A_TIME, timeTag);
      }
      al.add(operation, parameters);
      if(null != addendum) {
        for (Iterator iter = addendum.iterator(); iter.hasNext();) {
          Attribute element = (Attribute) iter.next();
          al.add(element);
        }
      }
      l.add(al);
      operationCount++;
    } else {
      throw new RollbackInProgressException("RollbackIterator is active - no additional operation may be added.");
    }

  }

  /**
   * Returns all operations applied to a particular NE.
   * @param ne The MOID of the NE.
   * @return a List with AttributeLists, each representing one atomic operation. The list is ordered, 
   * with the first operation first.
   */
  public List getOperations(MOID ne) {
    List rc = null;
    rc = neList.contains(ne) ? getNeList(ne) : new ArrayList();
    return rc;
  }

  /**
   *  Returns the log in XML format, suitable for
   *  machine parsing.
   * @return String the log in XML format.
   */
  public String asXML(boolean compact) {
    StringBuffer rc = new StringBuffer();
    rc.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
    if(!compact) rc.append("\n");
    rc.append("<ne-setup-log");
    if(null != headerAttributes && !headerAttributes.isEmpty()) {
      for (Iterator it = headerAttributes.iterator(); it.hasNext();) {
        Attribute att = (Attribute) it.next();
        String fragment = serializeByFactory(att.getValue());
        rc.append(" ");
        rc.append(att.getName());
        rc.append("=\"");
        if(null != fragment) { // A value factory exists for this type.
          rc.append(fragment);
        } else if (att.getValue() instanceof MOID) {
          String s = att.getValue().toString();
          if(-1 < s.indexOf('<') || -1 < s.indexOf('>')) {
            StringBuffer buf = new StringBuffer(s.length() + 4);
            char[] chs = s.toCharArray();
            for (int i = 0; i < chs.length; i++) {
              if('<' == chs[i]) {
                buf.append("&lt;");
              } else if('>' == chs[i]) {
                buf.append("&gt;");
              } else {
                buf.append(chs[i]);
              }
            }
            s = buf.toString();
            rc.append(s);
          } else {
            rc.append(att.getValue());
          }
        } else {
          rc.append(xmlEncode(att.getValue().toString()));
        }
        rc.append("\"");
       
        // Specify by Attribute type.
        rc.append(" ");
        rc.append(att.getName());
        rc.append(".class");
        rc.append("=\"");
        rc.append(att.getValue().getClass().getName());
        rc.append("\"");
      }
    }
    rc.append(">");
    if(!compact) rc.append("\n"); // Adds some room for easier reading.
    for (Iterator it = neList.iterator(); it.hasNext();) {
      MOID aNe = (MOID) it.next();
      if(!compact) rc.append("\t");
      rc.append("<ne");
      rc.append(" moid");
      rc.append("=\""+xmlEncode(aNe.toString()));
      rc.append("\">");
      if(!compact) rc.append("\n"); // Adds some room for easier reading.
      List operations = (List) neInfo.get(aNe);
      for (Iterator opIt = operations.iterator(); opIt.hasNext();) {
        AttributeList al = (AttributeList) opIt.next();
        for (Iterator opit = al.iterator(); opit.hasNext();) {
          Attribute att = (Attribute) opit.next();
          if(!compact) rc.append("\t\t");
          rc.append("<");
          rc.append(att.getName());
          if(att.getValue() instanceof AttributeList) {
            AttributeList opAtts = (AttributeList) att.getValue();
            for (Iterator opattIt = opAtts.iterator(); opattIt.hasNext();) {
              Attribute opatt = (Attribute) opattIt.next();
              if(null != opatt.getValue()) {
                rc.append(" ");
                rc.append(opatt.getName());
                rc.append("=\"");
                String valueText = serializeByFactory(opatt.getValue());
                if(null == valueText && null != opatt.getValue()) {
                  valueText = opatt.getValue().toString();
                }
                rc.append(xmlEncode(valueText));
                rc.append("\"");
                
                // Specify by Attribute type.
                rc.append(" ");
                rc.append(opatt.getName());
                rc.append(".class");
                rc.append("=\"");
                rc.append(opatt.getValue().getClass().getName());
                rc.append("\"");
              } else {
                if(log .isDebugEnabled()) log.debug("Attribute's value was null: " + opatt + " when serializing setup log.");
              }
            }
          } else {
            rc.append(" value");
            rc.append("=\""); 
            rc.append(att.getValue());
            rc.append("\"");
          }
          rc.append("/>");
        }
        if(!compact) rc.append("\n"); // Adds some room for easier reading.
      }
      if(!compact) rc.append("\t");
      rc.append("</ne");
      rc.append(">");
      if(!compact) rc.append("\n"); // Adds some room for easier reading.

    }
    rc.append("</ne-setup-log>");
    return rc.toString();
  }
  
  /**
   * Replaces &, ", < and > with their XML entities; null becomes "null".
   * FIXME: Add illegal characters.
   */
  private String xmlEncode(String s) {
    String rc = new String((null !=s?s:"null"));
    rc = rc.replaceAll("&", "&amp;");
    rc = rc.replaceAll("\"", "&quot;");
    rc = rc.replaceAll("\\<", "&lt;");
    rc = rc.replaceAll("\\>", "&gt;");
    return rc;
  }

  private static AttributeList withNe(AttributeList ops, MOID ne) {
    AttributeList copy = new AttributeList();
    for (Iterator it = ops.iterator(); it.hasNext();) {
      Attribute a = (Attribute) it.next();
      if(!A_NE.equals(a.getName())) copy.add(a);
    }
    copy.add(A_NE, ne);
    return copy;
  }

  private String serializeByFactory(Object object) {
    String rc = null;
    
    if(null != object) {
      String attClass = object.getClass().getName();
      String fn = "no.dravivio.mgt.confhelp.xml.val." + attClass.substring(attClass.lastIndexOf('.')+1) + "Factory";
      try {
        Class attClazz = Class.forName(fn);
        Method m = attClazz.getMethod("asString", new Class[]{Object.class});
        if(null != m) {
          Object o = attClazz.newInstance();
          rc =  (String) m.invoke(o, new Object[]{object});
        }
      } catch (ClassNotFoundException e) {
      	// Assume, (optimistically) that the value is of a simple type.
      } catch (SecurityException e) {
      } catch (NoSuchMethodException e) {
      } catch (InstantiationException e) {
      } catch (IllegalAccessException e) {
      } catch (IllegalArgumentException e) {
      } catch (InvocationTargetException e) {
        log.error("Value factory " + fn + " failed to serialize value.", e.getTargetException());

      } catch (NoClassDefFoundError e) {
        // Assume, (optimistically) that the value is of a simple type.
      }
    }

    
    return rc;
  }

  /**
   * Attributes are added to the element header of the log in the 
   * structure dumped in XML.
   * @param attributes
   */
  public void setHeaderAttributes(AttributeList attributes) {
    headerAttributes = attributes;
  }
  public AttributeList getHeaderAttributes() {
    return headerAttributes;
  }
  /**
   * Parses an "NeSetupLog", in XML format, into its object binary format.
   * @param xml A String with an XML representation of a NeSetupLog.
   * @return NeSetupLog, or null if the XML could not be parsed.
   */
  public static final NeSetupLog parse (String xml){
    NeSetupLog rc = null;

    //get a new instance of parser
    XMLReader xmlReader;
    try {
      xmlReader = XMLReaderFactory.createXMLReader();
      disableExternalEntities(xmlReader);
      NeSetupContentHandler parserHandler = new NeSetupContentHandler();
      xmlReader.setContentHandler(parserHandler);
      StringReader fis = new StringReader(xml);
      xmlReader.parse(new InputSource(fis));
      rc = parserHandler.getLog();
    } catch (SAXException se) {
      log.error("Parse error:"+ xml, se);
    } catch (IOException ioe) {
      log.error("I/O error, reading "+xml, ioe);
    }     
    return rc;
  }

  /**
   * Turns off resolving of external entities where the parser supports it.
   */
  private static void disableExternalEntities(XMLReader xmlReader) {
    String[] features = {
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities" };
    for (int i = 0; i < features.length; i++) {
      try {
        xmlReader.setFeature(features[i], false);
      } catch (SAXException e) {
        // Feature not supported by this parser.
      }
    }
  }

  /**
   * Returns the log in XML format for readability.
   * 
   * @return String XML.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return asXML(false);
  }

  /** 
   * Iterate over the collected operations in LIFO (stack) order.
   * No operations may be added while the iteration is in progress.
   */
  public Iterator getRollbackIterator() {
    Iterator rc = null;
    inRollback = true;
    rc = new RollbackIterator(this, this.neList, this.neInfo);
    return rc;
  }

  public int getNeCount() {
    return neList.size();
  }

  private class RollbackIterator implements Iterator {
    NeSetupLog _log;
    boolean isEmpty = false;
    ListIterator neListIt;
    ListIterator currentOpIt = null;
    Map _neInfo;
    private MOID currentNe;

    public RollbackIterator(NeSetupLog setupLog, List neList, Map neInfo) {
      _log = setupLog;
      _neInfo = neInfo;
      neListIt = neList.listIterator();
      while(neListIt.hasNext()) {
        neListIt.next();
      }
    }

    private void close()  {
      _log.setInRollback(false);
      isEmpty = true;
    }

    public void remove() {}

    public boolean hasNext() {
      boolean rc  = false;
      if(null == currentOpIt){
        //begin on next ne...
        while(!rc && neListIt.hasPrevious()) {
          currentNe = (MOID) neListIt.previous();
          List l = (List) _neInfo.get(currentNe);
          currentOpIt = l.listIterator();
          while(currentOpIt.hasNext()) {
            currentOpIt.next(); // moves the iterator to the end of the list.
          }
          rc = currentOpIt.hasPrevious();
        }
        if (!rc) close();  
      }

      return !isEmpty;
    }

    public Object next() {
      AttributeList rc = null;
      rc = (AttributeList) currentOpIt.previous();
      if(!currentOpIt.hasPrevious()) currentOpIt = null; // move to next on next iteration.
      rc = withNe(rc, currentNe);
      return rc;
    }

  }

  /**
   * While this is true, <code>addPerformedOperation</code> may not be called.
   * @param b
   */
  protected void setInRollback(boolean b) {
    inRollback = b;
  }
  /**
   * Iterates the collected operations in the order that they were 
   * issued while logging.
   */
  private class ForwardIterator implements Iterator  {
    Iterator currentNeIt = null;
    Iterator currentOpIt = null;
    MOID currentNe = null;
    Map _neInfo;
    public ForwardIterator(List neList, Map neInfo) {
      currentNeIt = neList.iterator();
      _neInfo = neInfo;
    }
    public void remove() {}
    public boolean hasNext() {
      boolean rc = false;
      if(null == currentNe && currentNeIt.hasNext()) {
        currentNe = (MOID) currentNeIt.next();
        currentOpIt = ((List) _neInfo.get(currentNe)).iterator();
      }
      if(null != currentNe){
        if(!currentOpIt.hasNext()) {
          // move to next NE
          currentNe = null;
          currentOpIt = null;
          rc = hasNext();
        } else {
          rc = true;
        }
      }
      return rc;
    }
    public Object next() {
      AttributeList rc = (AttributeList) currentOpIt.next();
      rc = withNe(rc, currentNe);
      return rc;
    }
  }

  /**
   * Iterates forwards over the collected operations.
   */
  public Iterator iterator() {
    return new ForwardIterator(neList, neInfo);
  }

  public int getOperationCount() {
    return operationCount;
  }

  public Map getNeInfo() {
    return neInfo;
  }

  public List getNeList() {
    return neList;
  }

}
