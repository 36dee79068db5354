package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractRectangle;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxContainer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * This class is used to create a rectangle object in an AxxMap.
 */
public class MapRectangle extends LxAbstractRectangle implements Serializable, IAlarmObject, IGradientFill {
    private Paint orgPaint = null;
    private transient boolean orgPaintSaved = false;
    private Color color1;
    private Color color2;
    private boolean cyclic;
    private int preset;
    /**
     * Set by setGradientPaint and never cleared, so every later resize checks for a gradient.
     */
    private boolean gradientPaint = false;
    private double cornerStyle = 0.0;

    public MapRectangle() {
        this(null, null);
    }

    /**
     * Constructs a new MapRectangle.
     *
     * @param container the LxContainer where the object will be added
     */
    public MapRectangle(LxContainer container) {
        this(container, null);
    }

    public MapRectangle(Rectangle2D r) {
        this(null, r);
    }

    /**
     * Constructs a new MapRectangle.
     *
     * @param container the LxContainer where the object will be added
     * @param r          the bounds of the rectangle
     */
    public MapRectangle(LxContainer container, Rectangle2D r) {
        super(container, r);
        // Outside an AxxMap, the corner style stays 0.0.
        if (getGraph() instanceof AxxMap) {
            setCornerStyle(((AxxMap)getGraph()).getStyle().getCornerStyle());
        }
    }

    /**
     * Set the radius of the corners - if 0 - the rectangle will normal rectangular,
     * if greater 0 it will have round corners.
     *
     * @param cornerStyle The radius.
     * @see #getCornerStyle()
     */
    public void setCornerStyle(double cornerStyle) {
        // One radius is used for both arcs, so 8 gives 8x8 arcs and 0 switches rounding off.
        setArcWidth(cornerStyle);
        setArcHeight(cornerStyle);
        setRounded(cornerStyle != 0.0);
        this.cornerStyle = cornerStyle;
    }

    /**
     * The radius of the corners. If 0, the corners are normal,
     * else rounded.
     *
     * @return The radius. 0 if normal corners, greater 0 if rounded.
     */
    public double getCornerStyle() {
        return cornerStyle;
    }

    public void setAlarmColor(MOID entity, Color color) {
        if (orgPaint == null && !orgPaintSaved) {
            this.orgPaint = getPaint();
            this.orgPaintSaved = true;
        }
        // A null color restores the paint saved on the first call, which may be a gradient.
        setPaint(color != null ? color : orgPaint);
    }

    public void setGradientPaint(int preset, Color color1, Color color2, boolean cyclic) {
        this.gradientPaint = true;
        this.preset = preset;
        this.color1 = color1;
        this.color2 = color2;
        this.cyclic = cyclic;

        // The gradient is built for the current size, so it has to be rebuilt after a resize.
        setPaint(GraphUtil.getGradientPaint(preset, getSize(), color1, color2, cyclic));
    }

    private void refreshGradientPaint() {
        // The gradient is only rebuilt while the paint is still a GradientPaint. After an alarm
        // color or a plain paint replaces it, a resize leaves that paint as it is.
        if (getPaint() instanceof GradientPaint) {
            setGradientPaint(this.preset, this.color1, this.color2, this.cyclic);
        }
    }

    public void setBounds(double x, double y, double w, double h) {
        // Calls super first, so the rebuilt gradient uses the new size.
        super.setBounds(x, y, w, h);
        if (gradientPaint) {
            refreshGradientPaint();
        }
    }

    public void setSize(double width, double height) {
        super.setSize(width, height);
        if (gradientPaint) {
            refreshGradientPaint();
        }
    }

    public Color getColor1() {
        return color1;
    }

    public Color getColor2() {
        return color2;
    }

    public int getGradientPreset() {
        return preset;
    }

    public boolean getCyclic() {
        return cyclic;
    }

    /**
     * Gives the user the ability to create a rectangle interactively in a view.
     *
     * @param view the LxAbstractView where the object can be added
     */
    public static void createInteractively(LxAbstractView view) {
        LxAbstractRectangle.createInteractively(MapRectangle.class, view);
    }
}
