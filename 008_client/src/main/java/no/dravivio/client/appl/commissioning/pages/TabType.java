/*
 * Fixed tab category names, plus a method that returns a tab type string for a given component
 * string.
 */
package no.dravivio.client.appl.commissioning.pages;

public interface TabType {
  public static final String TRIBUTARY = "Tributary";
  public static final String AGGREGATE = "Aggregate";
  public static final String MISCELLANEOUS = "Miscellaneous";
  public static final String FAN = "Fan";

  String getTabType(String component);
}
