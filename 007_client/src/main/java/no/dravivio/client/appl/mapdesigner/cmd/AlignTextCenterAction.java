/*
 * Command that centres text inside the selected areas by handing LxTextArea.ALIGN_CENTER to the
 * inherited alignText, then reporting OK.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxTextArea;

import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
* Align text center command.
*/
public class AlignTextCenterAction extends AbstractAlignTextAction {
	public AlignTextCenterAction(){
		super("AlignTextCenter", "Center", "AlignTextCenter.gif", "Aligns text inside the selected areas to center", null, 'C');
	}
	
	public AxxResult execute(AxxParam p){
		alignText(LxTextArea.ALIGN_CENTER);
		return AxxResult.OK;
	}
}
