/*
 * Represents one leg of a broadcast connection, an A to B pair with a Type. The role and
 * endpoint-set methods return null rather than answering.
 */
package no.dravivio.im.common.xc;

import java.util.Set;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPContainerId;

public class BroadcastLeg extends CrossConnection {

  public BroadcastLeg() {}

  /**
   * Only A and B are set; Type stays unset.
   */
  public BroadcastLeg(SPContainerId a, SPContainerId b) {
    set("A", a);
    set("B", b);
  }

  public SPContainerId getA() {
    return (SPContainerId) getValue("A");
  }

  public SPContainerId getB() {
    return (SPContainerId) getValue("B");
  }

  public AxxEnum getType() {
    return (AxxEnum) getValue("Type");
  }

  public SPContainerId getCtpForRole(String role) {
    return null;
  }

  public Set getCtps() {
    return null;
  }

  public String getRoleFor(SPContainerId ctp) {
    return null;
  }
}
