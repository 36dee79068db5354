package no.dravivio.common.lha;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Checksum;

/**
 * <p>
 * Lhasa library input stream for expanding lha archive.
 */
public class LhaDecompressInputStream extends InputStream
{
	/**
	 * <code>SIZE_SKIP_BUFFER</code> size of skip buffer.
	 */
	private static final int SIZE_SKIP_BUFFER = 512;

	/**
	 * <code>decompressor</code> decompress method.
	 */
	protected LhaDecompressor decompressor;

	/**
	 * <code>entry</code> current lha archive's entry.
	 */
	protected LhaEntry entry;

	/**
	 * <code>crc</code> checksum for final check.
	 */
	protected Checksum crc;

	/**
	 * <code>skipBuf</code> skip buffer is used for skip data.
	 */
	protected byte[] skipBuf;

	/**
	 * <code>entryCount</code> read data length counter.
	 */
	protected long entryCount;

	/**
	 * <p>
	 * Create new LhaDecompressInputStream for select archive's entry.
	 * @param in <code>InputStream</code> lha archive.
	 * @param entry <code>LhaEntry</code> current selected entry.
	 * @exception LhaException unknown decompressed method exception.
	 * @exception IOException if input or output error occured.
	 */
	public LhaDecompressInputStream(InputStream in, LhaEntry entry)
		throws LhaException, IOException
	{
		this.entry = entry;
		this.crc = new CRC16();
		this.skipBuf = new byte[SIZE_SKIP_BUFFER];
		// entryCount counts the uncompressed bytes not yet read; closeEntry skips exactly this
		// many.
		this.entryCount = entry.getOriginalSize();
		this.decompressor = createDecompressor(in,entryCount,entry.getMethod());
		crc.reset();
	}

	/**
	 * <p>
	 * Get checksum of this LhaDecompressInputStream.
	 * @return <code>Checksum</code> checksum.
	 */
	public Checksum getChecksum()
	{
		return crc;
	}

	/**
	 * <p>
	 * Implements InputStream's available.
	 * @exception IOException if input or output error occured.
	 */
	public int available()
		throws IOException
	{
		if (decompressor == null) return 0;
		// This reports 1 while bytes remain and 0 otherwise; it is not a real count.
		return entryCount > 0 ? 1 : 0;
	}

	/**
	 * <p>
	 * Implements InputStream's read.
	 * @exception IOException if input or output error occured.
	 */
	public synchronized int read()
		throws IOException
	{
		if (decompressor == null) return -1;
		byte b[] = new byte[1];
		int n = decompressor.read(b, 0, b.length);
		if (n > 0) {
			crc.update(b[0]);
			entryCount--;
			// Masking to 0 to 255 keeps a 0xFF byte from reading as end of stream.
			return b[0] & 0xff;
		}
		return -1;
	}

	/**
	 * <p>
	 * Implements InputStream's read.
	 * @param b <code>b</code> uncompressed data buffer for output.
	 * @param off <code>off</code> start offset of the buffer.
	 * @param len <code>len</code> read data length.
	 * @exception IOException if input or output error occured.
	 */
	public synchronized int read(byte[] b, int off, int len)
		throws IOException
	{
		if (decompressor == null) return -1;
		int n = decompressor.read(b, off, len);
		if (n > 0) {
			crc.update(b, off, n);
			entryCount -= n;
		}
		return n;
	}

	/**
	 * <p>
	 * Implements InputStream's skip.
	 * @exception IOException if input or output error occured.
	 */
	public synchronized long skip(long n)
		throws IOException
	{
		if (n <= 0) return 0;
		// n is clamped because total and len are int. Skipped bytes go through read, so they still
		// enter the CRC.
		n = Math.min(n, Integer.MAX_VALUE);
		int total = 0;
		int len;
		// read() already updates the checksum and the entry counter
		while (total < n) {
			len = (int)n - total;
			if (len > skipBuf.length) len = skipBuf.length;
			len = read(skipBuf, 0, len);
			// End of data stops the loop early, so fewer than n bytes may be skipped.
			if (len == -1) break;
			total += len;
		}
		return total;
	}

	/**
	 * <p>
	 * Implements InputStream's close.
	 * @exception IOException if input or output error occured.
	 */
	public synchronized void close()
		throws IOException
	{
		// A second close does nothing. Afterwards, reads return -1 and getChecksum returns null.
		if (decompressor != null) {
			decompressor.close();
			decompressor = null;
			entry = null;
			crc = null;
		}
	}

	/**
	 * <p>
	 * close current entry.
	 * @exception LhaException check crc error or unknown decompressed method exception.
	 * @exception IOException if input or output error occured.
	 */
	public void closeEntry()
		throws LhaException, IOException
	{
		// Reading the rest of the entry brings the CRC up to the whole file before comparing. A
		// mismatch throws before close, leaving the stream open.
		skip(entryCount);
								
		if (entry.hasCRC() && entry.getCRC() != crc.getValue())
			throw new LhaException("File crc is not matched");
		close();
	}
																						
	/**
	 * <p>
	 * Create LhaDecompressor for given decompressor method used.
	 * @exception LhaException unknown decompressed method exception.
	 * @exception IOException if input or output error occured.
	 */
	private static LhaDecompressor createDecompressor(InputStream in, long origsize, String method)
		throws LhaException, IOException
	{
		// The method is the five-character id with its dashes. lh4 to lh7 differ only in
		// dictionary bits: 12, 13, 15 and 16, that is 4 to 64 KiB. lz4 is stored data like lh0.
		if (method.equals("-lhd-")) {
			return new LHDDecompressor();
		} else if (method.equals("-lh0-")) {
			return new LH0Decompressor(in, origsize);
		} else if (method.equals("-lh1-")) {
			throw new LhaException("Unsupported method: " + method);
		} else if (method.equals("-lh2-")) {
			throw new LhaException("Unsupported method: " + method);
		} else if (method.equals("-lh3-")) {
			throw new LhaException("Unsupported method: " + method);
		} else if (method.equals("-lh4-")) {
			return new LH5Decompressor(in, origsize, 12);
		} else if (method.equals("-lh5-")) {
			return new LH5Decompressor(in, origsize, 13);
		} else if (method.equals("-lh6-")) {
			return new LH5Decompressor(in, origsize, 15);
		} else if (method.equals("-lh7-")) {
			return new LH5Decompressor(in, origsize, 16);
		} else if (method.equals("-lzs-")) {
			throw new LhaException("Unsupported method: " + method);
		} else if (method.equals("-lz4-")) {
			return new LH0Decompressor(in, origsize);
		} else if (method.equals("-lz5-")) {
			throw new LhaException("Unsupported method: " + method);
		} else {
			throw new LhaException("Unknown method: " + method);
		}
	}
}
