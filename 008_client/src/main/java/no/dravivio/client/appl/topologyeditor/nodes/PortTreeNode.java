/*
 * Port node that tracks which link ends use the port, as a small state machine over the values
 * "undef", "a", "z", "both" and "unavail". addUsage raises a single end to both; removing an end
 * lowers both to the other end and any other value to unavail.
 */
package no.dravivio.client.appl.topologyeditor.nodes;

import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.MOID;

public class PortTreeNode
	extends MOIDTreeNode
{
	private AxxStringEnum usage;
	private AxxEnum sdhRate;
	
	public PortTreeNode(MOID moid, AxxStringEnum usage, AxxEnum sdhRate) {
		super(moid);
		this.usage=usage;
		this.sdhRate=sdhRate;
	}
	
	public PortTreeNode(MOID moid, String port) {
		super(moid);
		usage = new AxxStringEnum("no.dravivio.im.tplgy.link.PortAvailability");
		usage.setValue("undef");
		addUsage(port);
	}
	
	public void addUsage(String port) {
		String value = (String)usage.getValue();
		// An end that is already used becomes both whatever port string is passed, so "a" plus
		// "APort" gives "both"; any other port name leaves "undef" unchanged.
		if (value.equals("a") || value.equals("z")) {
			usage.setValue("both");
		}
		else {
			if (port.equals("APort")) {
				usage.setValue("a");
			}
			else if (port.equals("ZPort")) {
				usage.setValue("z");
			}
		}
	}
	
	public boolean isUnavailable() {
		String value = (String) usage.getValue();
		return value.equals("unavail");
	}
	
	public void removePortUsage(String port) {
		if (port.equals("APort")) {
			removeA();
		}
		else {
			removeZ();
		}
	}
	
	public void removeA() {
		reduceTo("z");
	}
	
	public void removeZ() {
		reduceTo("a");
	}
	
	/**
	 * Example: "both" with removeA becomes "z", while "a" with removeA becomes "unavail".
	 */
	private void reduceTo(String val) {
		String value = (String) usage.getValue();
		if (value.equals("both")) {
			usage.setValue(val);
		}
		else {
			usage.setValue("unavail");
		}
	}
	
	public String getSdhRateString() {
		if (sdhRate != null) {
			return sdhRate.getLabel();
		}
		return null;
	}
	
	public AxxEnum getSdhRate() {
		return sdhRate;
	}
}
