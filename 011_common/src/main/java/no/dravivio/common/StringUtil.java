package no.dravivio.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.collections.Transformer;

/**
 * Helper class for some common String utility functions.
 *
 */
public final class StringUtil
{
	/**
	 * Capitalizes the first char of a String (uppercase).
	 * @param text
	 * @return String
	 */
	public static final String capitalize(String text)
	{
		// Returns the same instance when the first character is already upper case. null and ""
		// pass through unchanged.
		if (text != null && text.length() > 0)
		{
			char first = text.charAt(0);
			char upper = Character.toUpperCase(first);
			if (first != upper)
			{
				char[] array = text.toCharArray();
				array[0] = upper;
				text = new String(array);
			}
		}
		return text;
	}

	/**
	 * Decapitalizes the first char of a String (lowercase).
	 * @param text
	 * @return String
	 */
	public static final String decapitalize(String text)
	{
		// Unlike capitalize, this has no guard: null throws NullPointerException and "" throws
		// StringIndexOutOfBoundsException.
		char first = text.charAt(0);
				char lower = Character.toLowerCase(first);
		if (first != lower)
		{
			char[] array = text.toCharArray();
			array[0] = lower;
			text = new String(array);
		}
		return text;
	}

	/**
	* Find the index of the n'th 'ch' character in text.
	* @param text
	* @param ch
	* @param n
	* @return int
	*/
	public static final int indexOf(String text, char ch, int n) {
		return indexOf(text, ch, n, 0);
	}

