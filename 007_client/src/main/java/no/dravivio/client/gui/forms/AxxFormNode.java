/*
 * A node of a form tree. It holds a tag naming its element type, a map of attribute properties, an
 * optional value, an edited flag, a MOID and a property constraint, plus ordered children with a
 * link back to the parent. setValue, setEdited and setProperty notify the registered
 * PropertyChangeListeners at once, with the node as source. AxxFormContainer builds components
 * from the tag and properties and reacts to these notifications. getContext gives the value, the
 * MOID or a property as a string.
 */
package no.dravivio.client.gui.forms;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.MOID;

public class AxxFormNode implements IContextProvider {
    private String tag;
    private boolean edited;
    /**
     * Never null after construction, because setProperties replaces null with an empty HashMap. A
     * map that is passed in is stored as it is and shared with the caller.
     */
    private Map properties;
    private PropertyConstraint pc;
    /**
     * Null until the first add. hasChildren tests only this, not the count.
     */
    private Vector children;
    private AxxFormNode parent;
    private Object value;

    private MOID moid;
    /**
     * Made on the first addPropertyChangeListener. Until then, firing does nothing.
     */
    private EventListenerList listenerList;

    private AxxFormModel model;

    /**
     * Default constructor
     */
    public AxxFormNode() {
        this(null, null);
    }

    public AxxFormNode(String tag, Map properties) {
        setTag(tag);
        setProperties(properties);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Map getProperties() {
        return properties;
    }

    void setProperties(Map properties) {
    	if(properties != null) {
    		this.properties = properties;
    	}
    	else {
    		this.properties = new HashMap();
    	}
    }

    void add(AxxFormNode node) {
        if (children == null) {
            children = new Vector();
        }
        // The parent link is set here. The node is not taken out of a previous parent, and adding
        // the same node twice lists it twice.
        node.setParent(this);
        children.add(node);
    }

    public void remove(AxxFormNode item) {
        // At least one child must have been added first, since only add creates the list. Removal
        // fires no event and leaves the removed node's parent link as it was.
        children.remove(item);
    }

    public void removeAll() {
        children.clear();
    }

    public int getChildrenCount() {
        if (children != null) {
            return children.size();
        }
        return 0;
    }

    public AxxFormNode[] getChildren() {
        // A fresh array, so changing it does not change the children.
        AxxFormNode[] array = new AxxFormNode[getChildrenCount()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (AxxFormNode)children.get(i);
        }
        return array;
    }

    public AxxFormNode getChild(int index) {
        // The index must be from 0 to getChildrenCount() - 1.
        return (AxxFormNode)children.get(index);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        // Fires every time, even when the new value equals the old one. The property name becomes
        // the event name, which is how AxxFormContainer reacts to enabled, visible and N/A.
        Object oldValue = properties.get(name);
        properties.put(name, value);
        firePropertyChange(name, oldValue, value);
    }

    /**
     * Returns the tag (type of node) of this node
     */
    public String getTag() {
        return tag;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        boolean oldValue = this.edited;
        // Both old and new are sent as Boolean objects, and the event fires even when the flag
        // does not change.
        Boolean b = new Boolean(oldValue);
        this.edited = edited;
        firePropertyChange(AxxFormConstants.EDITED, b, new Boolean(edited));
    }

    public void setValue(Object value) {
        Object oldValue = this.value;
        this.value = value;
        firePropertyChange(AxxFormConstants.VALUE, oldValue, value);
    }

    public Object getValue() {
        return value;
    }

    public boolean hasChildren() {
        return children != null;
    }

    public AxxFormNode getParent() {
        return parent;
    }

    private void setParent(AxxFormNode parent) {
        this.parent = parent;
    }

    public PropertyConstraint getPropertyConstraint() {
        return pc;
    }

    public void setPropertyConstraint(PropertyConstraint pc) {
        this.pc = pc;
    }


    /**
     * This default implementation returns true (always fetch).
     */
    public boolean fetch(AxxFormModel model) throws Exception {
        // Subclasses override fetch and commit to decide; the base node always agrees.
        return true;
    }

    /**
     * This default implementation returns true (always commit).
     */
    public boolean commit(AxxFormModel model) throws Exception {
        return true;
    }

    public String[] getAvailableProperties() {
        return new String[]{};
    }

    public MOID getMOID() {
        return moid;
    }

    public void setMOID(MOID moid) {
        this.moid = moid;
    }

    /**
     * Adds a <tt>PropertyChangeListener</tt> to this component
     *
     * @param l The <tt>PropertyChangeListener</tt> to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        if (listenerList == null) {
            listenerList = new EventListenerList();
        }
        // EventListenerList keeps duplicates, so a listener added twice is notified twice.
        listenerList.add(PropertyChangeListener.class, l);
    }

    /**
     * Removes a <tt>PropertyChangeListener</tt> from this component.
     *
     * @param l The <tt>PropertyChangeListener</tt> to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        if (listenerList != null) {
            listenerList.remove(PropertyChangeListener.class, l);
        }
    }

    /**
     * Fires a <tt>PropertyChangeEvent</tt> notification.
     *
     * @param name The name of the property changed.
     * @param oldValue The old value of the property changed.
     * @param newValue The new value of the property changed.
     */
    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (listenerList != null) {
            PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
            PropertyChangeListener[] listeners = listenerList.getListeners(PropertyChangeListener.class);
            for (int i = 0; i < listeners.length; i++) {
                // Listeners run on the calling thread before the setter returns. A listener that
                // throws stops the rest and passes the exception to the setter's caller.
                listeners[i].propertyChange(e);
            }
        }
    }

    void setModel(AxxFormModel model) {
        this.model = model;
    }

    public AxxFormModel getModel() {
        return model;
    }


    public String toString() {
        // Example: tag item with property id = a gives item[id="a"]. Properties appear in the
        // map's iteration order.
        StringBuffer buf = new StringBuffer(tag+"[");
        Iterator iter = getProperties().keySet().iterator();
        String name;
        while (iter.hasNext()) {
            name = (String)iter.next();
            buf.append(name + "=\"" + getProperty(name) + "\"");
            if (iter.hasNext()) {
                buf.append(", ");
            }
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Implements <tt>IContextProvider</tt> and accepts
     * the following IDs:
     * <ul>
     * <li><tt>VALUE</tt> Provides value context for enum values.<br>
     * <li><tt>MOID</tt> Provides moid context for node.<br>
     * </ul>
     * Any other ID returns the node property of that name.
     */
    public String getContext(String id) {
        // A null, empty or value id gives the value's label for the two enum types, else its
        // toString, or null when there is no value.
        if (id == null || id.length() == 0 || id.equals(AxxFormConstants.VALUE)) {
            if (value instanceof AxxEnum) {
                return ((AxxEnum)value).getLabel();
            }
            else if (value instanceof AxxStringEnum) {
                return ((AxxStringEnum)value).getLabel();
            }
            else {
                return value != null ? value.toString() : null;
            }
        }
        else if (id.equals("moid")) {
            // The literal matches AxxFormConstants.ATTR_MOID.
            return moid != null ? moid.toString() : null;
        }
        // Any other id returns the property's string form, or null when it is absent. Example: a
        // title property of Name gives Name.
        Object property = getProperty(id);
        return property != null ? property.toString() : null;
    }
}
