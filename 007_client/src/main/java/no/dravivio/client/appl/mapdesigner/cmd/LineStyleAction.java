/*
 * Each instance is bound to one dash style number and, when executed, applies it to the selected
 * objects or, with no selection, to the working set. It then makes the matching predefined dashes
 * the map default, all inside one undo edit.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.Lx;
import com.loox.jloox.LxElement;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapGroup;
import no.dravivio.common.val.AxxInteger;

/**
 * Sets the line style
 *
 */
public class LineStyleAction extends AxxAction
{
	/**
	 * Used as an index into the styles table in execute, so it must be 0 to 6 or that lookup
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int style;
	private ApplicationContext appContext;

	public LineStyleAction(ApplicationContext appContext, int style)
	{
		// The style number is part of both the action name and the icon path, so style 3 gives
		// LineStyle3 and draw/LineStyle3.gif.
		super("LineStyle" + style, "", "draw/LineStyle" + style + ".gif",
			"Set the line style", null, ' ');
		this.style = style;
		this.appContext = appContext;
	}

    public AxxResult execute(AxxParam params)
	{
		// Maps the style number to a dash number; every entry equals its index, so style 4 gives
		// dashes 4.
		int[] styles = new int[]{
			0, 1, 2, 3,
			4, 5, 6
		};

		int dashes = styles[style];

		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();

		map.startUndoEdit("line style");

		if(objects.length == 0)
		{
			objects = map.getWorkingSet();
		}

		setLineStyle(objects, dashes);
		// The map default takes the predefined dash pattern for the same number, so shapes drawn
		// later match the ones just changed.
		map.setDefaultDashes(Lx.getPredefinedDashes(dashes));

		map.finishUndoEdit();
        return null;
	}

	/**
	 * LxElement and MapGroup entries get the dash number; any other object is skipped.
	 */
	private void setLineStyle(Object[] objects, int dashes)
	{
		for(int i = 0; i < objects.length; i++)
		{
			if(objects[i] instanceof LxElement)
				((LxElement)objects[i]).setLineDashes(dashes);
			else if(objects[i] instanceof MapGroup)
				((MapGroup)objects[i]).setLineDashes(dashes);
		}
	}

	/**
	 * An optional parameter to this action is the style, 0-6
	 */
	public static class LineStyleParam extends AxxParam
	{
		public AxxInteger style =
			AxxInteger.create(0L, null, "Line style");
	}
}
