/*
 * Converts between Java values and SNMP variable bindings for one equipment id, using MIB lookups
 * and configured value converters. convertToSNMP resolves an attribute name to an OID and MIB
 * node, then tries the converter registered for the node's parent name, and falls back to building
 * a variable from the node's base syntax. convertToJava runs the same converter lookup in reverse
 * and falls back to a switch on the binding's syntax code. Instances are cached per equipment id
 * in a static map. setConfigContainer must be called before any conversion that resolves a MIB
 * node, because the converter lookup reads the rules container.
 */
package no.dravivio.il.cyberons;

import com.normevan.snmp.Counter;
import com.normevan.snmp.Counter64;
import com.normevan.snmp.Gauge;
import com.normevan.snmp.Integer32;
import com.normevan.snmp.OID;
import com.normevan.snmp.OctetString;
import com.normevan.snmp.Opaque;
import com.normevan.snmp.TimeTicks;
import com.normevan.snmp.UnsignedInteger32;
import com.normevan.snmp.Variable;
import com.normevan.snmp.VariableBinding;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.il.snmp.SnmpValueConverter;
import no.dravivio.il.snmp.SnmpValueConverterContainer;
import no.dravivio.il.snmp.ValueConverter;

import org.apache.log4j.Category;

public class SnmpValueConverterImpl implements SnmpValueConverter {

  private static Category cat = Category.getInstance("SnmpValueConverter");
  /**
   * Maps each equipment id to its converter; entries are added on first request and never removed,
   * so every later call with the same id gets the same instance.
   */
  private static Map container = new HashMap();

  private SnmpValueConverterContainer rules;
  private MIBContainer mibs = MIBContainer.getInstance();

  /**
   * Fills the shared static syntax table, mapping upper-case syntax names to the same numeric
   * codes that the switches use. Lookups are exact, so a syntax written as "Integer32" would not
   * match.
   */
  private SnmpValueConverterImpl() {
    asn1Map.put("INTEGER32", new Integer(2));
    asn1Map.put("INTEGER", new Integer(2));
    asn1Map.put("UNSIGNEDINTEGER32", new Integer(71));
    asn1Map.put("OCTETSTRING", new Integer(4));
    asn1Map.put("COUNTER32", new Integer(65));
    asn1Map.put("COUNTER64", new Integer(70));
    asn1Map.put("GAUGE", new Integer(66));
    asn1Map.put("TIMETICKS", new Integer(67));
    asn1Map.put("OPAQUE", new Integer(68));
    asn1Map.put("OID", new Integer(6));
  }

  public static synchronized SnmpValueConverter getInstance(String eqId) {
    SnmpValueConverter INSTANCE;
    if ((INSTANCE = (SnmpValueConverter) container.get(eqId)) == null) {
      INSTANCE = new SnmpValueConverterImpl();
      container.put(eqId, INSTANCE);
    }
    return INSTANCE;
  }

  public void setConfigContainer(SnmpValueConverterContainer cc) {
    rules = cc;
  }

  public void addRule(String name, ValueConverter vc) {
  }

  public void addRule(String name, String vcName) {
  }

  public Object convertToSNMP(String eqId, String oid, Object value) {
    return convertToSNMP(eqId, oid, value, false);
  }

  /**
   * Throws EnvironmentException when the attribute has no OID in the MIB. A null value yields a
   * binding that carries only the OID. The method returns null when neither a converter nor the
   * base syntax produces a variable, for example when the MIB node is missing and so no base
   * syntax is known.
   */
  public Object convertToSNMP(String eqId, String oid, Object value,
                              boolean supressError) throws EnvironmentException {
    VariableBinding vb = new VariableBinding();
    OID snmpoid = mibs.lookup(eqId, oid);
    if (snmpoid == null)
      throw new EnvironmentException(
        "Did not find the OID in the MIB." +
        " eqId=" + eqId +
        ", attribute=" + oid);
    if (cat.isDebugEnabled()) {
      cat.debug("convertToSNMP:" + oid + "->" +
                OID_toString(snmpoid.getValue()));
    }

    vb.setOid(snmpoid);
    if (value == null) {
      return vb;
    }
    String baseSyntax = null;
    DictionaryEntry node = mibs.lookupOID(eqId, OID_toString(snmpoid.getValue()));
    Variable variable = null;
    if (node != null) {
      baseSyntax = node.getSyntax();
      if (cat.isDebugEnabled()) {
        cat.debug("BASESYNTAX for" +
                  OID_toString(snmpoid.getValue()) + " is " + baseSyntax);
      }
      ValueConverter vc = getValueConverter(eqId, node);
      if (vc != null) {
        variable = (Variable) vc.convertToSNMP(eqId, value, null, null);
      }
    } else {
      // supressError only silences this log line; the conversion continues without a base syntax.
      if (!supressError) {
        cat.error("Node was NULL for " + OID_toString(snmpoid.getValue()));
      }
    }

    // Base-syntax conversion runs both when no converter is registered and when the converter
    // itself returns null.
    if (variable == null) {
      variable = convertToBaseSyntax(baseSyntax, value);
    }

    if (variable == null)
      return null;

    vb.setVariable(variable);
    return vb;
  }

