/*
 * Starts a new document by first letting the desktop window ask to save changes, then opening the
 * map properties dialog titled "New Document" with its clear flag set.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.appl.mapdesigner.MapDesigner;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Create a new empty map
 *
 */
public class NewMapAction extends AxxAction
{
	public NewMapAction()
	{
		super("New", "New", "New.gif",
			"Creates a new document", "control N", 'N');
	}

	public AxxResult execute(AxxParam params)
	{
		MapDesigner mapDesigner = (MapDesigner)appContext.getDesktopWindow();

        // When askSaveChanges returns false the dialog is not shown, and OK is returned either
        // way.
        if(mapDesigner.askSaveChanges())
			MapPropertiesAction.showMapProperties("New Document", true, appContext);

        return AxxResult.OK;
	}
}
