package no.dravivio.client.gui.map;

import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import com.loox.jloox.LxAbstractGeneralPath;
import com.loox.jloox.LxAbstractParallelogram;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxGraph;

import no.dravivio.client.gui.action.AxxUndoManager;
import no.dravivio.common.resource.ResourceService;

/**
 * A graph holding a {@link MapModel} of named map objects beside its drawn components, with the
 * editing operations of the map designer (working set, aligning, mirroring) and an
 * {@link AxxUndoManager} as undo history.
 */
public class MapGraph extends LxGraph {
    /** Align codes of {@link #align(int)}. */
    public static final int ALIGN_LEFT = 0, ALIGN_TOP = 1, ALIGN_RIGHT = 2, ALIGN_BOTTOM = 3;

    private MapModel model;
    private LxComponent[] workingSet;
    private final AxxUndoManager undoManager = new AxxUndoManager();

    public MapGraph() {
        model = new MapModel(this);
        setUndoManager(undoManager);
    }

    public AxxUndoManager getUndoManager() {
        return undoManager;
    }

    public MapModel getModel() {
        return model;
    }

    /**
     * Replaces the model; listeners get "modelChanged" with the new model.
     */
    public void setModel(MapModel model) {
        MapModel old = this.model;
        this.model = model;
        model.setGraph(this);
        firePropertyChange("modelChanged", old, model);
    }

    /**
     * True when no other component has the name and no map object of another component has it.
     */
    public boolean isUniqueName(LxComponent comp, String name) {
        LxComponent c = getComponent(name);
        if (c != null && c != comp) {
            return false;
        }
        MapObject object = model.get(name);
        return object == null || (comp != null && object.getComponent() == comp);
    }

    /**
     * The components commands work on when nothing is selected (for example the one picked in
     * the object browser); never null.
     */
    public LxComponent[] getWorkingSet() {
        return workingSet == null ? new LxComponent[0] : workingSet;
    }

    public void setWorkingSet(LxComponent[] set) {
        workingSet = set;
    }

    /**
     * Aligns the unlocked selected components to the left, top, right or bottom edge of the
     * outermost one (codes 0 to 3), as one undoable edit.
     */
    public void align(int type) {
        LxComponent[] comps = getUnlockedSelectedObjects();
        if (comps.length < 2) {
            return;
        }
        double edge = type == ALIGN_LEFT || type == ALIGN_TOP ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (int i = 0; i < comps.length; i++) {
            Rectangle2D r = comps[i].getAbsoluteBounds();
            switch (type) {
                case ALIGN_LEFT: edge = Math.min(edge, r.getX()); break;
                case ALIGN_TOP: edge = Math.min(edge, r.getY()); break;
                case ALIGN_RIGHT: edge = Math.max(edge, r.getMaxX()); break;
                default: edge = Math.max(edge, r.getMaxY());
            }
        }
        startUndoEdit("align");
        for (int i = 0; i < comps.length; i++) {
            Rectangle2D r = comps[i].getAbsoluteBounds();
            switch (type) {
                case ALIGN_LEFT: comps[i].translate(edge - r.getX(), 0); break;
                case ALIGN_TOP: comps[i].translate(0, edge - r.getY()); break;
                case ALIGN_RIGHT: comps[i].translate(edge - r.getMaxX(), 0); break;
                default: comps[i].translate(0, edge - r.getMaxY());
            }
        }
        finishUndoEdit();
    }

    /**
     * Flips the unlocked selected components upside down within the box around all of them, as
     * one undoable edit.
     */
    public void mirrorSelection() {
        LxComponent[] comps = getUnlockedSelectedObjects();
        if (comps.length == 0) {
            return;
        }
        double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (int i = 0; i < comps.length; i++) {
            Rectangle2D r = comps[i].getAbsoluteBounds();
            top = Math.min(top, r.getY());
            bottom = Math.max(bottom, r.getMaxY());
        }
        startUndoEdit("mirror");
        for (int i = 0; i < comps.length; i++) {
            LxComponent c = comps[i];
            Rectangle2D r = c.getAbsoluteBounds();
            double dy = (top + bottom - r.getMaxY()) - r.getY();
            if (c instanceof LxAbstractGeneralPath) {
                ((LxAbstractGeneralPath) c).setPoints(flip(((LxAbstractGeneralPath) c).getPoints(), c));
            } else if (c instanceof LxAbstractParallelogram) {
                ((LxAbstractParallelogram) c).setPoints(flip(((LxAbstractParallelogram) c).getPoints(), c));
            }
            c.translate(0, dy);
        }
        finishUndoEdit();
    }

    /** The points flipped within the component's own bounds. */
    private static double[] flip(double[] pts, LxComponent c) {
        double y1 = c.getY(), y2 = c.getY() + c.getHeight();
        for (int i = 1; i < pts.length; i += 2) {
            pts[i] = y1 + y2 - pts[i];
        }
        return pts;
    }

    /**
     * Image components name their picture by a resource id; unknown ids fall back to files.
     */
    public Image loadImage(String name) {
        try {
            ImageIcon icon = ResourceService.getInstance().getImage(name);
            if (icon != null && icon.getIconWidth() > 0) {
                return icon.getImage();
            }
        } catch (RuntimeException e) {
            // not a resource: try it as a file
        }
        return super.loadImage(name);
    }

    /** The components of the graph and its groups that the model has objects for. */
    public List<LxComponent> getModelComponents() {
        List<LxComponent> list = new ArrayList<LxComponent>();
        for (LxComponent c : getAllComponents()) {
            if (model.get(c) != null) {
                list.add(c);
            }
        }
        return list;
    }
}
