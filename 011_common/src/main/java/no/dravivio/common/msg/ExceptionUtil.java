package no.dravivio.common.msg;

/**
 * Helpers for exceptions.
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Joins the messages of a throwable and its causes, outermost first, skipping a message that
     * repeats the one before it.
     *
     * @param t the throwable
     * @return the messages joined by ": "
     */
    public static String getConcatenatedMessages(Throwable t) {
        StringBuffer sb = new StringBuffer();
        String last = null;
        for (Throwable cur = t; cur != null; cur = cur.getCause() == cur ? null : cur.getCause()) {
            String m = cur.getMessage();
            if (m == null) {
                m = cur.getClass().getName();
            }
            if (!m.equals(last)) {
                if (sb.length() > 0) {
                    sb.append(": ");
                }
                sb.append(m);
                last = m;
            }
        }
        return sb.toString();
    }
}
