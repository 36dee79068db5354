package no.dravivio.client.appl.attributes;

import no.dravivio.client.gui.table.ITableProvider;
import no.dravivio.common.HistoryEvent;

/**
 * A query of the attributes viewer, kept in its history: what is asked (the query text of an
 * object), of which provider, grouped by which attribute, and how it was shown (view mode, page
 * and scroll position).
 */
public class QueryEvent extends HistoryEvent {
    public ITableProvider provider;
    public String query;
    public String groupBy;
    public boolean isTable;
    /** The view mode (AttributesViewer.SELECTED, CHILDREN or FLIPPED). */
    public String mode;
    /** The page (group) shown. */
    public int page;
    /** Horizontal and vertical scroll position. */
    public int x, y;

    public QueryEvent(AttributesViewer viewer, ITableProvider provider, String query, String groupBy,
            boolean isTable) {
        super(viewer, query);
        this.provider = provider;
        this.query = query;
        this.groupBy = groupBy;
        this.isTable = isTable;
    }

    /**
     * Sets how the query is shown.
     */
    public void setProperties(String mode, int page, int x, int y) {
        this.mode = mode;
        this.page = page;
        this.x = x;
        this.y = y;
    }
}
