/*
 * Form node that accepts only the "id" and "border" properties.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Page extends AxxFormNode {
	public String[] getAvailableProperties() {
		return new String[] {"id", "border"};
	}
}
