package no.dravivio.im.tplgy.db;

import no.dravivio.mgt.AttributeList;

public class AdditionalDataEntry extends AttributeList {

    private static final long serialVersionUID = -2193720978893848501L;

    /**
     * Index in additional data table.
     */
    long idx;

    public static final int MAX_STRING_LENGTH = 240;

    /**
     * Constructor used when inserting
     * @param atts Attribute list to create entry from.
     */
    public AdditionalDataEntry(final AttributeList atts) {
        // A null list is replaced by an empty one, so the entry always wraps a list; index -1
        // marks an entry not yet stored.
        super(null == atts ? new AttributeList() : atts);
        this.idx = -1;
    }

    /**
     * Constructor used when reading from/writing to database.
     * @param idx Primary key of additional data entry
     * @param atts Attribute list to create entry from.
     */
    public AdditionalDataEntry(final long idx, final AttributeList atts) {
        super(atts);
        this.idx = idx;
    }

    public long getIndex() {
        return idx;
    }

    public void setIndex(final long idx) {
        this.idx = idx;
    }

    /**
     * Truncates a string
     * @param text String to truncate.
     * @return Returns truncated string if longer than
     * MAX_STRING_LENGTH. If shorter, supplied string is returned.
     */
    public static String truncateString(final String text) {
        String rc = text;
        // The argument must not be null. Strings longer than 240 characters
        // become the first 237 characters plus "...", so the result is 240 characters.
        if (rc.length() > MAX_STRING_LENGTH) {
            StringBuffer buf = new StringBuffer();
            buf.append(text.substring(0,MAX_STRING_LENGTH - 3));
            buf.append("...");
            rc = buf.toString();
        }
        return rc;
    }
}
