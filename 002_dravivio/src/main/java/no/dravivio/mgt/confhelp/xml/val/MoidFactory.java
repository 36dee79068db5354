/*
 * Builds MOID values from text through MOID.createMOID and writes them back with toString.
 * forClasses supplies the MOID class name as the lookup key.
 */
package no.dravivio.mgt.confhelp.xml.val;

import no.dravivio.mgt.MOID;

public class MoidFactory implements IValueFactory {
  public Object createObject(String stringForm) {
    MOID rc = null;
    rc = MOID.createMOID(stringForm);
    return rc;
  }

  public String forClasses() {
    return MOID.class.getName();
  }

  public String asString(Object val) {
    return val.toString();
  }
}
