/*
 * Base test case that connects to one piece of equipment before each test and removes it again
 * afterwards. Subclasses name the equipment type. setUp resolves that type to connection details,
 * first through the database lookup and then through the inventory XML file, and passes them to
 * the AXXCraft MBean's connect. The MOID that connect returns is kept for getEqRoot and getRID.
 * tearDown reads that MOID to remove the equipment, so both getters depend on setUp having
 * connected first.
 */
package no.dravivio.test.mgt;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.im.AXXCraftMBean;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.security.AxxLoginException;

public abstract class AbstractCraftTest extends MediatorTestCase {
  static {
    // Runs once when the class is loaded, so the pool exists before any test instance is built.
    AxxThreadPoolFactory.create("GlobalThreadPool", 20);
  }
  
  public abstract String getEquipmentType();
  
  /**
   * Stays null until connect succeeds, and getRID throws NullPointerException if called before
   * then.
   */
  private MOID eqMoid = null;
  /**
   * Relative path, resolved against the JVM's working directory when the loader opens it as a
   * File.
   */
  private static final String INVENTORY_FILE = "../res/config/JUnitInventory.xml";

  public AbstractCraftTest(String name) {
    super(name);

  }

  protected void setUp() throws Exception {
    super.setUp();
    String eqType = getEquipmentType();
    NetworkResource neRes = getNetworkResource(eqType);
    connect(neRes);
  }

  public MOID getEqRoot() {
    return eqMoid;
  }

  public RID getRID() {
    return eqMoid.getResourceId();
  }

  protected NetworkResource getNetworkResource(String eqType) {
    NetworkResource neRes = getRDBMSNetworkResource(eqType);
    if (neRes == null) {
      InventoryFileLoader loader = new InventoryFileLoader(INVENTORY_FILE);
      neRes = loader.getNetworkResource(eqType);
    }
    // Reached when neither source knows the type, so a misconfigured type fails setUp instead of
    // failing later with a null.
    if (neRes == null) {
      throw new EnvironmentException("Could not find inventory config for equipment type:" + eqType);
    }
    return neRes;
  }

  /**
   * Database lookup of network resources; no database inventory is used,
   * so this always returns null and the inventory file is read instead.
   */
  private NetworkResource getRDBMSNetworkResource(String eqType) {
    return null;
  }

  protected void connect(NetworkResource neRes) throws ClassNotFoundException, AxxLoginException {
    AXXCraftMBean rootBean =
            (AXXCraftMBean) BSUtil.getInstance().getMBeanProxy("no.dravivio.im.AXXCraft");
    String usr = neRes.getUserName();
    String pwd = neRes.getPassWord();
    String rid = neRes.getRid().toString();
    eqMoid = rootBean.connect(usr, pwd, rid);
  }

  protected void tearDown() throws Exception {
    // Runs before the superclass teardown, while the equipment's RID from setUp is still held.
    disconnect();
    super.tearDown();
  }

  protected void disconnect() throws ClassNotFoundException {
    AXXCraftMBean rootBean =
            (AXXCraftMBean) BSUtil.getInstance().getMBeanProxy("no.dravivio.im.AXXCraft");
    RID rid = getRID();
    rootBean.removeEquipment(rid);
  }

  public String getApplicationName() {
    // Supplies the name that ServiceTestCase needs to start services; without this override,
    // construction would fail.
    return "JUnitCraft";
  }

  protected void print(AxxIterator it) {
    while (it.hasNext()) {
      // Reads results in batches of up to three. AttributeList entries print in column form
      // followed by a blank line, and all other values print through toString.
      Object[] o = it.next_n(3);
      for (int i = 0; i < o.length; i++) {
        Object val = o[i];
        if (val instanceof AttributeList) {
          AttributeList l = (AttributeList) val;
          System.out.println(l.toColumnString() + "\n");
        } else {
          System.out.println(val.toString());
        }
      }
    }
    it.close();
  }

}
