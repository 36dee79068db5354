/*
 * Lets a form or table cell edit a PasswordChangeInfo through a PasswordDialog rather than inline
 * text. Both entry points, the table editor hook and the form button, store the value in the
 * shared password field and open the dialog. The dialog's callback writes the new password into
 * that object and sets changed. getCellEditorValue then returns a clone only when changed is set.
 */
package no.dravivio.client.gui.editors;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.PasswordDialog;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.renderers.PasswordChangeRenderer;
import no.dravivio.common.ICallback;
import no.dravivio.common.ICleanUp;
import no.dravivio.im.common.security.PasswordChangeInfo;

public class PasswordChangeEditor extends PasswordChangeRenderer implements IFormElement, ICleanUp, TableCellEditor {
	private PasswordDialog dlg;
	private JButton button;
	private PasswordChangeInfo password;
	private boolean initialized;

	private boolean changed;

	/**
	 * The dialog passes the entered password as the callback data, cast to String. It is written
	 * into the PasswordChangeInfo last handed to this editor, so the caller's own object is
	 * changed in place.
	 */
	private ICallback callback = new ICallback() {
		public void call(Object data) {
			password.setNewPassword((String) data);
			changed = true;
		}
	};

	/**
	 * Returns the renderer's component, drawn as selected and focused. The dialog opens later on
	 * the event queue. After displayPasswordDialog returns, editingStopped makes the JTable read
	 * getCellEditorValue and store it in the cell.
	 */
	public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
		password = (PasswordChangeInfo) value;
		// Reset for each edit, so an earlier change does not make this cell return a clone.
		changed = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayPasswordDialog();
				table.editingStopped(null);
				table.requestFocus();
			}
		});
		return getTableCellRendererComponent(table, value, true, true, row, column);
	}

	protected void openLink(JTable table, Object value, int row, int column) {
	}

	/**
	 * Each part comes from the node, with these defaults: weights 0, anchor NORTHWEST, fill NONE
	 * and a 5-pixel bottom inset.
	 */
	public Object getConstraints(AxxFormNode node) {
		Rectangle r = FormUtil.getGrid(node);
		Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(0.0, 0.0));
		int anchor = FormUtil.getAnchor(node, GridBagConstraints.NORTHWEST);
		int fill = FormUtil.getFill(node, GridBagConstraints.NONE);
		return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, anchor, fill, FormUtil.getInsets(node, new Insets(0, 0, 5, 0)), 0, 0);
	}

	/**
	 * The button and its listener are built once and reused on later calls. Only password is
	 * replaced each call, so the button always acts on the latest value.
	 */
	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
		if (!initialized) {
			button = new JButton("Change password...");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					displayPasswordDialog();
				}
			});
			initialized = true;
		}
		this.password = (PasswordChangeInfo) value;
		return button;
	}

	public Object getCellEditorValue() {
		if (changed) {
			return (PasswordChangeInfo) password.clone();
		} else {
			return password;
		}
	}

	/**
	 * A new dialog is built on every call. dlg keeps only the latest one, for cleanUp.
	 */
	private void displayPasswordDialog() {
		DesktopWindow parent = DesktopWindow.getDesktopWindow(this);
		String pwd = password.getOldPassword();
		boolean old = password.isOldPasswordRequired();
		dlg = new PasswordDialog(parent, pwd, callback, old, false, true, true, 0);
		dlg.setVisible(true);
	}

	/**
	 * dlg is null until a dialog has been opened; only a dialog that is showing is hidden.
	 */
	public void cleanUp() {
		if (dlg != null && dlg.isVisible()) {
			dlg.setVisible(false);
		}
	}
}
