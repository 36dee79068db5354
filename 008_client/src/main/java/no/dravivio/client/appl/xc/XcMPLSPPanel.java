/*
 * Reuses the point-to-point panel with its own name, description and plugin id, and with type 13
 * and combo type 80000.
 */
package no.dravivio.client.appl.xc;

public class XcMPLSPPanel extends XcPPPanel {
	private static final long serialVersionUID = -1240251827127925838L;

	public XcMPLSPPanel() {
		super("MPLS Point to Point",
				"$XcClient.MPLS_POINT_TO_POINT_XR_DESCR");
	}

	public String getPluginId() {
		return "MPLS Point to Point";
	}
	
	public int getType() {
		return 13;
	}
	
	protected int getComboType() {
		return 80000;
	}
}
