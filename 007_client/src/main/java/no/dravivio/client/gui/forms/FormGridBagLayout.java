package no.dravivio.client.gui.forms;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Map;

/**
 * The grid bag layout of form panels. A new element goes in column 0 of the row after the last
 * row used. A cell without a place of its own (a negative gridx or gridy, such as the forms' -2
 * for "no y given") goes next to the one before it, as GridBagConstraints.RELATIVE.
 */
public class FormGridBagLayout extends GridBagLayout implements IFormLayoutManager {

    private static final long serialVersionUID = 1L;

    public void addLayoutComponent(Component comp, Object constraints) {
        if (constraints instanceof GridBagConstraints) {
            GridBagConstraints c = (GridBagConstraints) constraints;
            if (c.gridx < GridBagConstraints.RELATIVE || c.gridy < GridBagConstraints.RELATIVE) {
                c = (GridBagConstraints) c.clone();
                c.gridx = Math.max(c.gridx, GridBagConstraints.RELATIVE);
                c.gridy = Math.max(c.gridy, GridBagConstraints.RELATIVE);
                constraints = c;
            }
        }
        super.addLayoutComponent(comp, constraints);
    }

    public Map getInsertConstraints(Container container) {
        int next = 0;
        Component[] comps = container.getComponents();
        for (int i = 0; i < comps.length; i++) {
            GridBagConstraints c = getConstraints(comps[i]);
            if (c.gridy >= 0) {
                next = Math.max(next, c.gridy + Math.max(1, c.gridheight));
            }
        }
        Map attrs = new HashMap();
        attrs.put("x", "0");
        attrs.put("y", String.valueOf(next));
        return attrs;
    }
}
