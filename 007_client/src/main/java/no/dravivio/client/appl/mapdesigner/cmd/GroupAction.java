/*
 * Groups the unlocked selected components of the map into one new MapGroup inside a single undo
 * edit, leaving links out of the group and selecting the new group afterwards.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxAbstractGeneralPath;
import com.loox.jloox.LxAbstractGroup;
import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapGroup;

/**
 * Groups the selected objects
 *
 */
public class GroupAction extends AxxAction
{
	public GroupAction()
	{
		super("Group", "Group", "Group.gif",
			"Groups the selected objects", "control shift G", 'G');
	}

	public AxxResult execute(AxxParam params)
	{
		AxxMap map = (AxxMap)appContext.get("Map");
		LxComponent[] objects = map.getUnlockedSelectedObjects();

		// Grouping needs at least two objects, except that a single general path may be grouped
		// alone; with nothing selected or one other shape, nothing changes and OK is still
		// returned.
		if(objects.length > 1 || (objects.length == 1 && objects[0] instanceof LxAbstractGeneralPath))
		{
			map.startUndoEdit("grouping");
			// The static LxAbstractGroup flag stays true only while the group is built and added
			// to the map, and is reset before the undo edit closes.
			LxAbstractGroup.isGrouping = true;
			MapGroup group = new MapGroup();

			for(int i = 0; i < objects.length; i++)
			{
				// Links are not added, so selecting a rectangle, a link and a circle gives a group
				// holding the rectangle and the circle.
				if(!(objects[i] instanceof LxAbstractLink))
					group.add(objects[i]);
			}

			map.add(group);
			group.setSelected(true);
			LxAbstractGroup.isGrouping = false;
			map.finishUndoEdit();
		}

		return AxxResult.OK;
	}
}
