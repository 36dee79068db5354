/*
 * Stand-in for com.loox.jloox.LxTextArea of the JLoox graphics library (not served by any registry):
 * a plain box of text.
 */
package com.loox.jloox;

import java.awt.geom.Rectangle2D;

/**
 * A box of text.
 */
public class LxTextArea extends LxAbstractTextArea {
    public LxTextArea() {
        super();
    }

    public LxTextArea(LxContainer container) {
        super(container);
    }

    public LxTextArea(LxContainer container, Rectangle2D r) {
        super(container, r);
    }
}
