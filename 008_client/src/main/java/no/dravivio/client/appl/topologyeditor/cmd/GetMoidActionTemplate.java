/*
 * Base for table actions that act on the MOIDs of selected rows. A subclass names its table
 * through getTableId, and the helpers look that table up in the application context by this id.
 * They then read MOIDs from the selected rows, either from an "Id" column or from per-row user
 * data. The default execute does nothing and returns OK, so subclasses override it.
 */
package no.dravivio.client.appl.topologyeditor.cmd;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.AxxUserDataTableModel;
import no.dravivio.common.Logger;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.mgt.MOID;

public abstract class GetMoidActionTemplate extends AxxAction {

    public GetMoidActionTemplate(String name, String s, String icon,
                                 String shortDesc, String keys, char c) {
        super(name, s, icon, shortDesc, keys, c);
    }

    public AxxResult execute(AxxParam param) {
        return AxxResult.OK;
    }

    /**
     * Reads "Id" from the row map of the first selected row; returns null when no row is selected,
     * and logs and returns null when reading or casting fails.
     */
    protected MOID getSelectedMOID() {
        AxxTable table = (AxxTable) appContext.get(getTableId());
        int rowIndex = table.getSelectedRow();
        if (rowIndex != -1) {
            try {
                AxxTableModel model = (AxxTableModel) table.getModel();
                Map row = model.getRow(rowIndex);
                return (MOID) row.get("Id");
            } catch (Throwable t) {
                String msg = "Could not get MOID from row";
                Logger.getLogger().error(msg, new EnvironmentException(msg, t));
            }
        }
        return null;
    }

    protected MOID[] getSelectedMOIDs() {
        AxxTable table = (AxxTable) appContext.get(getTableId());
        AxxTableModel model = (AxxTableModel) table.getModel();
        int[] rows = table.getSelectedRows();
        ArrayList list = new ArrayList();

        // A model with an "Id" column is read from that column; without one, only an
        // AxxUserDataTableModel can supply MOIDs, as per-row user data.
        int colIndex = model.getColumnIndex("Id");
        MOID moid;

        if (colIndex != -1 || model instanceof AxxUserDataTableModel) {
            for (int i = 0; i < rows.length; i++) {
                moid = null;
                if (colIndex != -1) {
                    moid = (MOID) model.getValueAt(rows[i], colIndex);
                } else {
                    moid = (MOID) ((AxxUserDataTableModel) model).getUserData(rows[i]);
                }
                // Rows with no MOID are skipped, so the result can be shorter than the selection.
                if (moid != null) {
                    list.add(moid);
                }
            }
        }
        MOID[] selectedMoids = new MOID[list.size()];
        for (int i = 0; i < selectedMoids.length; i++) {
            selectedMoids[i] = (MOID) list.get(i);
        }
        // With no selected rows the result is null, but with, for example, 3 selected rows and no
        // MOID source the result is an empty array.
        return rows.length > 0 ? selectedMoids : null;
    }

    public abstract String getTableId();
}
