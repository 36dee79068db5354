/*
 * Names the three possible directions, with undefined as one of them.
 */
package no.dravivio.im.common.xc;

import no.dravivio.common.JEnum;

public class Direction extends JEnum {

  public static final Direction UNDEFINED  = new Direction("Undefined");
  public static final Direction UPSTREAM   = new Direction("Upstream");
  public static final Direction DOWNSTREAM = new Direction("Downstream");

  /**
   * Package-private, so no values can be created outside this package.
   */
  Direction(String name) {
    super(name);
  }
}
