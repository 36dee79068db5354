/*
 * Publishing wizard dialog that runs the "PUB" workflow, with its pages taken from the wizard
 * pages package. When the workflow ends, it looks up the engine's current activity by name. If
 * that activity exists and is not in ERROR state, the Back button is disabled so the user cannot
 * step back after a finished publish. If the engine lookup throws, the failure is logged at debug
 * level and Back stays enabled.
 */
package no.dravivio.client.appl.dbbrowser.wizard;

import java.awt.Dimension;

import no.dravivio.client.gui.wfwizard.WorkflowStatus;
import no.dravivio.client.gui.wizard.WorkflowWizardDialog;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;

public class GraphPublishingWizard
      extends WorkflowWizardDialog
      implements IEnvParam {

   public static final String TITLE = "Remote Publishing Wizard";

   public GraphPublishingWizard() {
      super("PUB", "no.dravivio.client.appl.dbbrowser.wizard.pages");
   }

   public void initUI() {
      super.initUI();
      setTitle(TITLE);
      setSize(new Dimension(580, 425));
      setIcon(ResourceService.getInstance().getImage("wizard/Publishing.gif"));
   }

   public void setParams(Env params) {
   }

   public Env getParams(Env params) {
      return null;
   }

   protected void workflowFinished(WorkflowStatus status) {
      super.workflowFinished(status);
      WFEngine engine = getEngine();
      Activity[] activities = null;
      String current = null;
      Activity activity = null;
      boolean found = false;
      try {
         activities = engine.getActivities();
         current = engine.getCurrentActivity();
      }
      catch (Throwable t) {
         Logger.getLogger().debug("Could not get current activity on workflowfinished", t);
      }
      // Stops at the first activity whose name matches the current one, ignoring case. When
      // nothing matches, activity is left as the last one checked.
      for (int i = 0; !found && activities != null && i < activities.length; i++) {
         activity = activities[i];
         if (activity.getName().equalsIgnoreCase(current))
            found = true;
      }
      // If no match was found, the state check is skipped by short-circuit. This covers an empty
      // or null activity array, where activity is still null.
      if (!found || activity.getState().equalsIgnoreCase("ERROR"))
         return;
      getBackButton().setEnabled(false);
   }
}
