package no.dravivio.client.appl.pm;

import java.util.Map;

import no.dravivio.client.gui.table.AxxTableRowListener;
import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

/**
 * A Model which fetches all data from a given MOID.
 *
 */
public class AxxMOIDTableModelFix extends AxxPersistenceTableModel {

	protected MOID parentMOID = null;		// The MOID that contains all children which shows up as rows in the table
	protected MgtUtil mgtUtil = MgtUtil.getInstance();
	
	public AxxMOIDTableModelFix() {
        this(null);
    }

	public AxxMOIDTableModelFix(Filter filter) {
        this(null, filter);
    }

	public AxxMOIDTableModelFix(MOID moid, Filter filter) {
        super(filter);
        setParentMOID(moid);
        addRowListener(rowListener);
    }

	/**
     * Must specify the parent MOID of the scheduled tasks.
     * This is the container of all the task children.
     */
	public void setParentMOID(MOID parent) {
		this.parentMOID = parent;
	}

	/**
	 * Fetch data to the table from the given parent MOID.
	 * 
	 * @param id the parent MOID
	 * @param query the query string
	 * @exception Exception
	 */
	public void fetch(MOID id, String query) throws Exception {
		parentMOID = id;
		MOID[] rows = mgtUtil.getChildren(id, query);
		if(rows != null) {
	        for(int i=0; i<rows.length; i++) {
                add(mgtUtil.getAttributes(rows[i], filter), rows[i]);
            }
		}
	}

	/**
	 * Fetch data from the preconfigured parent MOID.
	 * {@link AxxMOIDTableModelFix#setParentMOID(MOID) setParentMOID}
	 *
	 * @see AxxPersistenceTableModel#fetch() 
	 * @exception Exception
	 */
	public void fetch() throws Exception {
		fetch(parentMOID, "*");
	}
	
	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor registers it.
	 */
	private AxxTableRowListener rowListener = new AxxTableRowListener () {
		public Map createRow(Map row) throws Exception {
			MOID moid = mgtUtil.add(parentMOID, row);
			Map newRow = mgtUtil.getAttributes(moid, filter);
			setUserData(newRow, moid);
			return newRow;
		}

		public boolean rowDeleted(Map row) throws Exception {
			// The row's user data is the MOID of the child to delete.
			mgtUtil.delete(parentMOID, (MOID) getUserData(row));
			return true;
		}

		public void rowReplaced(Map oldRow, Map newRow) throws Exception {
		}

		public void setAttributes(Map row, Map attributes) throws Exception {
			Object interval = attributes.get("Interval");
			if (interval instanceof AxxEnum) {
				AxxEnum eVal = (AxxEnum) interval;
				// The enum is sent as its integer value rather than as an AxxEnum.
				attributes.put("Interval", new Integer(eVal.value()));
			}
			mgtUtil.setAttributes((MOID) getUserData(row), attributes);
		}
	};
}
