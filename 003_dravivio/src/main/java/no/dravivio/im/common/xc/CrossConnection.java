/*
 * Serves as the base for cross-connection kinds, giving typed getters over named entries of an
 * AttributeList. Subclasses define their endpoint set and how role names map to endpoints.
 */
package no.dravivio.im.common.xc;

import java.util.Set;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public abstract class CrossConnection extends AttributeList {

  /**
   * Cache of the endpoint set, filled lazily by subclasses' getCtps.
   */
  protected Set ctps = null;

  public CrossConnection(AttributeList list) {
    super(list);
  }

  public CrossConnection() {
  }

  public SPContainerId getA() {
    return (SPContainerId) getValue("A");
  }

  public MOID getId() {
    return (MOID) getValue("Id");
  }

  public void setId(MOID id) {
    set("Id", id);
  }

  public abstract Set getCtps();

  public AxxEnum getLayer() {
    return (AxxEnum) getValue("Layer");
  }

  public String getDescription() {
    return (String) getValue("Description");
  }

  public abstract String getRoleFor(SPContainerId ctp);

  public abstract SPContainerId getCtpForRole(String role);
}
