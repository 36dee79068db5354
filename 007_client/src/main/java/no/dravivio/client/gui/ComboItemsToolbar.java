/*
 * A panel with a label, a combo box and three icon buttons lets the user choose, create, rename
 * and delete named items, and reports each change to an IComboItemsListener. The mode field
 * records which operation is in progress. New and Rename make the combo editable, disable the
 * buttons and wait. The combo's action event (comboSelection), or the editor losing focus, then
 * completes the operation and returns to MODE_SELECT. Delete asks for confirmation and removes the
 * item at once, and addItem lets outside code insert items without triggering listener callbacks.
 */
package no.dravivio.client.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;

public class ComboItemsToolbar extends JPanel {
	
	/**
	 * True only while addItem inserts an item, so comboSelection skips its mode handling for any
	 * action event that the insertion fires.
	 */
	private boolean adding = false;
	Logger log = Logger.getLogger(ComboItemsToolbar.class);
	AxxButton newButton = new AxxButton("New", ResourceService.getInstance().getImage("tiny/New.gif"));
	AxxButton editButton = new AxxButton("Rename", ResourceService.getInstance().getImage("tiny/EditField.gif"));
	AxxButton deleteButton = new AxxButton("Delete", ResourceService.getInstance().getImage("tiny/Delete.gif"));
	JComboBox combo = new JComboBox();

	IComboItemsListener listener;
	/**
	 * Holds the item's text from before a rename began, so comboSelection can remove it and pass
	 * it to renameItem; it is null outside a rename.
	 */
	String editLabel = null;

	public static int MODE_SELECT = 0;
	public static int MODE_NEW = 1;
	public static int MODE_RENAME = 2;
	public static int MODE_DELETE = 3;

	
	/**
	 * Holds one of the MODE_ constants. The New and Rename buttons change it, and comboSelection
	 * or deletePressed sets it back to MODE_SELECT.
	 */
	int mode = MODE_SELECT;
	
