/*
 * Stand-in for com.loox.jloox.LxGraph of the JLoox graphics library (not served by any
 * registry): the model of a drawing, its selection, undo and text form.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;

/**
 * A drawing: its components in painting order, the views showing it, the defaults given to new
 * or restyled elements, named layers, and the undo history. Edits made between
 * {@link #startUndoEdit(String)} and {@link #finishUndoEdit()} become one undoable edit. The
 * graph is written and read back in a plain text form ({@link #writeToJLX}, {@link #readFromJLX}).
 */
public class LxGraph implements LxContainer, Serializable {
    private List<LxComponent> components = new ArrayList<LxComponent>();
    private String name;
    private Color background = Color.white;
    private Color foreground = Color.black;
    private boolean editable = false;
    private boolean modified = false;
    private Color defaultLineColor = Color.black;
    private float defaultLineThickness = 1f;
    private float[] defaultDashes;
    private Paint defaultPaint;
    private Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
    private List<String> layerNames = new ArrayList<String>();

    private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private transient List<LxContainerListener> containerListeners = new ArrayList<LxContainerListener>();
    private transient List<LxAbstractView> views = new ArrayList<LxAbstractView>();
    private transient List<UndoableEditListener> undoListeners = new ArrayList<UndoableEditListener>();
    private transient UndoManager undoManager = new UndoManager();
    private transient int undoDepth = 0;
    private transient State undoBefore;
    private transient String undoName;
    private transient boolean reading = false;

    public LxGraph() {
    }

    // ---- container

    public void add(LxComponent comp) {
        add(comp, -1);
    }

    /**
     * Adds a component at an index (-1 or out of range: on top). A component of a group is taken
     * out of it and keeps its place on the graph.
     */
    public void add(LxComponent comp, int index) {
        LxContainer old = comp.getParent();
        if (old != null) {
            java.awt.geom.Rectangle2D abs = comp.getAbsoluteBounds();
            old.remove(comp);
            comp.x = abs.getX();
            comp.y = abs.getY();
        }
        if (index < 0 || index > components.size()) {
            components.add(comp);
        } else {
            components.add(index, comp);
        }
        comp.setParent(this);
        fireContainerEvent(comp, LxContainerEvent.COMPONENT_ADDED);
        componentChanged(comp);
    }

    public void remove(LxComponent comp) {
        if (components.contains(comp)) {
            comp.setSelected(false);
            components.remove(comp);
            comp.setParent(null);
            fireContainerEvent(comp, LxContainerEvent.COMPONENT_REMOVED);
            componentChanged(comp);
        }
    }

    public void removeAll() {
        LxComponent[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            remove(comps[i]);
        }
    }

    public LxComponent[] getComponents() {
        return components.toArray(new LxComponent[0]);
    }

    public int getComponentCount() {
        return components.size();
    }

    public LxComponent getComponent(int index) {
        return components.get(index);
    }

    public int getComponentIndex(LxComponent comp) {
        return components.indexOf(comp);
    }

    public LxGraph getGraph() {
        return this;
    }

    /**
     * The component with the name, searched through the groups too; null when there is none.
     */
    public LxComponent getComponent(String name) {
        return find(getComponents(), name);
    }

