package no.dravivio.client.gui.wfwizard;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A window leading the user through the activities of a workflow, one {@link WorkflowPage} per
 * activity.
 */
public interface IWorkflowWizard {
    /** The engine of the workflow. */
    WFEngine getEngine();

    /** The activities and the page shown, with their listeners. */
    WorkflowWizardModel getModel();

    ApplicationContext getApplicationContext();
}
