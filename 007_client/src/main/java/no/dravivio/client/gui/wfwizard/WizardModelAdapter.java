package no.dravivio.client.gui.wfwizard;

import no.dravivio.im.common.wfm.Activity;

/**
 * A wizard model listener doing nothing; override what is needed.
 */
public abstract class WizardModelAdapter implements WizardModelListener {
    public void insert(Activity previous, Activity activity) {
    }

    public void remove(Activity activity) {
    }

    public void workflowStateChanged(String state) {
    }

    public void activityChanged(Activity activity) {
    }

    public void currentChanged(ActivityItem item) {
    }
}
