package no.dravivio.client.gui.template;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;

import no.dravivio.client.gui.AxxMenu;
import no.dravivio.client.gui.AxxMenuBar;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.Statusbar;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.common.lang.TranslationManager;

/**
 * A window with the standard parts of the client's applications: a menu bar with File, Edit and
 * View menus, a toolbar ("Standard Buttons") and a status bar. initUI(String[]) fills menus and
 * toolbar from the named actions of the application context (the names given to
 * CommonWindowApplicationContext.addActions): file actions go to the File menu, edit and
 * selection actions to the Edit menu, view actions (Stop, Refresh, Home, Favorites) to the View
 * menu; the toolbar gets the actions with an icon except Close, Save As and the selection
 * actions. "Recent" adds a menu of the documents opened last, "Favorites" a menu of kept
 * addresses.
 */
public class CommonWindow extends DesktopWindow {

    /** Names of the actions that go to the File menu, in menu order. */
    private static final String[] FILE = {"New", "Open", "Recent", "Save", "SaveAs", "Revert", "Print", "Close"};
    /** Names of the actions that go to the Edit menu, in menu order. */
    private static final String[] EDIT = {"Undo", "Redo", "Cut", "Copy", "Paste", "Add", "Delete", "Commit",
        "Find", "FindNext", "SelectAll", "InvertSelection", "ClearSelection", "CellSelection"};
    /** Names of the actions that go to the View menu, in menu order. */
    private static final String[] VIEW = {"Stop", "Refresh", "Home", "Favorites"};
    /** Names of actions that get no toolbar button. */
    private static final String[] NO_BUTTON = {"Close", "SaveAs", "Recent", "Revert", "SelectAll",
        "InvertSelection", "ClearSelection", "FindNext", "Favorites"};

    /** Name of the standard toolbar. */
    public static final String STANDARD_BUTTONS = "Standard Buttons";

    protected AxxMenuBar menuBar;
    protected AxxMenu fileMenu;
    protected AxxMenu editMenu;
    protected AxxMenu viewMenu;
    protected Toolbar toolbar;
    protected Statusbar statusBar;

    private RecentMenu recentMenu;
    private String documentTitle;
    private String fileName;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Builds a window with no named actions.
     */
    public void initUI() {
        initUI(new String[0]);
    }

    /**
     * Builds menu bar, toolbar and status bar and fills them with the named actions.
     *
     * @param actions names of actions registered in the application context, or null for all
     *            the actions it registered (in the order they were added)
     */
    public void initUI(String[] actions) {
        if (actions == null && appContext != null) {
            List commands = appContext.getCommandList();
            actions = new String[commands.size()];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = ((AxxAction) commands.get(i)).getId();
            }
        }
        String id = getClass().getName();
        menuBar = new AxxMenuBar(id + ".Menu", "Menu");
        getFileMenu();
        getEditMenu();
        getViewMenu();
        toolbar = new StandardToolbar(id + ".Toolbar");
        statusBar = new Statusbar(id + ".Statusbar");

