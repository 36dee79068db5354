package no.dravivio.client.appl.cdbeditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.DialogWindow;

/**
 * Dialog of the configuration editor that asks for the index of a new block, made as a copy of
 * the selected one. The caller overrides apply() to add the block with the index typed in
 * indexField; the dialog closes on OK only when apply() returns true.
 */
public class AddNewConfigBlock extends DialogWindow {

    /** The index of the new block; it starts with the index of the block copied. */
    protected JTextField indexField = new JTextField();

    /**
     * @param parent the editor
     * @param index the index of the selected block, e.g. "3" of "ifEntry.3"
     */
    public AddNewConfigBlock(DesktopWindow parent, String index) {
        super("Add configuration block", parent, true);
        indexField.setText(index);
    }

    public void initUI() {
        setText("Type the index of the new block.\nIt is made as a copy of the selected block.");
        setButtons(OK_CANCEL);
        setDefaultButton(ok);
        setLayout(new GridBagLayout());
        setInsets(new Insets(0, 5, 5, 5));
        indexField.setPreferredSize(new Dimension(150, 20));
        add(new JLabel("Index:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
        add(indexField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 10), 0, 0));
    }
}
