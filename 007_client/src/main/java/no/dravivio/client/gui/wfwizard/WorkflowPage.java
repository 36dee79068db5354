package no.dravivio.client.gui.wfwizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FocusTraversalPolicy;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IPlugin;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.MOID;

/**
 * The page of a workflow wizard that edits one activity (the activity of the page's id). Its
 * component is a panel the subclass fills (usually through {@link #addCenter}); the page reads
 * and writes the workflow's attributes through the engine ({@link #get}, {@link #set}). A page
 * is "cached" once it has read its data; it reads again when shown while not cached (see
 * {@link #refresh()}).
 */
public abstract class WorkflowPage implements ICleanUp, IPlugin {
    /** Font of the titles on the pages. */
    public static final Font TITLE_FONT = new Font("Dialog", Font.BOLD, 12);

    /** The engine of the workflow (set when the page is given to a wizard). */
    protected WFEngine mgr;
    /** The page's component, made by {@link #getComponent()}. */
    protected JPanel panel;

    private IWorkflowWizard wizard;
    private Component center;
    private boolean cached = false;

    /** Gives the page its wizard and the workflow's engine. */
    public void setWizard(IWorkflowWizard wizard) {
        this.wizard = wizard;
        this.mgr = wizard.getEngine();
    }

    public IWorkflowWizard getWizard() {
        return wizard;
    }

    public ApplicationContext getApplicationContext() {
        return wizard.getApplicationContext();
    }

    // ---- plugin: pages are found as plugins of their package (see WorkflowWizardModel)

    /** The page id. */
    public String getPluginId() {
        return getId();
    }

    public String getPluginVersion() {
        return "1.0";
    }

    public Class[] getPluginBindings() {
        return null;
    }

    /** Called once when the page is made, before its component; nothing here. */
    public void initPlugin() {
    }

    /** The id of the activity the page edits. */
    public abstract String getId();

    /** The page's title; the id unless overridden. */
    public String getName() {
        return getId();
    }

    public String getDescription() {
        return null;
    }

    /** The big icon of the page (may be null). */
    public Icon getIcon() {
        return null;
    }

    /** The small icon of the page in the list of steps (may be null). */
    public Icon getSmallIcon() {
        return null;
    }

    /**
     * The page's component: the panel, made on the first call (with a border layout, not
     * opaque). Subclasses call this first and then fill the panel.
     */
    public Component getComponent() {
        if (panel == null) {
            panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
        }
        return panel;
    }

    /** Puts the component in the middle of the page (replacing one put there before). */
    public void addCenter(Component comp) {
        getComponent();
        if (center != null) {
            panel.remove(center);
        }
        center = comp;
        panel.add(comp, BorderLayout.CENTER);
        panel.revalidate();
    }

    /** The component in the middle of the page, or null. */
    public Component getCenter() {
        return center;
    }

    /** Called before the page is shown. */
    public void pageWillBecomeVisible() {
    }

    /** Called before the page is left. */
    public void pageWillBecomeInvisible() {
    }

    /** Reads the page's data again and shows it. */
    public void refresh() {
        setCached(false);
        pageWillBecomeVisible();
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /** A workflow attribute. */
    public Object get(String id) {
        return mgr.get(id);
    }

    /** A workflow attribute of a context (such as a slot). */
    public Object get(Object context, String id) {
        return mgr.get(context, id);
    }

    /** A workflow attribute that takes long to compute (such as a discovery), with progress. */
    public Object get(String id, IStatusFeedback fb) {
        return mgr.fetch(id, fb);
    }

    /** A workflow attribute that takes long to compute, with progress per operation. */
    public Object get(String id, IMultiStatusFeedback fb) {
        return mgr.fetch(id, fb);
    }

    /** Sets a workflow attribute. */
    public void set(String id, Object value) {
        mgr.set(id, value);
    }

    /** Sets a workflow attribute of a context. */
    public void set(Object context, String id, Object value) {
        mgr.set(context, id, value);
    }

    /** The type of the network element of the workflow, or "" when none is chosen. */
    public String getNeType() {
        Object ne = mgr.get(WFEngine.ATT_NE);
        String type = ne instanceof MOID ? MgtUtil.getInstance().getNeType((MOID) ne) : null;
        return type != null ? type : "";
    }

    /**
     * Makes the keyboard focus move through the components in the given order on the page.
     */
    public void setTabOrder(final JComponent[] order) {
        getComponent();
        final List<Component> list = Arrays.<Component>asList(order);
        panel.setFocusCycleRoot(true);
        panel.setFocusTraversalPolicy(new FocusTraversalPolicy() {
            private int at(Component c) {
                return list.indexOf(c);
            }

            public Component getComponentAfter(Container root, Component c) {
                int i = at(c);
                return list.get((i + 1) % list.size());
            }

            public Component getComponentBefore(Container root, Component c) {
                int i = at(c);
                return list.get(i <= 0 ? list.size() - 1 : i - 1);
            }

            public Component getFirstComponent(Container root) {
                return list.get(0);
            }

            public Component getLastComponent(Container root) {
                return list.get(list.size() - 1);
            }

            public Component getDefaultComponent(Container root) {
                return list.get(0);
            }
        });
    }

    /** Ends what the page started; nothing by default. */
    public void cleanUp() {
    }
}
