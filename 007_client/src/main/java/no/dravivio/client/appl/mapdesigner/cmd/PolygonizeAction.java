/*
 * Converts selected circles and rectangles into polygons by firing each shape's own polygonize
 * action with that shape as event source, inside one undo edit; other selected objects are left as
 * they are.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxAbstractCircle;
import com.loox.jloox.LxAbstractRectangle;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Converts selected rectangles and circles into polygons.
 *
 */
public class PolygonizeAction extends AxxAction
{
	public PolygonizeAction()
	{
		super("Polygonize", "Polygonize",
			"Transforms selected rectangles and circles into polygons", 'P');
	}

	public AxxResult execute(AxxParam params)
	{
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();
		// Holds only the most recently looked-up action; it is reassigned for each circle or
		// rectangle.
		Action action = null;

		map.startUndoEdit("polygonization");

		for(int i = 0; i < objects.length; i++)
		{
			if(objects[i] instanceof LxAbstractCircle)
			{
				action = ((LxAbstractCircle)objects[i]).getAction("polygonize-circle");
				// The action is looked up by name on the shape itself, and the event carries the
				// shape as source, id 0 and no command string.
				action.actionPerformed(new ActionEvent(objects[i], 0, null));
			}
			else if(objects[i] instanceof LxAbstractRectangle)
			{
				action = ((LxAbstractRectangle)objects[i]).getAction("polygonize-rectangle");
				action.actionPerformed(new ActionEvent(objects[i], 0, null));
			}
		}

		map.finishUndoEdit();
		return AxxResult.OK;
	}
}