    private static LxComponent find(LxComponent[] comps, String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < comps.length; i++) {
            if (name.equals(comps[i].getName())) {
                return comps[i];
            }
            if (comps[i] instanceof LxContainer) {
                LxComponent c = find(((LxContainer) comps[i]).getComponents(), name);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Every component, the groups' children included, depth first. */
    public List<LxComponent> getAllComponents() {
        List<LxComponent> all = new ArrayList<LxComponent>();
        collect(getComponents(), all);
        return all;
    }

    private static void collect(LxComponent[] comps, List<LxComponent> all) {
        for (int i = 0; i < comps.length; i++) {
            all.add(comps[i]);
            if (comps[i] instanceof LxContainer) {
                collect(((LxContainer) comps[i]).getComponents(), all);
            }
        }
    }

    public void addContainerListener(LxContainerListener l) {
        containerListeners.add(l);
    }

    public void removeContainerListener(LxContainerListener l) {
        containerListeners.remove(l);
    }

    private void fireContainerEvent(LxComponent comp, int id) {
        LxContainerEvent e = new LxContainerEvent(this, comp, id);
        for (LxContainerListener l : new ArrayList<LxContainerListener>(containerListeners)) {
            if (id == LxContainerEvent.COMPONENT_ADDED) {
                l.componentAdded(e);
            } else {
                l.componentRemoved(e);
            }
        }
    }

    // ---- properties

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange("name", old, name);
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
        repaint();
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color c) {
        foreground = c;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        repaint();
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        boolean old = this.modified;
        this.modified = modified;
        firePropertyChange("modified", old, modified);
    }

    public Color getDefaultLineColor() {
        return defaultLineColor;
    }

    public void setDefaultLineColor(Color c) {
        defaultLineColor = c;
    }

    public float getDefaultLineThickness() {
        return defaultLineThickness;
    }

    public void setDefaultLineThickness(float t) {
        defaultLineThickness = t;
    }

    public float[] getDefaultDashes() {
        return defaultDashes == null ? null : defaultDashes.clone();
    }

    public void setDefaultDashes(float[] dashes) {
        defaultDashes = dashes == null ? null : dashes.clone();
    }

    public Paint getDefaultPaint() {
        return defaultPaint;
    }

    public void setDefaultPaint(Paint p) {
        defaultPaint = p;
    }

    public Font getDefaultFont() {
        return defaultFont;
    }

    public void setDefaultFont(Font f) {
        defaultFont = f;
    }

    // ---- layers

    public int getLayerCount() {
        return layerNames.size();
    }

    public String getLayerName(int layer) {
        return layer < layerNames.size() ? layerNames.get(layer) : null;
    }

    /** Names a layer; the layers below it get a name of their own number if they had none. */
    public void setLayerName(int layer, String name) {
        while (layerNames.size() <= layer) {
            layerNames.add("Layer " + layerNames.size());
        }
        layerNames.set(layer, name);
    }

    /** Drops the names of the layers from the given one on. */
    public void setLayerCount(int count) {
        while (layerNames.size() > count) {
            layerNames.remove(layerNames.size() - 1);
        }
        while (layerNames.size() < count) {
            layerNames.add("Layer " + layerNames.size());
        }
    }

    // ---- selection

    /** The selected components, the groups' children included. */
    public Object[] getSelectedObjects() {
        return getSelectedComponents();
    }

    public LxComponent[] getSelectedComponents() {
        List<LxComponent> sel = new ArrayList<LxComponent>();
        for (LxComponent c : getAllComponents()) {
            if (c.isSelected()) {
                sel.add(c);
            }
        }
        return sel.toArray(new LxComponent[0]);
    }

    /** The selected components that are not locked. */
    public LxComponent[] getUnlockedSelectedObjects() {
        List<LxComponent> sel = new ArrayList<LxComponent>();
        for (LxComponent c : getSelectedComponents()) {
            if (c.isWritable()) {
                sel.add(c);
            }
        }
        return sel.toArray(new LxComponent[0]);
    }

    public void unselectAll() {
        for (LxComponent c : getSelectedComponents()) {
            c.setSelected(false);
        }
    }

    public void selectAll() {
        for (LxComponent c : getComponents()) {
            c.setSelected(true);
        }
    }

    void selectionChanged(LxComponent comp) {
        repaint();
        firePropertyChange("selection", null, comp);
    }

    // ---- views and painting

    void addView(LxAbstractView view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    void removeView(LxAbstractView view) {
        views.remove(view);
    }

    public LxAbstractView[] getViews() {
        return views.toArray(new LxAbstractView[0]);
    }

    public void repaint() {
        for (LxAbstractView v : views) {
            v.repaint();
        }
    }

    /** A component changed: the graph is modified and repainted. */
    void componentChanged(LxComponent comp) {
        if (!reading) {
            if (!modified) {
                setModified(true);
            }
            repaint();
        }
    }

    /**
     * Paints the visible components lying on the shown layers, in graph coordinates.
     */
    public void paint(Graphics2D g, LxLayers shown) {
        for (LxComponent c : components) {
            if (c.isVisible() && c.isOnLayers(shown)) {
                c.paint(g);
            }
        }
    }

    /**
     * Loads a picture named by an image component: a file, else a class path resource; null when
     * neither exists.
     */
    public Image loadImage(String name) {
        return loadImageByName(name);
    }

    static Image loadImageByName(String name) {
        try {
            File f = new File(name);
            if (f.isFile()) {
                return ImageIO.read(f);
            }
            URL url = LxGraph.class.getClassLoader().getResource(name);
            return url == null ? null : ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- property changes

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(property, l);
    }

    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }

    // ---- undo

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public void setUndoManager(UndoManager manager) {
        undoManager = manager;
    }

    public void addUndoableEditListener(UndoableEditListener l) {
        undoListeners.add(l);
    }

    public void removeUndoableEditListener(UndoableEditListener l) {
        undoListeners.remove(l);
    }

    /**
     * Starts an edit; what changes until the matching {@link #finishUndoEdit()} is undone in one
     * step. Calls nest; only the outermost pair makes the edit.
     */
    public void startUndoEdit(String name) {
        if (undoDepth++ == 0) {
            undoName = name;
            undoBefore = new State(this);
        }
    }

    public void finishUndoEdit() {
        if (undoDepth == 0) {
            return;
        }
        if (--undoDepth == 0) {
            State after = new State(this);
            if (!after.equals(undoBefore)) {
                GraphEdit edit = new GraphEdit(undoName, undoBefore, after);
                UndoableEditEvent e = new UndoableEditEvent(this, edit);
                if (undoManager != null) {
                    undoManager.undoableEditHappened(e);
                }
                for (UndoableEditListener l : new ArrayList<UndoableEditListener>(undoListeners)) {
                    l.undoableEditHappened(e);
                }
            }
            undoBefore = null;
        }
    }

    /** The structure and attributes of every component at one moment. */
    private static final class State {
        final Map<LxContainer, List<LxComponent>> children = new IdentityHashMap<LxContainer, List<LxComponent>>();
        final Map<LxComponent, Map<String, String>> attributes = new IdentityHashMap<LxComponent, Map<String, String>>();
        final Map<LxComponent, Object> refs = new IdentityHashMap<LxComponent, Object>();

        State(LxGraph graph) {
            children.put(graph, new ArrayList<LxComponent>(graph.components));
            for (LxComponent c : graph.getAllComponents()) {
                Map<String, String> a = new LinkedHashMap<String, String>();
                c.writeAttributes(a);
                attributes.put(c, a);
                if (c instanceof LxAbstractGroup) {
                    children.put((LxAbstractGroup) c, new ArrayList<LxComponent>(
                            java.util.Arrays.asList(((LxAbstractGroup) c).getComponents())));
                }
                if (c instanceof LxAbstractLink) {
                    refs.put(c, new LxHandle[] {((LxAbstractLink) c).getStartHandle(),
                        ((LxAbstractLink) c).getEndHandle()});
                } else if (c instanceof LxReference) {
                    refs.put(c, ((LxReference) c).getReferencedComponent());
                }
            }
        }

        void restore(LxGraph graph) {
            graph.reading = true;
            try {
                for (LxComponent c : graph.getAllComponents()) {
                    c.setSelected(false);
                }
                for (Map.Entry<LxContainer, List<LxComponent>> e : children.entrySet()) {
                    if (e.getKey() == graph) {
                        for (LxComponent c : graph.components) {
                            if (c.getParent() == graph) {
                                c.setParent(null);
                            }
                        }
                        graph.components = new ArrayList<LxComponent>(e.getValue());
                        for (LxComponent c : graph.components) {
                            c.setParent(graph);
                        }
                    } else {
                        ((LxAbstractGroup) e.getKey()).setChildren(e.getValue());
                    }
                }
                for (Map.Entry<LxComponent, Map<String, String>> e : attributes.entrySet()) {
                    e.getKey().readAttributes(e.getValue());
                }
                for (Map.Entry<LxComponent, Object> e : refs.entrySet()) {
                    if (e.getKey() instanceof LxAbstractLink) {
                        LxHandle[] h = (LxHandle[]) e.getValue();
                        ((LxAbstractLink) e.getKey()).setStartHandle(h[0]);
                        ((LxAbstractLink) e.getKey()).setEndHandle(h[1]);
                    } else {
                        ((LxReference) e.getKey()).setReferencedComponent((LxComponent) e.getValue());
                    }
                }
            } finally {
                graph.reading = false;
            }
            graph.setModified(true);
            graph.repaint();
            graph.firePropertyChange("selection", null, null);
        }

        public boolean equals(Object o) {
            return o instanceof State && ((State) o).children.equals(children)
                    && ((State) o).attributes.equals(attributes) && ((State) o).refs.equals(refs);
        }

        public int hashCode() {
            return attributes.size();
        }
    }

    /** An undoable edit of the graph: it puts back the state before or after. */
    private final class GraphEdit extends AbstractUndoableEdit {
        private final String name;
        private final State before, after;

        GraphEdit(String name, State before, State after) {
            this.name = name;
            this.before = before;
            this.after = after;
        }

        public void undo() {
            super.undo();
            before.restore(LxGraph.this);
        }

        public void redo() {
            super.redo();
            after.restore(LxGraph.this);
        }

        public String getPresentationName() {
            return name == null ? "" : name;
        }
    }

    // ---- text form

    /**
     * Replaces the components by those of the text form read from the stream.
     */
    public void readFromJLX(InputStream in) throws IOException {
        LxText.Block root = LxText.read(in);
        List<LxComponent> read = new ArrayList<LxComponent>();
        for (LxText.Block b : root.children) {
            read.add(LxText.create(b));
        }
        reading = true;
        try {
            removeAll();
            readAttributes(root.attributes);
            for (LxComponent c : read) {
                add(c);
            }
            for (LxComponent c : getAllComponents()) {
                if (c instanceof LxAbstractLink) {
                    ((LxAbstractLink) c).resolve(this);
                } else if (c instanceof LxReference) {
                    ((LxReference) c).resolve(this);
                }
            }
        } finally {
            reading = false;
        }
        setModified(false);
        repaint();
    }

    /**
     * Writes the components in the text form. Components a link or reference points at are
     * given a name first if they have none.
     */
    public void writeToJLX(OutputStream out) throws IOException {
        int n = 1;
        for (LxComponent c : getAllComponents()) {
            LxComponent[] targets = {};
            if (c instanceof LxAbstractLink) {
                targets = new LxComponent[] {((LxAbstractLink) c).getStartComponent(),
                    ((LxAbstractLink) c).getEndComponent()};
            } else if (c instanceof LxReference) {
                targets = new LxComponent[] {((LxReference) c).getReferencedComponent()};
            }
            for (LxComponent t : targets) {
                if (t != null && t.getName() == null) {
                    while (getComponent("lx" + n) != null) {
                        n++;
                    }
                    t.setName("lx" + n);
                }
            }
        }
        LxText.write(this, out);
    }

    /** Puts the graph's own state (defaults and layer names) into the map. */
    protected void writeAttributes(Map<String, String> a) {
        a.put("defaultLineColor", LxText.color(defaultLineColor));
        a.put("defaultLineThickness", LxText.d(defaultLineThickness));
        a.put("defaultDashes", LxText.floats(defaultDashes));
        a.put("defaultPaint", LxText.paint(defaultPaint));
        a.put("defaultFont", LxText.font(defaultFont));
        for (int i = 0; i < layerNames.size(); i++) {
            a.put("layer." + i, layerNames.get(i));
        }
    }

    protected void readAttributes(Map<String, String> a) {
        if (a.containsKey("defaultLineColor")) {
            defaultLineColor = LxText.color(a.get("defaultLineColor"));
        }
        defaultLineThickness = (float) LxText.num(a, "defaultLineThickness", defaultLineThickness);
        if (a.containsKey("defaultDashes")) {
            defaultDashes = LxText.floats(a.get("defaultDashes"));
        }
        if (a.containsKey("defaultPaint")) {
            defaultPaint = LxText.paint(a.get("defaultPaint"));
        }
        if (a.containsKey("defaultFont")) {
            defaultFont = LxText.font(a.get("defaultFont"));
        }
        layerNames.clear();
        for (int i = 0; a.containsKey("layer." + i); i++) {
            layerNames.add(a.get("layer." + i));
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        changeSupport = new PropertyChangeSupport(this);
        containerListeners = new ArrayList<LxContainerListener>();
        views = new ArrayList<LxAbstractView>();
        undoListeners = new ArrayList<UndoableEditListener>();
        undoManager = new UndoManager();
    }
}
