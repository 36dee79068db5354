package no.dravivio.common.lha;

import java.util.zip.Checksum;

/**
 * The CRC-16 of LHA archives (polynomial 0x8005 reflected, start value 0).
 */
public class CRC16 implements Checksum {

    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int j = 0; j < 8; j++) {
                r = (r & 1) != 0 ? (r >>> 1) ^ 0xA001 : r >>> 1;
            }
            TABLE[i] = r;
        }
    }

    private int crc = 0;

    public void update(int b) {
        crc = (crc >>> 8) ^ TABLE[(crc ^ b) & 0xff];
    }

    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            update(b[i]);
        }
    }

    public long getValue() {
        return crc & 0xffff;
    }

    public void reset() {
        crc = 0;
    }
}
