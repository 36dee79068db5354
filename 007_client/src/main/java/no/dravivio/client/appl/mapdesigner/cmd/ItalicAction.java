/*
 * Toggle action whose execute hands the work to the MapDesigner found in the application context
 * by calling its no-argument setFont, so the italic state is applied there rather than here.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.appl.mapdesigner.MapDesigner;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.AxxToggleAction;

/**
 * Set the font style of the selected text to italic
 *
 */
public class ItalicAction extends AxxToggleAction
{
	public ItalicAction()
	{
		super("Italic", "Italic", "Italic.gif",
			"Makes the selected text objects italic", null, 'I');
	}

	public AxxResult execute(AxxParam params)
	{
		MapDesigner app = (MapDesigner)appContext.get(MapDesigner.class);
		app.setFont();
		return OK;
	}
}
