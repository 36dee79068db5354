package no.dravivio.client.util;

/**
 * String helpers of the client.
 */
public class StringUtil
{
    /**
     * Replaces every occurrence of a text (taken literally, not as a pattern) by another.
     */
    public static String replace(String s, String find, String replacement)
    {
        if (s == null || find == null || find.length() == 0)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int idx;
        while ((idx = s.indexOf(find, pos)) != -1)
        {
            sb.append(s, pos, idx).append(replacement);
            pos = idx + find.length();
        }
        return sb.append(s.substring(pos)).toString();
    }
}
