package no.dravivio.client.gui.filter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;

/**
 * A list of values to pick from: a double click or Add passes the selected values to the
 * callback. With free text allowed, a text typed in the field below is passed as well.
 */
public class PossibleValuesList extends JPanel implements IPossibleValueUI {

    private static final long serialVersionUID = 1L;

    private DefaultListModel model = new DefaultListModel();
    private JList list = new JList(model);
    private JButton addButton = new JButton("Add");
    private JTextField freeText = new JTextField();
    private ICallback callback;
    private boolean sorted;

    public PossibleValuesList() {
        super(new BorderLayout(5, 5));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(5, 5));
        south.add(freeText, BorderLayout.CENTER);
        south.add(addButton, BorderLayout.EAST);
        add(south, BorderLayout.SOUTH);
        freeText.setVisible(false);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    addSelected();
                }
            }
        });
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addSelected();
            }
        });
        freeText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addSelected();
            }
        });
    }

    private void addSelected() {
        if (callback == null) {
            return;
        }
        if (freeText.isVisible() && freeText.getText().length() > 0) {
            callback.call(freeText.getText());
            freeText.setText("");
        }
        Object[] values = list.getSelectedValues();
        for (int i = 0; i < values.length; i++) {
            callback.call(values[i]);
        }
        list.clearSelection();
    }

    public void addElement(Object value) {
        if (!sorted) {
            model.addElement(value);
            return;
        }
        int i = 0;
        while (i < model.size() && text(model.get(i)).compareToIgnoreCase(text(value)) <= 0) {
            i++;
        }
        model.add(i, value);
    }

    private static String text(Object o) {
        if (o instanceof GUIMOID) {
            return ((GUIMOID) o).getLabel();
        }
        return String.valueOf(o);
    }

    public void removeAllElements() {
        model.removeAllElements();
    }

    public void setRenderer(ListCellRenderer renderer) {
        list.setCellRenderer(renderer);
    }

    /**
     * Keeps the values in text order.
     */
    public void setSorted(boolean sorted) {
        this.sorted = sorted;
        if (sorted && model.size() > 1) {
            List values = new ArrayList();
            for (int i = 0; i < model.size(); i++) {
                values.add(model.get(i));
            }
            Collections.sort(values, new Comparator() {
                public int compare(Object a, Object b) {
                    return text(a).compareToIgnoreCase(text(b));
                }
            });
            model.removeAllElements();
            for (int i = 0; i < values.size(); i++) {
                model.addElement(values.get(i));
            }
        }
    }

    /**
     * Lets the user type a value not in the list.
     */
    public void setAllowFreeText(boolean allow) {
        freeText.setVisible(allow);
        revalidate();
    }

    public JComponent getPossibleValueUI() {
        return this;
    }

    public void setSelectionCallback(ICallback callback) {
        this.callback = callback;
    }

    public void init(Env config) {
    }
}
