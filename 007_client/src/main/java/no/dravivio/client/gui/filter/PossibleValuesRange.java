/*
 * Offers two numeric text fields and a button that turn the typed bounds into a LogicalValueRange
 * for a filter. Pressing Enter in either field clicks the button. The button hands the range to
 * the selection callback and then empties both fields. Focus cycles between the two fields, and
 * each field selects its whole content when it gains focus.
 */
package no.dravivio.client.gui.filter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;

public class PossibleValuesRange extends JPanel implements IPossibleValueUI {

    private JButton addButton = new JButton("Set Range");
    private JLabel fromLabel = new JLabel("From: ");
    private JLabel toLabel = new JLabel("To: ");
    private JTextField fromValue = new JTextField(10);
    private JTextField toValue = new JTextField(10);
    private ICallback callback;

    /**
     * Both fields share this listener, so Enter in either one acts the same as clicking the
     * button.
     */
    private ActionListener enterListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            addButton.doClick();
        }
    };

    private FocusListener selectAllTextListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            // Selecting all the text on focus lets new typing replace the previous bound.
            final JTextField tf = (JTextField)e.getComponent();
            tf.setSelectionStart(0);
            tf.setSelectionEnd(tf.getText().length());
        }

        public void focusLost(FocusEvent e) {
        }
    };

    public PossibleValuesRange() {
        super();

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(5, 0, 5, 0);

        add(fromLabel, gbc);
        // The label takes one cell and REMAINDER sends the field to the end of the row, so each
        // label and field pair forms its own row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        add(fromValue, gbc);

        // Width and weight are reset so the To label starts a new row at its natural width.
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        add(toLabel, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        add(toValue, gbc);

        // The button is added while gridwidth is still REMAINDER, so it sits alone in a third row.
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.insets = new Insets(5, 2, 5, 0);
        add(addButton, gbc);
        gbc.weightx = 0.0;
        gbc.insets = new Insets(5, 0, 5, 0);

        fromValue.addFocusListener(selectAllTextListener);
        toValue.addFocusListener(selectAllTextListener);

        fromValue.addActionListener(enterListener);
        toValue.addActionListener(enterListener);

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // setSelectionCallback must be called before the button is used, since the
                // callback is not checked for null here. An empty field becomes an open end of the
                // range.
                callback.call(getRange());
                clear();
            }
        });

        fromValue.setNextFocusableComponent(toValue);
        toValue.setNextFocusableComponent(fromValue);

        // Each field gets its own document instance, because a Swing Document holds the text of
        // one field. Both documents accept only numeric input, including negative numbers.
        MaskCharDocument doc = new MaskCharDocument(MaskCharDocument.NUMERIC);
        doc.setNegativeAccepted(true);
        MaskCharDocument doc2 = new MaskCharDocument(MaskCharDocument.NUMERIC);
        doc2.setNegativeAccepted(true);
        fromValue.setDocument(doc);
        toValue.setDocument(doc2);

    }

    private LogicalValueRange getRange() {
        return new LogicalValueRange(fromValue.getText(), toValue.getText());
    }

    public JComponent getPossibleValueUI() {
        return this;
    }

    public void setSelectionCallback(ICallback callback) {
        this.callback = callback;
    }

    public void clear() { 
        fromValue.setText("");
        toValue.setText("");
    }

    public void init(Env config) { }

}
