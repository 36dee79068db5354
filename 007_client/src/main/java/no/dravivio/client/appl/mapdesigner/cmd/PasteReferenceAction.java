/*
 * Creates, for each unlocked selected component, an LxReference placed 20 units right and down
 * from it, and leaves only the new references selected; all of them are created in one undo edit.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxComponent;
import com.loox.jloox.LxReference;

import java.awt.geom.Point2D;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Paste a reference to the selected objects
 *
 */
public class PasteReferenceAction extends AxxAction
{
	public PasteReferenceAction()
	{
		super("PasteLink", "Paste Link", "PasteReference.gif",
			"Pastes a link of the selected object", null, 'r');
	}

	public AxxResult execute(AxxParam params)
	{
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		LxComponent[] objects = map.getUnlockedSelectedObjects();

		// Clearing the selection before the loop means only the new references end up selected;
		// the component array was read beforehand, so it still holds the originals.
		map.unselectAll();
		map.startUndoEdit("paste link");

		for(int i = 0; i < objects.length; i++)
		{
			Point2D pos = objects[i].getLocation();
			LxReference ref = new LxReference(map, objects[i]);
			// A component at (100, 50) gets its reference at (120, 70).
			ref.setLocation(pos.getX() + 20, pos.getY() + 20);
			ref.setSelected(true);
		}

		map.finishUndoEdit();
		return AxxResult.OK;
	}
}
