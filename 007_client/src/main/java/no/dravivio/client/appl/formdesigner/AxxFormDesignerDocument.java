/*
 * Turns a form container into an editable design surface. It removes the built form's own mouse
 * handling, lets a click select the nearest form element and mark it with an edit border, and
 * notifies action listeners on each selection change. Changes in the form model come back through
 * a model listener that re-adds components whose layout values changed, builds components for
 * added nodes and removes those of deleted nodes. addElement inserts a new node under the selected
 * element, using the container layout's insert constraints when the layout offers them. The
 * selection state is the pair current and border.
 */
package no.dravivio.client.appl.formdesigner;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.util.EventListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.forms.AxxFormContainer;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormModelAdapter;
import no.dravivio.client.gui.forms.AxxFormModelEvent;
import no.dravivio.client.gui.forms.AxxFormModelListener;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.forms.IFormLayoutManager;
import no.dravivio.client.gui.plaf.basic.BasicFormUI;

public class AxxFormDesignerDocument extends AxxFormContainer {
    /**
     * The selected element, which after setSelectedItem is the given element or, for null, the
     * center.
     */
    private IFormElement current;
    /**
     * The selected component's own border, saved so clearSelection can restore it; it stays null
     * when the root is selected.
     */
    private Border border;
    private AxxPopupMenu popup;

