/*
 * Stand-in for com.loox.jloox.LxAbstractArray of the JLoox graphics library (not served by any registry):
 * a grid of equal cells.
 */
package com.loox.jloox;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * A box divided into rows and columns of equal cells (for instance the slots of a shelf).
 */
public abstract class LxAbstractArray extends LxElement {
    private int rows = 1;
    private int columns = 1;

    public LxAbstractArray() {
        this(null, null);
    }

    public LxAbstractArray(LxContainer container) {
        this(container, null);
    }

    public LxAbstractArray(LxContainer container, Rectangle2D r) {
        super(container, r);
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_DRAG);
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = Math.max(1, rows);
        fireVisualChanged();
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = Math.max(1, columns);
        fireVisualChanged();
    }

    /** The bounds of a cell in the container's coordinates. */
    public Rectangle2D getCell(int row, int column) {
        double cw = width / columns, ch = height / rows;
        return new Rectangle2D.Double(x + column * cw, y + row * ch, cw, ch);
    }

    public Shape getShape() {
        GeneralPath p = new GeneralPath(new Rectangle2D.Double(x, y, width, height));
        for (int r = 1; r < rows; r++) {
            p.moveTo(x, y + r * height / rows);
            p.lineTo(x + width, y + r * height / rows);
        }
        for (int c = 1; c < columns; c++) {
            p.moveTo(x + c * width / columns, y);
            p.lineTo(x + c * width / columns, y + height);
        }
        return p;
    }

    public boolean contains(double px, double py) {
        return new Rectangle2D.Double(x, y, width, height).contains(px, py);
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        a.put("rows", Integer.toString(rows));
        a.put("columns", Integer.toString(columns));
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        rows = (int) LxText.num(a, "rows", 1);
        columns = (int) LxText.num(a, "columns", 1);
    }
}
