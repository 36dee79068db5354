/*
 * Action context for the Viewer window: the default constructor registers it as "Viewer" with the
 * Viewer class, and initialize adds the Open, Back and Forward actions.
 */
package no.dravivio.client.appl.viewer;

import no.dravivio.client.appl.viewer.cmd.OpenAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;
import no.dravivio.client.gui.template.cmd.BackAction;
import no.dravivio.client.gui.template.cmd.ForwardAction;

public class ViewerApplicationContext extends CommonWindowApplicationContext {

	/**
	 * Passed by Viewer.initUI to the inherited initUI.
	 */
	public static final String[] ACTIONS = {"Favorites"};

	public ViewerApplicationContext() {
		super("Viewer", Viewer.class);
	}

	public ViewerApplicationContext(String id, Class cls) {
		super(id, cls);
	}

	public void initialize() {
		add(new OpenAction());
		add(new BackAction());
		add(new ForwardAction());
	}
}
