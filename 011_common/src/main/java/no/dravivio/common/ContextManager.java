package no.dravivio.common;

/**
 * Resolves the context ids in a text: each "%ID%" is replaced by what an
 * {@link IContextProvider} gives for ID. "\%" stands for a plain '%'.
 */
public class ContextManager {

    /** Text put in place of an id that could not be resolved. */
    public static final String CONTEXT_UNRESOLVED = "[?]";

    private static final Logger log = Logger.getLogger();

    private ContextManager() {
    }

    /**
     * @param text text holding "%ID%" ids
     * @param context resolves the ids
     * @param keepUnresolved true keeps an unresolved "%ID%" as it is; false puts
     *            {@link #CONTEXT_UNRESOLVED} in its place
     * @return the resolved text; the text itself when context is null
     */
    public static String resolveContext(String text, IContextProvider context, boolean keepUnresolved) {
        if (text == null || context == null) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int from;
        while ((from = text.indexOf('%', pos)) > -1) {
            if (from > 0 && text.charAt(from - 1) == '\\') {
                sb.append(text.substring(pos, from - 1)).append('%');
                pos = from + 1;
                continue;
            }
            int to = text.indexOf('%', from + 1);
            if (to == -1) {
                break;
            }
            sb.append(text.substring(pos, from));
            String id = text.substring(from + 1, to);
            String val = context.getContext(id);
            if (val != null) {
                sb.append(val);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to resolve: %" + id + "%");
                }
                sb.append(keepUnresolved ? text.substring(from, to + 1) : CONTEXT_UNRESOLVED);
            }
            pos = to + 1;
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }
}
