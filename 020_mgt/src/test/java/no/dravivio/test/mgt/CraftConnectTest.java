package no.dravivio.test.mgt;

/**
 * A test written on AbstractCraftTest connects through the profile JUnitCraft to the NE of the
 * inventory file and reads it through the management server.
 */
public class CraftConnectTest extends StandInNeCraftTest {

    public CraftConnectTest(String name) {
        super(name);
    }

    public void testConnectsToTheNeOfTheInventory() throws Exception {
        assertEquals("no.dravivio.im.AXXEDGE.AXXEDGE648", getEqRoot().getClassname());
        assertEquals(getNetworkResource("AXXEDGE").getRid(), getRID());
        assertEquals("AXXEDGE", getManagementServer().getEquipmentType(getRID()));
        // sysLocation.0 of the NE's values
        assertEquals("Lab rack 3", getManagementServer().getAttribute(getEqRoot(), "Location"));
    }
}
