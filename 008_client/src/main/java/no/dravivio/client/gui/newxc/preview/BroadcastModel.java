/*
 * Preview for broadcast connections: the broadcast kind and the protection pick one of eight slots
 * shared by the title, TP and icon tables, and a multi flag switches to the alternate icon and TP
 * tables. Each setter updates that state or a cbklm field and then notifies listeners.
 */
package no.dravivio.client.gui.newxc.preview;

import javax.swing.ImageIcon;

public class BroadcastModel extends AbstractPreviewModel
{
	public static final int LOCAL_BROADCAST = 0;
	public static final int CONTINUE_BROADCAST = 1;

	public static final int UNPROTECTED = 0;
	public static final int PROTECTED = 1;
	public static final int CONTINUE_PROTECTED = 2;


    private static final String A = "A";
    private static final String P = "P";
    private static final String PC = "PC";
    private static final String C = "C";
    private static final String B1 = "B1";
    private static final String BN = "BN";

    /**
     * Indexed by type = kind * 4 + protection; slots 3 and 7 are empty, so no icon is loaded for
     * them.
     */
    private static String[] imageFiles =
		{
			"UnprotLocalBC.gif",
			"ProtLocalBC.gif",
			"ContProtLocalBC.gif",
			"",
			"UnprotContBC.gif",
			"ProtContBC.gif",
			"ContProtContBC.gif",
			""
		};
    // for multi contineous legs (Single NE / Multiple drop)
    private static String[] imageFilesMulti =
		{
			"UnprotLocalBCMulti.gif",
			"ProtLocalBC.gif",
			"ContProtLocalBCMulti.gif",
			"",
			"UnprotContBCMulti.gif",
			"ProtContBCMulti.gif",
			"ContProtContBCMulti.gif",
			""
		};


    private static String[] titles =
		{
			"Local broadcast, unprotected",
			"Local broadcast, protected",
			"Local broadcast, cont. protected",
			null,
			"Continue broadcast, unprotected",
			"Continue broadcast, protected",
			"Cont. broadcast, cont. protected",
			null
		};


    /**
     * Each row lists the labeled positions for one slot as x and y offsets; rows 3 and 7 are null.
     */
    private static TP[][] tps =
		{
				{new TP(A, 85, 20), new TP(B1, -60, 80), new TP(BN, 60, 80)},
				{new TP(A, 85, 20), new TP(B1, -50, 80), new TP(BN, 50, 80), new TP(P, -85, -85)},
				{new TP(A, 85, 20), new TP(B1, -50, 80), new TP(BN, 50, 80), new TP(P, -85, -85),new TP(PC, 85, -85)},
				null,
				{new TP(A, 85, 20), new TP(B1, -50, 80), new TP(BN, 50, 80), new TP(C, -85, 20)},
				{new TP(A, 85, 20), new TP(B1, -50, 80), new TP(BN, 50, 80), new TP(P, -85, -85),new TP(C, -85, 20)},
				{new TP(A, 85, 20), new TP(B1, -50, 80), new TP(BN, 50, 80), new TP(P, -85, -85),new TP(C, -85, 20), new TP(PC, 85, -85)},
				null
		};

    /**
     * Multi rows keep only A and, when protected, P; the B1, BN, C and PC positions are dropped.
     */
    private static TP[][] tpsMulti =
		{
				{new TP(A, 85, 20)},
				{new TP(A, 85, 20), new TP(P, -85, -85)},
				{new TP(A, 85, 20), new TP(P, -85, -85)},
				null,
				{new TP(A, 85, 20)},
				{new TP(A, 85, 20), new TP(P, -85, -85)},
				{new TP(A, 85, 20), new TP(P, -85, -85)},
				null
		};


    static {
        // load images (icons) to be shown in this preview
        loadImages(imageFiles);
        loadImages(imageFilesMulti);
    }

    /**
     * Bits 0 and 1 hold the protection value, bit 2 the broadcast kind.
     */
    private int type;
    private boolean multi = false;
    

    public void setType( int typeValue )
    {
        // Keeps the protection bits and replaces the kind; e.g. with PROTECTED (1) already set,
        // setType(CONTINUE_BROADCAST) gives 1 + 4 = 5, "Continue broadcast, protected".
        type = (type & 0x03) + (typeValue << 2);
        fireModelChange();
    }

    public void setProtection( int protection )
    {
        // Keeps the kind bit and adds the protection; e.g. type 4 with CONTINUE_PROTECTED (2)
        // gives 6, "Cont. broadcast, cont. protected". The value must be 0 to 2, since it is added
        // rather than masked.
        type = (type & 0x04) + protection;
        fireModelChange();
    }

    public void setMultiContProtLegs( boolean multi )
    {
        // Fires a model change so the new choice shows at once.
        this.multi = multi;
        fireModelChange();
    }
    
    public void setSncpEnabled(boolean enable) {}
    
//  ---------------------------------------------------------------------------

    public void setA( String cbklm )
    {
        // Keys match the TP names, so the view can pair each value with its position.
        cbklmMap.put("A",cbklm);
        fireModelChange();
    }

    public void setP( String cbklm )
    {
        cbklmMap.put("P",cbklm);
        fireModelChange();
    }

    public void setPC( String cbklm )
    {
        cbklmMap.put("PC",cbklm);
        fireModelChange();
    }

    public void setC( String cbklm )
    {
        cbklmMap.put("C",cbklm);
        fireModelChange();
    }

    public void setB1( String cbklm )
    {
        cbklmMap.put("B1",cbklm);
        fireModelChange();
    }

    public void setBN( String cbklm )
    {
        cbklmMap.put("BN",cbklm);
        fireModelChange();
    }


    /**
     * The multi flag chooses the table; type indexes it directly.
     */
    public TP[] getCbklmTPs()
    {
        if(multi) {
            return tpsMulti[type];
        }
        else {
            return tps[type];
        }
    }

    public ImageIcon getImage()
    {
        if(multi) {
            return (ImageIcon) images.get(imageFilesMulti[type]);
        }
        else {
            return (ImageIcon) images.get(imageFiles[type]);
        }
    }

    public String getTitle()
    {
        // The title is the same whether or not multi is set.
        return titles[type];
    }

}
