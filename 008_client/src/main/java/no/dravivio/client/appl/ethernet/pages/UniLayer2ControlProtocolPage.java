/*
 * Builds a wizard page for editing L2CP range settings: a table backed by a WorkflowTableModel
 * named "UNI_L2CP_Settings", with an L2CPRangeDescriptionTable below it. getComponent builds the
 * panel once, starts a low-priority OpThread and attaches a table listener. When a row's
 * Disposition changes, that listener fills or resets the row's DaMac cell. pageWillBecomeVisible
 * uses the model and tables that getComponent creates, so getComponent must run first; it applies
 * filters and constraints, restores saved column settings, adds the wizard listener and queues a
 * fetch. pageWillBecomeInvisible saves the settings and removes the listener.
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
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.ActivityItem;
import no.dravivio.client.gui.wfwizard.WizardModelAdapter;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.cmd.RefreshAction;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.config.ContId;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.mgt.MOID;

public class UniLayer2ControlProtocolPage extends WorkflowPage implements ICleanUp {

    private WorkflowTableModel model;
		private AxxTable tblRange;
		private AxxFormTable ftblRange;
    private JLabel errorLabel;
    /**
     * Replaced on every pageWillBecomeVisible from the MOID's resource id. The table listener uses
     * it for each "NAEnum" it creates; its own initializer reads it once, when getComponent builds
     * the listener.
     */
    private ContId contId;
    private AxxGroupLabel lblDescription;
    private L2CPRangeDescriptionTable descTable;
    /**
     * Created in getComponent; it only runs model fetches queued by pageWillBecomeVisible, and
     * cleanUp ends it.
     */
    private OpThread opThread;

    //uniLayer values
    private final int LAYER_1 = 1;
    private final int LAYER_2 = 2;

    //data model definitions
    private final String ATTS_ID = "Id";
    private final String ATTS_USE_RANGE = "Use";
    private final String ATTS_RANGE = "Range";
    private final String ATTS_FROM = "From";
    private final String ATTS_TO = "To";
    private final String ATTS_DISP = "Disposition";
    private final String ATTS_DA_MAC = "DaMac";

    private final String UNI_L2CP_TABLE = "ESUNIL2CP";
    private final String L2CP_DESC_TABLE = "DESC_TABLE";

    private final String UNI_DA_MAC_ENUM = "CONTROL_PROT_TUNNELING_MAC";

    /**
     * Columns loaded into the model; Id is loaded but left out of both visible-column filters that
     * getLayer sets.
     */
    private Filter dataModelFilter = new Filter(0, new String[]{ATTS_ID,ATTS_USE_RANGE,ATTS_RANGE,ATTS_FROM,ATTS_TO,ATTS_DISP,ATTS_DA_MAC});
    /**
     * Set by getLayer; it stays null until "UniLayer" has one of the values getLayer handles.
     */
    private Filter visibleColumnsFilter = null;

    /**
     * Maps the wizard's "UniLayer" enum to a column set: 1 hides DaMac, while 2, 4 and 5 show it.
     * Any other value returns -1 and leaves visibleColumnsFilter as it was. The enum value must be
     * an Integer for the cast to succeed.
     */
    private final int getLayer(){
        AxxEnum axxEnum = (AxxEnum) mgr.get("UniLayer");
        int retval = -1;

        switch (((Integer) axxEnum.getValue()).intValue()){
            case 1:
                visibleColumnsFilter = new Filter(0, new String[]{ATTS_USE_RANGE,ATTS_RANGE,ATTS_FROM,ATTS_TO,ATTS_DISP});
                retval = LAYER_1;
                break;
            case 2:
            case 4:
            case 5:
                visibleColumnsFilter = new Filter(0, new String[]{ATTS_USE_RANGE,ATTS_RANGE,ATTS_FROM,ATTS_TO,ATTS_DISP,ATTS_DA_MAC});
                retval = LAYER_2;
                break;
        }
        return retval;
    }

    public String getId() {
        return "CREATE_UNI_L2CP";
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
        return "Configuration of Layer 2 Control Protocol (L2CP) service frames handling.\n" +
								"\n" +
								"You can specify from zero and up to three MAC address ranges and each range " +
								"has its individually disposition value. Only the last byte of the MAC " +
								"address is configurable. All MAC addresses not included in a range fall into " +
								"the \u00ef\u00bf\u00bdOthers\u00ef\u00bf\u00bd range that is always present. The disposition of \u00ef\u00bf\u00bdOthers\u00ef\u00bf\u00bd is " +
								"configurable.\n" +
								"\n" +
								"The disposition value tells the element how to treat a frame within the " +
								"range.";
    }

        /**
         * getLayer runs on every call, even when the panel already exists, so visibleColumnsFilter
         * follows the current "UniLayer" value before the page is shown.
         */
        public Component getComponent(){

            getLayer();

            if( panel == null ) {

                super.getComponent();
                JPanel pnlCenter = new JPanel();

                pnlCenter.setLayout( new GridBagLayout() );
                pnlCenter.setOpaque(false);

                // Started here, once per built panel, so pageWillBecomeVisible can queue fetches
                // without creating a thread itself.
                opThread = new OpThread(getClass().getName(), Thread.MIN_PRIORITY);
                opThread.start();

                this.model = new WorkflowTableModel( mgr, "UNI_L2CP_Settings", dataModelFilter  );

                model.addTableModelListener(new TableModelListener(){

                    // A Disposition value of 4 makes the row need a DaMac value. A DaMac value of
                    // 999 is treated the same as an empty cell.
                    private final int TUNNELING = 4;
                    private final int NA = 999;

                    // Placeholder only; setDestMacAxxEnum replaces it before it is written to a
                    // row.
                    private AxxEnum destMacAxxEnum = new AxxEnum("NAEnum", contId);

                    public void tableChanged(TableModelEvent e) {
                        updateEvent(e);
                    }

                    // Only UPDATE events are acted on, and only for e.getLastRow(); if an event
                    // covers several rows, only its last row is checked.
                    private void updateEvent(TableModelEvent e){
                        switch (e.getType()) {
                            case TableModelEvent.INSERT:
                                break;
                            case TableModelEvent.UPDATE:
                                int row    = e.getLastRow();
                                int column = e.getColumn();
                                String columnName = model.getColumnName(column);

                                // Row -1 is TableModelEvent.HEADER_ROW, which is sent for
                                // structure changes rather than cell edits.
                                if (row != -1){
                                    if (ATTS_DISP.equals(columnName)){

                                        int dispPos = column;
                                        int daMacPos = model.getColumnIndex(ATTS_DA_MAC);

                                        Object object = model.getValueAt( row, dispPos );

                                        setDestinationMAC(row, daMacPos, object);

                                    }
                                }
                                break;
                            case TableModelEvent.DELETE:
                                break;
                        }
                    }

                    // Acts only when the value's class is exactly AxxEnum. Disposition 4 with an
                    // empty or 999 DaMac gets a filled-in MAC; any other disposition resets a
                    // non-999 DaMac to a new "NAEnum". The DaMac writes are ignored by
                    // updateEvent, because it reacts only to Disposition-column events.
                    private void setDestinationMAC(int row, int daMacPos, Object object){
                        if (object != null  && object.getClass() == AxxEnum.class){
                            AxxEnum axxEnum = (AxxEnum)object;
                            if (((Integer)axxEnum.getValue()).intValue() == TUNNELING){

                                if (model.getValueAt(row, daMacPos) == null || ((AxxEnum)model.getValueAt(row, daMacPos)).value() == NA){
                                   setDestMacAxxEnum();
                                   model.setValueAt(destMacAxxEnum, ATTS_DA_MAC, row);
                                }

                            } else if (((AxxEnum)model.getValueAt(row, daMacPos)).value() != NA){

                                model.setValueAt(new AxxEnum("NAEnum", contId), ATTS_DA_MAC, row);
                            }
                        }
                    }

                    // Reuses the first DaMac in the column that is neither null nor 999. For
                    // example, with DaMac cells [999, 3, 999], the new value is an enum whose only
                    // choice is 3. If no such cell exists, it falls back to value 1 of the
                    // CONTROL_PROT_TUNNELING_MAC enum.
                    private void setDestMacAxxEnum(){
                        Object[] mapDaMac = model.getColumnArray(ATTS_DA_MAC);

                        for (Object o : mapDaMac) {
                            AxxEnum daMacEnum = (AxxEnum)o;
                            if (daMacEnum != null  &&  daMacEnum.value() != NA){
                                int val = daMacEnum.value();

                                destMacAxxEnum = removeAxxEnumValues(val, daMacEnum);

                                return;
                            }
                        }

                        destMacAxxEnum = new AxxEnum(1,UNI_DA_MAC_ENUM, contId);
                    }

                    // Takes the newDef item of the constraint returned by enumVal. The returned
                    // enum is built on a constraint of its own holding that item alone, so newDef
                    // is its only choice and enumVal's constraint keeps its values.
                    private AxxEnum removeAxxEnumValues(int newDef, AxxEnum enumVal){
                        AxxEnumConstraint enumConstr = (AxxEnumConstraint)enumVal.getConstraint();
                        AxxEnumConstraint newConstr = new AxxEnumConstraint(enumConstr.getConstraintId());
                        // If newDef is not among the constraint's values, the new constraint stays
                        // empty, but the returned enum still holds newDef.
                        if (enumConstr.containsValue(newDef)) {
                            newConstr.addValue(newDef, enumConstr.getLabel(newDef), enumConstr.getDescription(newDef), enumConstr.getId(newDef));
                        }
                        return new AxxEnum(newDef, newConstr);
                    }
                });

                // tblRange is the table inside the form; both share the one model.
                this.ftblRange = new AxxFormTable();
                this.tblRange = ftblRange.getTable();
                this.tblRange.setModel(model);
                this.tblRange.installDefaultCells();
                this.tblRange.setAlternateForeground(true);

                descTable = new L2CPRangeDescriptionTable();
                // Keeps the table's preferred width and fixes its height at 100.
                descTable.setPreferredSize(new Dimension((int) descTable.getPreferredSize().getWidth(), 100));

                // Add and delete are hidden, so the user can edit rows but cannot add or remove
                // them.
                ftblRange.setAddVisible(false);
                ftblRange.setDeleteVisible(false);

                ftblRange.setPreferredSize(new Dimension(300, 100));

                lblDescription = new AxxGroupLabel("Additional Range Description");

                errorLabel = new JLabel( ResourceService.getInstance().getImage("tiny/Error.gif"));
                errorLabel.setVisible( false );

                // Stacks rows 0 to 4 in one column. The empty label in row 4 has weights 1.0 and
                // takes up all spare space, which keeps the content at the top.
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
     * Shows the wizard's "UNI_L2CP_SettingsError" text beside the error icon when it is non-empty,
     * and hides the label otherwise.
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
        // Ends any open cell edit before the table settings are saved.
        tblRange.editingStopped(null);

        // The keys take the form getId() + "-" + table name, e.g. "CREATE_UNI_L2CP-ESUNIL2CP", and
        // match the keys read in pageWillBecomeVisible.
        TableManager.getInstance().storeTableSettings(getId() + "-" + UNI_L2CP_TABLE, tblRange, true);
        TableManager.getInstance().storeTableSettings(getId() + "-" + L2CP_DESC_TABLE, descTable.getTable(), true);
        // Pairs with the addModelListener call in pageWillBecomeVisible, so error checks run only
        // while the page is showing.
        getWizard().getModel().removeModelListener( wizardModelListener );
    }

    /**
     * Refreshes the error label whenever the wizard's activity or current item changes.
     */
    private WizardModelAdapter wizardModelListener = new WizardModelAdapter(){
        public void activityChanged(Activity activity){
            checkError();
        }

        public void currentChanged(ActivityItem item){
            checkError();
        }
    };

    public void pageWillBecomeVisible() {
        getApplicationContext().getAction(RefreshAction.class).setEnabled(true);
        // A failure anywhere in this setup is only logged; the listener is still added and the
        // fetch is still queued.
        try {
            MOID managedObjectID = (MOID) getApplicationContext().get(MOID.class);
            model.setFilter(dataModelFilter);
            ((AxxTableColumnModel)tblRange.getColumnModel()).setFilter(visibleColumnsFilter);
            contId = new ContId(managedObjectID.getResourceId().getId());
            // Looks up the property constraints for the ESUNIL2CP class on the current managed
            // object and applies them to the table cells.
            Map<String, PropertyConstraint> cons = MgtUtil.getInstance().getConstraints("no.dravivio.im.bs.esc.ESUNIL2CP", managedObjectID);
            tblRange.setConstraints(cons);
            TableManager.getInstance().readTableSettings(getId() + "-" + UNI_L2CP_TABLE,
                                        ConvUtil.toArrayList(visibleColumnsFilter),
                                        tblRange,true);

            TableManager.getInstance().readTableSettings(getId() + "-" + L2CP_DESC_TABLE,
                                        ConvUtil.toArrayList(descTable.getFilter()),
                                        descTable.getTable(), true);

        } catch (Throwable t) {
            Logger.getLogger().error("Unable to retrive constraints: " + t);
        }
        getWizard().getModel().addModelListener( wizardModelListener );

        // Queued on opThread, so the fetch runs on that thread and not on the calling one.
        opThread.addOp( new Operation(){
            public Object execute() {
                model.fetch();
                return SUCCESS;
            }
        });
    }

    /**
     * Stops the background operation thread.
     */
    public void cleanUp(){
        // The null check covers the case where getComponent never ran and no thread was created.
        if (opThread != null)
            opThread.endThread();
    }

    /**
     * Sets "CLEAR_VALUE" to the settings name, then fetches on the calling thread (unlike
     * pageWillBecomeVisible) and fires a full data change so the table redraws.
     */
    public void refresh(){
        super.refresh();
        set("CLEAR_VALUE", "UNI_L2CP_Settings");
        model.fetch();
        model.fireTableDataChanged();
    }
}
