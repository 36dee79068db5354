package no.dravivio.client.appl.mapdesigner.objectbrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.loox.jloox.LxComponent;
import com.loox.jloox.LxContainer;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.JDialogWrapper;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapObject;
import no.dravivio.client.gui.map.layer.MapLayers;

/**
 * A window listing the layers of the map designed (shown or hidden, renamed in place) and its
 * components, groups opened up. Choosing a component makes it the working set of the map, so
 * the designer's commands apply to it.
 */
public class ObjectBrowser extends DesktopWindow {
    private final ApplicationContext context;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Map");
    private final DefaultMutableTreeNode layerNode = new DefaultMutableTreeNode("Layers");
    private final DefaultMutableTreeNode objectNode = new DefaultMutableTreeNode("Objects");
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final AxxTree tree = new AxxTree(model);

    /** A component of the map in the tree, shown by its name. */
    private static final class ComponentNode extends DefaultMutableTreeNode {
        private static final long serialVersionUID = 1L;

        ComponentNode(LxComponent comp) {
            super(comp);
        }

        LxComponent getComponent() {
            return (LxComponent) getUserObject();
        }

        public String toString() {
            LxComponent c = getComponent();
            String cls = c.getClass().getSimpleName();
            return c.getName() != null ? c.getName() + " (" + cls + ")" : cls;
        }
    }

    public ObjectBrowser(ApplicationContext context) {
        this.context = context;
        JDialogWrapper.setParent(context.getDesktopWindow(), false);
        setFrameType(JDialogWrapper.class);
        setTitle("Object Browser");
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        root.add(layerNode);
        root.add(objectNode);
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                Object node = tree.getLastSelectedPathComponent();
                AxxMap map = getMap();
                if (node instanceof ComponentNode && map != null) {
                    LxComponent comp = ((ComponentNode) node).getComponent();
                    map.setWorkingSet(new LxComponent[] {comp});
                    map.unselectAll();
                    comp.setSelected(true);
                }
            }
        });
        setLayout(new BorderLayout());
        add(new JScrollPane(tree), BorderLayout.CENTER);
        setSize(250, 400);
        AxxMap map = getMap();
        if (map != null) {
            map.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("file_read".equals(e.getPropertyName()) || "modelChanged".equals(e.getPropertyName())) {
                        fill();
                    }
                }
            });
        }
        fill();
    }

    private AxxMap getMap() {
        return (AxxMap) context.get(AxxMap.class);
    }

    /** Shows the map's layers and components anew. */
    public void fill() {
        layerNode.removeAllChildren();
        objectNode.removeAllChildren();
        AxxMap map = getMap();
        if (map != null) {
            MapLayers layers = map.getLayers();
            for (int i = 0; i < layers.getLayerCount(); i++) {
                layerNode.add(new LayerTreeNode(layers, i));
            }
            addComponents(objectNode, map);
        }
        model.reload();
        tree.expandPath(new TreePath(layerNode.getPath()));
        tree.expandPath(new TreePath(objectNode.getPath()));
    }

    private void addComponents(DefaultMutableTreeNode parent, LxContainer container) {
        LxComponent[] comps = container.getComponents();
        for (int i = 0; i < comps.length; i++) {
            ComponentNode node = new ComponentNode(comps[i]);
            parent.add(node);
            if (comps[i] instanceof LxContainer) {
                addComponents(node, (LxContainer) comps[i]);
            }
        }
    }

    /** The map object of a component, for callers showing its properties. */
    public MapObject getMapObject(LxComponent comp) {
        AxxMap map = getMap();
        return map != null ? map.getModel().get(comp) : null;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            fill();
        }
        super.setVisible(visible);
    }

    /** The size of the window. */
    public Dimension getSize() {
        return getFrame() instanceof java.awt.Component ? ((java.awt.Component) getFrame()).getSize()
                : getContentPane().getSize();
    }
}
