/*
 * Edits a License table cell as a check box for the license's install flag, and undoes clicks that
 * the license's feature does not allow. getTableCellEditorComponent stores the License being
 * edited. The check box listener then reads it, and getCellEditorValue builds the result from it
 * with the final check box state. Editing must therefore have started before either of them runs.
 */
package no.dravivio.client.appl.commissioning.pages.license;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

import no.dravivio.bs.com.License;
import no.dravivio.bs.swdl.LicensedFeature;
import no.dravivio.client.gui.table.AxxBooleanRendererEditor;

public class LicenseEditor extends AxxBooleanRendererEditor {
	
	private static final long serialVersionUID = 1450633380291473882L;
	/**
	 * The License of the cell now being edited, set when editing starts.
	 */
	private License license;
	
	/** Creates a new instance of LicenseEditor */
	public LicenseEditor() {
		super();
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LicensedFeature feat = license.getLicenseFeature();
				boolean canAdd = feat.canAdd();
				boolean canRem = feat.canRemove();
				boolean selected = check.isSelected();
				// A click is only checked when it moves away from the originally installed value.
				// For example, if the original is true and the feature cannot be removed,
				// unticking flips the box back to ticked, while ticking it again passes unchecked.
				if (selected != license.getOriginalInstall().booleanValue()) {
					if ((selected && !canAdd) || (!selected && !canRem)) {
						// Reset the selected value to its default.
						// Clicking the check box toggles the value
						check.setSelected(!selected);
					}
				}
			}
		});
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		license = (License) value;
		return super.getTableCellEditorComponent(table, license.isInstall(), isSelected, row, column);
	}

	public Object getCellEditorValue() {
		// Builds the result from a clone of the edited License with its install flag taken from
		// the check box.
		License lic = (License) license.clone();
		lic.setInstall(new Boolean(check.isSelected()));
		return lic;
	}

}
