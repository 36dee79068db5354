/*
 * Each instance is bound to one line weight and applies it to the selected objects, or to the
 * working set when nothing is selected, then stores it as the map's default line thickness, all in
 * one undo edit. The static setLineWeight is also called from LineColorAction.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxElement;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapGroup;
import no.dravivio.common.val.AxxInteger;

/**
 * Sets the line weight
 *
 */
public class LineWeightAction extends AxxAction
{
	private int weight;

	public LineWeightAction(ApplicationContext appContext, int weight)
	{
		// The weight appears in name, icon path and tooltip, so weight 2 gives LineWeightAction2,
		// draw/LineWeight2.gif and "Set the line weight to 2".
		super("LineWeightAction" + weight, "", "draw/LineWeight" + weight + ".gif",
			"Set the line weight to " + weight, null, 'N');
		this.weight = weight;
		this.appContext = appContext;
	}

    public AxxResult execute(AxxParam params)
	{
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();

		map.startUndoEdit("line weight");

		if(objects.length == 0)
			objects = map.getWorkingSet();

		setLineWeight(objects, weight);
		map.setDefaultLineThickness(weight);
		map.finishUndoEdit();

        return OK;
	}

	/**
	 * Static so it can run without an action instance; it sets the thickness on LxElement and
	 * MapGroup entries, ignores other objects, and does nothing for an empty array.
	 */
	public static void setLineWeight(Object[] objects, int weight)
	{
		for(int i = 0; i < objects.length; i++)
		{
			if(objects[i] instanceof LxElement)
			{
				LxElement element = (LxElement)objects[i];
				element.setLineThickness(weight);
			}
			else if(objects[i] instanceof MapGroup)
			{
				MapGroup group = (MapGroup)objects[i];
				group.setLineThickness(weight);
			}
		}
	}


	/**
	 * An optional parameter to this action is the weight
	 */
	public static class OpenParam extends AxxParam
	{
		public AxxInteger weight =
			AxxInteger.create(0L, null, "Line weight");
	}
}
