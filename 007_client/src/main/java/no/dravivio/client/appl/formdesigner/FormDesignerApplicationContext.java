/*
 * Sets up the form designer's application context. The constructor ties it to the `FormDesigner`
 * window class. `initialize` registers the standard file, edit and clipboard actions named in
 * `ACTIONS`, plus the two look-and-feel actions.
 */
package no.dravivio.client.appl.formdesigner;

import no.dravivio.client.appl.formdesigner.cmd.SetDialogLookAndFeelAction;
import no.dravivio.client.appl.formdesigner.cmd.SetFormLookAndFeelAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Form designer application context.
 */
public class FormDesignerApplicationContext extends CommonWindowApplicationContext {

	/**
	 * `FormDesigner.initUI` passes this same list to the inherited UI setup.
	 */
	public static final String[] ACTIONS = new String[] {
		"New", "Open", "Save", "SaveAs", "Revert", "Recent", "Close",  // file op's
		"Undo", "Redo",												   // edit op's
		"Copy", "Cut", "Paste",										   // clipboard op's
	};

	/**
	 * Constructor.
	 */
	public FormDesignerApplicationContext() {
		super("FormDesigner", FormDesigner.class);
	}


	/**
	 * Initialize application context.
	 */
	public void initialize() {
		addActions(ACTIONS);

		add(new SetFormLookAndFeelAction());
		add(new SetDialogLookAndFeelAction());
	}

}