        if (actions != null) {
            fill(fileMenu, FILE, actions);
            fill(editMenu, EDIT, actions);
            fill(viewMenu, VIEW, actions);
            for (int i = 0; i < actions.length; i++) {
                if (contains(NO_BUTTON, actions[i])) {
                    continue;
                }
                AxxAction a = appContext != null ? appContext.getAction(actions[i]) : null;
                if (a != null && a.getValue(Action.SMALL_ICON) != null) {
                    toolbar.add(a);
                }
            }
        }
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        JMenu help = getHelpMenu();
        if (help != null) {
            menuBar.add(help);
        }
        addToolbar(menuBar, new ToolbarConstraints(0, 0));
        addToolbar(toolbar, new ToolbarConstraints(0, menuBar.getPreferredSize().width + 4));
        addStatusbar(statusBar);
    }

    /**
     * The standard toolbar: it holds only the buttons of the named actions that have an icon,
     * so a window's own buttons inserted at a fixed index past its end are appended.
     */
    private static class StandardToolbar extends Toolbar {
        private static final long serialVersionUID = 1L;

        StandardToolbar(String id) {
            super(id, STANDARD_BUTTONS);
        }

        public Component add(Component comp, int index) {
            return super.add(comp, Math.min(index, getComponentCount()));
        }
    }

    private static boolean contains(String[] list, String name) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the actions of the group that are among the given names into the menu, in the order
     * of the group; Close gets a separator before it.
     */
    private void fill(AxxMenu menu, String[] group, String[] actions) {
        for (int i = 0; i < group.length; i++) {
            String name = group[i];
            if (!contains(actions, name)) {
                continue;
            }
            if ("Recent".equals(name)) {
                recentMenu = new RecentMenu(this);
                menu.add(recentMenu);
                continue;
            }
            if ("Favorites".equals(name)) {
                menu.add(new FavoritesMenu(this));
                continue;
            }
            AxxAction a = appContext != null ? appContext.getAction(name) : null;
            if (a == null) {
                continue;
            }
            if ("Close".equals(name) && menu.getMenuComponentCount() > 0) {
                menu.addSeparator();
            }
            menu.add(a);
        }
    }

    public AxxMenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * The View menu; made on first use, so items can be added before initUI.
     */
    public AxxMenu getViewMenu() {
        if (viewMenu == null) {
            viewMenu = new AxxMenu("View");
            viewMenu.setName("VIEW");
        }
        return viewMenu;
    }

    /**
     * The File menu; made on first use.
     */
    public AxxMenu getFileMenu() {
        if (fileMenu == null) {
            fileMenu = new AxxMenu("File");
            fileMenu.setName("FILE");
        }
        return fileMenu;
    }

    /**
     * The Edit menu; made on first use.
     */
    public AxxMenu getEditMenu() {
        if (editMenu == null) {
            editMenu = new AxxMenu("Edit");
            editMenu.setName("EDIT");
        }
        return editMenu;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    // ------------------------------------------------------------------ documents

    /**
     * The menu of the documents opened last; null unless the window has the "Recent" action.
     */
    public RecentMenu getRecentMenu() {
        return recentMenu;
    }

    /**
     * Puts a document first in the recent menu.
     */
    public void addRecent(String location) {
        if (recentMenu != null) {
            recentMenu.addLocation(location);
        }
    }

    /**
     * Opens a document; a window showing documents overrides this.
     */
    public void open(String location) throws IOException {
        handleAddress(new no.dravivio.client.gui.addressing.Address(location));
    }

    /**
     * Saves the document under the given name; a window showing documents overrides this.
     */
    public void save(String location) throws IOException {
        throw new IOException("This window saves no documents");
    }

    /**
     * Stops the work the window has running; nothing here.
     */
    public void stop() {
    }

    /**
     * Shows the document name after the window title ("Title - name"); null shows the title
     * alone.
     */
    public void setFileName(String name) {
        fileName = name;
        if (documentTitle == null) {
            documentTitle = getTitle();
        }
        String base = documentTitle != null ? documentTitle : "";
        if (name != null) {
            String shortName = new java.io.File(name).getName();
            super.setTitle(base.length() > 0 ? base + " - " + shortName : shortName);
        } else {
            super.setTitle(base);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setTitle(String title) {
        documentTitle = title != null ? TranslationManager.getInstance().getString(title) : null;
        if (fileName != null) {
            setFileName(fileName);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * Shows the title with what the window shows after it ("Title - subject"), e.g. the label of
     * a network element; a null subject shows the title alone.
     */
    public void setTitle(String title, String subject) {
        setTitle(title);
        if (subject != null && subject.length() > 0) {
            String base = documentTitle != null ? documentTitle : "";
            super.setTitle(base.length() > 0 ? base + " - " + subject : subject);
        }
    }

    // ------------------------------------------------------------------ properties

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    /**
     * Tells the property listeners of the window that a property changed.
     */
    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
}
