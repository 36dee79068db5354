/*
 * Builds the cross-connect client window. initUI registers the actions listed in
 * CrossConnectsApplicationContext, loads the cross-connect panel plugins by name and adds each to
 * the plugin folder with the shared application context. It then registers this client as the
 * active refresh and database handler. Last, it publishes the Ethernet over SDH panel's table in
 * the context so WANPanel can repaint it after a commit.
 */
package no.dravivio.client.appl.xc;

import no.dravivio.client.gui.newxc.AbstractXcClient;
import no.dravivio.client.gui.newxc.IXcPanel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.template.IDbOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;

/**
 * This class is responsible for managing the connection and disconnection
 * of two endpoints.
 */
public class CrossConnects extends AbstractXcClient
	implements XcClientConstants
{

	////-----------------------------------------------------------
	//---                CONSTRUCTORS
	//////-----------------------------------------------------------

	public CrossConnects()
	{
		super ("$XcClient.SEARCH_TITLE", "$XcClient.SEARCH_DESCR", "xc,wanxc");
	}


	//////------------------------------------------------------------
	//---                 PUBLIC METHODS
	////------------------------------------------------------------

    public void initUI()
	{
		initUI (CrossConnectsApplicationContext.ACTIONS);
		setTitle ("$XcClient.TITLE");
		appContext.add ("filename", "nofile");

		PluginContainer ctr = PluginManager.getInstance().getPluginContainer (
			"XcPanel", IXcPanel.class.getName(),
			CrossConnects.class.getName(), 
			"no.dravivio.client.appl.xc");

		// Each name here must match a registered IXcPanel plugin, and the WAN lookup below also
		// fetches one of them by name.
		plugins = ctr.getPlugins (new String[] {
			"Point to Point",
			"Broadcast",
			"Drop & Continue",
			"Add & Drop",
			"DCC over VC12",
			"Ethernet over SDH"
		});

		int num = plugins.size();

		for (int i = 0; i < num; i++)
		{
			IXcPanel panel = (IXcPanel)plugins.get(i);
			addPanel (pluginFolder, panel);
			panel.setApplicationContext (appContext);
		}
		appContext.setActive (IRefreshOperations.class, this);
		appContext.setActive (IDbOperations.class, this);
		getViewMenu (viewMenu);
		// The cast requires the plugin named Ethernet over SDH to be a WANPanel; the table stored
		// under wanTable is the one WANPanel.commit repaints.
		WANPanel wanPanel = (WANPanel)ctr.getPlugin ("Ethernet over SDH");
		AxxTable table = wanPanel.getTable();
		appContext.add ("wanTable", table);
	}
}
