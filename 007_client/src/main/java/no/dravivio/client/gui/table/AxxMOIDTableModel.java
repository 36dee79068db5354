package no.dravivio.client.gui.table;

import java.util.Map;

import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.mgt.MOID;

/**
 * A table of the child objects of one parent object; each row carries the MOID of its object as
 * user data. Saving creates added rows as children of the parent, deletes deleted rows and sets
 * the edited attributes.
 */
public class AxxMOIDTableModel extends AxxPersistenceTableModel {

    private static final long serialVersionUID = 1L;

    /** The object whose children are the rows. */
    protected MOID parentMOID;

    protected MgtUtil mgtUtil = MgtUtil.getInstance();

    private AxxTableRowListener rowListener = new AxxTableRowListener() {
        public Map createRow(Map row) throws Exception {
            MOID moid = mgtUtil.add(parentMOID, row);
            Map newRow = mgtUtil.getAttributes(moid, filter);
            setUserData(newRow, moid);
            return newRow;
        }

        public boolean rowDeleted(Map row) throws Exception {
            mgtUtil.delete(parentMOID, (MOID) getUserData(row));
            return true;
        }

        public void rowReplaced(Map oldRow, Map newRow) throws Exception {
        }

        public void setAttributes(Map row, Map attributes) throws Exception {
            mgtUtil.setAttributes((MOID) getUserData(row), attributes);
        }
    };

    public AxxMOIDTableModel() {
        this(null, null);
    }

    public AxxMOIDTableModel(MOID parent, Filter filter) {
        super(filter);
        this.parentMOID = parent;
        addRowListener(rowListener);
    }

    public void setParentMOID(MOID parent) {
        this.parentMOID = parent;
    }

    public MOID getParentMOID() {
        return parentMOID;
    }
}
