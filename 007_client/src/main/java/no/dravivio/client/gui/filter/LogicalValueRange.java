/*
 * Holds a numeric range, read either from two strings or from one "from~to" string, and turns it
 * into a condition text for a given key. An empty or missing end becomes the int minimum or
 * maximum, so the range is open on that side.
 */
package no.dravivio.client.gui.filter;

public class LogicalValueRange {
    private String expression = "";
    private long from = 0;
    private long to = 0;

    private static final int min = Integer.MIN_VALUE;
    private static final int max = Integer.MAX_VALUE;

    public LogicalValueRange(long from, long to) {
        this.from = from;
        this.to = to;
    }

    /*
     * must take into account that input can be empty strings
     */
    public LogicalValueRange(String from, String to) {
        if(from != null && !from.equals("")){
            this.from = Long.parseLong(from);
        }else{
            this.from = min;
        }

        if(to != null && !to.equals("")){
            this.to = Long.parseLong(to);
        }else{
            this.to = max;
        }
    }

    /**
     * assumes that the fromTo string are one of the following:
     * from~to || ~to || from~
     * @param fromTo
     */
    public LogicalValueRange(String fromTo) {
        // The -1 limit keeps trailing empty tokens, so "5~" splits into ["5", ""] and its upper
        // end becomes Integer.MAX_VALUE. A non-numeric end throws NumberFormatException from
        // Long.parseLong.
        String[] token = fromTo.split("~", -1);
        if(token[0] != null && !token[0].equals("")) {
            this.from = Long.parseLong(token[0]);
        } else {
            this.from = min;
        }

        if(token[1] != null && !token[1].equals("")) {
            this.to = Long.parseLong(token[1]);
        } else {
            this.to = max;
        }
    }

    /**
     * Returns the text built by the last createExpression call, or an empty string before the
     * first call.
     */
    public String getExpression(){
        return expression;
    }

    public String createExpression(String key){
        // Reversed bounds are accepted: from 10 and to 3 with key x give "(x <= 10 AND x >= 3)",
        // which covers the same interval as 3 to 10.
        if(from <= to){
            expression = "(" + key +" >= "+from+" AND "+ key +" <= "+to+")";
        } else if (from > to){
            expression = "(" + key +" <= "+from+" AND "+ key +" >= "+to+")";
        }
        return expression;
    }

    public String toString() {
        return from + "~" + to;
    }
}
