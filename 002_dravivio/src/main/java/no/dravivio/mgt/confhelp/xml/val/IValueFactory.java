/*
 * Converts attribute values between text and objects of the class that forClasses names.
 */
package no.dravivio.mgt.confhelp.xml.val;

public interface IValueFactory {
  public Object createObject(String stringForm);
  public String forClasses();
  public String asString(Object val);
}
