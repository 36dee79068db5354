package no.dravivio.common.lha;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Implement LH0,LZ4 decompress method for Java Lhasa library.
 * <p>
 * Lhasa library is Java libraries that can expand Lempel-Ziv archives
 * in Lharc LZH format.
 * <p>
 * Lhasa prepared to add more decompressing method as LhaDecompressor class.
 * This class is LH0,LZ4 decompressing method.
 * <p>
 * LH0,LZ4 decompressing method is stored only method.
 */
public class LH0Decompressor implements LhaDecompressor
{
	/**
	 * <code>in</code> lha archive input.
	 */
	private InputStream in;
	/**
	 * <code>origsize</code> uncompressed data length.
	 */
	private long origsize;
	/**
	 * <p>
	 * Create new LhaDecompressor for LH0,LZ4 decompressing method.
	 * @param in <code>InputStream</code> lha archive input.
	 * @param origsize <code>origsize</code> uncompressed data length.
	 * @exception IOException if input or output error occured or unexpected archive form.
	 */
	public LH0Decompressor(InputStream in, long origsize)
		throws IOException
	{
		this.in = in;
		this.origsize = origsize;
	}

	/**
	 * <p>
	 * Implements LhaDecompressor's read.
	 * @param b <code>b</code> uncompressed data buffer for output.
	 * @param off <code>off</code> start offset of the buffer.
	 * @param len <code>len</code> read data length.
	 * @exception IOException if input or output error occured or unexpected archive form.
	 */
	public synchronized int read(byte[] b, int off, int len)
		throws IOException
	{
		// A non-positive len reads nothing. Once origsize bytes have been delivered, every call
		// returns -1.
		if (len <= 0) return 0;
		if (origsize <= 0) return -1;
		int sl = len;
		while (origsize > 0 && len > 0) {
			// Bytes are copied unchanged, never more than origsize in total across calls, so
			// reading stops at the end of this entry's data.
			int c = in.read();
			if (c < 0) throw new IOException("unexpected end of archive data");
			b[off++] = (byte)c;
			origsize--;
			len--;
		}
		return sl - len;
	}

	/**
	 * <p>
	 * Implements close.
	 * @exception IOException if input or output error occured.
	 */
	public synchronized void close()
		throws IOException
	{
		in = null;
	}
}
