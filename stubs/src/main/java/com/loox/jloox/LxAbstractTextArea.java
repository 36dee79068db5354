/*
 * Stand-in for com.loox.jloox.LxAbstractTextArea of the JLoox graphics library (not served by any registry):
 * a box of text.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text in a box: the box is filled with the paint and outlined with the line; the text is
 * wrapped at the box width and aligned left, centre or right. A box of width 0 grows with its
 * text, the first base line lying at the box's y.
 */
public abstract class LxAbstractTextArea extends LxElement {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

    private String text = "";
    private Font font;
    private Color textColor = Color.black;
    private int alignment = ALIGN_LEFT;
    private double offsetX = 2, offsetY = 2;
    private double borderWidth = 0, borderHeight = 0;

    public LxAbstractTextArea() {
        this(null, null);
    }

    public LxAbstractTextArea(LxContainer container) {
        this(container, null);
    }

    public LxAbstractTextArea(Rectangle2D r) {
        this(null, r);
    }

    public LxAbstractTextArea(LxContainer container, Rectangle2D r) {
        super(container, r);
        setLineThickness(0f);
    }

    /**
     * @param clickable true to allow creating the text by a simple click (a box of size 0)
     */
    public static void createInteractively(Class<?> elementClass, LxAbstractView view, boolean clickable) {
        view.startInteractiveCreation(elementClass, clickable ? LxAbstractView.CREATE_CLICK : LxAbstractView.CREATE_DRAG);
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        createInteractively(elementClass, view, false);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        fireVisualChanged();
    }

    public Font getFont() {
        if (font != null) {
            return font;
        }
        LxGraph g = getGraph();
        return g != null && g.getDefaultFont() != null ? g.getDefaultFont() : DEFAULT_FONT;
    }

    public void setFont(Font font) {
        this.font = font;
        fireVisualChanged();
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color color) {
        this.textColor = color;
        fireVisualChanged();
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        fireVisualChanged();
    }

    public double getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(double offset) {
        offsetX = offset;
        fireVisualChanged();
    }

    public double getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(double offset) {
        offsetY = offset;
        fireVisualChanged();
    }

    public double getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(double w) {
        borderWidth = w;
        fireVisualChanged();
    }

    public double getBorderHeight() {
        return borderHeight;
    }

    public void setBorderHeight(double h) {
        borderHeight = h;
        fireVisualChanged();
    }

    public Shape getShape() {
        return getTextBounds();
    }

    /**
     * The box, or for a box of width 0 the area the text takes.
     */
    public Rectangle2D getTextBounds() {
        if (width > 0) {
            return new Rectangle2D.Double(x, y, width, height);
        }
        FontMetrics fm = metrics(getFont());
        String[] lines = text.split("\n", -1);
        int w = 0;
        for (String l : lines) {
            w = Math.max(w, fm.stringWidth(l));
        }
        return new Rectangle2D.Double(x, y - fm.getAscent(), w + 2 * borderWidth, lines.length * fm.getHeight());
    }

    private static FontMetrics metrics(Font f) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            return g.getFontMetrics(f);
        } finally {
            g.dispose();
        }
    }

    public boolean contains(double px, double py) {
        return getTextBounds().contains(px, py);
    }

    public void paint(Graphics2D g) {
        super.paint(g);
        if (text.isEmpty() || textColor == null) {
            return;
        }
        Font f = getFont();
        g.setFont(f);
        g.setColor(textColor);
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D box = getTextBounds();
        double left = box.getX() + offsetX + borderWidth;
        double avail = width > 0 ? width - 2 * (offsetX + borderWidth) : Double.MAX_VALUE;
        double base = width > 0 ? y + offsetY + borderHeight + fm.getAscent() : y;
        for (String line : wrap(text, fm, avail)) {
            double lw = fm.stringWidth(line);
            double lx = left;
            if (alignment == ALIGN_CENTER && width > 0) {
                lx = left + (avail - lw) / 2;
            } else if (alignment == ALIGN_RIGHT && width > 0) {
                lx = left + avail - lw;
            }
            g.drawString(line, (float) lx, (float) base);
            base += fm.getHeight();
        }
    }

    private static List<String> wrap(String text, FontMetrics fm, double avail) {
        List<String> out = new ArrayList<String>();
        for (String para : text.split("\n", -1)) {
            if (fm.stringWidth(para) <= avail) {
                out.add(para);
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (fm.stringWidth(next) > avail && line.length() > 0) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        a.put("text", text);
        a.put("font", LxText.font(font));
        a.put("textColor", LxText.color(textColor));
        a.put("alignment", Integer.toString(alignment));
        a.put("offset", LxText.numbers(new double[] {offsetX, offsetY}));
        a.put("border", LxText.numbers(new double[] {borderWidth, borderHeight}));
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        text = a.containsKey("text") ? a.get("text") : "";
        font = LxText.font(a.get("font"));
        textColor = a.containsKey("textColor") ? LxText.color(a.get("textColor")) : Color.black;
        alignment = (int) LxText.num(a, "alignment", ALIGN_LEFT);
        double[] o = LxText.numbers(a.get("offset"));
        if (o != null) {
            offsetX = o[0];
            offsetY = o[1];
        }
        double[] b = LxText.numbers(a.get("border"));
        if (b != null) {
            borderWidth = b[0];
            borderHeight = b[1];
        }
    }
}
