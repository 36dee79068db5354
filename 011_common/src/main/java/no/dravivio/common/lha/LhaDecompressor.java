package no.dravivio.common.lha;

import java.io.IOException;

/**
 * <p>
 * Lhasa library decompressor interface.
 * <p>
 * LhaDecompressor prepared to add more decompressing method.
 */
public interface LhaDecompressor
{
	/**
	 * <p>
	 * Implements Decompressor's read.
	 * @param b <code>b</code> uncompressed data buffer for output.
	 * @param off <code>off</code> start offset of the buffer.
	 * @param len <code>len</code> read data length.
	 * @exception IOException if input or output error occured or unexpected archive form.
	 */
	public int read(byte[] b, int off, int len)
		throws IOException;
	/**
	 * <p>
	 * Implements Decompressor's close.
	 * @exception IOException if input or output error occured.
	 */
	public void close()
		throws IOException;
}
