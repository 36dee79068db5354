/*
 * Lists the possible directionalities of a connection: undefined, unidirectional and
 * bidirectional.
 */
package no.dravivio.im.common.xc;

import no.dravivio.common.JEnum;

public class Directionality extends JEnum {
  public static final Directionality UNDEFINED = new Directionality("Undefined");
  public static final Directionality UNIDIR    = new Directionality("Unidirectional");
  public static final Directionality BIDIR     = new Directionality("Bidirectional");

  /**
   * Package-private, so the three constants are the only values created outside this package.
   */
  Directionality(String name) {
    super(name);
  }
}
