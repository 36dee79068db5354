package no.dravivio.client.appl.dbbrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import no.dravivio.client.gui.AxxTree;
import no.dravivio.common.ICleanUp;

/**
 * The list of the DB browser: the content of the selected directory, renamed in place with a
 * {@link DBbrowserViewListEditor} (F2, or a slow second click on the one selected entry).
 */
public class DBbrowserViewList extends JList implements ICleanUp {

    private static final long serialVersionUID = 1L;

    /** Delay after a click on the selected entry before its name is edited (ms). */
    public static final int EDIT_DELAY = 700;

    protected DBbrowserViewListEditor listCellEditor;
    /** Index clicked last, -1 when none counts for a slow second click. */
    protected int lastClickedIndex = -1;
    protected int pendingEditIndex = -1;

    private final Timer editTimer = new Timer(EDIT_DELAY, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int index = pendingEditIndex;
            pendingEditIndex = -1;
            if (index >= 0 && index < getModel().getSize() && isSelectedIndex(index)
                    && getSelectedIndices().length == 1) {
                editCellAt(index);
            }
        }
    });

    private final MouseAdapter clickHandler = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            if (listCellEditor != null && listCellEditor.isEditing()) {
                listCellEditor.stopCellEditing();
            }
        }

        public void mouseClicked(MouseEvent e) {
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            int index = locationToIndex(e.getPoint());
            if (index < 0 || !getCellBounds(index, index).contains(e.getPoint())) {
                resetIndexes();
                return;
            }
            if (e.getClickCount() == 1 && !e.isControlDown() && !e.isShiftDown()
                    && index == lastClickedIndex && getSelectedIndices().length == 1) {
                pendingEditIndex = index;
                editTimer.restart();
            }
            else {
                // a double click opens, it does not edit
                editTimer.stop();
                pendingEditIndex = -1;
            }
            lastClickedIndex = index;
        }
    };

    public DBbrowserViewList(ListModel model) {
        super(model);
        editTimer.setRepeats(false);
        addMouseListener(clickHandler);
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "dbbrowser.rename");
        getActionMap().put("dbbrowser.rename", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                int[] sel = getSelectedIndices();
                if (sel.length == 1) {
                    editCellAt(sel[0]);
                }
            }
        });
    }

    public DBbrowserViewList() {
        this(new DBbrowserViewListModel());
    }

    /**
     * The editor for renaming; one without a tree is made when none was set.
     */
    public DBbrowserViewListEditor getListCellEditor() {
        if (listCellEditor == null) {
            listCellEditor = new DBbrowserViewListEditor((AxxTree) null);
        }
        return listCellEditor;
    }

    public void setListCellEditor(DBbrowserViewListEditor editor) {
        if (listCellEditor != null) {
            listCellEditor.cancelCellEditing();
        }
        listCellEditor = editor;
    }

    /**
     * Starts editing the name of an entry.
     *
     * @return whether editing started
     */
    public boolean editCellAt(int index) {
        resetIndexes();
        return getListCellEditor().startEditing(this, index);
    }

    public boolean isEditing() {
        return listCellEditor != null && listCellEditor.isEditing();
    }

    /**
     * Forgets the clicked entry, so the next click does not start editing.
     */
    public void resetIndexes() {
        lastClickedIndex = -1;
        pendingEditIndex = -1;
        editTimer.stop();
    }

    /**
     * Repaints the selection when the list gains or loses the focus.
     */
    public void installDefaultFocusListener() {
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    public void cleanUp() {
        resetIndexes();
        if (listCellEditor != null) {
            listCellEditor.cancelCellEditing();
        }
        removeMouseListener(clickHandler);
    }
}
