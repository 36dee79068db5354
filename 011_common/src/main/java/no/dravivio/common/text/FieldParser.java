package no.dravivio.common.text;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.NoSuchElementException;

/**
 * This class is almost the same as <code>java.util.StringTokenizer</code>,
 * the difference is that this class is able to parse comma delimited fields like "1,2,,4" into:
 * <ul>
 * <li>1</li>
 * <li>2</li>
 * <li></li>
 * <li>4</li>
 * </ul>
 */
public class FieldParser {
    private String delimiter;
    private int currentPosition;
    private StringCharacterIterator iterator;

    public FieldParser(String str) {
        this(str, ",");
    }

    public FieldParser(String str, String delim) {
        delimiter = delim;
        currentPosition = 0;
        iterator = new StringCharacterIterator(str);
    }

    /**
     * Counts delimiter characters from the current position, not fields, so a fresh "1,2,,4" gives
     * 3 while nextToken returns four tokens.
     */
    public int countTokens() {
        // past the end after the last token has been read
        if (currentPosition > iterator.getEndIndex()) {
            return 0;
        }
        int count = 0;
        for (char c = iterator.setIndex(currentPosition); c != CharacterIterator.DONE; c = iterator.next()) {
            // Every character of the delimiter string is a delimiter on its own, as in
            // StringTokenizer.
            if (delimiter.indexOf(c) > -1) {
                count++;
            }
        }
        return count;
    }

    public boolean hasMoreElements() {
        // An empty input has no tokens, and a trailing delimiter such as "1," yields no final
        // empty token.
        return (currentPosition <= iterator.getEndIndex()
                && iterator.setIndex(currentPosition) != CharacterIterator.DONE);
    }

    public boolean hasMoreTokens() {
        return hasMoreElements();
    }

    public String nextToken() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }

        StringBuffer buf = new StringBuffer();
        for (char c = iterator.setIndex(currentPosition); c != CharacterIterator.DONE; c = iterator.next()) {
            if (delimiter.indexOf(c) != -1) {
                break;
            }

            currentPosition++;
            buf.append(c);
        }
        // Steps over the delimiter that ended the token; after the last token this leaves the
        // position one past the end index, which ends iteration.
        currentPosition++;

        return buf.toString();
    }
}
