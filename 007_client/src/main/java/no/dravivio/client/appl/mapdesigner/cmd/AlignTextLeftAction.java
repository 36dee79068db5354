/*
 * Command that left-aligns text inside the selected areas by handing LxTextArea.ALIGN_LEFT to the
 * inherited alignText, then reporting OK.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxTextArea;

import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
* Align text left command.
*/
public class AlignTextLeftAction extends AbstractAlignTextAction {
	public AlignTextLeftAction(){
		super("AlignTextLeft", "Align Left", "AlignTextLeft.gif", "Aligns text inside the selected areas to the left", null, 'l');
	}
	
	public AxxResult execute(AxxParam p){
		alignText(LxTextArea.ALIGN_LEFT);
		return AxxResult.OK;
	}
}
