package no.dravivio.client.gui.newxc.preview;

/**
 * A termination point of a cross-connect preview: its name (the key of its value in the model's
 * cbklm map) and where its value is written, relative to the centre of the picture.
 */
public class TP {
    private final String name;
    private final int x;
    private final int y;

    /**
     * @param name name of the termination point
     * @param x horizontal offset from the centre
     * @param y vertical offset from the centre
     */
    public TP(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
