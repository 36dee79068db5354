package no.dravivio.im.common;

/**
 * Port list pattern holding a single character value.
 */
public class PortListPatternE extends PortListPattern
{
	static final long serialVersionUID = 8249298216763273154L;

	private char[] charVal = new char[]
			{'\u0000'};

	public PortListPatternE()
	{
	}

	public PortListPatternE(String s)
	{
		
	}

	public PortListPatternE(char[] chars)
	{
		if (chars.length < 1)
			System.arraycopy(chars, 0, charVal, 0, chars.length);
		else if (chars.length == 1)
			charVal = chars;
		else
			System.arraycopy(chars, 0, charVal, 0, 1);
	}

	protected char[] getCharVal()
	{
		return charVal;
	}

}