  public Object convertToJava(String eqId, Object obj) {
    return convertToJava(eqId, obj, false);
  }


  /**
   * The converter is found from the binding's own OID through a MIB lookup; a null eqId skips
   * converter lookup, so only the syntax switch is used.
   */
  public Object convertToJava(String eqId, Object obj, boolean supressError) {

    VariableBinding vb = (VariableBinding) obj;
    ValueConverter vc = null;

    if (eqId != null)
      vc = getValueConverter(eqId, vb.getOid());

    return convertToJava(eqId, vc, vb);
  }

  /**
   * Here the converter is found by MIB node name instead of by numeric OID, which avoids the
   * OID-to-name lookup when the name is already known.
   */
  public Object convertToJava(String eqId, String oid, Object obj) {

    VariableBinding vb = (VariableBinding) obj;
    ValueConverter vc = null;
    if (eqId != null) {

      vc = getValueConverter(eqId, oid);

    }
    return convertToJava(eqId, vc, vb);
  }

  /*
    Converts with the given ValueConverter if any; falls back to
    conversion by the syntax of the variable binding.
  */
  public Object convertToJava(String eqId, ValueConverter vc,
                              VariableBinding vb) {

    Object result = null;

    if (vc != null)
      result = vc.convertToJava(eqId, vb.getVariable());

    // The syntax switch runs when there is no converter or the converter returned null; syntax
    // codes not listed fall through to the variable's string form.
    if (result == null) {

        switch (vb.getSyntax()) {

          case 2: // integer32
          result = new Integer(((Integer32) vb.getVariable()).getValue());
          break;

        case 6: //OID
          result = OID_toString(((OID) vb.getVariable()).getValue());
          break;

        case 4: // octetstring;
        case 68: //opaque

          result = vb.getVariable().toString();
          break;

        case 65: //Counter32
        case 66: //unsigned32
        case 67: // timetick
        case 71: // unsigned32
          result = new Long(((UnsignedInteger32) vb.getVariable()).getValue());
          break;

        case 70: // Counter64
          result = new Long(((Counter64) vb.getVariable()).getValue());
          break;

        default:
          result = vb.getVariable().toString();
          break;

      }


    }
    return result;
  }

  private char dot = '.';

