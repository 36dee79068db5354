package no.dravivio.client.gui.action;

/**
 * Result of a command: success or failure, a message for a failure and an optional result
 * object (for example the window a Run command opened).
 */
public class AxxResult
{
    /** Plain success without a result object. */
    public static final AxxResult OK = new AxxResult(true, null, null);

    private final boolean ok;
    private final String message;
    private final Object resultObject;

    public AxxResult(boolean ok, String message, Object resultObject)
    {
        this.ok = ok;
        this.message = message;
        this.resultObject = resultObject;
    }

    /**
     * Success carrying a result object.
     */
    public AxxResult(Object resultObject)
    {
        this(true, null, resultObject);
    }

    /**
     * A failed result with the given message.
     */
    public static AxxResult error(String message)
    {
        return new AxxResult(false, message, null);
    }

    public boolean isOK()
    {
        return ok;
    }

    public String getMessage()
    {
        return message;
    }

    public Object getResultObject()
    {
        return resultObject;
    }

    public String toString()
    {
        return ok ? "OK" : "Error: " + message;
    }
}
