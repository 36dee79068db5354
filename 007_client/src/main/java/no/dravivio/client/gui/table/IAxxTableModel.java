package no.dravivio.client.gui.table;

import java.util.Map;

/**
 * A table model of rows held as maps from property name to value, with the property constraints
 * of its columns.
 */
public interface IAxxTableModel {

    Map getRow(int row);

    int getColumnIndex(String name);

    Map getConstraints();

    PropertyConstraint getPropertyConstraint(int row, int col);
}