    private MouseListener mouseListener = new MouseAdapter() {
        // Walks up the parent chain from the clicked component to the first IFormElement, falling
        // back to the center when none is found.
        private IFormElement getElement(Component comp) {
            while (comp != null) {
                if (comp instanceof IFormElement)
                    return (IFormElement) comp;
                comp = comp.getParent();
            }
            return (IFormElement) center;
        }

        // A press restores the old element's border before the newly clicked element is marked.
        public void mousePressed(MouseEvent e) {
            clearSelection();

            current = getElement((Component) e.getSource());
            setSelectedItem(current);
        }

        // The popup opens on release with the right button (BUTTON3), at the release point in the
        // source component's coordinates.
        public void mouseReleased(MouseEvent e) {
            if (popup != null && (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
                popup.show((Component) e.getSource(), e.getX(), e.getY());
        }
    };

    private AxxFormModelListener modelListener = new AxxFormModelAdapter() {
        public void nodePropertyChanged(PropertyChangeEvent e) {
            String name = e.getPropertyName();
            // Only layout changes (position, size, insets, weight, anchor, fill) need the component
            // re-added, because those values go into its layout constraints.
            if (name.equals("x") ||
                name.equals("y") ||
                name.equals("width") ||
                name.equals("height") ||
                name.equals("insets") ||
                name.equals("weight") ||
                name.equals("anchor") ||
                name.equals("fill")) {
                AxxFormNode node = (AxxFormNode) e.getSource();
                IFormElement element = getElement(node);

                // Re-adding the component with fresh constraints from its element is how the
                // layout picks up the new values. Selection is cleared before the re-add and set
                // after it, so the edit border is taken off and then reapplied.
                Object c = element.getConstraints(node);
                Component comp = getComponent(node);
                Container parent = comp.getParent();

                clearSelection();

                parent.remove(comp);
                parent.add(comp, c);
                ((JComponent) parent).revalidate();
                setSelectedItem(element);
            }
        }

        // A node added to the model (addElement) gets its component under its parent's element
        // and is selected when its element is that component (a Label or Graph element only
        // makes one); a deleted one loses its component.
        public void nodeAdded(AxxFormModelEvent e) {
            createComponent(e.getNode());
            revalidate();
            IFormElement element = getElement(e.getNode());
            if (element instanceof Component) {
                elementAdded(element);
            }
        }

        // Only a component that is still attached is removed, after which its former parent is
        // revalidated and repainted.
        public void nodeDeleted(AxxFormModelEvent e) {
            Component comp = getComponent(e.getNode());
            if (comp != null && comp.getParent() != null) {
                Container parent = comp.getParent();
                parent.remove(comp);
                ((JComponent) parent).revalidate();
                parent.repaint();
            }
        }
    };

    public AxxFormDesignerDocument() {
        addMouseListener(mouseListener);
    }

    /**
     * After the form is built, its components lose their own mouse handling and get the selection
     * listener instead, and the selection is reset to the center.
     */
    public JComponent createForm() {
        JComponent comp = super.createForm();
        if (comp != null) {
            removeAllMouseListeners(comp);
        }
        setSelectedItem(null);
        return comp;
    }

    /**
     * Recurses through every descendant. A JTabbedPane keeps its own listeners, but every
     * component, tabbed panes included, gains mouseListener and a null cursor, which makes it
     * inherit its parent's cursor.
     */
    private void removeAllMouseListeners(Component comp) {
        // Prevent mouse listeners - allow editor
        if (!(comp instanceof JTabbedPane)) {
            MouseListener mouseListeners[] = comp.getMouseListeners();
            MouseMotionListener motionListeners[] = comp.getMouseMotionListeners();
            for (int i = 0; i < mouseListeners.length; i++)
                comp.removeMouseListener(mouseListeners[i]);
            for (int i = 0; i < motionListeners.length; i++)
                comp.removeMouseMotionListener(motionListeners[i]);
        }

        comp.addMouseListener(mouseListener);
        comp.setCursor(null);

        if (comp instanceof Container) {
            Container c = (Container) comp;
            int num = c.getComponentCount();
            for (int i = 0; i < num; i++)
                removeAllMouseListeners(c.getComponent(i));
        }
    }

    /**
     * Restores the saved border on the current element, then resets the selection to the center.
     */
    public void clearSelection() {
        if (current != null)
            ((JComponent) current).setBorder(border);
        setSelectedItem(null);
    }

    /**
     * A null element selects the center, and the root node never gets an edit border. Listeners
     * are notified on every call, even when the selection did not change.
     */
    public void setSelectedItem(IFormElement element) {
        if (element == null)
            element = getCenter();
        current = element;
        border = null;
        if (current != null &&
            getNode(element) != getModel().getRoot()) {
            border = ((JComponent) current).getBorder();
            ((JComponent) current).setBorder(new EditBorder(border));
        }
        // Because current is typed IFormElement, this test only turns a missing selection into
        // null.
        fireActionListener(current instanceof IFormElement ? current : null);
    }

    public IFormElement getSelectedItem() {
        if (current instanceof IFormElement)
            return current;
        return null;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Each listener receives an ActionEvent whose source is this document and whose command is
     * document.selection.
     */
    protected void fireActionListener(IFormElement element) {
        EventListener[] listeners = listenerList.getListeners(ActionListener.class);
        ActionEvent a = new ActionEvent(this, 0, "document.selection");
        for (int i = 0; i < listeners.length; i++)
            ((ActionListener) listeners[i]).actionPerformed(a);
    }

    /**
     * For a changed node, redoes the mouse handling of its element's component tree, reselects
     * that element and returns it.
     */
    protected IFormElement propertyChanged(AxxFormModelEvent e) {
        AxxFormNode node = (AxxFormNode) e.getSource();
        IFormElement element = getElement(node);
        clearSelection();
        removeAllMouseListeners((Component) element);
        setSelectedItem(element);
        return element;
    }

    public void setPopupMenu(AxxPopupMenu popup) {
        this.popup = popup;
    }

    public IFormElement getCenter() {
        return (IFormElement) center;
    }

    /**
     * After the UI is installed, the whole document tree has its mouse handling replaced again.
     */
    public void setUI(BasicFormUI ui) {
        super.setUI(ui);
        removeAllMouseListeners(this);
    }

    /**
     * A new element's components get the design-time mouse handling, and the element becomes the
     * selection.
     */
    protected void elementAdded(IFormElement element) {
        removeAllMouseListeners((Component) element);
        clearSelection();
        setSelectedItem(element);
    }

    /**
     * The parent is the selected element's node, or the center's node when nothing is selected, so
     * with a panel selected the new tag goes inside that panel. attrs stays null when the layout
     * is not an IFormLayoutManager. Only the model is changed here, and components are created by
     * nodeAdded.
     */
    public void addElement(String tag) {
        AxxFormModel model = getModel();

        AxxFormNode parent = getNode(getSelectedItem());
        if (parent == null)
            parent = getNode(getCenter());

        Container container = (Container) getComponent(parent);
        LayoutManager layout = container.getLayout();

        Map attrs = null;
        if (layout instanceof IFormLayoutManager)
            attrs = ((IFormLayoutManager) layout).getInsertConstraints(container);

        AxxFormNode node = new AxxFormNode(tag, attrs);
        model.add(parent, node);
    }

    /**
     * The model listener is attached to each non-null model set here, which is how property, add
     * and delete events reach this document.
     */
    public void setModel(AxxFormModel model) {
        super.setModel(model);
        if (model != null) {
            model.addModelListener(modelListener);
        }
    }
}
