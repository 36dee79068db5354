/*
 * Form node for a radio button; fetch always returns false, and commit returns the inverse of a
 * flag set from outside.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class ParagraphRadioButton extends AxxFormNode {
	/**
	 * Starts false, so commit returns true until setCommit(true) is called.
	 */
	private boolean commit = false;
	
	public String[] getAvailableProperties() {
		return new String[] {"id","title","text", "icon"};
	}
	
	public boolean fetch(AxxFormModel model) throws Exception {
		return false;
	}
	
	public boolean commit(AxxFormModel model) throws Exception {
		if (getCommit()) {
			return false;
		} else return true;
	}

	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	public boolean getCommit() {
		return commit;
	}
}
