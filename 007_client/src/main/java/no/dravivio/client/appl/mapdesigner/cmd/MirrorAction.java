/*
 * Flips the selected objects vertically by asking the AxxMap in the application context to mirror
 * its selection; unlike several other actions here, it opens no undo edit itself.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Flip selected objects vertically
 *
 */
public class MirrorAction extends AxxAction
{
	public MirrorAction()
	{
		super("FlipVertically", "Flip Vertically", "Mirror.gif",
			"Flips the selected objects vertically", "control J", 'V');
	}

	public AxxResult execute(AxxParam params)
	{
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		map.mirrorSelection();
		return OK;
	}
}
