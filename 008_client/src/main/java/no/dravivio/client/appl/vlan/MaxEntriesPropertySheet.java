package no.dravivio.client.appl.vlan;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.PropertySheet;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

/**
 * This class represents property page Maximum entries.
 */
public class MaxEntriesPropertySheet extends PropertySheet implements VlanTranslationConstants {

	private MaxEntriesPage page = new MaxEntriesPage();

	private MOID ne;

	/**
	 * Creates a new <code>MaxEntriesPropertySheet</code>.
	 * 
	 * @param parent The parent.
	 * @param ne The NE.
	 */
	public MaxEntriesPropertySheet(DesktopWindow parent, MOID ne) {
		// Values are loaded once, at construction, from the element given here.
		super("$Vlan.VLAN_GVRP_ENTRIES", parent, true);
		this.ne = ne;
		setIcon(ResourceService.getInstance().getImage("large/Properties.gif"));
		setText("$Vlan.THIS_DIALOG_LETS_YOU_ADJUST");
		add("$Vlan.MAXIMUM_ENTRIES", page);
		page.updateGUI(ne);
		// With Apply hidden, values reach the bridge only through apply(). The page's result is
		// ignored there.
		getApplyButton().setVisible(false);
	}

	/**
	 * Saves changes in the GUI to the NE.
	 */
	@Override
	public boolean apply() {
		page.apply(ne);
		return super.apply();
	}
}
