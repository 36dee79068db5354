package no.dravivio.mgt.funcfac;

/**
 * A Range represents an interval between two integers.  The min value must
 * be less than the max value.  If it is equal, then the range contains a
 * single value.
 */
public class Range {
	private int min;
	private int max;

	/**
	 * Parses a bracketed expression such as "[127-255]"; both bounds are inclusive. Negative
	 * bounds must be parenthesized, as in "[(-10)-(-5)]", so the minus sign is not taken for the
	 * separator.
	 */
	public Range(String rangeStr) {
		// A string with no '-' or no closing ')' throws StringIndexOutOfBoundsException, and a
		// non-numeric bound throws NumberFormatException, both before the order check.
		this(getMinValue(rangeStr), getMaxValue(rangeStr));
	}
	/**
	 * Construct the range from the min and max parameters.
	 * @param min minimum value (inclusive)
	 * @param max maximum value (inclusive)
	 */
	public Range(int min, int max) {
		this.min = min;
		this.max = max;
		if (this.min > this.max) {
			throw new IllegalArgumentException("Range must be in increasing order");
		}
	}
	/**
	 * Check the range for inclusion.
	 * @param toCheck int value to check
	 * @return true if the value is in the range.
	 */
	public boolean isInRange(int toCheck) {
		return toCheck >= min && toCheck <= max;
	}
	/**
	 * Extract the minimum value from the range string.
	 * @param rangeStr
	 * @return the minimum acceptable value
	 */
	public static int getMinValue(String rangeStr) {
		String minValStr = null;
		if (rangeStr.startsWith("[(")) {
			//-- parenthesized minVal, ex: [(127)-255]
			int bracketIdx = rangeStr.indexOf(')');
			// Takes the text between "[(" and the first ')', e.g. "-10" from "[(-10)-5]".
			minValStr = rangeStr.substring(2, bracketIdx);
		}
		else {
			//-- plain minVal, ex: [127-255]
			int idx = rangeStr.indexOf('-');
			minValStr = rangeStr.substring(1, idx);
		}
		return Integer.parseInt(minValStr);
	}
	/**
	 * Extract the maximum value from the range string.
	 * @param rangeStr
	 * @return the maximum acceptable value
	 */
	public static int getMaxValue(String rangeStr) {
		String maxValStr = null;
		if (rangeStr.endsWith(")]")) {
			//-- parenthesized maxVal, ex: [127-(255)]
			int bracketIdx = rangeStr.lastIndexOf('(');
			// Takes the text after the last '(' up to the closing ")]".
			maxValStr = rangeStr.substring(++bracketIdx, rangeStr.length()-2);
		}
		else {
			//-- plain maxVal, ex: [127-255]
			int idx = rangeStr.lastIndexOf('-');
			maxValStr = rangeStr.substring(++idx, rangeStr.length()-1);
		}
		return Integer.parseInt(maxValStr);
	}
	/**
	 * Obtain the maximum value for this range.
	 * @return  the maximum value which is in the range
	 */
	public int getMax() {
		return max;
	}
	/**
	 * Obtain the minimum value for this range.
	 * @return  the minimum value which is in the range
	 */
	public int getMin() {
		return min;
	}
	@Override
	public String toString() {
		return "Range [" + min + "," + max + "]";
	}
}
