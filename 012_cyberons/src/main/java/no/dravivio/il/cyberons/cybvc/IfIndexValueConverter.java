package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.Integer32;
import com.normevan.snmp.OID;
import com.normevan.snmp.UnsignedInteger32;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.IfIndex;

/**
 * An interface index as an IfIndex. The index comes as an INTEGER, or as an OID pointing at an
 * instance of the interface table, whose last sub-identifier is the index.
 */
public class IfIndexValueConverter implements ValueConverter {

  /**
   * @return the IfIndex, or null for a value of another type
   */
  public Object convertToJava(String eqId, Object value)
  {
    int index;
    if (value instanceof Integer32) {
      index = ((Integer32) value).getValue();
    } else if (value instanceof UnsignedInteger32) {
      index = (int) ((UnsignedInteger32) value).getValue();
    } else if (value instanceof OID && ((OID) value).length() > 0) {
      OID oid = (OID) value;
      index = oid.getAt(oid.length() - 1);
    } else {
      return null;
    }
    IfIndex ifIndex = new IfIndex();
    ifIndex.setIfIndex(index);
    return ifIndex;
  }

  /**
   * Accepts an IfIndex or a number.
   */
  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    if (value instanceof IfIndex) {
      return new Integer32(((IfIndex) value).getIfIndex());
    }
    return new Integer32(Integer.parseInt(value.toString()));
  }
}
