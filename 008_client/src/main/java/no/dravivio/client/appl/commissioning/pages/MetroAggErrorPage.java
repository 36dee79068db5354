/*
 * Error step that explains a major configuration problem of the network element. It shows a
 * WorkflowTextArea bound to the String value "AGGSTATE_DESCRIPTION" and refetches that text on
 * every showing. Unlike the other pages here, it has no cached guard.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;

import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextArea;
import no.dravivio.common.Env;
import no.dravivio.common.resource.ResourceService;

public class MetroAggErrorPage
        extends WorkflowPage {

    /**
     * getId returns this constant.
     */
    public static final String ID = "AGG_INCORRECT";

    private WorkflowTextArea textArea;

    public String getId() {
        return ID;
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("tiny/NetworkElement.gif");
    }

    public String getName() {
        return "Incorrect Network Element State";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("large/NetworkElement.gif");
    }

    public String getDescription() {
        // When the environment flag clients.preventNESelection is true, the text says "the
        // selected network element". Otherwise it says only "the network element".
        if (Env.getInstance().getBoolean("clients.preventNESelection"))
            return "There is a major error in the configuration of the selected network element.\nPlease follow the instructions below to remedy this.";
        else
            return "There is a major error in the configuration of the network element.\nPlease follow the instructions below to remedy this.";
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            // Text area bound to the "AGGSTATE_DESCRIPTION" String value. It fills the whole
            // center panel (weights 1.0, BOTH).
            textArea = new WorkflowTextArea(mgr, String.class, "AGGSTATE_DESCRIPTION");
            center.add(textArea, new GridBagConstraints(
                    0, 0, 1, 1,
                    1.0, 1.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0),
                    0, 0));
            addCenter(center);
        }
        return panel;
    }

    public void pageWillBecomeVisible() {
        super.pageWillBecomeVisible();
        // fetch is called on every showing, so the description shown is reread each time. It needs
        // getComponent to have created textArea first.
        textArea.fetch();
    }
}
