/*
 * Opens the map properties dialog itself rather than through the command manager; the static
 * showMapProperties is shared with NewMapAction.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.appl.mapdesigner.MapProperties;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Show the map properties dialog directly,
 * do not use the command manager
 *
 */
public class MapPropertiesAction extends AxxAction
{
	public MapPropertiesAction()
	{
		super("MapProperties", "Map Properties...",
			"Edit the properties of this map", 'p');
	}

	public AxxResult execute(AxxParam params)
	{
		showMapProperties("Map Properties", false, appContext);
		return AxxResult.OK;
	}

	/**
	 * Builds a new MapProperties dialog on every call and passes the title and clear flag to show;
	 * execute passes false, while NewMapAction passes true.
	 */
	public static void showMapProperties(String title, boolean clear,
		ApplicationContext appContext)
	{
		MapProperties dlg = new MapProperties(title, appContext);
		dlg.show(title, clear);
	}
}
