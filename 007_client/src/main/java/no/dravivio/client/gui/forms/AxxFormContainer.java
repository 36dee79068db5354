/*
 * A Swing panel that builds and shows a component tree for an AxxFormModel and keeps it in step
 * with the model. setModel registers a model listener and a business-rule listener, then, when
 * asked, drops the old form and builds a new one. createComponent walks the node tree from the
 * root, makes each node's IFormElement by reflection from its tag, and records node-to-element and
 * node-to-component maps. After the root component is added, a handler class named by the root's
 * handler property is installed; removeForm uninstalls it and clears both maps. Model property
 * changes are applied on the event dispatch thread, and rule events show, hide, enable or disable
 * the components of the matching nodes.
 */
package no.dravivio.client.gui.forms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.appl.formviewer.FormViewerConstants;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.forms.elements.Form;
import no.dravivio.client.gui.forms.elements.Group;
import no.dravivio.client.gui.forms.elements.Space;
import no.dravivio.client.gui.forms.elements.UnknownElement;
import no.dravivio.client.gui.plaf.basic.BasicFormUI;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.HashMapper;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.event.AccessibilityStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeVisibilityChangeEvent;

/**
 * This class is responsible for managing the form. It keeps the model and the
 * form root component.
 */
public class AxxFormContainer extends JPanel implements FormViewerConstants {
    /**
     * Maps a tag name to an element class name. It is loaded once from FormUtil.getComponents on
     * the first createComponent call and shared by every container.
     */
    private static Map ELEMENTS;

    /**
     * Grid cell x 1, y 2, four columns wide, one row high, weight 1.0 both ways, filling both
     * directions. The form and the busy panel both use it, so the busy panel covers exactly the
     * form's cell.
     */
    private GridBagConstraints CENTER_CONSTRAINTS = new GridBagConstraints(1, 2, 4, 1, 1.0,
        1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0);

    private AxxFormModel model;
    /**
     * The root component currently added to this panel, or null when no form is shown.
     */
    protected JComponent center;

    /**
     * Node to IFormElement, only for nodes whose tag has an element class. HashMapper also gives
     * the reverse lookup used by getNode.
     */
    private HashMapper elements = new HashMapper();
    /**
     * Every built node to its component, including UnknownElement placeholders for tags with no
     * element class.
     */
    private HashMap<AxxFormNode, JComponent> comps = new HashMap<AxxFormNode, JComponent>();

    /**
     * Created on the first setEnabled(false) and reused afterwards.
     */
    private BusyPanel busyPanel;
    private IFormHandler handler;
    /**
     * Used by installHandler and removeHandler only when no enclosing DesktopWindow gives an
     * application context.
     */
    private ApplicationContext appContext;

