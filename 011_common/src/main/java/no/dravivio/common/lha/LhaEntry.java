package no.dravivio.common.lha;

/**
 * One entry (file) of an LHA archive: its compression method, e.g. "-lh5-", its size when
 * expanded and, if the header has one, the CRC-16 of its expanded data.
 */
public class LhaEntry {

    private final String method;
    private final long originalSize;
    private final boolean hasCrc;
    private final int crc;

    /**
     * An entry without CRC.
     *
     * @param method the method id with its dashes
     * @param originalSize the size of the expanded data
     */
    public LhaEntry(String method, long originalSize) {
        this.method = method;
        this.originalSize = originalSize;
        this.hasCrc = false;
        this.crc = 0;
    }

    /**
     * @param method the method id with its dashes
     * @param originalSize the size of the expanded data
     * @param crc the CRC-16 of the expanded data
     */
    public LhaEntry(String method, long originalSize, int crc) {
        this.method = method;
        this.originalSize = originalSize;
        this.hasCrc = true;
        this.crc = crc & 0xffff;
    }

    public String getMethod() {
        return method;
    }

    public long getOriginalSize() {
        return originalSize;
    }

    public boolean hasCRC() {
        return hasCrc;
    }

    public int getCRC() {
        return crc;
    }
}
