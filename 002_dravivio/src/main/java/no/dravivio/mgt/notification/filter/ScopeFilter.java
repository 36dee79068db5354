package no.dravivio.mgt.notification.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.javacc.ParseException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Notification;

/**
 * Matches notifications of one type from the given NEs (their managed element). As an expression
 * it is <tt>(NE='..') OR (NE='..')</tt>; with no NEs it matches nothing. A null collection is
 * the scope "All": every notification of the type, whatever its NE (no expression).
 */
public class ScopeFilter extends NotExprFilter {

    private static final long serialVersionUID = 1L;

    private final int typeId;
    private final List<MOID> nes;

    /**
     * @param nes the NEs, or null for all
     */
    public ScopeFilter(int typeId, Collection nes) {
        this.typeId = typeId;
        this.nes = (nes == null) ? null : new ArrayList<MOID>(nes);
        if (nes == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator<MOID> iter = this.nes.iterator(); iter.hasNext();) {
            sb.append("(NE='").append(iter.next()).append("')");
            if (iter.hasNext()) {
                sb.append(" OR ");
            }
        }
        try {
            setFilter(this.nes.isEmpty() ? "FALSE" : sb.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad NE in scope: " + nes, e);
        }
    }

    public boolean match(Notification notification) {
        return notification.getTypeId() == typeId && (nes == null || nes.contains(notification.getMeMoid()));
    }
}
