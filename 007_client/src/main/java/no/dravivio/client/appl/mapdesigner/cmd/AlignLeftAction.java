/*
 * Command that left-aligns the selected objects by passing index 0 to the map's align, the index
 * AlignAction maps to "AlignLeft".
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
* Align left command.
*/
public class AlignLeftAction extends AxxAction {
	public AlignLeftAction(){
		super("AlignLeft", "Align Left", "AlignLeft.gif", "Aligns the selected objects to the left", null, 'L');
	}
	
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get("Map");
		map.align(0); // left
		return AxxResult.OK;
	}
}
