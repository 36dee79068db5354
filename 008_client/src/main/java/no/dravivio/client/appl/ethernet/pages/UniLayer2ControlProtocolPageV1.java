/*
 * Wizard page for the L2CP range table with a fixed column set: it has no DaMac column and no
 * listener reacting to Disposition changes. getComponent builds the panel once and sets the
 * visible-column filter there. pageWillBecomeVisible loads constraints and saved table settings
 * only while the page is not cached. It creates the OpThread on first show, registers it with the
 * application context's clean-up, queues a fetch and adds the wizard listener, which
 * pageWillBecomeInvisible removes.
 */
package no.dravivio.client.appl.ethernet.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.ActivityItem;
import no.dravivio.client.gui.wfwizard.WizardModelListener;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.mgt.MOID;

public class UniLayer2ControlProtocolPageV1 extends WorkflowPage implements ICleanUp{

    private WorkflowTableModel model;
		private AxxTable tblRange;
		private AxxFormTable ftblRange;
		private OpThread opThread;
    private JLabel errorLabel;
    private AxxGroupLabel lblDescription;
    private L2CPRangeDescriptionTable descTable;

    private static final String UNI_L2CP_TABLE = "ESUNIL2CP";
    private static final String L2CP_DESC_TABLE = "DESC_TABLE";

    /**
     * Columns loaded into the model; rangeVisFilter shows the same columns minus Id.
     */
    private static final Filter rangeFilter = new Filter(0, new String[]{"Id","Use","Range","From","To","Disposition"});
    private static final Filter rangeVisFilter = new Filter(0, new String[]{"Use","Range","From","To","Disposition"});

    public String getId() {
        // Also used as the prefix of the table-settings keys, so these settings are stored apart
        // from those under "CREATE_UNI_L2CP".
        return "CREATE_UNI_L2CP1";
    }

    public Icon getIcon() {
				return ResourceService.getInstance().getImage("64x64/UNIL2CP.gif");
    }

    public Icon getSmallIcon() {
				return ResourceService.getInstance().getImage("16x16/UNIL2CP.gif");
    }

    public String getName() {
        return "Layer 2 Control Protocol";
    }

    public String getDescription() {
        return "Configuration of layer 2 control protocol  (L2CP) service frames handling.\n" +
								"\n" +
								"You can specify from zero and up to three MAC address ranges and each range " +
								"has its individually disposition value. Only the last byte of the MAC " +
								"address is configurable. All MAC addresses not included in a range fall into " +
								"the \u201cOthers\u201d range that is always present. The disposition of " +
								"\u201cOthers\u201d is configurable.\n" +
								"\n" +
								"The disposition value tells the element how to treat a frame within the " +
								"range.";
    }

        /**
         * Builds everything only while panel is null; later calls return the existing panel
         * unchanged.
         */
        public Component getComponent(){
            if (panel == null){
                super.getComponent();
                JPanel pnlCenter = new JPanel();
                pnlCenter.setLayout(new GridBagLayout());
                pnlCenter.setOpaque(false);

                model = new WorkflowTableModel(mgr, "UNI_L2CP_Settings", rangeFilter);

                ftblRange = new AxxFormTable();
								tblRange = ftblRange.getTable();
                tblRange.setModel(model);
                tblRange.installDefaultCells();
                tblRange.setAlternateForeground(true);

                descTable = new L2CPRangeDescriptionTable();
                descTable.setPreferredSize(new Dimension((int) descTable.getPreferredSize().getWidth(), 100));

                ftblRange.setAddVisible(false);
                ftblRange.setDeleteVisible(false);

                // The column filter is applied once here rather than on every show.
                ftblRange.setPreferredSize(new Dimension(300, 100));

                ((AxxTableColumnModel)ftblRange.getTable().getColumnModel()).setFilter(rangeVisFilter);

                lblDescription = new AxxGroupLabel("Additional Range Description");

                errorLabel = new JLabel( ResourceService.getInstance().getImage("tiny/Error.gif"));
                errorLabel.setVisible( false );

                // Same five-row column as the table above it, with an empty row-4 label that
                // absorbs spare space.
                pnlCenter.add(ftblRange, new GridBagConstraints(0,0,1,1,  0.0,0.0 ,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0) );
                pnlCenter.add(errorLabel, new GridBagConstraints(0,1,1,1,  1.0,0.0 ,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(20,0,0,0), 0,0) );
                pnlCenter.add(lblDescription, new GridBagConstraints(0,2,1,1,  0.0,0.0 ,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(25,0,5,0), 0,0) );
                pnlCenter.add(descTable, new GridBagConstraints(0,3,1,1,  0.0,0.0 ,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0) );
                pnlCenter.add(new JLabel(), new GridBagConstraints(0,4,1,1,  1.0,1.0 ,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0) );

                addCenter(pnlCenter);
            }

            return panel;
        }