	/**
	 * Find the index of the n'th 'ch' character in text.
	 * @param text
	 * @param ch
	 * @param n
	 * @return int
	 */
	public static final int indexOf(String text, char ch, int n, int startIdx) {
		// n counts down at each match, so indexOf("a.b.c", '.', 2) returns 3. With n of 0 the
		// result is startIdx, unless that character is ch, in which case it is -1.
		int result = -1;
		if (text != null) {
			char[] array = text.toCharArray();
			for (;startIdx < array.length; startIdx++) {
				if (array[startIdx] == ch) {
					n--;
				}
				if (n == 0) {
					result = startIdx;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the substring between to whole number of a char in a text.
	 * @param text
	 * @param ch
	 * @param n
	 * @return
	 */
	public static final String substring(String text, char ch, int n) {
		return substring(text, ch, n, 0);
	}

	/**
	 * Gets the substring between to whole number of a char in a text.
	 * @param text
	 * @param ch
	 * @param n
	 * @param startIdx
	 * @return
	 */
	public static final String substring(String text, char ch, int n, int startIdx) {
		String result;
		int idx = indexOf(text, ch, n, startIdx);
		if (idx != -1) {
			// Returns the text from startIdx up to the n'th ch, excluded: ("a.b.c", '.', 2) gives
			// "a.b". If there is no match, the whole text is returned and startIdx is ignored.
			result = text.substring(startIdx, idx);
		}
		else {
			result = text;
		}
		return result;
	}

	/**
	 * Gets the substring following to whole number of a char in a text.
	 * @param text
	 * @param ch
	 * @param n
	 * @return String
	 */
	public static final String substringFrom(String text, char ch, int n) {
		// ("a.b.c", '.', 1) gives "b.c". A match on the last character gives "", and no match
		// gives null.
		String result = null;
		int idx = indexOf(text, ch, n);
		if (idx != -1) {
			int length = text.length();
			if (length > ++idx) {
				result = text.substring(idx);
			}
			else
			if (length == idx) {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Count the number of a char in a text.
	 * @param text
	 * @param ch
	 * @return int
	 */
	public static final int count(String text, char ch)
	{
		int result = 0;
		if (text != null)
		{
			for (int i = 0; i < text.length(); i++)
			{
				if (text.charAt(i) == ch)
				{
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Compares two String arrays. Returns a summary of elements from both arrays.
	 * Populates differences in each of the String Lists.
	 * @param left
	 * @param right
	 * @param leftHole out Strings in right but not in left
	 * @param rightHole out Strings in left but not in right
	 * @return Set summary of elements in both arrays.
	 */
	public static Set diffStringArrays(String[] left, String[] right,
			List leftHole, List rightHole) {
		TreeSet rc = new TreeSet();
		int j;
		// Null arrays count as empty. The inputs are copied before sorting, so the callers' arrays
		// keep their order. A string repeated in one array is added to a hole once per occurrence.
		String[] lCopy = new String[null == left ? 0 : left.length];
		if (null != left)
			System.arraycopy(left, 0, lCopy, 0, null == left ? 0 : left.length);
		Arrays.sort(lCopy);
		String[] rCopy = new String[null == right ? 0 : right.length];
		if (null != right)
			System.arraycopy(right, 0, rCopy, 0, null == right ? 0 : right.length);
		Arrays.sort(rCopy);
		for (j = 0; j < lCopy.length; j++) {
			if (0 > Arrays.binarySearch(rCopy, lCopy[j]))
				rightHole.add(lCopy[j]);
			else
				rc.add(lCopy[j]);
		}
		for (j = 0; j < rCopy.length; j++) {
			if (0 > Arrays.binarySearch(lCopy, rCopy[j]))
				leftHole.add(rCopy[j]);
			else
				if ( !rc.contains(rCopy[j]) )
					rc.add(rCopy[j]);
		}
		return rc;
	}

    /**
     * Replaces the properties given in text with the values
     * from the given properties.
     * @param prop
     * @param sb
     */
	public static void stringSubstitude(Properties prop, StringBuffer sb)
	{
		Set set = prop.entrySet();
		String[] variables = new String[set.size()];
		String[] values = new String[set.size()];
		int k = 0;
		for (Iterator iter = set.iterator(); iter.hasNext();)
		{
			Map.Entry e = (Map.Entry) iter.next();
			variables[k] = (String)e.getKey();
			values[k] = (String)e.getValue();
			k++;
		}
		for (int i = 0; i < variables.length; i++)
		{
			String var = variables[i];
			int idx;
			int end;
			// Searching resumes after the inserted value, so a value containing its own variable
			// is not expanded again. Values inserted earlier can still be matched by later
			// variables, whose order follows the Properties hash order.
			for (int j = 0; j < sb.length(); j = end)
			{
				idx = sb.indexOf(var, j);
				if (idx == -1)
				{
					break;
				}
				String val = values[i];
				sb.replace(idx, idx + var.length(), val);
				// Continue searching right after the inserted value
				end = idx + val.length();
			}
		}
    }

	public static int count(String source, String pattern) {
		int count = 0;
		int idx = source.indexOf(pattern);
		int length = pattern.length();
		while (idx != -1) {
			count++;
			// Matches do not overlap: count("aaaa", "aa") is 2.
			idx = source.indexOf(pattern, idx+length);
		}
		return count;
	}

	public static String rpad(String text, int len, char ch) {
		String rc = text;
		// Never truncates: rpad("ab", 5, '*') gives "ab***", and a text of length 5 or more is
		// returned unchanged.
		String pad = makePadding(Math.max(0, len - text.length()), ch);
		if (0 < pad.length())
			rc = text + pad;
		return rc;
	}

	public static String lpad(String text, int len, char ch) {
		String rc = text;
		String pad = makePadding(Math.max(0, len - text.length()), ch);
		if (0 < pad.length())
			rc = pad + text;
		return rc;
	}

	private static String makePadding(int num, char ch) {
		char[] arr = new char[num];
		int i;
		for ( i = 0; i < arr.length; i++ ) arr[i] = ch;
		return new String(arr);
	}

	public static String transformByLine(String string, Transformer transformer) {
		StringBuffer rc = new StringBuffer();
		// StringTokenizer skips empty lines, so "a\n\nb\n" comes back as "a\nb" after
		// transformation.
		StringTokenizer st = new StringTokenizer(string, "\n");
		while (st.hasMoreTokens()) {
			rc.append(transformer.transform(st.nextToken()));
			if (st.hasMoreTokens())
				rc.append("\n");
		}
		return rc.toString();
	}

	public static String join(String[] strings, String separator) {
		if (null == strings)
			return "";
		if (strings.length == 0)
			return "";
		// Null or empty input gives "", and a null separator joins with nothing.
		separator = null == separator ? "" : separator;
		StringBuffer b = new StringBuffer(strings[0]);
		for (int i = 1; i < strings.length; i++) {
			b.append(separator).append(strings[i]);
		}
		return b.toString();
	}
	
	public static String[] split(String text, String delimiter)
	{
		String[] result;
		if (text != null && !"".equals(text)) {
			// Every character of delimiter separates tokens, and no empty tokens are produced:
			// split("a,,b;c", ",;") gives ["a", "b", "c"].
			StringTokenizer st = new StringTokenizer(text, delimiter);
			List list = new ArrayList();
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				list.add(token);
			}
			result = (String[])list.toArray(new String[list.size()]);
		}
		else {
			result = new String[0];
		}
		return result;
	}
}
