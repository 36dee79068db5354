package no.dravivio.common.lha;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Implement LH4-LH7 decompress method for Java Lhasa library.
 */
public class LH5Decompressor implements LhaDecompressor
{
	/**
	 * <code>UCHAR_MAX</code> max unsigned char size.
	 */
	private static final int UCHAR_MAX = 255;
	/**
	 * <code>OFFSET</code> constant.
	 */
	private static final int OFFSET = (UCHAR_MAX+1-3);
	/**
	 * <code>CHAR_BIT</code> constant.
	 */
	private static final int CHAR_BIT = 8;
	/**
	 * <code>MAX_DICBIT</code> constant for LH5,LZSS dictionary size.
	 */
	private static final int MAX_DICBIT = 16;
	/**
	 * <code>MAXMATCH</code> constant for LH5,LZSS match count check.
	 */
	private static final int MAXMATCH = 256;
	/**
	 * <code>THRESHOLD</code> constant for LH5,Huffman code threshold check.
	 */
	private static final int THRESHOLD = 3;
	/**
	 * <code>NC</code> constant.
	 */
	private static final int NC = (UCHAR_MAX+MAXMATCH+2-THRESHOLD);
	/**
	 * <code>NPT</code> constant.
	 */
	private static final int NPT = 128;
	/**
	 * <code>USHRT_BIT</code> constant.
	 */
	private static final int USHRT_BIT = CHAR_BIT * 2;
	/**
	 * <code>NT</code> constant.
	 */
	private static final int NT = (USHRT_BIT + 3);
	/**
	 * <code>TBIT</code> constant.
	 */
	private static final int TBIT = 5;
	/**
	 * <code>CBIT</code> constant.
	 */
	private static final int CBIT = 9;

	/**
	 * <code>in</code> lha archive input.
	 */
	private InputStream in;
	/**
	 * <code>origsize</code> uncompressed data length.
	 */
	private long origsize;

	/**
	 * <code>dicbit</code> dictionary bits.
	 */
	private int dicbit;
	/**
	 * <code>dicsiz</code> dictionary size.
	 */
	private int dicsiz;
	/**
	 * <code>dicsiz1</code> dictionary size - 1.
	 */
	private int dicsiz1;
	/**
	 * <code>text</code> uncompressed data.
	 */
	private byte[] text;
	/**
	 * <code>loc_b</code> offset.
	 */
	private int loc_b;
	/**
	 * <code>loc_e</code> offset.
	 */
	private int loc_e;
	/**
	 * <code>bitbuf</code> bit buffer.
	 */
	private int bitbuf;
	/**
	 * <code>subbitbuf</code> sub bit buffer.
	 */
	private int subbitbuf;
	/**
	 * <code>bitcount</code> bit counter.
	 */
	private int bitcount;

	/**
	 * <code>left</code> buffer for make_tree.
	 */
	private int left[];
	/**
	 * <code>right</code> buffer for make_tree.
	 */
	private int right[];
	/**
	 * <code>c_len</code> huffman code buffer.
	 */
	private int c_len[];
	/**
	 * <code>c_table</code> huffman code table.
	 */
	private int c_table[];
	/**
	 * <code>pt_len</code> Position index huffman code buffer.
	 */
	private int pt_len[];
	/**
	 * <code>pt_table</code> Position index huffman code table.
	 */
	private int pt_table[];
	/**
	 * <code>np</code> Position index buffer/table size.
	 */
	private int np;
	/**
	 * <code>pbit</code> LH5,LZSS position bit.
	 */
	private int pbit;
	/**
	 * <code>blocksize</code> LH5,LZSS block size.
	 */
	private int blocksize;

