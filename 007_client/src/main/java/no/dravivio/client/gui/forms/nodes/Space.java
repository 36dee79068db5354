/*
 * Form node with no properties or behavior of its own.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Space extends AxxFormNode {
	public Space() {
		super();
	}
}
