/*
 * Clears protection on the selected cross-connect rows by editing the table model in place.
 * ProtectedTp is set to enum value 1, BcType to 2, and Protection is replaced by a fresh instance
 * of its own class. Each change applies only when the row holds a non-null value for that column
 * and the table's constraint marks the column editable.
 */
package no.dravivio.client.gui.newxc.cmd;

import java.util.Map;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.IXcPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;

/**
 * Action class for setting a port to unprotected.
 * 
 */
public class UnprotectAction extends AbstractSetAction implements XcClientConstants {

	private static final long serialVersionUID = 8756724296359858663L;

	public static final String UNPROTECT = "Unprotect";

	/**
	 * Creates a new UnprotectAction.
	 */
	public UnprotectAction() {
		super(UNPROTECT, "$XcClient.UNPROTECT", "UnprotectXC.gif", "$XcClient.UNPROTECT_DESCR", null, "$XcClient.UNPROTECT_MNEMONIC");
	}

	@Override
	public AxxResult execute(AxxParam param) {
		AbstractXcPanel panel = (AbstractXcPanel) appContext.get(IXcPanel.class);
		int rows[] = panel.getTable().getSelectedRows();
		XcTableModel model = (XcTableModel) panel.getTable().getModel();
		Map constraints = panel.getTable().getConstraints();
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				Map row = model.getRow(rows[i]);
				Object value;
				// The AxxEnum held in the row is changed in place and then passed back through
				// setValueAt. The model receives the same instance it already holds, now with the
				// new value.
				if ((value = row.get("ProtectedTp")) != null && ((PropertyConstraint) constraints.get("ProtectedTp")).isEditable()) {
					AxxEnum e = (AxxEnum) value;
					e.setValue(1);
					model.setValueAt(e, "ProtectedTp", rows[i]);
				}
				if ((value = row.get("BcType")) != null && ((PropertyConstraint) constraints.get("BcType")).isEditable()) {
					AxxEnum e = (AxxEnum) value;
					e.setValue(2);
					model.setValueAt(e, "BcType", rows[i]);
				}
				if ((value = row.get("Protection")) != null && ((PropertyConstraint) constraints.get("Protection")).isEditable()) {

					try {
						// The value's class must have an accessible no-argument constructor. If it
						// does not, the failure is only logged, and the ProtectedTp and BcType
						// edits already made on that row stay in place.
						value = value.getClass().newInstance();
						model.setValueAt(value, "Protection", rows[i]);
					} catch (Throwable t) {
						Logger.getLogger().error("Unable to clear Protection value", t);
					}
				}
			}
		}
		return AxxResult.OK;
	}
}