	public ComboItemsToolbar(String name, IComboItemsListener listener) {
		this.listener = listener;
		
		Dimension bSize = new Dimension(20, 20);
		combo.setEditable(false);
		combo.setPreferredSize(new Dimension(200, 20));
		newButton.setPreferredSize(bSize);
		editButton.setPreferredSize(bSize);
		deleteButton.setPreferredSize(bSize);
		
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		
		add(new JLabel(name + ": "));
		add(combo);
		newButton.setShowLabel(false);
		editButton.setShowLabel(false);
		deleteButton.setShowLabel(false);
		add(newButton);
		add(editButton);
		add(deleteButton);
		
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The new entry starts as the first free "Untitled" name, fully selected so that
				// typing replaces it.
				newPressed(findUnique(), true);
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deletePressed();
			}
		});
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editPressed();
			}
		});
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				comboSelection();
			}
		});
		// Leaving the editor without pressing Enter is handled here: an unchanged rename is ended,
		// and a new name that already exists restarts creation.
		combo.getEditor().getEditorComponent().addFocusListener(comboFocusListener);
	}
	
	private FocusListener comboFocusListener = new FocusListener() {
		public void focusGained(FocusEvent e) {
		}
		public void focusLost(FocusEvent e) {
			JTextComponent tc = (JTextComponent)combo.getEditor().getEditorComponent();
			String sel = tc.getText();
			if (mode == MODE_RENAME) {
				if (sel.equals(editLabel)) {
					comboSelection();
				}
			} else if (mode == MODE_NEW) {
				// A new name that is not yet in the list is not committed on focus loss; it waits
				// for the combo's action event.
				if (isNewItem(sel) == false) {
					newPressed(sel.toString(), true);
				}
			}
		}
	};
	
	private void editPressed() {
		mode = MODE_RENAME;
		JTextComponent tc = (JTextComponent)combo.getEditor().getEditorComponent();
		Object sel = combo.getSelectedItem();
		// Editing starts only when a non-empty item is selected; its whole text is selected, and
		// editLabel keeps the old name for comboSelection.
		if (sel != null && sel.toString().length() > 0) {
			combo.setEditable(true);
			tc.setSelectionStart(0);
			tc.setSelectionEnd(sel.toString().length());
			tc.requestFocus();
			editLabel = sel.toString();
			setButtons(false);
		}
	}
	
	/**
	 * A null defaultName gives an empty editor. The buttons stay disabled until comboSelection
	 * finishes the new item.
	 */
	public void newPressed(String defaultName, boolean selectAll) {
		mode = MODE_NEW;
		combo.setEditable(true);
		JTextComponent tc = (JTextComponent)combo.getEditor().getEditorComponent();
		if (defaultName != null) {
			tc.setText(defaultName);
		} else {
			tc.setText("");
		}
		if (selectAll) {
			tc.setSelectionStart(0);
			tc.setSelectionEnd(tc.getText().toString().length());
		}
		tc.requestFocus();
		editLabel = null;
		listener.initNew();
		setButtons(false);
	}
	
	private void setButtons(boolean enabled) {
		newButton.setEnabled(enabled);
		editButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
	}
	
	private void deletePressed() {
		// Delete only acts in select mode; pressed in any other mode, it just moves the selection
		// to the first item.
		if (mode == MODE_SELECT) {
			mode = MODE_DELETE;
			combo.setEditable(false);
			Object sel = combo.getSelectedItem();
			if (sel != null) {
				DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
				int res = dw.showWarningDialog("Are you sure you want to delete this item?", JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					log.debug("Delete: " + sel);
					// The listener is told before the item leaves the combo, and both branches end
					// back in MODE_SELECT.
					listener.deletedItem(sel.toString());
					combo.removeItem(sel);
				}
			}
		} else {
			if (combo.getItemCount() > 0) {
				combo.setSelectedIndex(0);
			}
		}
		mode = MODE_SELECT;
	}
	
	/**
	 * Runs on each combo action event, such as Enter in the editor or picking an entry, and
	 * completes whichever mode is in progress.
	 */
	private void comboSelection() {
		if (mode != MODE_SELECT) {
			combo.setEditable(false);
		}
		if (!adding) {
			Object sel = combo.getSelectedItem();
			if (mode == MODE_RENAME) {
				if (sel != null && sel.toString().length() > 0) {
					// For a rename to an unused name, the old entry is removed and the new one is
					// added through addItem so it does not re-enter this logic. Example:
					// "Untitled" to "Plan" calls renameItem("Untitled", "Plan").
					if (isNewItem(sel)) {
						combo.removeItem(editLabel);
						listener.renameItem(editLabel, sel.toString());
						addItem(sel);
					} else if (sel.equals(editLabel) == false){
						// Renaming to another existing name beeps and restarts the rename on the
						// old item after this event finishes; the early return leaves the buttons
						// disabled.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Toolkit.getDefaultToolkit().beep();
								combo.setSelectedItem(editLabel);
								editPressed();								
							}
						});
						return;
					}
				}
				// An unchanged or empty name simply ends the rename.
				editLabel = null;
				mode = MODE_SELECT;
			} else if (mode == MODE_NEW) {
				if (sel != null && sel.toString().length() > 0) {
					if (isNewItem(sel)) {
						log.debug("New: " + sel);
						listener.newItem(sel.toString());
						combo.addItem(sel);
						mode = MODE_SELECT;
					} else {
						// A duplicate new name restarts creation with that text selected.
						newPressed(sel.toString(), true);
					}
				} else {
					// An empty name cancels creation and selects the first item.
					mode = MODE_SELECT;
					combo.setSelectedIndex(0);
				}
			} else {
				if (sel != null && sel.toString().length() > 0) {
					log.debug("Selected: " + sel);
					listener.selectedItem(sel.toString());
				}
			}
		}
		setButtons(true);
	}
	
	private boolean isNewItem(Object item) {
		// "Show all" always counts as existing, so it can never be created or used as a rename
		// target.
		if ("Show all".equals(item)) {
			return false;
		}
		int cnt = combo.getItemCount();
		for (int i=0; i<cnt; i++) {
			Object o = combo.getItemAt(i);
			if (o != null) {
				if (o.equals(item)) {
					return false;
				}
			}
		}
		return true;
	}

	public void addItem(Object o) {
		adding = true;
		combo.addItem(o);
		adding = false;
	}
	
	public Object getSelectedItem() {
		return combo.getSelectedItem();
	}
	
	public void setSelectedItem(Object sel) {
		int cnt = combo.getItemCount();
		for (int i = 0; i < cnt; i++) {
			if (combo.getItemAt(i).equals(sel)) {
				combo.setSelectedItem(sel);
				return;
			}
		}
		// When sel is not in the list, the first item is selected instead; an empty combo is left
		// alone.
		if (cnt > 0) {
			combo.setSelectedIndex(0);
		}
	}
	
	public int getMode() {
		return mode;
	}
	
	public int getItemCount() {
		return combo.getItemCount();
	}
	
	/**
	 * Find a unique default name
	 */
	public String findUnique() {
		int cnt = combo.getItemCount();
		String name = null;
		int idx = 0;
		// Tries "Untitled", "Untitled1", "Untitled2" and so on until a name matches no entry; with
		// "Untitled" and "Untitled1" present, it returns "Untitled2".
		while(name == null) {
			if (idx == 0) {
				name = "Untitled";
			} else {
				name = "Untitled" + idx;
			}
			idx++;
			
			for(int i=0; i<cnt; i++) {
				if (combo.getItemAt(i).equals(name)) {
					name = null;
					break;
				}
			}
		}
		return name;
	}
}
