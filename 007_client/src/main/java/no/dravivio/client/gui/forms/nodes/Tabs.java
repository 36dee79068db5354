package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Tabs extends AxxFormNode {
	public String[] getAvailableProperties() {
		return new String[] {"selected"};
	}
}
