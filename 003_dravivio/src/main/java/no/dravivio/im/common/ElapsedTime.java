package no.dravivio.im.common;

import java.io.Serializable;

/**
 * ElapsedTime will store the elapsed time whether defined in:
 * <ul>
 * <li>micro-seconds,
 * <li>milli-seconds,
 * <li>centi-seconds,
 * <li>deci-seconds,
 * <li>or seconds.
 * </ul>
 * It stores the value in milli seconds, and it will return it as the asked time
 * type. This class is mutable.
 */

public class ElapsedTime implements Serializable, Cloneable {

    /**
     * Each factor converts its unit to milliseconds, for example 5 in SECONDS gives 5000.
     */
    public final static double MICRO_SECONDS = 0.001D;
    public final static double MILLI_SECONDS = 1.0D;
    public final static double CENTI_SECONDS = 10.0D;
    public final static double DECI_SECONDS  = 100.0D;
    public final static double SECONDS  = 1000.0D;

    // display pattern
    private static final String PATTERN_MILLI = "d:hh:mm:ss,zzz";
    private static final String PATTERN_SECOND = "d:hh:mm:ss";

    public static final int VISIBLE_NEVER = 0;
    public static final int VISIBLE_WHEN_NEEDED = 1;
    public static final int VISIBLE_ALWAYS = 2;


    // Display optimization:
    private int SHOW_DAY   = VISIBLE_WHEN_NEEDED;
    private int SHOW_HOUR  = VISIBLE_WHEN_NEEDED;
    private int SHOW_MIN   = VISIBLE_WHEN_NEEDED;
    private int SHOW_SEC   = VISIBLE_ALWAYS;
    private int SHOW_MS    = VISIBLE_ALWAYS;

    // Display attributes
    private long value = 0;
    private String pattern = PATTERN_MILLI;

    public  ElapsedTime() {
        // Default constructor: value is set to zero, ie that no
        // time has currently elapsed.
        this.value = 0;
    }


    /*
     * This will make this class cloneable. Attention, this is a shallow
     * clone and not a deep clone (only primitive type are created but
     * any object is shared)
     */
    public Object clone(){
        try {
            return super.clone() ;
        }
        catch(CloneNotSupportedException cnse) {
        throw new UnsupportedOperationException
                        ("The ElapsedTime should be clonable!");
        }
    }
    
    
    
    /**
     * The value is taken as milliseconds.
     */
    public  ElapsedTime(Long lo) {
        this.value = lo.longValue();
    }
    

    /**
     * The value is scaled to milliseconds and truncated, so 1500 in MICRO_SECONDS gives 1. Input
     * in SECONDS turns off the millisecond part of the display.
     */
    public  ElapsedTime(Long lo, double type) {
        // Go back to milli-second.
        this.value = lo.longValue();
        if (type != MILLI_SECONDS) {
            this.value = (long) ((double) this.value * type);
        }

        if (type == SECONDS) {
            pattern = PATTERN_SECOND;
            SHOW_MS = VISIBLE_NEVER;
            applyPattern();
        }
    }
    

    /**
     * Allow accessing the elapsed time, in milli-seconds.
     * @return long
     */
    public long getValue() {
        return this.value;
    }


    public void setShowMs(int flag) { SHOW_MS = flag; }
    
    /**
     * Allow accessing the elapsed time, in the desired unit.
     * @return long
     */
    public long getValue(long valueType) {
        // The divisor is a long, so fractional factors such as MICRO_SECONDS cannot be passed.
        // Integer division truncates, so 5999 ms divided by 1000 gives 5.
        return this.value / valueType;
    }


    /**
     * The increment is truncated before it is added, so add(MICRO_SECONDS, 999) adds 0. Negative
     * increments subtract.
     */
    public void add(double valueType , long incValue) {
        long toInc = (long) (valueType * incValue);
        this.value += toInc;
    }