    /**
     * Only nodePropertyChanged is overridden; the other model callbacks stay empty.
     */
    private AxxFormModelListener modelListener = new AxxFormModelAdapter() {

        public void nodePropertyChanged(final PropertyChangeEvent e) {
            // The work is posted to the event dispatch thread, so Swing components are changed
            // there whichever thread fired the change. The node's value is read when the task
            // runs, not when the event was fired.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        AxxFormNode node = (AxxFormNode)e.getSource();
                        IFormElement element = getElement(node);
                        Object value = node.getValue();
                        String name = e.getPropertyName();
                        // Nodes with no element, such as unknown tags, are ignored.
                        if (element != null) {
                            if (name.equals(AxxFormConstants.ATTR_ENABLED)) {
                                // Each branch asks the element for its component through
                                // getFormComponent, passing the node's current value, and then
                                // changes the state of the returned component.
                                element.getFormComponent(AxxFormContainer.this, model, node, value).setEnabled(FormUtil.getBoolean(e.getNewValue()));
                            }
                            else if (name.equals(AxxFormConstants.ATTR_VISIBLE)) {
                                element.getFormComponent(AxxFormContainer.this, model, node, value).setVisible(FormUtil.getBoolean(e.getNewValue()));
                            }
                            else if (name.equals(AxxFormConstants.ATTR_NA)) {
                                // True under N/A means not applicable. Example: new value true
                                // gives enabled false, so the component is refreshed with null and
                                // disabled.
                                boolean enabled = !FormUtil.getBoolean(e.getNewValue());
                                element.getFormComponent(AxxFormContainer.this, model, node, enabled ? value : null).setEnabled(enabled);
                            }
                            else {
                                // Any other property, such as value or edited, refreshes the
                                // component with the node's value. Rules are evaluated again only
                                // for nodes marked edited.
                                element.getFormComponent(AxxFormContainer.this, model, node, value);
                                if (node.isEdited()) {
                                    model.evaluateRules();
                                }
                            }
                        }
                    }
                    catch (Exception e1) {
                        // The failure is logged and not rethrown, so it does not reach the event
                        // dispatch thread.
                        Logger.getLogger().error("Failed handling property change event", e1);
                    }
                }
            });
        }
    };


    /**
     * The event source is the rule context, a String or a MOID, and the property name is the
     * attribute id. These two pick the affected nodes from the model. The new value is a Boolean
     * for visibility and state events and an Integer for accessibility events.
     */
    private PropertyChangeListener ruleListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            Object context = e.getSource();
            String id = e.getPropertyName();
            Object value = e.getNewValue();
            AxxFormNode[] nodes = null;
            if (context instanceof String) {
                nodes = model.getNodes((String)context, id);
            }
            else {
                // Any source that is not a String is cast to MOID.
                nodes = model.getNodes((MOID)context, id);
            }
            if (e instanceof AttributeVisibilityChangeEvent) {
                boolean visible = ((Boolean)value).booleanValue();
                for (int i = 0; i < nodes.length; i++) {
                    // Rule events act on the components directly and do not go through the form
                    // elements.
                    getComponent(nodes[i]).setVisible(visible);
                }
            }
            else if (e instanceof AttributeStateChangeEvent) {
                boolean enable = ((Boolean)value).booleanValue();
                for (int i = 0; i < nodes.length; i++) {
                    getComponent(nodes[i]).setEnabled(enable);
                }
            }
            else if (e instanceof AccessibilityStateChangeEvent) {
                int iVal = ((Integer)value).intValue();
                // 0 hides the components, otherwise bit 2 decides whether they are enabled
                if (iVal == 0) {
                    for (int i = 0; i < nodes.length; i++) {
                        getComponent(nodes[i]).setVisible(false);
                    }
                }
                else {
                    boolean enable = true;
                    // Worked values: 3 & 2 = 2, so visible and enabled; 1 & 2 = 0, so visible but
                    // disabled; 4 & 2 = 0, also disabled.
                    if ((iVal & 2) == 0) {
                        enable = false;
                    }
                    for (int i = 0; i < nodes.length; i++) {
                        getComponent(nodes[i]).setVisible(true);
                        getComponent(nodes[i]).setEnabled(enable);
                    }
                }
            }
        }
    };

    /**
     * Constructor
     */
    public AxxFormContainer() {
        // GridBagLayout lets the form and the busy panel share the CENTER_CONSTRAINTS cell. The
        // panel is transparent and is drawn through BasicFormUI.
        super(new GridBagLayout());
        setOpaque(false);
        setUI(new BasicFormUI());
        setFocusable(true);
    }

    /**
     * Sets the model, removes current form and creates a new form
     */
    public void setModel(AxxFormModel model) {
        // Same as setModel(model, true): the form is always rebuilt.
        setModel(model, true);
    }

    /**
     * The model must not be null, since listeners are added to it at once. The listener is moved
     * from the previous model to the new one. With createUI false only the listeners change, and
     * the components already shown stay in place.
     */
    public void setModel(AxxFormModel model, boolean createUI) {
        if (this.model != null) {
            this.model.removeModelListener(modelListener);
        }
        this.model = model;
        model.addModelListener(modelListener);
        if (createUI) {
            // The old form is removed first, so its handler is uninstalled and its elements are
            // cleaned up before new ones are made.
            removeForm();
            setFormComponent(createForm());
        }
        model.addBusinessRuleListener(ruleListener);
    }

    /**
     * Returns the form model
     */
    public AxxFormModel getModel() {
        return model;
    }

    /**
     * Removes current form
     */
    public void removeForm() {
        // The handler is uninstalled while the old form is still in place. Then every element
        // implementing ICleanUp gets cleanUp, and only after that are both maps cleared.
        removeHandler();
        Iterator iter = elements.values().iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof ICleanUp) {
                ((ICleanUp)element).cleanUp();
            }
        }
        comps.clear();
        elements.clear();
        if (center != null) {
            remove(center);
        }
        center = null;
    }

    public JComponent createForm() {
        // Can return null when the root's feature check skips the root.
        return createComponent(model.getRoot());
    }

    /**
     * A null form leaves the container empty, with no handler installed.
     */
    public void setFormComponent(JComponent form) {
        center = form;
        if (form == null) {
            return;
        }
        add(form, CENTER_CONSTRAINTS);
        center.setBorder(new EmptyBorder(AxxFormConstants.MARGIN*2,0,0,0));
        invalidate();
        repaint();

        // Install handler
        installHandler();
    }


    /**
     * Creates the component of a node and of all its children recursively
     */
    public JComponent createComponent(AxxFormNode node) {
        // A node is built only when it has no feature key, or its feature exists and is either
        // enabled or not authorized. Unauthorized features are built but disabled further down. An
        // authorized but disabled feature, or a key with no feature found, skips the node and its
        // whole subtree and returns null.
        String featureKey = (String)node.getProperty(AxxFormConstants.ATTR_FEATURE);
        JComponent comp = null;
        MOID moid = node.getMOID();
        Feature feature = (featureKey == null) ? null : MgtUtil.getInstance().getMgtService().getFeature(moid, featureKey);
        if (featureKey == null || (feature != null && (feature.isEnabled() || !feature.isAuthorized()))) {
            if (ELEMENTS == null) {
                ELEMENTS = FormUtil.getComponents();
            }
            Object c = null;
            String tag = node.getTag();
            // Tags with no entry get an UnknownElement placeholder instead of an element.
            String element = (String)ELEMENTS.get(tag);
            AxxFormNode parent = node.getParent();
            Container container;
            if (element != null) {
                try {
                    // The element class needs a public no-argument constructor. Any failure here,
                    // including one inside getFormComponent or getConstraints, is wrapped in an
                    // ApplicationException naming the class.
                    IFormElement e = (IFormElement)Class.forName(element).newInstance();
                    // The parent is always built before its children. A parent with no element
                    // class has only its placeholder component.
                    container = (Container)getElement(parent);
                    if (container == null && parent != null) {
                        container = (Container)getComponent(parent);
                    }
                    // The container is null for the root. At creation the value passed is null.
                    comp = e.getFormComponent(container, model, node, null);
                    // Check if this element has been disabled
                    String tmp = (String)node.getProperty(AxxFormConstants.ATTR_ENABLED);
                    // The enabled and visible attributes change the component only when present
                    // and FormUtil.getBoolean reads them as false; otherwise the component keeps
                    // its default state.
                    if (tmp != null && !FormUtil.getBoolean(tmp)) {
                        comp.setEnabled(false);
                    }
                    tmp = (String)node.getProperty(AxxFormConstants.ATTR_VISIBLE);
                    if (tmp != null && !FormUtil.getBoolean(tmp)) {
                        comp.setVisible(false);
                    }
                    if (feature != null && !feature.isAuthorized()) {
                        comp.setEnabled(false);
                    }
                    // Constraints come from the element, while placeholders get theirs from the
                    // node's grid rectangle and insets.
                    c = e.getConstraints(node);
                    elements.put(node, e);
                }
                catch (Throwable t) {
                    throw new ApplicationException("Unable to create form element: " + element, t);
                }
            }
            else {
                Rectangle r = FormUtil.getGrid(node);
                UnknownElement label = new UnknownElement();
                c = new GridBagConstraints(r.x, r.y, r.width, r.height, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, FormUtil.getInsets(node, null), 0, 0);
                comp = label;
            }
            // Registered before the children are built, so a child whose parent has no element can
            // find the parent's placeholder through getComponent.
            comps.put(node, comp);
            // hasChildren is true once a child was ever added, even if all were removed later. In
            // that case the count is zero and the loop does nothing.
            if (node.hasChildren()) {
                int num = node.getChildrenCount();
                for (int i = 0; i < num; i++) {
                    createComponent(node.getChild(i));
                }
            }
            // Each component is attached to its parent only after its own children, so every
            // subtree is complete when it is added. The parent's element object is itself used as
            // the container when it exists, and the cast requires it to be a Container. Otherwise
            // the parent's placeholder component is used.
            if (parent != null && comp != null) {
                container = (Container)getElement(parent);
                if (container == null) {
                    container = (Container)getComponent(parent);
                }
                container.add(comp, c);
            }
        }
        // Null when the feature check skipped the node.
        return comp;
    }

    /**
     * Accepts only BasicFormUI, the UI installed by the constructor.
     */
    public void setUI(BasicFormUI ui) {
        super.setUI(ui);
    }

    /**
     * Returns the form element whose node is specified
     */
    public IFormElement getElement(AxxFormNode node) {
        return (IFormElement)elements.get(node);
    }

    /**
     * Returns the form node that has the specified element
     * as its component
     */
    public AxxFormNode getNode(IFormElement element) {
        // Reverse lookup in the same HashMapper. It finds only nodes that have an element.
        return (AxxFormNode)elements.getKey(element);
    }

    /**
     * Null for nodes that were not built, for example those skipped by their feature.
     */
    public Component getComponent(AxxFormNode node) {
        return (Component)comps.get(node);
    }

    /**
     * This is the live values view of comps, so it changes whenever the form is rebuilt.
     */
    public Collection<JComponent> getFormComponents() {
        return comps.values();
    }

    //
    // ********************* Scrolling behaviour **********************
    //

    /**
     * Returns false to indicate that the height of the viewport does not
     * determine the height of the container.
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * Returns true to indicate that the width of the viewport determines
     * the width of the container.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * Returns the <tt>preferredSize</tt> of the form container.
     */
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Called to get the amount to scroll when paging of a block occures.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Both increments are a fixed 10 pixels, whatever the visible area, orientation or
        // direction.
        return 10;
    }

    /**
     * Called to get the amount to scroll when scrolling by one unit.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }


    // **************************************************************


    /**
     * Wait panel. When setEnabled(false) is called, this component is
     * added to form container to block out any user activities.
     * Clicking on this panel drops event.
     */
    private class BusyPanel extends JComponent {

        /**
         * Constructor
         */
        public BusyPanel() {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The empty mouse listener makes the panel take the mouse events, so clicks do not
            // reach the form beneath it.
            addMouseListener(new MouseAdapter() {});
        }

    }

    /**
     * Overrides JComponent.setEnabled without calling super, so the panel's own enabled flag never
     * changes. Disabling puts the busy panel at index 0, in front of the form in the same cell. A
     * repeated disable adds the same panel again. Enabling removes it only if one was ever made.
     */
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            if (busyPanel == null) {
                busyPanel = new BusyPanel();
            }
            add(busyPanel, CENTER_CONSTRAINTS, 0);
            repaint();
        }
        else if (busyPanel != null) {
            remove(busyPanel);
        }
    }

    /**
     * The class named by the root's handler attribute needs a public no-argument constructor. With
     * no attribute, nothing is installed. The context comes from the enclosing DesktopWindow, or
     * else from setApplicationContext. A failure is logged and shown in a dialog when a context
     * exists. If installHandler throws, the field still holds the new instance.
     */
    private void installHandler() {
        String hdl = (String)model.getRoot().getProperty(AxxFormConstants.ATTR_HANDLER);
        DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
        ApplicationContext appContext = (dw != null) ? dw.getApplicationContext() : null;
        if (hdl != null) {
            try {
                if (appContext == null) {
                    appContext = this.appContext;
                }
                handler = (IFormHandler)Class.forName(hdl).newInstance();
                handler.installHandler(appContext, this);
            }
            catch (Throwable t) {
                String msg = TranslationManager.getInstance().getFormattedString("$FormViewer.INSTALL_HANDLER_FAILED", new Object[] {hdl});
                if (appContext != null) {
                    appContext.showExceptionDialog(msg, t);
                }
                Logger.getLogger().error(msg, t);
            }
        }
    }

    /**
     * The field is cleared only when the uninstall succeeds. If uninstallHandler throws, the error
     * is logged and shown, and the field keeps the handler.
     */
    private void removeHandler() {
        DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
        ApplicationContext appContext = (dw != null) ? dw.getApplicationContext() : null;
        try {
            if (appContext == null) {
                appContext = this.appContext;
            }
            if (handler != null) {
                handler.uninstallHandler(appContext, this);
            }
            handler = null;
        }
        catch (Throwable t) {
            String msg = TranslationManager.getInstance().getFormattedString("$FormViewer.UNINSTALL_HANDLER_FAILED", new Object[] {handler.getClass().getName()});
            if (appContext != null) {
                appContext.showExceptionDialog(msg, t);
            }
            Logger.getLogger().error(msg, t);
        }
    }

  public ApplicationContext getApplicationContext() {
        return appContext;
    }

    /**
     * Fallback context for installing and removing handlers when this panel is not inside a
     * DesktopWindow.
     */
    public void setApplicationContext(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Check if any elements are visible in this form excluding Group-, Space-
     * and Form-elements
     */
    public boolean anyVisibleComponents() {
        // Checks each component's own visible flag, not its ancestors'. UnknownElement
        // placeholders count as visible components. An empty form returns false.
        boolean visible = false;
        if (getFormComponents() != null && !getFormComponents().isEmpty()) {
            Iterator iter = comps.keySet().iterator();
            JComponent comp;
            while (iter.hasNext()) {
                AxxFormNode node = (AxxFormNode)iter.next();
                comp = comps.get(node);
                if (comp.isVisible() && !(comp instanceof Group) && !(comp instanceof Space) && !(comp instanceof Form)) {
                    visible = true;
                    break;
                }
            }
        }
        return visible;
    }
}
