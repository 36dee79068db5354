package no.dravivio.common.msg;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message to the user or the log: a category, a message id, a text and an optional cause. Its
 * attributes ("Message", "Time" and whatever else the sender sets) are the columns a message list
 * shows.
 */
public class Msg implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Category: fault in the program. */
    public static final int PROGRAM = 0;
    /** Category: configuration fault. */
    public static final int CONFIG = 1;
    /** Category: run-time condition. */
    public static final int RUN = 2;
    /** Category: fault of the system around the program. */
    public static final int SYSTEM = 3;
    /** Category: message to the user. */
    public static final int USER = 4;

    /** Attribute holding the text. */
    public static final String MESSAGE = "Message";
    /** Attribute holding the creation time (Long, milliseconds). */
    public static final String TIME = "Time";

    private final int category;
    private final int id;
    private final String msg;
    private final Throwable throwable;
    private final Map attributes = new LinkedHashMap();

    /**
     * @param category one of PROGRAM, CONFIG, RUN, SYSTEM, USER
     * @param id message id
     * @param msg message text
     */
    public Msg(int category, int id, String msg) {
        this(category, id, msg, null);
    }

    /**
     * @param category one of PROGRAM, CONFIG, RUN, SYSTEM, USER
     * @param id message id
     * @param msg message text
     * @param throwable the cause, or null
     */
    public Msg(int category, int id, String msg, Throwable throwable) {
        this.category = category;
        this.id = id;
        this.msg = msg;
        this.throwable = throwable;
        attributes.put(TIME, Long.valueOf(System.currentTimeMillis()));
        if (msg != null) {
            attributes.put(MESSAGE, msg);
        }
    }

    public int getCategory() {
        return category;
    }

    public int getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @return the attributes by name, in the order they were set
     */
    public Map getAttributes() {
        return attributes;
    }

    /**
     * Sets an attribute.
     *
     * @param name attribute name
     * @param value its value
     */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public String toString() {
        return msg;
    }
}
