/*
 * Command that makes every selected shape as narrow as the narrowest one. It finds the smallest
 * width in the selection, then applies it to each shape inside one undo edit; a null selection
 * does nothing.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Adjust shapes, width, thinnest shape
 */
public class AdjustThinnestAction extends AxxAction {

	public AdjustThinnestAction(){
		super("AdjustThinnest", "Adjust Thinnest", null, "Sets the width of all selected shapes equal to the thinnest shape", null, 'N');
	}
	
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();
		
		//
		// Magic Wand for shapes, "adjust (set to the same)" selected items...
		//
	
		//
		// thinnest
		//
	
		double loWidth = 9999999;
		if (objects != null){
			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				double cw = current.getWidth();
				// Example: widths 80, 30 and 50 leave loWidth at 30, so all three become 30 wide.
				if (cw < loWidth)
					loWidth = cw;
			}
	
			map.startUndoEdit("adjust narrowest");
			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				current.setWidth(loWidth);
			}
			map.finishUndoEdit();
		}
		return null;
	}
}
