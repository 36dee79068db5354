/*
 * Form node for a check box with id, title, text and icon properties; its fetch and commit do
 * nothing and both return false.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class ParagraphCheckBox extends AxxFormNode {
	public String[] getAvailableProperties() {
		return new String[] {"id","title","text", "icon"};
	}
	
	public boolean fetch(AxxFormModel model) throws Exception {
		return false;
	}
	
	public boolean commit(AxxFormModel model) throws Exception {
		return false;
	}
}