	/**
	 * <p>
	 * Create new LhaDecompressor for LH4-LH7 decompressing method.
	 * @param in <code>InputStream</code> lha archive input.
	 * @param origsize <code>origsize</code> uncompressed data length.
	 * @param dicbit <code>dicbit</code> dictionary bits.
	 * @exception IOException if input or output error occured or unexpected archive form.
	 */
	public LH5Decompressor(InputStream in, long origsize, int dicbit)
		throws IOException
	{
		this.in = in;
		this.origsize = origsize;
		this.dicbit = dicbit;
		// Example: dicbit 13 gives an 8192-byte ring buffer and mask 8191, which wraps positions.
		this.dicsiz = 1 << dicbit;
		this.dicsiz1 = this.dicsiz - 1;
		this.text = new byte[this.dicsiz];
		this.loc_b = 0;
		this.loc_e = 0;
		this.bitbuf = 0;
		this.subbitbuf = 0;
		this.bitcount = 0;
		this.left = new int[2*NC-1];
		this.right = new int[2*NC-1];
		this.c_len = new int[NC];
		// Codes of up to 12 bits, or 8 bits for positions, resolve by direct lookup in these 4096-
		// and 256-entry tables. Longer codes continue in left and right.
		this.c_table = new int[4096];
		this.pt_len = new int[NPT];
		this.pt_table = new int[256];
		// np is the number of position codes and pbit the width of their count. Code j stands for
		// distances with j - 1 extra bits, so 14, 16 and 17 codes cover the 8, 32 and 64 KiB
		// windows.
		if (dicbit <= 13) {
			this.np = 14;
			this.pbit = 4;
		} else {
			if (dicbit == 16)
				this.np = 17;
			else
				this.np = 16;
			this.pbit = 5;
		}
		this.blocksize = 0;
		// This primes bitbuf so it holds the next 16 unread bits before the first decode.
		fillbuf(USHRT_BIT);
	}

