/*
 * Runs the wizard dialog for editing the SDH structure of a selected object. setParams asks the
 * structure manager about the selected MOID and records whether the port lacks an STM rate, is an
 * MSP protection port, or cannot be structured. It records at most one of these three flags. On
 * its first call, setVisible reads that flag and shows an error instead of the dialog, so
 * setParams has to run first. For a structurable object, setParams queues an operation that hands
 * the MOID to the workflow engine as StructureRoot while Next is disabled. workflowFinished
 * disables Back once the current activity has ended without an ERROR state.
 */
package no.dravivio.client.appl.newsdhstructuring;

import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.wfwizard.WorkflowStatus;
import no.dravivio.client.gui.wizard.WorkflowWizardDialog;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.StructureManagerMBean;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.MOID;

/**
 * Provide the user interface when editing SDH structure manually.
 */
public class NewSDHStructuringWizard extends WorkflowWizardDialog implements IEnvParam {
    public static final String TITLE = "SDH Structuring Wizard";
    public static final String SELECTED_MOID = "moid";
    public static final String SELECTED_LABEL = "label";
    public static final String STRUCTURE = "structure";
    public static final String ROOT_STRUCTURE = "rootStructure";
    public static final String MANAGER = "manager";
    /**
     * These three flags are set only by setParams and read only by the first setVisible call.
     */
    private boolean isUnprov = false;
    private boolean isMSPProt = false;
    /**
     * Cleared after the first setVisible, so later calls show or hide the dialog as asked, with no
     * checks.
     */
    private boolean first = true;
    private boolean isUnstrcturable = false;
    
    public NewSDHStructuringWizard() {
        super("Structuring", "no.dravivio.client.appl.newsdhstructuring.pages");
    }

    @Override
    public void initUI() {
        super.initUI();
        setTitle(TITLE);
        setSize(new Dimension(580, 425));
        setIcon(ResourceService.getInstance().getImage("wizard/SDH.gif"));
    }

    @Override
    public void setVisible(boolean visible) {
        if (first) {
            if (isUnprov) {
                visible = false;
                String msg = "The selected SDH port is not configured with an SDH Rate.\n" +
                        "This prevents it from being structured.";
                showErrorDialog(msg);                
            }
            // MSP is queried only when the rate is provisioned, so this message never appears
            // together with the rate message.
            if (isMSPProt) {
                visible = false;
                String msg = "The selected SDH port is used as protection port in an MSP\n" +
                        "and this prevents it from being structured.";
                // The hint about deleting the MSP is added only when the mspcreate feature is
                // enabled.
                if (MgtUtil.getInstance().isFeatureEnabled("mspcreate")) {
                    msg = msg + "\n\nThe MSP object can be deleted by right-clicking the SDH object\n" +
                        "and selecting the Delete menu item from the MSP menu.";
                }
                showErrorDialog(msg);
            } else if (isUnstrcturable) {
                visible = false;
                String msg = "This object can not be structured. Possible cause: Object is a tug3 under a portgroup.";
                showErrorDialog(msg);
            }
            first = false;
        }
        super.setVisible(visible);
    }

    /**
     * If the parameter is null or not a MOID string, nothing is queried, all flags stay false, and
     * no root is sent to the engine.
     */
    public void setParams(Env params) {
        String selected = params.getString(SELECTED_MOID);
        if (selected != null && MOID.isMOID(selected)) {
            final MOID moid = MOID.createMOID(selected);
            StructureManagerMBean mgr = (StructureManagerMBean) BSLookup.getSdhStructureManager(moid);
            try {
                Boolean check_rate = mgr.getHasSTMRateUnprovisioned(moid);
                // A null answer from the manager counts as false.
                isUnprov = (check_rate != null ? check_rate.booleanValue() : false);
                if (!isUnprov) {
                    Boolean check_msp = mgr.getHasMspProtection(moid);
                    isMSPProt = (check_msp != null ? check_msp.booleanValue() : false);
                }

                if (!isUnprov && !isMSPProt) {
                    try {
                        // The operation runs through appContext, so its Swing changes are posted
                        // with invokeLater rather than made directly.
                        appContext.addOp(new AppOperation() {
                            @Override
                            public Object execute() {
                                // Next stays disabled until the engine holds StructureRoot, so the
                                // user cannot reach later pages before the root is known.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        NewSDHStructuringWizard.this.setCursor(Cursor.WAIT_CURSOR);
                                        NewSDHStructuringWizard.this.getNextButton().setEnabled(false);
                                    }
                                });

                                WFEngine engine = getEngine();
                                engine.set("StructureRoot", moid);

                                // Now enable the next button to allow the user
                                // to continue to the next page
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        getNextButton().setEnabled(true);
                                        setCursor(null);
                                    }
                                });

                                return null;
                            }
                        });
                    } catch (Throwable t) {
                        // This inner catch covers only failures while queuing the operation, not
                        // the earlier manager queries.
                        Logger.getLogger().error("Could not send selected MOID to engine", t);
                    }
                }
            } catch (Throwable t) {
                // Any Throwable from the rate or MSP query marks the object unstructurable, and
                // setVisible then reports it.
                Logger.getLogger().info("The selected object is not structurable. Possible cause: Object is a tug3 under a portgroup.", t);
                isUnstrcturable = true;
            } 
        }
    }

    /**
     * Always returns null, whatever is passed in.
     */
    public Env getParams(Env params) {
        return null;
    }

    @Override
    protected void workflowFinished(WorkflowStatus status) {
        super.workflowFinished(status);
        WFEngine engine = getEngine();
        Activity[] activities = null;
        String current = null;
        Activity activity = null;
        boolean found = false;

        // If either call fails, activities stays null, the loop below does not run, and Back keeps
        // its state.
        try {
            activities = engine.getActivities();
            current = engine.getCurrentActivity();
        } catch (Throwable t) {
            Logger.getLogger().debug("Could not get current activity on workflowfinished", t);
        }
        // Stops at the first activity whose name equals the current one, ignoring case. A null
        // current name matches nothing.
        for (int i = 0; !found && activities != null && i < activities.length; i++) {
            activity = activities[i];
            if (activity.getName().equalsIgnoreCase(current)) {
                found = true;
            }
        }
        
        // found implies activity is the matched element, so it is not null here.
        if ( found && !activity.getState().equalsIgnoreCase("ERROR")) {
            // Disable the back button once the workflow finished without error.
            getBackButton().setEnabled(false);
        }
    }
}
