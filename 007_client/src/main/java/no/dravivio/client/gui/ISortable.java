package no.dravivio.client.gui;

/**
 * Something sorted by one named column.
 */
public interface ISortable
{
    void setSortColumn(String column, boolean ascending);

    String getSortColumn();

    boolean isSortAscending();
}
