/*
 * Command that right-aligns text inside the selected areas by handing LxTextArea.ALIGN_RIGHT to
 * the inherited alignText, then reporting OK.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxTextArea;

import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
* Align text right command.
*/
public class AlignTextRightAction extends AbstractAlignTextAction {
	public AlignTextRightAction(){
		super("AlignTextRight", "Align Right", "AlignTextRight.gif", "Aligns text inside the selected areas to the right", null, 'r');
	}
	
	public AxxResult execute(AxxParam p){
		alignText(LxTextArea.ALIGN_RIGHT);
		return AxxResult.OK;
	}
}
