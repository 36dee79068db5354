/*
 * Stand-in for com.loox.jloox.LxAbstractImage of the JLoox graphics library (not served by any registry):
 * a picture drawn in its bounds.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * A picture scaled into its bounds. The picture is named; the graph loads it by that name
 * ({@link LxGraph#loadImage(String)}) when it is first painted. Without a picture a crossed
 * grey box is drawn.
 */
public abstract class LxAbstractImage extends LxElement {
    private String imageName;
    private transient Image image;

    public LxAbstractImage() {
        this(null, null);
    }

    public LxAbstractImage(LxContainer container) {
        this(container, null);
    }

    public LxAbstractImage(LxContainer container, Rectangle2D r) {
        super(container, r);
        setLineThickness(0f);
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_DRAG);
    }

    public String getImageName() {
        return imageName;
    }

    /** Names the picture; it is loaded again on the next paint. */
    public void setImageName(String name) {
        imageName = name;
        image = null;
        fireVisualChanged();
    }

    public Image getImage() {
        if (image == null && imageName != null) {
            LxGraph g = getGraph();
            image = g != null ? g.loadImage(imageName) : LxGraph.loadImageByName(imageName);
        }
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
        fireVisualChanged();
    }

    public Shape getShape() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    public void paint(Graphics2D g) {
        Image img = getImage();
        if (img != null) {
            g.drawImage(img, (int) Math.round(x), (int) Math.round(y), (int) Math.round(width),
                    (int) Math.round(height), null);
        } else {
            g.setColor(Color.lightGray);
            g.draw(getShape());
            g.draw(new Line2D.Double(x, y, x + width, y + height));
            g.draw(new Line2D.Double(x + width, y, x, y + height));
        }
        if (getLineColor() != null && getLineThickness() > 0) {
            g.setColor(getLineColor());
            g.setStroke(getStroke());
            g.draw(getShape());
        }
    }

    public boolean contains(double px, double py) {
        return getShape().contains(px, py);
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        a.put("image", imageName);
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        imageName = a.get("image");
        image = null;
    }
}