  /**
   * Joins the components with dots, masking each one to an unsigned 32-bit long so that large
   * components print correctly: {1,3,-1} becomes "1.3.4294967295". An empty array gives "".
   */
  private String OID_toString(int[] value) {
    StringBuffer oidToStringBuffer;
    oidToStringBuffer = new StringBuffer(30);
    for (int i = 0; i < value.length; i++) {
      oidToStringBuffer.append(0x0FFFFFFFFL & value[i]);
      if (i + 1 != value.length) {
        oidToStringBuffer.append(dot);
      }
    }
    return oidToStringBuffer.toString();
  }

/*
  Convert to SNMP standard format. This method will only be called when there are
  no available ValueConverters or it can`t convert. Returns null if no
  conversion is possible.
*/
  private Variable convertToBaseSyntax(String baseSyntax, Object value) {
    Object o = null;
    if (baseSyntax != null) {
      int asnType = getASN1Type(baseSyntax);

      switch (asnType) {

      // Integer values are used directly; any other value is parsed from toString(), so "42" gives
      // 42 and "abc" gives the default Integer32.
      case 2:
        try {
          if (value instanceof Integer)
            o = new Integer32(((Integer) value).intValue());
          else
            o = new Integer32(new Integer(value.toString()).intValue());
        }         catch (NumberFormatException nfe) {
          o = new Integer32();
        }
        break;

      case 6:
        o = new OID(value.toString());
        break;

      // In this case and the similar ones below, a Long is used directly and any other value,
      // Integer included, is parsed from its string form: Integer 5 becomes "5" and then 5L.
      case 71:

        try {
          if (value instanceof Integer)
            new UnsignedInteger32(((Integer) value).longValue());

          if (value instanceof Long)
            o = new UnsignedInteger32(((Long) value).longValue());

          else
            o = new UnsignedInteger32(new Long(value.toString()).longValue());
        }         catch (NumberFormatException nfe) {
          o = new UnsignedInteger32();
        }
        break;

      case 65: //Counter32

        try {
          if (value instanceof Integer)
            new Counter(((Integer) value).longValue());
          if (value instanceof Long)
            o = new Counter(((Long) value).longValue());


          else
            o = new Counter(new Long(value.toString()).longValue());
        }         catch (NumberFormatException nfe) {
          o = new Counter();
        }
        break;

      case 66: //unsigned32

        cat.debug("GAUGE32");

        try {

          if (value instanceof Integer)
            new Gauge(((Integer) value).longValue());
          if (value instanceof Long)
            o = new Gauge(((Long) value).longValue());
          else
            o = new Gauge(new Long(value.toString()).longValue());

        } catch (NumberFormatException nfe) {

          o = new Gauge();
        }

        break;

      case 67: // timetick

        try {
          if (value instanceof Integer)
            new TimeTicks(((Integer) value).longValue());

          if (value instanceof Long)
            o = new TimeTicks(((Long) value).longValue());


          else
            o = new TimeTicks(new Long(value.toString()).longValue());
        }
        catch (NumberFormatException nfe) {
          o = new TimeTicks();
        }
        break;

      case 70: // Counter64

        try {
          if (value instanceof Integer)
            new Counter64(((Integer) value).longValue());
          if (value instanceof Long)
            o = new Counter64(((Long) value).longValue());

          else
            o = new Counter64(new Long(value.toString()).longValue());
        }         catch (NumberFormatException nfe) {
          o = new Counter64();
        }
        break;

      case 4: // octetstring;
        o =
            new OctetString(value.toString());
        break;

      case 68: //opaque;
        o =
            new Opaque(value.toString());
        break;

      // Reached for unknown syntaxes, which getASN1Type reports as -127. Only String values are
      // converted; for any other type the error is logged, null is returned, and so convertToSNMP
      // also returns null.
      default:
        try {
          o = new OctetString((String) value);
        } catch (ClassCastException cce) {
          cat.error(
              "convertToBaseSyntax: Detected " +
              value.getClass().getName() +
              " in default switch. " +
              "Probably missing valueconverter for this oid.");
        }
        break;
      }
    }
    return (Variable) o;
  }

  private static HashMap asn1Map = new HashMap();

  /**
   * -127 is the value for an unknown syntax; it matches no case in convertToBaseSyntax and so
   * lands in its default branch.
   */
  private static int getASN1Type(String baseSyntax) {
    Integer asn1 = (Integer) asn1Map.get(baseSyntax);
    if (asn1 != null)
      return asn1.intValue();
    return -127;
  }

  /**
   * Converters are registered under the node name without its last dotted component, so a node
   * named "a.b.c" uses the rule for "a.b". A name with no dot is used whole, and a null node gives
   * no converter.
   */
  private ValueConverter getValueConverter(String eqId, DictionaryEntry node) {

    ValueConverter retvalue = null;
    String name = null;
    if (node != null)
      name = node.getName();
    if (name != null) {

      /* Strip the last component of the name */
      int idx = name.lastIndexOf('.');
      if (idx > -1)
        name = name.substring(0, idx);
      retvalue = (ValueConverter) rules.get(name);
    }

    return retvalue;
  }

  private ValueConverter getValueConverter(String eqId, OID oid) {

    DictionaryEntry node = mibs.lookupOID(eqId, OID_toString(oid.getValue()));
    return getValueConverter(eqId, node);
  }

  private ValueConverter getValueConverter(String eqId, String oid) {

    DictionaryEntry node = mibs.lookupNode(eqId, oid);
    return getValueConverter(eqId, node);
  }

}
