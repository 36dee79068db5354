/*
 * Command that top-aligns the selected objects by passing index 1 to the map's align, the index
 * AlignAction maps to "AlignTop".
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
* Align top command.
*/
public class AlignTopAction extends AxxAction {
	public AlignTopAction(){
		super("AlignTop", "Align Top", "AlignTop.gif", "Aligns selected objects to the top", null, 't');
	}
	
	public AxxResult execute(AxxParam p){
		AxxMap map = (AxxMap)appContext.get("Map");
		map.align(1); // top
		return AxxResult.OK;
	}
}
