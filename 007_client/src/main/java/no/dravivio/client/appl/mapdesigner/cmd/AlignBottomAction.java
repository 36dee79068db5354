/*
 * Command that bottom-aligns the selected objects by passing index 3 to the map's align, the index
 * AlignAction maps to "AlignBottom".
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
* Align bottom command.
*/
public class AlignBottomAction extends AxxAction {
	public AlignBottomAction(){
		super("AlignBottom", "Align Bottom", "AlignBottom.gif", "Aligns the selected objects to the bottom", null, 'b');
	}
	
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get("Map");
		map.align(3); // bottom
		return AxxResult.OK;
	}
}
