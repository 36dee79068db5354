/*
 * Puts a map held in the node's graph property into a form and wires it to the desktop window. On
 * the first call only, it turns on tooltips and adds two listeners: one copies hyperlink changes
 * into the status bar, the other navigates to the address named by an action's command. Each call
 * re-reads the map and returns its view.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.map.AxxMap;

public class Graph implements IFormElement {
    private AxxMap map;
    /**
     * Guards the listener setup so repeated calls don't add duplicate listeners.
     */
    private boolean initialize = true;
    

    @Override
	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        // Re-read on every call; the listeners read this field when they fire, so they act on the
        // latest map.
        this.map = (AxxMap)node.getProperty("graph");
        if (initialize){
            initialize = false;
            map.getView().setTooltipsEnabled(true);

            map.addPropertyChangeListener(new PropertyChangeListener(){
                @Override
				public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("hyperlink")){
                        String hyperlink = (String)e.getNewValue();
                        DesktopWindow app = DesktopWindow.getDesktopWindow(map.getView());
                        // A null hyperlink clears the status text to empty instead of showing
                        // null.
                        app.setStatusText(hyperlink!=null?hyperlink:"");
                    }
                }
            });
            map.getView().addActionListener(new ActionListener(){
                @Override
				public void actionPerformed( ActionEvent e) {
                    DesktopWindow app = DesktopWindow.getDesktopWindow(map.getView());
                    String cmd = e.getActionCommand();
                    app.setAddress(new Address(cmd));
                }
            });
        }
        return map.getView();
    }

    /* (non-Javadoc)
     * @see no.dravivio.client.gui.forms.IFormElement#getConstraints(no.dravivio.client.gui.forms.AxxFormNode)
     */
    @Override
	public Object getConstraints(AxxFormNode node) {
        java.awt.Rectangle r = FormUtil.getGrid(node);
        java.awt.geom.Point2D.Double w = FormUtil.getWeights(node, new java.awt.geom.Point2D.Double(1D,1D));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.NORTHWEST);
        // These defaults make the map fill its cell both ways and take spare space in both
        // directions (weights 1,1).
        int fill = FormUtil.getFill(node, GridBagConstraints.BOTH);
        return new GridBagConstraints(r.x, r.y ,r .width, r.height, w.x, w.y,
                anchor, fill, FormUtil.getInsets(node, null), 0,0);
    }
}
