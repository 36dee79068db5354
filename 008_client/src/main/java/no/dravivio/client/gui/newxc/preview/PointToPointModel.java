/*
 * Point-to-point preview whose type packs the direction in bit 0 and A or B protection in the bits
 * above, giving indexes 0 to 5 into the icon and title tables; the TP set only tells protected
 * from unprotected. Setters change one part of type, or a cbklm field, and notify listeners.
 */
package no.dravivio.client.gui.newxc.preview;

import javax.swing.ImageIcon;

public class PointToPointModel extends AbstractPreviewModel
{
	public static final int UNI_DIRECTIONAL = 0;
	public static final int BI_DIRECTIONAL = 1;
	
	public static final int UNPROTECTED = 0;
	public static final int PROTECTED_A = 2;
	public static final int PROTECTED_B = 4;
	
	private static final String A = "A";
    private static final String B = "B";
    private static final String P = "P";
    
    /**
     * Even slots are unidirectional, odd bidirectional; the pairs run unprotected, A protected, B
     * protected.
     */
    private static String[] imageFiles =
		{
			"UnidirPtP.gif",
			"BidirPtp.gif",
			"UnidirPtP_A.gif",
			"BidirPtp_A.gif",
			"UnidirPtP_B.gif",
			"BidirPtp_B.gif"
		};

    
    private static String[] titles =
		{
			"Unidir Point to Point",
			"Bidir Point to Point",
			"Unidir PtP protected (add)",
			"Bidir PtP A protected",
            "Unidir PtP protected (drop)",
			"Bidir PtP B protected"
		};

    private static TP[] TP_UNPROTECTED =
			{
					new TP(A, -70, -80),
					new TP(B, 0, 90)
			};



    private static TP[] TP_PROTECTED =
			{
					new TP(A, -70, -80),
					new TP(B, 0, 90),
					new TP(P, 70, -80)
			};
    
    static {
        // load images (icons) to be shown in this preview
        loadImages(imageFiles);
    }
    
    /**
     * Starts at 0, unidirectional and unprotected.
     */
    private int type;
 
    
//  ---------------------------------------------------------------------------

    public void setDirectional(int dir)
    {
    	// remove directional bit and set new directional value
    	type = (type&0xfe)|dir;
    	fireModelChange();
    }
    
    public boolean isBidirectional()
    {
    	return (type&0x01) > 0;
    }
    
    public void setProtected(int protAorB)
    {
    	// remove protection added for A or B, and add the new value
		type = (type&0x1)|protAorB;
		fireModelChange();
    }
    
    public void setA( String cbklm )
    {
        cbklmMap.put(A, cbklm);
        fireModelChange();
    }

    public void setB( String cbklm )
    {
        cbklmMap.put(B, cbklm);
        fireModelChange();
    }

    public void setP( String cbklm )
    {
        cbklmMap.put(P, cbklm);
        fireModelChange();
    }
    

//  ---------------------------------------------------------------------------

    public TP[] getCbklmTPs()
    {
        // Either protection value (2 or 4) adds the P position.
        return type < 2 ? TP_UNPROTECTED : TP_PROTECTED;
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

// eof.
