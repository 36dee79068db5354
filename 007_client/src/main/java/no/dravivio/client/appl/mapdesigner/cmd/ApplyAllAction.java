/*
 * Command that copies the map's current graphic attributes onto every selected object within one
 * undo edit. Elements and groups take them through applyAttributesToSelection, and rectangles also
 * take the corner style read once from the map's style.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxAbstractGroup;
import com.loox.jloox.LxElement;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapRectangle;

/**
 * Apply all attributes command.
 */
public class ApplyAllAction extends AxxAction {

	public ApplyAllAction(){
		super("ApplyAll", "Apply All", "MagicWand.gif", "Applies all graphic attributes to selected objects", null, 'w');
	}
	
	public AxxResult execute(AxxParam p){
        AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();
		
		double cornerStyle = map.getStyle().getCornerStyle(); //get one single radius

		map.startUndoEdit("apply all");

		// getSelectedObjects must return an array here; an empty one still opens and closes an
		// undo edit.
		for (int i=0; i < objects.length; i++){
			if (objects[i] instanceof LxElement){
				((LxElement)objects[i]).applyAttributesToSelection(map);
			}
			else if (objects[i] instanceof LxAbstractGroup) {
				((LxAbstractGroup)objects[i]).applyAttributesToSelection(map);
			}
			// Checked apart from the branch above, so a MapRectangle also gets whichever attribute
			// branch its type matches.
			if (objects[i] instanceof MapRectangle)
				((MapRectangle)objects[i]).setCornerStyle(cornerStyle);
		}
		
		map.finishUndoEdit();
		return AxxResult.OK;
	}
}
