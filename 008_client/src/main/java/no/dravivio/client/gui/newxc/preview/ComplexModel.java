package no.dravivio.client.gui.newxc.preview;

import javax.swing.ImageIcon;

/**
 * Preview of a cross connect with two termination points at each end (A1, A2 to B1, B2):
 * type 0 double drop and continue, type 1 double add and drop.
 */
public class ComplexModel extends AbstractPreviewModel {
    public static final int DOUBLE_DROP_CONTINUE = 0;
    public static final int DOUBLE_ADD_DROP = 1;

    private static final String A1 = "A1";
    private static final String A2 = "A2";
    private static final String B1 = "B1";
    private static final String B2 = "B2";

    private static String[] imageFiles = {
        "DoubleDropContinue.gif",
        "DoubleAddDrop.gif"
    };

    private static String[] titles = {
        "Double Drop & Continue",
        "Double Add & Drop"
    };

    private static TP[] TPS = {
        new TP(A1, -70, -80),
        new TP(A2, -70, 80),
        new TP(B1, 70, -80),
        new TP(B2, 70, 80)
    };

    static {
        ensureLoggerInit();
        loadImages(imageFiles);
    }

    private int type = DOUBLE_ADD_DROP;

    /**
     * @param type DOUBLE_DROP_CONTINUE or DOUBLE_ADD_DROP
     */
    public void setType(int type) {
        this.type = type == DOUBLE_DROP_CONTINUE ? DOUBLE_DROP_CONTINUE : DOUBLE_ADD_DROP;
        fireModelChange();
    }

    public void setA1(String cbklm) {
        cbklmMap.put(A1, cbklm);
        fireModelChange();
    }

    public void setA2(String cbklm) {
        cbklmMap.put(A2, cbklm);
        fireModelChange();
    }

    public void setB1(String cbklm) {
        cbklmMap.put(B1, cbklm);
        fireModelChange();
    }

    public void setB2(String cbklm) {
        cbklmMap.put(B2, cbklm);
        fireModelChange();
    }

    public TP[] getCbklmTPs() {
        return TPS;
    }

    public ImageIcon getImage() {
        return (ImageIcon) images.get(imageFiles[type]);
    }

    public String getTitle() {
        return titles[type];
    }
}
