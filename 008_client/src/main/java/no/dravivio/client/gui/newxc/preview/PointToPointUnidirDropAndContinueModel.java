/*
 * Fixed-title unidirectional drop-and-continue preview that shows one icon looked up by name in
 * the shared image map and reuses the parent's TPs.
 */
package no.dravivio.client.gui.newxc.preview;

import javax.swing.ImageIcon;

public class PointToPointUnidirDropAndContinueModel extends PointToPointModel {
	private static String IMAGEFILE = "PtP_UnidirDropAndContinue.gif";
	
	static {
		ensureLoggerInit();
	}
	
	public PointToPointUnidirDropAndContinueModel() {
		// Together these set type to 3, so isBidirectional is true and the inherited TPs include
		// P.
		setDirectional(BI_DIRECTIONAL);
		setProtected(PROTECTED_A);
	}
	
	public ImageIcon getImage() {
		return (ImageIcon)images.get(IMAGEFILE);
	}
	
	public String getTitle()
	{
		return "Unidir Drop and Continue";
	}
	
}
