/*
 * Connection details for one piece of equipment: its type, login user and password, and resource
 * id. InventoryFileLoader creates these, and AbstractCraftTest reads them to connect. Fields are
 * set only in the constructor.
 */
package no.dravivio.test.mgt;

import no.dravivio.mgt.RID;

/**
 * Connectivity info to a network element (equipment)
 */
public class NetworkResource {
  private String userName;
  private String passWord;
  private String equipmentType;
  private RID rid;

  public NetworkResource(String equipmentType, String userName, String passWord, RID rid) {
    super();
    this.equipmentType = equipmentType;
    this.userName = userName;
    this.passWord = passWord;
    this.rid = rid;
  }

  public String getEquipmentType() {
    return equipmentType;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassWord() {
    return passWord;
  }

  public RID getRid() {
    return rid;
  }

  public String toString() {
    // The password appears in the output, and rid must be non-null or this throws
    // NullPointerException.
    return "NetworkResource[eqType=" + equipmentType + ",user=" + userName + ",password=" + passWord + ",ip=" + rid.toString() + "]";
  }
}
