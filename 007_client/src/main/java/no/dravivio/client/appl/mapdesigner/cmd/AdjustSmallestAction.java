/*
 * Command that makes every selected shape as tall as the shortest one. It scans the selection for
 * the minimum height, then sets that height on each shape inside one undo edit; a null selection
 * does nothing.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Adjust shapes, height smallest shape
 */
public class AdjustSmallestAction extends AxxAction {
	
	public AdjustSmallestAction(){
		super("AdjustSmallest", "Adjust Smallest", null, "Sets the height of all selected shapes equal to the smallest shape", null, 'S');
	}
	
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();
		
		//
		// Magic Wand for shapes, "adjust (set to the same)" selected items...
		//
	
		//
		// height
		//
		double loHeight = 999999;
		if (objects != null){
			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				double ch = current.getHeight();
				// Example: heights 40, 25 and 60 leave loHeight at 25, so all three become 25
				// high.
				if (ch < loHeight)
					loHeight = ch;
			}
	
			// One undo edit wraps every setHeight, so a single undo restores all heights.
			map.startUndoEdit("adjust smallest");

			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				current.setHeight(loHeight);
			}
	
			map.finishUndoEdit();
		}
		return null;
	}
}
