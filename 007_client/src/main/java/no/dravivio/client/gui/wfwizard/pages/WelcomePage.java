package no.dravivio.client.gui.wfwizard.pages;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;

/**
 * The first page of a workflow wizard, showing a welcome text.
 */
public class WelcomePage extends WorkflowPage {
    private final String text;

    public WelcomePage(String text) {
        this.text = text;
    }

    public String getId() {
        return WorkflowWizardModel.WELCOME;
    }

    public String getName() {
        return "Welcome";
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            area.setOpaque(false);
            area.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            addCenter(area);
        }
        return panel;
    }
}