	/**
	 * <p>
	 * Implements Decompressor's read.
	 * @param b <code>b</code> uncompressed data buffer for output.
	 * @param off <code>off</code> start offset of the buffer.
	 * @param len <code>len</code> read data length.
	 * @exception IOException if input or output error occured or unexpected archive form.
	 */
	public synchronized int read(byte[] b, int off, int len)
		throws IOException
	{
		int c, i, j, k, bl, rs, sl = len;
		byte t;
		// loc_b to loc_e, wrapping at dicsiz, holds bytes from an earlier match that did not fit
		// in the caller's buffer. They are handed out before anything new is decoded. rs < 0 means
		// the span wraps past the end of text.
		rs = loc_e - loc_b;
		if (rs < 0) {
			rs += dicsiz;
			bl = dicsiz - loc_b;
			if (bl >= len) {
				System.arraycopy(text, loc_b, b, off, len);
				loc_b += len;
				if (loc_b == dicsiz)
					loc_b = 0;
				return sl;
			} else {
				System.arraycopy(text, loc_b, b, off, bl);
				off += bl;
				len -= bl;
				loc_b = 0;
				if (loc_e >= len) {
					System.arraycopy(text, 0, b, off, len);
					loc_b = len;
					return sl;
				} else {
					if (loc_e != 0) {
						System.arraycopy(text, 0, b, off, loc_e);
						off += loc_e;
						len -= loc_e;
						loc_b = loc_e;
					}
				}
			}
		} else {
			if (rs >= len) {
				System.arraycopy(text, loc_b, b, off, len);
				loc_b += len;
				return sl;
			} else {
				if (rs != 0) {
					System.arraycopy(text, loc_b, b, off, rs);
					off += rs;
					len -= rs;
					loc_b = loc_e;
				}
			}
		}
		if (origsize <= 0 && len == sl) return -1;
		while (origsize > 0 && len > 0) {
			c = decode_c();
			if (c <= UCHAR_MAX) {
				origsize--;
				len--;
				// A literal advances loc_b together with loc_e, so nothing is left pending. Both
				// reset together when text wraps.
				loc_b++;
				text[loc_e++] = t = (byte)c;
				b[off++] = t;
				if (loc_e == dicsiz) {
					loc_e = 0;
					loc_b = 0;
				}
			} else {
				// Codes 256 to 509 are match lengths: c - 253 gives 3 to 256, so code 256 copies 3
				// bytes.
				j = c - OFFSET;
				// decode_p returns distance minus one, and the mask wraps back into text. Example:
				// loc_e 5 and p 9 with dicsiz 8192 start the copy at 8187.
				i = loc_e - decode_p() - 1 & dicsiz1;
				// The whole match counts against origsize at once, even if only part of it reaches
				// the caller now.
				origsize -= j;
				// Copying one byte at a time lets a match overlap what it writes, so a distance
				// shorter than the length repeats the latest bytes.
				for (k = 0; k < j; k++) {
					t = (byte)(text[i+k&dicsiz1] & 0xff);
					text[loc_e++] = t;
					// Bytes past len go only into text; loc_b stops, so they stay pending for the
					// next call.
					if (len > 0) {
						len--;
						loc_b++;
						if (loc_b == dicsiz)
							loc_b = 0;
						b[off++] = t;
					}
					if (loc_e == dicsiz)
						loc_e = 0;
				}
			}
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
		text = null;
		left = null;
		right = null;
		c_len = null;
		c_table = null;
		pt_len = null;
		pt_table = null;
	}

	/**
	 * <p>
	 * Get next bits for LH5,LZSS.
	 */
	private final int getbits(int n)
		throws IOException
	{
		int x;
		// This returns the top n bits of the 16-bit window, then refills n bits; n must be at most
		// 16.
		x = bitbuf >>> (USHRT_BIT-n);
		fillbuf(n);
		return x;
	}

	/**
	 * <p>
	 * Fill bit buffer for LH5,LZSS.
	 */
	private final void fillbuf(int n)
		throws IOException
	{
		int c;
		while (n > bitcount) {
			n -= bitcount;
			bitbuf = bitbuf << bitcount |
				subbitbuf >>> 8 - bitcount;
			c = in.read();
			// End of input, -1, is fed in as a zero byte, so decoding past the end reads zero
			// bits.
			subbitbuf = c > 0 ? c : 0;
			bitcount = CHAR_BIT;
		}
		bitcount -= n;
		// Masking keeps bitbuf a 16-bit window.
		bitbuf = (bitbuf << n |
			subbitbuf >>> CHAR_BIT - n) & 0xffff;
		subbitbuf = subbitbuf << n & 0xff;
	}

	/**
	 * <p>
	 * Making huffman code table for LH5,LZSS.
	 */
	private final void make_table(int nchar, int[] bitlen,
		int tablebits, int[] table)
		throws LhaException
	{
		int i, j, k, f, avail, nextcode, mask;
		int[] cnttable = new int[17];
		int[] weight = new int[17];
		int[] start = new int[17];

		avail = nchar;
		for (i = 1; i <= 16; i++) {
			cnttable[i] = 0;
			// A code of length i takes 2^(16 - i) of a 16-bit code space.
			weight[i] = 1 << (16 - i);
		}
		for (i = 0; i < nchar; i++)
			cnttable[bitlen[i]]++;
		f = 0;
		for (i = 1; i <= 16; i++) {
			start[i] = f;
			f += weight[i] * cnttable[i];
		}
		// The lengths must fill the code space exactly. For example, two codes of length 1 sum to
		// 65536, whose low 16 bits are zero; anything else is rejected.
		if ((f & 0xffff) != 0)
			throw new LhaException("bad table");
		// A code no longer than tablebits fills a run of slots directly; a length-10 code with
		// tablebits 12 fills 4.
		mask = 16 - tablebits;
		for (i = 1; i <= tablebits; i++) {
			start[i] >>>= mask;
			weight[i] >>>= mask;
		}
		j = start[tablebits + 1] >>> mask;
		k = 1 << tablebits;
		// Slots after the last short code are cleared, so a zero marks a slot where no tree node
		// exists yet.
		if (j != 0)
			for (i = j; i < k; i++)
				table[i] = 0;
		for (j = 0; j < nchar; j++) {
			k = bitlen[j];
			if (k == 0) continue;
			nextcode = start[k] + weight[k];
			if (k <= tablebits) {
				for (i = start[k]; i < nextcode; i++)
					table[i] = j;
			} else {
				// Longer codes hang from the table slot in a binary tree walked with the remaining
				// bits. Nodes are numbered from nchar upward, so a value of at least nchar is a
				// node, not a symbol.
				int[] p = table;
				i = start[k];
				int l = i >>> mask, il = k - tablebits;
				i <<= tablebits;
				while (--il >= 0) {
					if (p[l] == 0) {
						right[avail] = left[avail] = 0;
						p[l] = avail++;
					}
					l = p[l];
					if ((i & 0x8000) != 0)
						p = right;
					else
						p = left;
					i <<= 1;
				}
				p[l] = j;
			}
			start[k] = nextcode;
		}
	}

	/**
	 * <p>
	 * Decode captial character for LH5,LZSS.
	 */
	private final int decode_c()
		throws IOException
	{
		int j, mask;
		if (blocksize == 0) {
			// A block starts with its symbol count in 16 bits. Then come the code lengths for the
			// length-coding tree, the symbols and the positions.
			blocksize = getbits(16);
			read_pt_len(NT, TBIT, 3);
			read_c_len();
			read_pt_len(np, pbit, -1);
		}
		blocksize--;
		// The top 12 bits index c_table. A longer code is finished in the tree using the bits
		// after those 12.
		j = c_table[bitbuf >>> (USHRT_BIT-12)];
		if (j < NC) {
			fillbuf(c_len[j]);
		} else {
			fillbuf(12);
			mask = 1 << (USHRT_BIT - 1);
			do {
				if ((bitbuf & mask) != 0)
					j = right[j];
				else
					j = left[j];
				mask >>>= 1;
			} while (j >= NC);
			fillbuf(c_len[j] - 12);
		}
		return j;
	}

	/**
	 * <p>
	 * Decode match offset for LH5,LZSS.
	 */
	private final int decode_p()
		throws IOException
	{
		int j, mask;
		j = pt_table[bitbuf >>> (USHRT_BIT - 8)];
		if (j < np) {
			fillbuf(pt_len[j]);
		} else {
			fillbuf(8);
			mask = 1 << (USHRT_BIT - 1);
			do {
				if ((bitbuf & mask) != 0)
					j = right[j];
				else
					j = left[j];
				mask >>>= 1;
			} while (j >= np);
			fillbuf(pt_len[j] - 8);
		}
		if (j != 0)
			j = ((1 << (j - 1)) + getbits(j - 1)) & 0xffff;
		return j;
	}

	/**
	 * <p>
	 * Read position index huffman code for LH5,LZSS.
	 */
	private final void read_pt_len(int nn, int nbit, int i_special)
		throws IOException
	{
		int i, c, n, mask;
		n = getbits(nbit);
		// A count of zero means every position decodes to the single code c read next.
		if (n == 0) {
			c = getbits(nbit);
			for (i = 0; i < nn; i++)
				pt_len[i] = 0;
			for (i = 0; i < 256; i++)
				pt_table[i] = c;
		} else {
			i = 0;
			while (i < n) {
				// Lengths take 3 bits. A 7 grows by one for each following 1 bit, ended by a 0:
				// 1110 is 7 and 11110 is 8.
				c = bitbuf >>> (USHRT_BIT - 3);
				if (c == 7) {
					mask = 1 << (USHRT_BIT - 4);
					while ((mask & bitbuf) != 0) { 
						mask >>>= 1;
						c++;
					}
				}
				fillbuf((c < 7) ? 3 : c - 3);
				pt_len[i++] = c;
				// After the entry at i_special, 2 bits give how many zero lengths follow, 0 to 3.
				// A value of -1 never matches.
				if (i == i_special) {
					c = getbits(2);
					while (--c >= 0)
						pt_len[i++] = 0;
				}
			}
			while (i < nn)
				pt_len[i++] = 0;
			make_table(nn, pt_len, 8, pt_table);
		}
	}

	/**
	 * <p>
	 * Read huffman code for LH5,LZSS.
	 */
	private final void read_c_len()
		throws IOException
	{
		int i, c, n, mask;
		n = getbits(CBIT);
		if (n == 0) {
			c = getbits(CBIT);
			for (i = 0; i < NC; i++)
				c_len[i] = 0;
			for (i = 0; i < 4096; i++)
				c_table[i] = c;
		} else {
			i = 0;
			while (i < n) {
				c = pt_table[bitbuf >>> (USHRT_BIT - 8)];
				if (c >= NT) {
					mask = 1 << (USHRT_BIT - 9);
					do {
						if ((bitbuf & mask) != 0)
							c = right[c];
						else        
							c = left[c];
						mask >>>= 1;
					} while (c >= NT);
				}
				fillbuf(pt_len[c]);
				// Codes 0 to 2 are runs of zero lengths: one, 3 to 18, or 20 to 531. Any other c
				// is a length of c - 2.
				if (c <= 2) {
					if (c == 0)
						c = 1;
					else if (c == 1)
						c = getbits(4) + 3;
					else
						c = getbits(CBIT) + 20;
					while (--c >= 0)
						c_len[i++] = 0;
				} else {
					c_len[i++] = c - 2;
				}
			}
			while (i < NC)
				c_len[i++] = 0;
			make_table(NC, c_len, 12, c_table);
		}
	}
}
