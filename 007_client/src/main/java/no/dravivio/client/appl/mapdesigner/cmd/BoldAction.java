/*
 * Toggle command for bold text. execute ignores its parameter and asks the MapDesigner, looked up
 * by class in the context, to reapply the font.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.appl.mapdesigner.MapDesigner;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.AxxToggleAction;

public class BoldAction extends AxxToggleAction {
	public BoldAction(){
		super("Bold", "Bold", "Bold.gif", "Makes the selected text objects bold", null, 'B');
	}

	public AxxResult execute(AxxParam p){
		MapDesigner app = (MapDesigner)appContext.get(MapDesigner.class);
		app.setFont();
		return AxxResult.OK;
	}
}
