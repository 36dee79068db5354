/*
 * Combines a filter icon and a text field into one panel that filters rows of an AxxTable. Each
 * typed key schedules an update that pushes the field text into the table's AxxTableModel as the
 * row filter expression and then refilters. The field's border moves onto the panel, so icon and
 * field share one frame. The key handler and setFilterColumn cast the model to AxxTableModel,
 * while setFilterExpression checks the model type first.
 */
package no.dravivio.client.gui.text;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

import no.dravivio.client.gui.AxxTextField;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

/**
 * Textfield for filtering a column in a table<br>
 * 
 * @see AxxTableModel
 * 
 */
public class FilterTextfield extends JPanel {

	private AxxTable table;
	private JLabel icon;
	private AxxTextField filter;

	public FilterTextfield(AxxTable table) {
		super(new BorderLayout());

		this.table = table;
		filter = new AxxTextField();
		filter.setEmptyText(TranslationManager.getInstance().getString("$FILTER_CLICK_MSG"));
		// The field's border is moved to the panel, and the field gets an empty one, so the border
		// surrounds both the icon and the text.
		Border border = filter.getBorder();
		filter.setBorder(new EmptyBorder(0, 0, 0, 0));
		setBorder(border);
		filter.getBackground();
		setOpaque(false);

		// The document is built from the characters digits, slash, dot and asterisk.
		filter.setDocument(new MaskCharDocument("0123456789/.*"));

		ImageIcon img = ResourceService.getInstance().getImage("tiny/Filter2.gif");
		icon = new JLabel(img);
		icon.setPreferredSize(new Dimension(20, 17));
		icon.setDisabledIcon(GUIUtil.getDisabledImage(img));

		add(icon, BorderLayout.WEST);
		add(filter, BorderLayout.CENTER);

		filter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Deferred so the document takes the keystroke first and getText includes the
				// typed character.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						AxxTableModel m = (AxxTableModel)FilterTextfield.this.table.getModel();
						m.setRowFilterExpression(getFilterExpression());
						m.filterRows();
					}

				});
			}
		});
	}

	public void setFilterColumn(String col) {
		((AxxTableModel)table.getModel()).setRowFilterColumn(col);
	}

	/**
	 * 
	 * Sets the filter expression
	 * 
	 * @param expr
	 */
	public void setFilterExpression(String expr) {
		// Sets the text and the model expression but does not call filterRows.
		this.filter.setText(expr);
		TableModel model = this.table.getModel();
		if (model instanceof AxxTableModel)
			((AxxTableModel)this.table.getModel()).setRowFilterExpression(expr);
	}

	/**
	 * 
	 * Gets the filter expression
	 * 
	 * @return filter expression as a string
	 */
	public String getFilterExpression() {
		return filter.getText();
	}

	/**
	 * Forwards to the icon and the field only; the panel's own enabled state is left unchanged.
	 */
	public void setEnabled(boolean enabled) {
		icon.setEnabled(enabled);
		filter.setEnabled(enabled);
	}

	public Icon getIcon() {
		return icon.getIcon();
	}

	/**
	 * 
	 * Adds an action listener to the filter field
	 * 
	 * @param listener
	 */
	public void addActionListener(ActionListener listener) {
		// Enter in the field fires these listeners.
		filter.addActionListener(listener);
	}

	/**
	 * 
	 * Removes the action listener from the filter fields
	 * 
	 * @param listener
	 */
	public void removeActionListener(ActionListener listener) {
		filter.removeActionListener(listener);
	}

}
