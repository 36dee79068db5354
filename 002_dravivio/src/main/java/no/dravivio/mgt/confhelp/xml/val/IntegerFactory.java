/*
 * Parses text with Integer.decode, so "0x10" gives 16 and "010" gives 8, and writes values back
 * with toString.
 */
package no.dravivio.mgt.confhelp.xml.val;

public class IntegerFactory implements IValueFactory {
  public Object createObject(String stringForm) {
    Integer rc = null;
    rc = Integer.decode(stringForm);
    return rc;
  }

  public String forClasses() {
    return Integer.class.getName();
  }

  public String asString(Object val) {
    return val.toString();
  }
}
