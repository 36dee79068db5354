package no.dravivio.client.gui.template;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.xml.XmlTagHandler;

/**
 * A content page (a panel) showing a table, with a toolbar of its own: its name (the plugin id), its
 * description (the title shown above it) and icon (its link in the content bar). The table's
 * rows are the page's data; subclasses read them in {@link #open} and write them in
 * {@link #commit()}.
 */
public class ContentTable extends JPanel implements IContentOperations, ISelectOperations, IClipboardOperations, IEditOperations {
    protected final String name;
    protected final String description;
    protected final ImageIcon icon;
    protected final AxxTable table;
    protected final AxxScrollPane scrollPane;
    protected final Toolbar toolbar;
    protected ApplicationContext appContext;

    public ContentTable(String name, String description) {
        this(name, description, new AxxTable(), null);
    }

    public ContentTable(String name, String description, AxxTable table) {
        this(name, description, table, null);
    }

    public ContentTable(String name, String description, ImageIcon icon) {
        this(name, description, new AxxTable(), icon);
    }

    private ContentTable(String name, String description, AxxTable table, ImageIcon icon) {
        super(new BorderLayout());
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.table = table;
        this.scrollPane = new AxxScrollPane(table);
        this.toolbar = new Toolbar(name, name);
        add(scrollPane, BorderLayout.CENTER);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting() && appContext != null) {
                    handleSelection();
                }
            }
        });
    }

    /**
     * Called whenever the selection of the table changes (once the page has its context), so a
     * page can enable the actions that act on the selected rows; nothing here.
     */
    protected void handleSelection() {
    }

    // ---- plugin

    public String getPluginId() {
        return name;
    }

    public String getPluginVersion() {
        return "1.0";
    }

    public Class[] getPluginBindings() {
        return null;
    }

    public void initPlugin() {
    }

    // ---- content page

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ImageIcon getIcon() {
        return icon;
    }

    /** The page itself: the table in its scroll pane. */
    public Component getComponent() {
        return this;
    }

    public String[] getFeatures() {
        return null;
    }

    public Toolbar getToolbar() {
        return toolbar.getComponentCount() > 0 ? toolbar : null;
    }

    public AxxTable getTable() {
        return table;
    }

    public void setHorizontalScrollBar(AxxTabScrollBar scrollBar) {
        scrollPane.setHorizontalScrollBar(scrollBar);
    }

    public void setApplicationContext(ApplicationContext context) {
        appContext = context;
    }

    public void open(Object id, boolean buffered) {
    }

    public void load(Object source) {
    }

    /** Removes the rows. */
    public void clear() {
        if (table.getModel() instanceof AxxTableModel) {
            ((AxxTableModel) table.getModel()).removeAll();
        }
    }

    public void stop() {
    }

    public boolean isEdited() {
        return table.getModel() instanceof AxxTableModel && ((AxxTableModel) table.getModel()).hasChanges();
    }

    public void commit() {
    }

    public void save() {
        commit();
    }

    public void iconSelected() {
    }

    /**
     * Whether the user may change the object: an administrator, or a user granted the
     * "write_access" function.
     */
    public boolean hasWriteAccess(Object id) {
        UserMgtUtil.ActiveUser user = UserMgtUtil.getInstance().getActiveUser();
        return user != null && (user.isAdmin() || user.isAuthorized("write_access"));
    }

    /** Shows the number of rows (and of selected rows) in the window's status bar. */
    public void showInfo() {
        DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
        if (app != null) {
            int rows = table.getRowCount();
            int selected = table.getSelectedRowCount();
            app.setStatusText(rows + " rows" + (selected > 0 ? ", " + selected + " selected" : ""));
        }
    }

    /** The page's settings, kept by the window; none here. */
    public Env getConfig() {
        return new Env();
    }

    public void setConfig(Env env) {
    }

    // ---- XML

    public Element getDOM(Document doc) {
        return ((AxxTableModel) table.getModel()).getDOM(doc, getPluginId());
    }

    public XmlTagHandler getXmlHandler() {
        AxxTableModel model = (AxxTableModel) table.getModel();
        model.removeAll();
        return model.getXmlHandler(getPluginId());
    }

    // ---- operations

    /** Adds an empty row and selects it. */
    public void add() {
        if (!(table.getModel() instanceof AxxTableModel)) {
            return;
        }
        AxxTableModel model = (AxxTableModel) table.getModel();
        table.editingStopped(null);
        java.util.Map row = model.addTemporaryRow();
        int pos = model.indexOf(row);
        if (pos >= 0) {
            table.setRowSelectionInterval(pos, pos);
            table.setVisibleRow(pos);
        }
        showInfo();
    }

    public void delete() {
        table.markSelectedRowsAsDeleted();
        showInfo();
    }

    public void selectAll() {
        table.selectAll();
    }

    public void invertSelection() {
        table.invertSelection();
    }

    public void clearSelection() {
        table.clearSelection();
    }

    public void toggleCellSelection() {
        table.toggleCellSelection();
    }

    public void cut() {
        table.copy();
        delete();
    }

    public void copy() {
        table.copy();
    }

    public void paste() {
        table.paste();
    }
}
