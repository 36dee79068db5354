package no.dravivio.common.util;

/**
 * A text spinner for progress shown as text: each call of {@link #next()} gives the next of the
 * characters | / - \.
 */
public class AsciiWheel {

    private static final char[] SPOKES = {'|', '/', '-', '\\'};

    private int index = -1;

    /**
     * @return a new wheel
     */
    public static AsciiWheel getWheel() {
        return new AsciiWheel();
    }

    /**
     * @return the next spoke, starting with '|'
     */
    public synchronized char next() {
        index = (index + 1) % SPOKES.length;
        return SPOKES[index];
    }
}
