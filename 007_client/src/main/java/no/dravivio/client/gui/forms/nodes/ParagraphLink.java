/*
 * Form node for a link that enables or disables itself according to whether its command, resolved
 * against the form model, is authorized.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.util.GUIUtil2;

public class ParagraphLink extends AxxFormNode {
	public boolean fetch(AxxFormModel model) throws Exception {
		String command = (String) getProperty("command");
		if (command != null) {
			String tmpcmd = CommandManager.resolveContext(command,model);
			boolean isAuthorized = GUIUtil2.isAuthorized(tmpcmd);
			if (!isAuthorized) {
				setProperty("enabled", Boolean.FALSE.toString());				
			} else {
				if (tmpcmd.indexOf("object://[?]?") != -1) {
					setProperty("enabled", Boolean.FALSE.toString());
				}
				else setProperty("enabled", Boolean.TRUE.toString());				
			}		
		}
		
		// Returns true only when the node has no "id" property.
		return getProperty("id") == null;
	}
	
	public String[] getAvailableProperties() {
		return new String[] {"icon","title","text","command"};
	}
}
