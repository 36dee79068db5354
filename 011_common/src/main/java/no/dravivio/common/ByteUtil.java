package no.dravivio.common;

/**
 * Bit level utils
 * 
 * 
 */
public class ByteUtil
{

	/**
	 * Returns a bit value from the given position of the given byte
	 * 
	 * @param theByte - The byte to get the bit value from
	 * @param bitPos - the bit position, within the byte, to get value from
	 * 
	 * @return 0 or 1 and -1 if bitPos is not greater than or equal
	 *         to 0 or smaller than 8.
	 */
	public static int bitValue(byte theByte, int bitPos)
	{
		// Position 0 is the least significant bit. For example, 0x05 at position 2 gives 1.
		if (bitPos < 0 || bitPos >= 8)
		{
			return -1;
		}
		else
		{
			//so we can by ands find out if a bit is set or not
			int b = theByte & (1 << bitPos);
			
			if (b == 0)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
	}

	/**
	 * Returns a byte with the given bit set or cleared.
	 * For any value other than 0 or 1 the given byte is returned unchanged.
	 * 
	 * @param theByte to set the bit in
	 * @param bitPos - which bit to set or clear
	 * @param value - 1 iff the bit should be set, 0 iff the bit should be cleared.
	 * 
	 * @return a byte with the given bit set or cleared.
	 */
	public static byte setBit(byte theByte, int bitPos, int value)
	{
		int mask;

		switch (value)
		{
			case 0 :
				// XOR with 0xFF clears only the chosen bit within the low eight bits. For example,
				// 0x0F with bit 0 cleared gives 0x0E. bitPos is not range checked.
				mask = (1 << bitPos) ^ 0xFF;
				theByte = (byte) (theByte & mask);
				break;
			case 1 :
				mask = (1 << bitPos);
				theByte = (byte) (theByte | mask);
				break;
		}

		return theByte;
	}

	/**
	 * Converts a byte to a string of HEX values seperated by spaces
	 * 
	 * @param b 
	 * @return String with hex values
	 */
	public static String toHexString(byte[] b)
	{
		// Two characters per byte plus a separator between bytes. The max avoids a capacity of -1
		// for an empty array.
		StringBuffer sb = new StringBuffer(Math.max(0, b.length * 2 + b.length - 1));
		for (int i = 0; i < b.length; i++)
		{
			if (0 < i)
				sb.append(' ');
			// Masking before the shift avoids sign extension, so the byte -1 prints as "FF".
			sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
			sb.append(hexChar[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	static char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Converts a byte to a string of OCTAL values seperated by spaces
	 * 
	 * @param b 
	 * @return String with octal values
	 */
	public static String toOctalString(byte[] b)
	{
		StringBuffer sb = new StringBuffer(Math.max(0, b.length * 3 + b.length - 1));
		for (int i = 0; i < b.length; i++)
		{
			if (0 < i)
				sb.append(' ');
			// Three octal digits per byte, the first from the top two bits, so 0xFF gives "377".
			// The first eight hex characters serve as octal digits.
			sb.append(hexChar[(b[i] & 0300) >>> 6]);
			sb.append(hexChar[(b[i] & 070) >>> 3]);
			sb.append(hexChar[b[i] & 07]);
		}
		return sb.toString();
	}
}
