/*
 * Models a broadcast cross connection: an A endpoint, an optional Protection endpoint, and a list
 * of BroadcastLeg entries stored under "Legs".
 */
package no.dravivio.im.common.xc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.dravivio.im.common.SPContainerId;
import no.dravivio.mgt.AttributeList;

public class BroadcastXc extends CrossConnection {

  public BroadcastXc(AttributeList list) {
    super(list);
  }

  public BroadcastXc() {
  }

  public SPContainerId getP() {
    return (SPContainerId) getValue("Protection");
  }

  public List<BroadcastLeg> getLegs() {
    // Returns an immutable empty list when no legs exist, so callers must use addLeg rather than
    // adding to the result.
    List<BroadcastLeg> legs = (List)getValue("Legs");
    if (legs == null) {
      legs = Collections.emptyList();
    }
    return legs;
  }

  public void addLeg(BroadcastLeg leg) {
    List<BroadcastLeg> legs = (List)getValue("Legs");
    // On the first addLeg the list is created and stored, so later calls and getLegs see the same
    // list.
    if (legs == null) {
      legs = new ArrayList<BroadcastLeg>();
      set("Legs", legs);
    }
    legs.add(leg);
  }

  public boolean isProtected() {
    SPContainerId p = getP();
    return (p != null && p.getPort().intValue() != 0);
  }

  public Set getCtps() {
    // The cached endpoint set is always empty for a broadcast connection.
    if (ctps == null) {
      Set ctps = new HashSet();
      this.ctps = Collections.unmodifiableSet(ctps);
    }
    return this.ctps;
  }

  public String getRoleFor(SPContainerId ctp) {
    return null;
  }

  public SPContainerId getCtpForRole(String role) {
    return null;
  }

}
