package no.dravivio.client.gui.template;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ContentFolder;
import no.dravivio.client.gui.ContentPanel;
import no.dravivio.client.gui.IContentObject;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.common.Env;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;

/**
 * A window of content pages: a content bar on the left with a link per page (in the folder
 * "$CONTENT"), the page chosen on the right with its toolbar. The window shows the data of one
 * object at a time ({@link #load(Object)}); the page shown opens it, the others when shown.
 * Work is done on the window's thread ({@link #opThread}).
 */
public class ContentWindow extends CommonWindow implements IContentWindow, IDbOperations, IRefreshOperations {
    protected OpThread opThread;

    private final ContentPanel contentPanel = new ContentPanel();
    private final ContentFolder contentFolder = new ContentFolder("$CONTENT");
    private final List<IContentPanel> panels = new ArrayList<IContentPanel>();
    private final Map<IContentPanel, java.awt.Component> links = new HashMap<IContentPanel, java.awt.Component>();
    private Toolbar panelToolbar;
    private Object current;
    private boolean contentFolderAdded;

    public void initUI(String[] actions) {
        super.initUI(actions);
        opThread = new OpThread(getClass().getName(), 1);
        opThread.start();
        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
        contentPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                panelShown();
            }
        });
        if (appContext != null) {
            appContext.setActive(IDbOperations.class, this);
            appContext.setActive(IRefreshOperations.class, this);
            appContext.setActive(OpThread.class, opThread);
        }
    }

    public ContentPanel getContentPanel() {
        return contentPanel;
    }

    /** Adds a folder of links to the content bar. */
    public void addFolder(ContentFolder folder) {
        contentPanel.addFolder(folder);
    }

    /** Adds a page, with its link in the content folder; the first page added is shown (once the caller is done). */
    public void addPanel(final IContentOperations panel) {
        // the content folder is shown from its first page on (a window of own folders has none)
        if (!contentFolderAdded) {
            contentPanel.addFolder(contentFolder);
            contentFolderAdded = true;
        }
        addPanel(contentFolder, panel);
    }

    /**
     * Adds a page with its link in a folder of the content bar (added with
     * {@link #addFolder(ContentFolder)}); the first page added is shown (once the caller is done).
     */
    public void addPanel(final ContentFolder folder, final IContentPanel panel) {
        panels.add(panel);
        contentPanel.addObject(panel);
        String label = panel.getPluginId();
        javax.swing.Icon icon = null;
        if (panel instanceof ContentTable) {
            label = ((ContentTable) panel).getName();
            icon = ((ContentTable) panel).getIcon();
        }
        else if (panel instanceof java.awt.Component && ((java.awt.Component) panel).getName() != null) {
            label = ((java.awt.Component) panel).getName();
        }
        AbstractAction show = new AbstractAction(label, icon) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                contentPanel.showComponent(panel);
                selectLink(folder, panel);
                panel.iconSelected();
            }
        };
        links.put(panel, folder.addItem(show));
        contentPanel.getContentBar().layoutAll();
        if (panels.size() == 1) {
            // later: the callers give the page its context after adding it
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (contentPanel.getPanel() == null) {
                        contentPanel.showComponent(panel);
                        selectLink(folder, panel);
                    }
                }
            });
        }
    }

    /** Marks the link of a page as the selected item of the content bar. */
    private void selectLink(ContentFolder folder, IContentPanel panel) {
        java.awt.Component link = links.get(panel);
        java.awt.Component[] items = folder.getComponents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == link) {
                contentPanel.getContentBar().setSelectedItem(i);
                return;
            }
        }
    }

    public IContentPanel[] getPanels() {
        return panels.toArray(new IContentPanel[0]);
    }

    /** Shows or hides a page and its link. */
    public void setObjectVisible(IContentObject object, boolean visible) {
        contentPanel.setObjectVisible(object, visible);
        java.awt.Component link = links.get(object);
        if (link != null) {
            link.setVisible(visible);
        }
    }

    /** The object whose data is shown. */
    public Object getCurrent() {
        return current;
    }

    /** The page shown changed: its toolbar replaces the previous one, and it opens the object. */
    private void panelShown() {
        IContentObject shown = contentPanel.getPanel();
        if (panelToolbar != null) {
            removeToolbar(panelToolbar);
            panelToolbar = null;
        }
        if (shown instanceof IContentPanel) {
            IContentPanel panel = (IContentPanel) shown;
            panelToolbar = panel.getToolbar();
            if (panelToolbar != null) {
                addToolbar(panelToolbar);
            }
            if (appContext != null) {
                if (panel instanceof ISelectOperations) {
                    appContext.setActive(ISelectOperations.class, panel);
                }
                if (panel instanceof IClipboardOperations) {
                    appContext.setActive(IClipboardOperations.class, panel);
                }
                if (panel instanceof IEditOperations) {
                    appContext.setActive(IEditOperations.class, panel);
                }
            }
            if (current != null) {
                final IContentPanel target = panel;
                final Object id = current;
                opThread.addOp(new Operation() {
                    public Object execute() {
                        target.open(id, true);
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Shows the data of the object: the page shown opens it (keeping what it shows when it is
     * of the same object).
     */
    public void load(final Object id) {
        current = id;
        final IContentObject shown = contentPanel.getPanel();
        if (shown instanceof IContentPanel) {
            opThread.addOp(new Operation() {
                public Object execute() {
                    ((IContentPanel) shown).open(id, true);
                    return null;
                }
            });
        }
    }

    /** Reads the data of the page shown again (asking to save changes first). */
    public void refresh() {
        if (!askSaveChangesAll()) {
            return;
        }
        final IContentObject shown = contentPanel.getPanel();
        if (shown instanceof IContentPanel) {
            final Object id = current;
            opThread.addOp(new Operation() {
                public Object execute() {
                    ((IContentPanel) shown).open(id, false);
                    return null;
                }
            });
        }
    }

    /** Adds a row to the page shown (when it can). */
    public void add() {
        if (contentPanel.getPanel() instanceof IEditOperations) {
            ((IEditOperations) contentPanel.getPanel()).add();
        }
    }

    /** Deletes the selected rows of the page shown (when it can). */
    public void delete() {
        if (contentPanel.getPanel() instanceof IEditOperations) {
            ((IEditOperations) contentPanel.getPanel()).delete();
        }
    }

    /** Removes the data of all pages. */
    public void clear() {
        for (IContentPanel p : panels) {
            p.clear();
        }
    }

    /** Stops the work of the pages. */
    public void stop() {
        for (IContentPanel p : panels) {
            p.stop();
        }
        if (opThread != null) {
            opThread.cancelCurrent(false);
        }
    }

    /**
     * When a page has changes, asks whether to save them: yes saves, no drops them; false when
     * the user cancels.
     */
    public boolean askSaveChangesAll() {
        boolean edited = false;
        for (IContentPanel p : panels) {
            edited |= p.isEdited();
        }
        if (!edited) {
            return true;
        }
        int answer = showWarningDialog("$DO_YOU_WANT_TO_SAVE_CHANGES", JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            save();
            return true;
        }
        return answer == JOptionPane.NO_OPTION;
    }

    /** Commits the pages with changes, on the window's thread. */
    public void save() {
        opThread.addOp(new Operation() {
            public Object execute() {
                for (IContentPanel p : panels) {
                    if (p.isEdited()) {
                        p.commit();
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setStatusText("$READY", 2);
                    }
                });
                return null;
            }
        });
    }

    /** The settings of the window and of its table pages (by plugin id). */
    public Env getConfig() {
        Env env = super.getConfig();
        if (env == null) {
            env = new Env();
        }
        env.set("divider", new Integer(contentPanel.getDividerLocation()));
        for (IContentPanel p : panels) {
            if (p instanceof ContentTable) {
                env.set(p.getPluginId(), ((ContentTable) p).getConfig());
            }
        }
        return env;
    }

    public void setConfig(Env env) {
        super.setConfig(env);
        if (env == null) {
            return;
        }
        contentPanel.setDividerLocation(env.getInt("divider", 180));
        for (IContentPanel p : panels) {
            if (p instanceof ContentTable) {
                Env e = env.getEnv(p.getPluginId());
                ((ContentTable) p).setConfig(e != null ? e : new Env());
            }
        }
    }

    public void cleanUp() {
        super.cleanUp();
        if (opThread != null) {
            opThread.endThread();
        }
    }
}
