package no.dravivio.client.gui.newxc.preview;

import javax.swing.ImageIcon;

/**
 * Preview of an Ethernet-over-SDH cross connect: a WAN channel connected to an SDH termination
 * point, bidirectional or in one direction (up: WAN to SDH, down: SDH to WAN), with or without
 * a protecting SDH termination point.
 */
public class WANToSDHModel extends AbstractPreviewModel {
    public static final int UNI_DIRECTIONAL = 0;
    public static final int BI_DIRECTIONAL = 1;

    public static final int WAN_UP = 0;
    public static final int WAN_DOWN = 2;

    /** No protection column. */
    public static final int NO_PROTECTION = 0;
    /** Protection possible, none set. */
    public static final int UNPROTECTED = 1;
    public static final int PROTECTED_A = 2;
    public static final int PROTECTED_B = 3;

    private static final String WAN = "WAN";
    private static final String SDH = "SDH";
    private static final String P = "P";

    /** Indexed by [direction][protected]: direction 0 bidir, 1 up, 2 down. */
    private static String[][] imageFiles = {
        {"WanSdhBidir.gif", "WanSdhBidir_P.gif"},
        {"WanSdhUp.gif", "WanSdhUp_P.gif"},
        {"WanSdhDown.gif", "WanSdhDown_P.gif"}
    };

    private static String[][] titles = {
        {"Bidir WAN to SDH", "Bidir WAN to SDH protected"},
        {"Unidir WAN to SDH (up)", "Unidir WAN to SDH protected (up)"},
        {"Unidir SDH to WAN (down)", "Unidir SDH to WAN protected (down)"}
    };

    private static TP[] TP_UNPROTECTED = {new TP(WAN, -70, -80), new TP(SDH, 0, 90)};
    private static TP[] TP_PROTECTED = {new TP(WAN, -70, -80), new TP(SDH, 0, 90), new TP(P, 70, -80)};

    static {
        ensureLoggerInit();
        for (int i = 0; i < imageFiles.length; i++) {
            loadImages(imageFiles[i]);
        }
    }

    private int directional = BI_DIRECTIONAL;
    private int protection = NO_PROTECTION;
    private int wanDirection = WAN_UP;

    public void setWAN(String cbklm) {
        cbklmMap.put(WAN, cbklm);
        fireModelChange();
    }

    public void setSDH(String cbklm) {
        cbklmMap.put(SDH, cbklm);
        fireModelChange();
    }

    public void setP(String cbklm) {
        cbklmMap.put(P, cbklm);
        fireModelChange();
    }

    /**
     * @param dir UNI_DIRECTIONAL or BI_DIRECTIONAL
     */
    public void setDirectional(int dir) {
        directional = dir == UNI_DIRECTIONAL ? UNI_DIRECTIONAL : BI_DIRECTIONAL;
        fireModelChange();
    }

    public boolean isBidirectional() {
        return directional == BI_DIRECTIONAL;
    }

    /**
     * @param prot NO_PROTECTION, UNPROTECTED, PROTECTED_A or PROTECTED_B
     */
    public void setProtected(int prot) {
        protection = prot;
        fireModelChange();
    }

    /**
     * @param dir WAN_UP or WAN_DOWN; shown for a unidirectional cross connect
     */
    public void setWANDirection(int dir) {
        wanDirection = dir == WAN_DOWN ? WAN_DOWN : WAN_UP;
        fireModelChange();
    }

    private boolean isProtected() {
        return protection == PROTECTED_A || protection == PROTECTED_B;
    }

    private int directionIndex() {
        if (isBidirectional()) {
            return 0;
        }
        return wanDirection == WAN_DOWN ? 2 : 1;
    }

    public TP[] getCbklmTPs() {
        return isProtected() ? TP_PROTECTED : TP_UNPROTECTED;
    }

    public ImageIcon getImage() {
        return (ImageIcon) images.get(imageFiles[directionIndex()][isProtected() ? 1 : 0]);
    }

    public String getTitle() {
        return titles[directionIndex()][isProtected() ? 1 : 0];
    }
}
