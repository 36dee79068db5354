package no.dravivio.mgt.notification.filter;

import no.dravivio.common.expr.Expression;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Matches notifications by an expression over their values, written like an SQL condition, e.g.
 * <tt>Source='MOID[..]' AND AlarmId = '1.2.5'</tt> or <tt>Severity = 1</tt> (see
 * {@link Notification#getMap()} for the names). The logs use the same text as the condition of
 * their queries. Without an expression every notification matches.
 */
public class NotExprFilter implements NotificationFilter {

    private static final long serialVersionUID = 1L;

    private String filter;
    private Expression expression;

    public NotExprFilter() {
    }

    /**
     * @throws ParseException if the text is no expression
     */
    public NotExprFilter(String filter) throws ParseException {
        setFilter(filter);
    }

    /**
     * @param filter the expression; null or empty for none
     * @throws ParseException if the text is no expression
     */
    public void setFilter(String filter) throws ParseException {
        if (filter == null || filter.trim().length() == 0) {
            this.expression = null;
        } else {
            this.expression = Expression.create(filter);
        }
        this.filter = filter;
    }

    /**
     * The expression text, or "" when there is none (the logs query with it as their condition).
     */
    public String getFilter() {
        return filter == null ? "" : filter;
    }

    public boolean match(Notification notification) {
        if (expression == null) {
            return true;
        }
        return Boolean.TRUE.equals(expression.evaluate(notification.getMap()));
    }

    @Override
    public String toString() {
        return "NotExprFilter[" + filter + "]";
    }
}
