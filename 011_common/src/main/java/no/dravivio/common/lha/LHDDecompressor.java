package no.dravivio.common.lha;

/**
 * The "-lhd-" method: a directory entry, which has no data.
 */
public class LHDDecompressor implements LhaDecompressor {

    /**
     * @return -1: there is no data
     */
    public int read(byte[] b, int off, int len) {
        return -1;
    }

    public void close() {
    }
}
