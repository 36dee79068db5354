/*
 * Models a point-to-point cross connection stored as an attribute list with A, B and an optional
 * Protection endpoint. Role names and endpoints map both ways, and the endpoint set is built once
 * and cached.
 */
package no.dravivio.im.common.xc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.mgt.AttributeList;

public class BasicXc extends CrossConnection {

  public BasicXc(AttributeList list) {
    super(list);
  }

  public BasicXc() {
  }

  public SPContainerId getB() {
    return (SPContainerId) getValue("B");
  }

  public SPContainerId getP() {
    return (SPContainerId) getValue("Protection");
  }

  public boolean isProtected() {
    SPContainerId p = getP();
    // Counts as protected only when a Protection endpoint exists and its port is nonzero.
    return (p != null && p.getPort().intValue() != 0);
  }

  public SPContainerId getProtectedCtp() {
    SPContainerId protCtp;
    AxxEnum protTp = (AxxEnum) getValue("ProtectedTp");
    // ProtectedTp value 2 selects A and 3 selects B; any other value means no protected endpoint.
    // The attribute must be present.
    switch (protTp.value()) {
      case 2: protCtp = getA(); break;
      case 3: protCtp = getB(); break;
      default: protCtp = null;
    }
    return protCtp;
  }

  public AxxEnum getDirectionality() {
    return (AxxEnum) getValue("Direction");
  }

  public boolean isBidirectional() {
    // Direction value 2 counts as bidirectional; the attribute must be present.
    return getDirectionality().value() == 2;
  }

  public Set getCtps() {
    // Built on first call and then reused, so later changes to A, B or Protection are not
    // reflected. The returned set cannot be modified.
    if (ctps == null) {
      Set ctps = new HashSet();
      ctps.add(getA());
      ctps.add(getB());
      if (isProtected()) ctps.add(getP());
      this.ctps = Collections.unmodifiableSet(ctps);
    }
    return this.ctps;
  }

  public String getRoleFor(SPContainerId ctp) {
    // Checked in order A, B, Protection, so an endpoint equal to both A and B reports "A".
    if (ctp.equals(getA())) return "A";
    if (ctp.equals(getB())) return "B";
    if (ctp.equals(getP())) return "Protection";
    throw new IllegalArgumentException("CTP not associated with cross connection: " + ctp);
  }

  public SPContainerId getCtpForRole(String role) {
    if (role.equals("A"))            return getA();
    else if (role.equals("B"))       return getB();
    else if (role.equals("Protection")) return getP();
    else throw new IllegalArgumentException("Unknown ctp role " + role);
  }

}
