/*
 * Command that right-aligns the selected objects by passing index 2 to the map's align, the index
 * AlignAction maps to "AlignRight".
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
* Align right command.
*/
public class AlignRightAction extends AxxAction {
	public AlignRightAction(){
		super("AlignRight", "Align Right", "AlignRight.gif", "Aligns the selected objects to the right", null, 'r');
	}
	
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get("Map");
		map.align(2); // right
		return AxxResult.OK;
	}
}
