/*
 * Form node offering the "id", "field" and "selected" properties.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Stack extends AxxFormNode {
	public String[] getAvailableProperties() {
		return new String[] {"id", "field", "selected"};
	}
}
