/*
 * Binds PMConfig to the name "PMConfig" in a window application context that registers the save,
 * close, refresh, clipboard, add, delete and selection actions the window offers.
 */
package no.dravivio.client.appl.pm;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

public class PMConfigApplicationContext extends CommonWindowApplicationContext {


	/**
	 * Creates this application context
	 */
	public PMConfigApplicationContext() {
		super("PMConfig", PMConfig.class);
	}

	public static String[] ACTIONS =
		{
			"Save",
			"Close",
			"Refresh",
			"Copy",
			"Paste",
			"Add",
			"Delete",
			"SelectAll",
			"InvertSelection",
			"ClearSelection",
			"CellSelection",
		};

	public void initialize() {
		addActions(ACTIONS);
	}

}