    /**
     * Shows the wizard's "UNI_L2CP_SettingsError" text when it is non-empty, and hides the label
     * otherwise.
     */
    private void checkError(){
        String error = (String) get("UNI_L2CP_SettingsError");
        if (error != null && error.length() != 0){
            errorLabel.setText(error);
            errorLabel.setVisible(true);
        } else{
            errorLabel.setVisible(false);
        }
    }

    public void pageWillBecomeInvisible() {
        // Ends any open cell edit before the settings are saved under the getId()-based keys.
        tblRange.editingStopped(null);
        TableManager.getInstance().storeTableSettings(getId() + "-" + UNI_L2CP_TABLE, tblRange, true);               
        TableManager.getInstance().storeTableSettings(getId() + "-" + L2CP_DESC_TABLE, descTable.getTable(), true);

        getWizard().getModel().removeModelListener( wizardModelListener );
    }

    /**
     * Only activity and current-item changes matter here; the other callbacks are empty.
     */
    private WizardModelListener wizardModelListener = new WizardModelListener(){
        public void insert(Activity first, Activity second){}
        public void remove(Activity activity) {}
        public void workflowStateChanged(String state) {}
        public void activityChanged(Activity activity){
            checkError();
        }

        public void currentChanged(ActivityItem item){
            checkError();
        }
    };

    public void pageWillBecomeVisible() {
        // setCached(true) runs before the try block, so constraints and settings are read once; a
        // failure inside the block is logged and not retried on the next show.
        if(!isCached()){
            setCached(true);

            try {
                MOID managedObjectID = (MOID) getApplicationContext().get(MOID.class);
                Map cons = MgtUtil.getInstance().getConstraints("no.dravivio.im.bs.esc.ESUNIL2CP", managedObjectID);
                tblRange.setConstraints(cons);
                model.setFilter(rangeFilter);
                TableManager.getInstance().readTableSettings(getId() + "-" + UNI_L2CP_TABLE,
                                            ConvUtil.toArrayList(rangeVisFilter),
                                            tblRange, true);
                TableManager.getInstance().readTableSettings(getId() + "-" + L2CP_DESC_TABLE,
                                            ConvUtil.toArrayList(descTable.getFilter()),
                                            descTable.getTable(), true);
            } catch (Throwable t) {
                Logger.getLogger().error("Unable to retrive constraints: " + t);
            }
        }

        // Created on first show and handed to the application context's addCleanUp.
        if (opThread == null){
            opThread = new OpThread(getClass().getName(), Thread.MIN_PRIORITY);
            opThread.start();
            getApplicationContext().addCleanUp(opThread);
        }

        // Queued on every show, so each visit fetches the model again in the background.
        opThread.addOp(new Operation(){

            public Object execute() {
                model.fetch();
                return null;
            }
        });

        // Added on every show and removed in pageWillBecomeInvisible, so it is registered only
        // while the page is visible.
        getWizard().getModel().addModelListener( wizardModelListener );
    }

    /**
     * Does nothing here; the OpThread was registered through addCleanUp in pageWillBecomeVisible.
     */
    public void cleanUp(){}
}
