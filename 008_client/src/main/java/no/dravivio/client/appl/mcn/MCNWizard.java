/*
 * Builds the MCN wizard window on top of the generic workflow wizard, which receives the workflow
 * name and the package its pages are loaded from. initUI hands the context's action names to the
 * superclass, sets title, position and size, then puts the refresh and stack actions on a toolbar
 * without labels and fills the view menu.
 */
package no.dravivio.client.appl.mcn;

import no.dravivio.client.appl.mcn.cmd.StackAction;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.wfwizard.NeWorkflowWizard;
import no.dravivio.client.gui.wfwizard.cmd.RefreshAction;

/**
 * Wizard window for the MCN workflow; its pages are taken from the
 * no.dravivio.client.appl.mcn.pages package.
 */
public class MCNWizard extends NeWorkflowWizard {

    public MCNWizard() {
        super("MCN", "no.dravivio.client.appl.mcn.pages");
    }

    public void initUI() {
        initUI(MCNWizardApplicationContext.ACTIONS);

        setTitle("MCN Wizard");
        setLocation(100, 100);
        setSize(823, 617);

        toolbar.add(appContext.getAction(RefreshAction.class));
        toolbar.add(appContext.getAction(StackAction.class));
        addToolbar(toolbar, new ToolbarConstraints(0, 150, true));

        getToolbarContainer().setShowLabels(false);

        getViewMenu(viewMenu);
    }

    public void windowClosing() {
        super.windowClosing();
    }

   }
