/*
 * Drop-and-continue form of the point-to-point preview: it starts protected on A and picks one of
 * two icons and titles from the direction bit, while the TPs come from the parent.
 */
package no.dravivio.client.gui.newxc.preview;

import javax.swing.ImageIcon;

public class PointToPointDropAndContinueModel extends PointToPointModel {
	private static String[] IMAGEFILES =
		{
			"PtP_DropAndContinue.gif",
			"PtP_DropAndContinue_UnidirDrop.gif"
		};
	
	static {
		loadImages(IMAGEFILES);
	}
	
	public PointToPointDropAndContinueModel() {
		// Sets type to 2, so the inherited getCbklmTPs returns the protected set with P.
		setProtected(PROTECTED_A);
	}
	
	public ImageIcon getImage() {
		if(isBidirectional()) {
			return (ImageIcon)images.get(IMAGEFILES[0]);
		}
		else {
			return (ImageIcon)images.get(IMAGEFILES[1]);
		}
	}
    
    public String getTitle()
    {
    	if(isBidirectional()) {
    		return "Drop and Continue";
    	}
    	else {
    		return "Drop and Continue (Unidir Drop)";
    	}
    }
}

// eof.
