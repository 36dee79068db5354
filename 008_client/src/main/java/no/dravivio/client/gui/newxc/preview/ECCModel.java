/*
 * Preview for a DCC channel carried over a VC12, with an optional protection leg; one protected
 * flag picks the icon, the title and the TP set, and the channel, B and P values are placed at
 * fixed positions.
 */
package no.dravivio.client.gui.newxc.preview;

import javax.swing.ImageIcon;

public class ECCModel extends PointToPointModel
{

    private static final String CHANNEL = "Channel";
    /**
     * B and P use the same key strings as the parent, so the inherited setB and setP fill these
     * positions.
     */
    private static final String B = "B";
    private static final String P = "P";

    private static String[] imageFiles =
		{
			"DCCoverVC12.gif",
			"DCCoverVC12_P.gif"
		};

    private static String[] titles =
		{
			"DCC over VC12",
			"DCC over VC12 protected"
		};

    private static TP[] TP_UNPROTECTED = {new TP(CHANNEL, -70, -80), new TP(B, 0, 90)};
    private static TP[] TP_PROTECTED = {new TP(CHANNEL, -70, -80), new TP(B, 0, 90), new TP(P, 70, -80)};

    static {
        // load images (icons) to be shown in this preview
        loadImages(imageFiles);
    }

    /**
     * Its own 0 or 1 index, separate from the parent's type; the getters here read only this
     * field, so only setProtected(boolean) changes what they show.
     */
    private int type;

//  ---------------------------------------------------------------------------

    public void setChannel( String channel )
    {
        cbklmMap.put(CHANNEL, channel);
        fireModelChange();
    }

    public void setProtected( boolean prot )
    {
    	// Fires a model change, like setChannel.
    	if (prot)
            type = 1;
    	else
            type = 0;
        fireModelChange();
    }

//  ---------------------------------------------------------------------------

    public TP[] getCbklmTPs()
    {
        // 0 gives Channel and B; 1 adds P.
        return type < 1 ? TP_UNPROTECTED : TP_PROTECTED;
    }

//  ---------------------------------------------------------------------------

    public String getTitle()
    {
        return titles[type];
    }

//  ---------------------------------------------------------------------------

    public ImageIcon getImage()
    {
        return (ImageIcon) images.get(imageFiles[type]);
    }


}
