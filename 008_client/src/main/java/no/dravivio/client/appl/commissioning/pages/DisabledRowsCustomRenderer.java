package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.SystemColor;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTable;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.CustomRenderer;

/**
 * <p><strong>DisabledRowsCustomRenderer</strong> renders non-editable cells
 * of an unselected row greyed out.</p>
 */
public class DisabledRowsCustomRenderer extends CustomRenderer
{
	/**
	 * <p>Constructor for DisabledRowsCustomRenderer.</p>
	 *
	 * @param customRenderer a {@link no.dravivio.client.gui.table.CustomRenderer} object.
	 */
	public DisabledRowsCustomRenderer(CustomRenderer customRenderer)
	{
		// Takes over the table, renderer maps and constraints of an existing renderer, so cells
		// render as before plus greying. The casts require an AxxTable and HashMap maps.
		super((AxxTable)customRenderer.getTable());
		classRenderers = (HashMap)customRenderer.getClassRenderers();
		idRenderers = (HashMap)customRenderer.getIdRenderers();
		constraints = customRenderer.getConstraints();
	}

	/**
	 * <p>Returns the renderer component, with inactive colour and disabled
	 * icon for non-editable cells that are not selected.</p>
	 *
	 * @param table a {@link javax.swing.JTable} object.
	 * @param value a {@link java.lang.Object} object.
	 * @param isSelected a boolean.
	 * @param hasFocus a boolean.
	 * @param row a int.
	 * @param column a int.
	 * @return a {@link java.awt.Component} object.
	 */
	@Override
	public Component getTableCellRendererComponent(
		JTable table, Object value,
		boolean isSelected, boolean hasFocus,
		int row, int column)
	{
		Component comp = super.getTableCellRendererComponent(
			table, value, isSelected,
			hasFocus, row, column);
		// Selected cells keep the normal selection look, so a selected row stays readable.
		if (!isSelected)
		{
			AxxTableModel model = (AxxTableModel)table.getModel();
			// Editability comes from the model, so it must be an AxxTableModel.
			if (!model.isCellEditable(row, column))
			{
				// Greys the text and swaps in the disabled icon for read-only cells.
				comp.setForeground(SystemColor.textInactiveText);
				if (comp instanceof JLabel)
				{
					JLabel label = (JLabel)comp;
					label.setIcon(label.getDisabledIcon());
				}
			}
		}
		return comp;
	}
}
