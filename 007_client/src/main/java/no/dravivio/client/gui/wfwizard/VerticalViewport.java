package no.dravivio.client.gui.wfwizard;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JViewport;

/**
 * A viewport that scrolls only vertically: its view always gets the viewport's width (and at
 * least its own preferred height).
 */
public class VerticalViewport extends JViewport {
    private static final long serialVersionUID = 1L;

    public void doLayout() {
        Component view = getView();
        if (view != null) {
            Dimension pref = view.getPreferredSize();
            Dimension size = getExtentSize();
            view.setSize(new Dimension(size.width, Math.max(pref.height, size.height)));
        }
    }

    public void setViewPosition(java.awt.Point p) {
        super.setViewPosition(new java.awt.Point(0, p.y));
    }
}
