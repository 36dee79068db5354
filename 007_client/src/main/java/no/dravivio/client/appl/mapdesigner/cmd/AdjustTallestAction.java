package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Adjust shapes command, set height to the height of the tallest shape
 */
public class AdjustTallestAction extends AxxAction {
	
	public AdjustTallestAction(){
		super("AdjustTallest", "Adjust Tallest", null, "Sets the height of all selected shapes equal to the tallest shape", null, 'T');
	}
	
	/**
	 * A null selection changes nothing. Every selected object must be an LxComponent. For heights
	 * 40, 25 and 60, all become 60.
	 */
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();
		//
		// Magic Wand for shapes, "adjust (set to the same)" selected items...
		//
	
		//
		// height
		//
		double hiHeight = 0;
		// The search starts at 0, so if no height is above 0 every shape is set to 0.
		if (objects != null){
			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				double ch = current.getHeight();
				if (ch > hiHeight)
					hiHeight = ch;
			}
	
			map.startUndoEdit("adjust tallest");

			for (int i=0; i < objects.length; i++){
				LxComponent current = (LxComponent)objects[i];
				current.setHeight(hiHeight);
			}
	
			map.finishUndoEdit();
		}
		return null;
	}
}
