/*
 * Form node offering the "border", "title" and "icon" properties.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Tab extends AxxFormNode {
	public String[] getAvailableProperties() {
		return new String[] {"border", "title", "icon"};
	}
}