    /**
     * For example 90061001 ms gives "1 days 01h:01m:01,001s", and 61001 ms gives "01m:01,001s".
     */
    public String toString() {
        int showHourNow= SHOW_HOUR;
        int showMinNow = SHOW_MIN;
        int showSecNow = SHOW_SEC;
        int showMsNow = SHOW_MS;

        // Elements of local time
        long milli;
        long day, hour, minute, second;

        // Compute real data
        milli = value;

        day = milli / (3600000*24);
        milli -= day * (3600000*24);

        hour = milli / 3600000;
        milli -= hour * 3600000;

        minute = milli / 60000;
        milli -= minute * 60000;

        second = milli / 1000;
        milli -= second * 1000;

        // Define optimal show flag
        if (showHourNow == VISIBLE_WHEN_NEEDED) {
            // A WHEN_NEEDED unit is turned on when the next larger unit is nonzero. While hours
            // show, every smaller WHEN_NEEDED unit is forced on as well.
            showHourNow = (day > 0) ? VISIBLE_ALWAYS : VISIBLE_WHEN_NEEDED;
            if (showHourNow == VISIBLE_ALWAYS) {
                showMinNow = (showMinNow == VISIBLE_WHEN_NEEDED) ? VISIBLE_ALWAYS : showMinNow;
                showSecNow = (showSecNow == VISIBLE_WHEN_NEEDED) ? VISIBLE_ALWAYS : showSecNow;
                showMsNow = (showMsNow == VISIBLE_WHEN_NEEDED) ? VISIBLE_ALWAYS : showMsNow;
            }
        }

        if (showMinNow == VISIBLE_WHEN_NEEDED) {
            showMinNow = (hour > 0) ? VISIBLE_ALWAYS : VISIBLE_WHEN_NEEDED;
            if (showHourNow == VISIBLE_ALWAYS) {
                showSecNow = (showSecNow == VISIBLE_WHEN_NEEDED) ? VISIBLE_ALWAYS : showSecNow;
                showMsNow = (showMsNow == VISIBLE_WHEN_NEEDED) ? VISIBLE_ALWAYS : showMsNow;
            }
        }

        // millisOutput does not use sRule, so seconds always print. This flag has no effect on the
        // output.
        if (showSecNow == VISIBLE_WHEN_NEEDED) {
            showSecNow = (minute > 0) ? VISIBLE_ALWAYS : VISIBLE_WHEN_NEEDED;
            if (showHourNow == VISIBLE_ALWAYS) {
                showMsNow = (showMsNow == VISIBLE_WHEN_NEEDED) ? VISIBLE_ALWAYS : showMsNow;
            }
        }

        if (showMsNow == VISIBLE_WHEN_NEEDED) {
            showMsNow = (second > 0) ? VISIBLE_ALWAYS : VISIBLE_WHEN_NEEDED;
        }

        // Real output
        StringBuffer buffer = new StringBuffer();

        buffer.append(defaultOutput(SHOW_DAY, day, " days ", false));
        buffer.append(defaultOutput(showHourNow, hour, "h:", true));
        buffer.append(defaultOutput(showMinNow, minute, "m:", true));
        buffer.append(millisOutput(showSecNow, showMsNow, second, milli));

        return buffer.toString();
    }


    /**
     * WHEN_NEEDED hides a zero value, and an unknown rule hides the value too. With prepend set,
     * the value is padded to two digits, so (VISIBLE_ALWAYS, 5, "h:", true) gives "05h:".
     */
    public String defaultOutput(int rule, long value, String unit, boolean prepend) {
        switch(rule) {
                case VISIBLE_ALWAYS:
                    break;
                case VISIBLE_NEVER:
                    return "";
                case VISIBLE_WHEN_NEEDED:
                        if (value == 0)
                                return "";
                        break;
                default:
                    return "";
        }
        // It need to be visible: check formating
        if (prepend && value < 10) {
                return "0" + value + unit;
        }
        return value + unit;
    }


    /**
     * Seconds are padded to two digits and milliseconds to three, so 7 ms prints as ",007".
     */
    public String millisOutput(int sRule, int msRule, long s, long ms) {
        // Seconds are always visible...
        String retval = "";
        if (s < 10) {
                retval = "0";
        }
        retval += s;

        if ( (msRule == VISIBLE_ALWAYS) || ((msRule == VISIBLE_WHEN_NEEDED) && (ms != 0)) ) {
            retval += ",";
            if (ms < 100) {
                retval += "0";
            }
            if (ms < 10) {
                retval += "0";
            }
            retval += ms;
        }

        return retval + "s";
    }


    private void applyPattern() {
        if (pattern == null)
                return;
    }
    
}
