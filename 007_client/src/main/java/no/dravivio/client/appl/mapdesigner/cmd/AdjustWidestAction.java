/*
 * Command that makes every selected shape as wide as the widest one. It finds the largest width in
 * the selection, then sets it on each shape within one undo edit.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Adjust shapes, set width widest.
 */
public class AdjustWidestAction extends AxxAction {
	
	public AdjustWidestAction(){
		super("AdjustWidest", "Adjust Widest", null, "Sets the width of all selected shapes equal to the widest shape", null, 'W');
	}
	
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();

		double hiWidth = 0;
		if (objects != null){
			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				double cw = current.getWidth();
				// Example: widths 80, 30 and 50 raise hiWidth to 80, so all three become 80 wide;
				// starting at 0 lets any positive width replace it.
				if (cw > hiWidth)
					hiWidth = cw;
			}
	
			map.startUndoEdit("adjust widest");
			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				current.setWidth(hiWidth);
			}
			map.finishUndoEdit();
		}
		return null;
	}
}
