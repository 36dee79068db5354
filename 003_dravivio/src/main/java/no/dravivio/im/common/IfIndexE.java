package no.dravivio.im.common;

public class IfIndexE extends IfIndex {
	static final long serialVersionUID = 1174225354303333766L;

	public IfIndexE() {
		super();
	}
	
	public IfIndexE(String value) {
		super();
		this.setValue(value);
	}

	public IfIndexE(int ifIndex) {
		super();
		this.setIfIndex(ifIndex);
	}

	public void setSlotPort(int slot, int port) {
		super.setSlotPort(slot, port);
		// only ports 1-4 on slot 3 and ports 5-8 on slot 4 map to an ifIndex
		if ((slot == 3 && (1 <= port) && port <= 4) || (slot == 4 && (5 <= port) && port <= 8)) {
			// The ifIndex is the port number itself. For example, slot 4 port 6 gives 6, and slot
			// 3 port 6 gives 0.
			setIfIndex(port);
		} else {
			setIfIndex(0);
		}
	}

}
