/*
 * Offers a text field and an Add String button for entering a free-text filter value. The button
 * sends the typed text to the selection callback and clears the field, and pressing Enter in the
 * field clicks the button.
 */
package no.dravivio.client.gui.filter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.dravivio.common.Env;
import no.dravivio.common.ICallback;

public class PossibleValuesString extends JPanel implements IPossibleValueUI {

    private JButton addButton = new JButton("Add String");
    private JLabel label = new JLabel("String");
    private JTextField value = new JTextField(20);
    private ICallback callback;

    private ActionListener enterListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            addButton.doClick();
        }
    };

    private FocusListener selectAllTextListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            // Selecting all the text on focus lets new typing replace the previous value.
            final JTextField tf = (JTextField)e.getComponent();
            tf.setSelectionStart(0);
            tf.setSelectionEnd(tf.getText().length());
        }

        public void focusLost(FocusEvent e) { }
    };

    // Enables the add button only while the text field holds text
    private KeyListener keyListener = new KeyListener() {
        public void keyPressed(KeyEvent e) {}
        // The check runs on key release, after the typed character is already in the field. Text
        // set by code, such as through clear(), does not update the button, which keeps its
        // previous state.
        public void keyReleased(KeyEvent e) { addButton.setEnabled(value.getText().length() > 0); }
        public void keyTyped(KeyEvent e) {}
    };

    public PossibleValuesString() {
        setLayout(new GridBagLayout());
        // The layout has a single column: the field stretches horizontally in row 0, and the
        // button keeps its natural size in row 1.
        add(value, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        add(addButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        value.addFocusListener(selectAllTextListener);
        value.addActionListener(enterListener);
        value.addKeyListener(keyListener);

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A callback must be set first. The text is passed exactly as typed, without
                // trimming.
                callback.call(value.getText());
                clear();
            }
        });

    }

    public JComponent getPossibleValueUI() {
        return this;
    }

    public void setSelectionCallback(final ICallback callback) {
        this.callback = callback;
    }

    public void clear() {
        value.setText("");
    }

    public void init(final Env config) {}
}
