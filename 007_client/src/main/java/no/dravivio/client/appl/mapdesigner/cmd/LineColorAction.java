/*
 * Applies the color from the line color selector to the selected objects, or to the working set
 * when nothing is selected, and stores that color as the map style, default line color and
 * foreground. All changes run inside one undo edit, which is opened before the target set is
 * chosen.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxElement;

import java.awt.Color;

import no.dravivio.client.gui.AxxColorSelector;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapGroup;
import no.dravivio.client.gui.map.MapStyle;

/**
 * Sets the line color
 *
 */
public class LineColorAction extends AxxAction
{
	public LineColorAction()
	{
		super("LineColor", "Line color", "draw/LineColor.gif",
			"Set the line color", null, 'F');
	}

	public AxxResult execute(AxxParam param)
	{
        AxxMap map = (AxxMap)appContext.get("Map");
        MapStyle style = map.getStyle();
        AxxColorSelector colorSelector = (AxxColorSelector)appContext.get("lineColor");
        Color color = colorSelector.getColor();
        Object[] objects = map.getSelectedObjects();

        map.startUndoEdit("line color");

        if(objects.length == 0)
		{
            // Nothing selected, use the working set instead
            objects = map.getWorkingSet();
        }

        if(color.getAlpha() == 0)
		{
			// If transparent color selector is used,
			// clear the line thickness as well
			LineWeightAction.setLineWeight(objects, 0);
		}

        setLineColor(objects, color);
        // These three calls make the color the default for shapes drawn afterwards, and they run
        // even when there are no targets at all.
        style.setLineColor(color);
        map.setDefaultLineColor(color);
        map.setForeground(color);

        map.finishUndoEdit();
        return OK;
	}

	/**
	 * Elements get the color directly and MapGroups through their own setLineColor; any other
	 * object type is skipped without notice, and an empty array does nothing.
	 */
	private void setLineColor(Object[] objects, Color c)
	{
		for(int i = 0; i < objects.length; i++)
		{
			if(objects[i] instanceof LxElement)
			{
				LxElement element = (LxElement)objects[i];
				element.setLineColor(c);

				// The default thickness comes from the element's own graph, which must be an
				// AxxMap or the cast throws ClassCastException.
				if(element.getLineThickness() == 0)
				{
					// If the line thickness is 0,
					// set it to the default line thickness
					element.setLineThickness(
						((AxxMap)element.getGraph()).getDefaultLineThickness());
				}
			}
			else if(objects[i] instanceof MapGroup)
			{
				MapGroup group = (MapGroup)objects[i];
				group.setLineColor(c);
			}
		}
	}
}
