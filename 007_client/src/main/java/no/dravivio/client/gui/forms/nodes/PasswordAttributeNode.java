/*
 * Form node offering icon, text and antialias properties; its fetch and commit do nothing and both
 * return false.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class PasswordAttributeNode extends AxxFormNode {
	public boolean fetch(AxxFormModel model) throws Exception {
		return false;
	}
	
	public boolean commit(AxxFormModel model) throws Exception {
		return false;
	}
	
	public String[] getAvailableProperties() {
		return new String[] { "icon", "text", "antialias" };	
	}	
}
