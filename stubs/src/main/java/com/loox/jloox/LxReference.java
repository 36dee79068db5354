/*
 * Stand-in for com.loox.jloox.LxReference of the JLoox graphics library (not served by any registry):
 * a second appearance of another component.
 */
package com.loox.jloox;

import java.awt.Graphics2D;
import java.util.Map;

/**
 * Shows another component (the referenced one) once more, scaled into its own bounds; it
 * changes when the referenced component changes.
 */
public class LxReference extends LxComponent {
    private LxComponent referenced;
    /** Name of the referenced component, kept until it is resolved after reading. */
    private String referencedName;

    public LxReference() {
    }

    /**
     * @param container where the reference is added
     * @param referenced the component shown
     */
    public LxReference(LxContainer container, LxComponent referenced) {
        this.referenced = referenced;
        x = referenced.getX();
        y = referenced.getY();
        width = referenced.getWidth();
        height = referenced.getHeight();
        if (container != null) {
            container.add(this);
        }
    }

    public LxComponent getReferencedComponent() {
        return referenced;
    }

    void setReferencedComponent(LxComponent comp) {
        referenced = comp;
    }

    public void paint(Graphics2D g) {
        if (referenced == null || referenced.getWidth() <= 0 || referenced.getHeight() <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(x, y);
            g2.scale(width / referenced.getWidth(), height / referenced.getHeight());
            g2.translate(-referenced.getX(), -referenced.getY());
            referenced.paint(g2);
        } finally {
            g2.dispose();
        }
    }

    void resolve(LxGraph graph) {
        if (referencedName != null) {
            referenced = graph.getComponent(referencedName);
            referencedName = null;
        }
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        a.put("ref", referenced == null ? null : referenced.getName());
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        referencedName = a.get("ref");
        referenced = null;
    }
}
