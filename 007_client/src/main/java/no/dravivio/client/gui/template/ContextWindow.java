package no.dravivio.client.gui.template;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.AxxContextBar;
import no.dravivio.client.gui.AxxContextList;
import no.dravivio.client.gui.AxxHyperlink;

/**
 * A common window with a context bar on the left and a page area on the right. The bar holds
 * lists of links; a link of a context page (IContextPanel) shows that page. The page shown is
 * kept in the application context as "SELECTED_CONTEXT".
 */
public class ContextWindow extends CommonWindow {

    /** Context key of the page shown. */
    public static final String SELECTED_CONTEXT = "SELECTED_CONTEXT";

    private AxxContextBar contextBar = new AxxContextBar();
    private JPanel pages = new JPanel(new CardLayout());
    private JSplitPane split;
    private Object current;
    private int pageCount;
    private Map names = new IdentityHashMap();
    private Component transientPage;

    public void initUI(String[] actions) {
        super.initUI(actions);
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(contextBar), pages);
        split.setDividerLocation(200);
        split.setOneTouchExpandable(true);
        setLayout(new BorderLayout());
        add(split, BorderLayout.CENTER);
    }

    public AxxContextBar getContextBar() {
        return contextBar;
    }

    /**
     * Adds a list of links to the context bar.
     */
    public void addContext(AxxContextList list) {
        contextBar.addContext(list);
    }

    /**
     * Adds a list titled title with one link per context page (each gets the window's context);
     * a link shows its page.
     */
    public void addContextPanels(String title, ArrayList panels) {
        AxxContextList list = new AxxContextList(title);
        for (Iterator i = panels.iterator(); i.hasNext();) {
            final IContextPanel panel = (IContextPanel) i.next();
            panel.setApplicationContext(appContext);
            AxxHyperlink link = new AxxHyperlink(panel.getTitle(), panel.getSmallIcon());
            link.setToolTipText(panel.getDescription());
            link.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showPanel(panel, true);
                }
            });
            list.add(link);
        }
        addContext(list);
    }

    /**
     * Adds a page to the page area without showing it.
     */
    public void addPanel(JPanel panel) {
        addPage(panel);
    }

    private String addPage(Component comp) {
        String name = (String) names.get(comp);
        if (name == null) {
            name = "page" + (pageCount++);
            names.put(comp, name);
            pages.add(comp, name);
        }
        return name;
    }

    /**
     * Shows a page: a context page (IContextPanel) or any component.
     *
     * @param keep false for a page that is dropped from the page area once another page shows
     */
    public void showPanel(Object panel, boolean keep) {
        Component comp = panel instanceof IContextPanel ? ((IContextPanel) panel).getComponent() : (Component) panel;
        Object old = current;
        if (old instanceof IContextPanel && old != panel) {
            ((IContextPanel) old).pageWillBecomeInvisible();
        }
        // a page new to the page area (e.g. a report page made for one report) gets the window's
        // context before it shows
        if (panel instanceof IContextPanel && !names.containsKey(comp)) {
            ((IContextPanel) panel).setApplicationContext(appContext);
        }
        String name = addPage(comp);
        ((CardLayout) pages.getLayout()).show(pages, name);
        current = panel;
        if (transientPage != null && transientPage != comp) {
            pages.remove(transientPage);
            names.remove(transientPage);
            transientPage = null;
        }
        if (!keep) {
            transientPage = comp;
        }
        if (panel instanceof IContextPanel) {
            ((IContextPanel) panel).pageWillBecomeVisible();
        }
        if (appContext != null) {
            appContext.add(SELECTED_CONTEXT, panel);
        }
        pages.revalidate();
        pages.repaint();
    }

    /**
     * A thin divider without borders between context bar and pages.
     */
    public void useFlatSplit() {
        if (split != null) {
            split.setBorder(new EmptyBorder(0, 0, 0, 0));
            split.setDividerSize(4);
        }
    }

    public Object getSelectedPanel() {
        return current;
    }
}
