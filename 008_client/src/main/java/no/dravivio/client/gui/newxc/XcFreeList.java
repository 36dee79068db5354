package no.dravivio.client.gui.newxc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.preview.AbstractPreviewModel;
import no.dravivio.client.gui.newxc.preview.TP;
import no.dravivio.client.gui.renderers.IndentedItemRenderer;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.text.FilterTextfield;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.ICallback;
import no.dravivio.common.lang.TranslationManager;

/**
 * The free termination points of a cross-connect page, with a filter above them and a preview of
 * the selected cross connect below. The filter is either a text matched against the "A" column
 * (mode "textfield") or a choice among ports and their structures (mode "combobox"); a choice in
 * the combo box is handed to the action listeners, whose source is the combo box. A double click
 * runs the page's default action.
 */
public class XcFreeList extends JPanel implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String MODE_TEXTFIELD = "textfield";
    public static final String MODE_COMBOBOX = "combobox";

    private static final String FILTER_COLUMN = "A";

    private final ApplicationContext appContext;
    private final AbstractXcPanel panel;
    private final AxxTable table = new AxxTable();
    private final JComboBox filterCombo = new JComboBox();
    private final FilterTextfield filterField = new FilterTextfield(table);
    private final JPanel filterPanel = new JPanel(new BorderLayout(4, 0));
    private final PreviewPanel preview = new PreviewPanel();
    private final SplitPane splitPane;
    private final EventListenerList listeners = new EventListenerList();

    private String filterMode = MODE_TEXTFIELD;

    /** Set while the filter is set by the program, so no action is fired. */
    private boolean adjusting;

    /**
     * @param appContext the context of the client
     * @param panel the page the free list belongs to
     */
    public XcFreeList(ApplicationContext appContext, AbstractXcPanel panel) {
        super(new BorderLayout());
        this.appContext = appContext;
        this.panel = panel;

        table.installDefaultCells();
        table.setEditable(false);
        table.setModel(new AxxTableModel());

        filterCombo.setRenderer(new FilterRenderer());
        filterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!adjusting) {
                    fireActionPerformed(new ActionEvent(filterCombo, e.getID(), e.getActionCommand()));
                }
            }
        });

        filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        filterPanel.add(new JLabel(TranslationManager.getInstance().getString("$FILTER") + ":"),
                BorderLayout.WEST);
        filterPanel.add(filterField, BorderLayout.CENTER);

        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    runDefaultAction();
                }
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    XcFreeList.this.panel.handleSelection();
                }
            }
        });

        JPanel top = new JPanel(new BorderLayout());
        top.add(filterPanel, BorderLayout.NORTH);
        top.add(new AxxScrollPane(table), BorderLayout.CENTER);

        splitPane = new SplitPane(SplitPane.VERTICAL_SPLIT, top, preview);
        splitPane.setResizeWeight(1.0);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * @return the table of the free termination points
     */
    public AxxTable getTable() {
        return table;
    }

    /**
     * Shows the free termination points of a model.
     */
    public void setModel(AxxTableModel model) {
        table.setModel(model);
        if (model != null && MODE_TEXTFIELD.equals(filterMode)) {
            model.setRowFilterColumn(FILTER_COLUMN);
            model.setRowFilterExpression(filterField.getFilterExpression());
        }
    }

    /**
     * Shows the preview of a cross connect, or none.
     */
    public void setModel(AbstractPreviewModel model) {
        preview.setModel(model);
    }

    /**
     * @return the rows (maps) of the selected free termination points
     */
    public Object[] getSelectedRows() {
        int[] rows = table.getSelectedRows();
        AxxTableModel model = (AxxTableModel) table.getModel();
        ArrayList list = new ArrayList();
        for (int i = 0; i < rows.length; i++) {
            Map row = model.getRow(rows[i]);
            if (row != null) {
                list.add(row);
            }
        }
        return list.toArray();
    }

    /**
     * @return the row of the first selected free termination point, or null
     */
    public Map getSelectedRow() {
        int index = table.getSelectedRow();
        return index != -1 ? ((AxxTableModel) table.getModel()).getRow(index) : null;
    }

    /**
     * @param mode "textfield" or "combobox"
     */
    public void setFilterMode(String mode) {
        filterMode = MODE_COMBOBOX.equals(mode) ? MODE_COMBOBOX : MODE_TEXTFIELD;
        filterPanel.remove(filterField);
        filterPanel.remove(filterCombo);
        filterPanel.add(MODE_COMBOBOX.equals(filterMode) ? (JComponent) filterCombo : filterField,
                BorderLayout.CENTER);
        filterPanel.revalidate();
        filterPanel.repaint();
    }

    /**
     * Sets the choices of the combo-box filter (texts and port/structure objects).
     */
    public void setFilterComboboxModel(final DefaultComboBoxModel model) {
        if (SwingUtilities.isEventDispatchThread()) {
            setComboModel(model);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setComboModel(model);
                }
            });
        }
    }

    private void setComboModel(DefaultComboBoxModel model) {
        adjusting = true;
        try {
            filterCombo.setModel(model);
        } finally {
            adjusting = false;
        }
    }

    /**
     * @return the filter: the chosen item in combo-box mode, else the text (null when empty)
     */
    public Object getFilterExpression() {
        if (MODE_COMBOBOX.equals(filterMode)) {
            return filterCombo.getSelectedItem();
        }
        String text = filterField.getFilterExpression();
        return text != null && text.length() > 0 ? text : null;
    }

    /**
     * Sets the filter without firing an action.
     *
     * @param value the item to choose in combo-box mode, else the text; null for none
     */
    public void setFilterExpression(Object value) {
        adjusting = true;
        try {
            if (MODE_COMBOBOX.equals(filterMode)) {
                filterCombo.setSelectedItem(value);
            } else {
                filterField.setFilterExpression(value != null ? value.toString() : "");
            }
        } finally {
            adjusting = false;
        }
    }

    public void setDividerLocation(int location) {
        if (location > 0) {
            splitPane.setDividerLocation(location);
        }
    }

    public int getDividerLocation() {
        return splitPane.getDividerLocation();
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    protected void fireActionPerformed(ActionEvent e) {
        ActionListener[] l = listeners.getListeners(ActionListener.class);
        for (int i = 0; i < l.length; i++) {
            l[i].actionPerformed(e);
        }
    }

    private void runDefaultAction() {
        AxxAction action = panel.getDefaultAction();
        if (action != null && action.isEnabled()) {
            action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED,
                    action.getId()));
        }
    }

    /**
     * Renders the combo filter: texts translated, ports flush and their structures indented.
     */
    private static class FilterRenderer extends IndentedItemRenderer {
        private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean hasFocus) {
            int indent = 0;
            if (value instanceof GUIMOID) {
                GUIMOID moid = (GUIMOID) value;
                indent = "child".equals(moid.getUserData()) && index >= 0 ? 12 : 0;
                value = moid.getLabel();
            } else if (value instanceof String) {
                value = TranslationManager.getInstance().getString((String) value);
            }
            super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
            if (indent > 0) {
                setBorder(BorderFactory.createEmptyBorder(1, 10 + indent, 1, 1));
            }
            return this;
        }
    }

    /**
     * Draws the preview of a cross connect: its picture with the termination points written at
     * their places around the centre, and its title above.
     */
    private static class PreviewPanel extends JComponent implements ICallback {
        private static final long serialVersionUID = 1L;

        private AbstractPreviewModel model;

        PreviewPanel() {
            setPreferredSize(new Dimension(240, 260));
            setMinimumSize(new Dimension(50, 50));
            setBackground(UIManager.getColor("Tree.background"));
            setOpaque(true);
        }

        void setModel(AbstractPreviewModel model) {
            if (this.model != null) {
                this.model.removeModelChangeListener(this);
            }
            this.model = model;
            if (model != null) {
                model.addModelChangeListener(this);
            }
            repaint();
        }

        public void call(Object data) {
            repaint();
        }

        protected void paintComponent(Graphics g) {
            Color bg = getBackground() != null ? getBackground() : Color.white;
            g.setColor(bg);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(getForeground() != null ? getForeground() : Color.black);
            FontMetrics fm = g.getFontMetrics();
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            if (model == null) {
                String text = TranslationManager.getInstance().getString(STR_PREVIEW_UNAVAIL);
                g.drawString(text, cx - fm.stringWidth(text) / 2, cy);
                return;
            }
            ImageIcon image = model.getImage();
            if (image != null) {
                image.paintIcon(this, g, cx - image.getIconWidth() / 2, cy - image.getIconHeight() / 2);
            }
            String title = model.getTitle();
            if (title != null) {
                String layer = model.getLayerRate();
                if (layer != null) {
                    title = title + " (" + layer + ")";
                }
                g.drawString(title, cx - fm.stringWidth(title) / 2, fm.getAscent() + 4);
            }
            TP[] tps = model.getCbklmTPs();
            if (tps != null) {
                for (int i = 0; i < tps.length; i++) {
                    Object value = model.getCbklmMap().get(tps[i].getName());
                    String text = tps[i].getName() + ": " + (value != null ? value.toString() : "");
                    g.drawString(text, cx + tps[i].getX() - fm.stringWidth(text) / 2,
                            cy + tps[i].getY());
                }
            }
        }
    }
}
