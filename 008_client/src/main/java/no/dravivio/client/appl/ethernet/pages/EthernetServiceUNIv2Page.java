/*
 * Builds and drives a wizard page for choosing the UNIs of an EVC. A top table lists the UNIs, and
 * for the selected UNI two lower tables show its CE VLAN ID to EVC mapping and its storm
 * protection rows, with a default CE VLAN check box and service ID combo between them. Every table
 * and control is bound to a workflow property through mgr. getComponent builds the widgets once,
 * and pageWillBecomeVisible applies filters, constraints and saved column settings, then queues
 * the UNI fetch on a background AppThread. A change of UNI selection reloads the dependent models
 * and enables controls from workflow flags. Editing a UNI or rate cell refetches that row in the
 * background, guarded by the updating flag.
 */
package no.dravivio.client.appl.ethernet.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import no.dravivio.client.appl.attributes.AttributesViewer;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.ActivityItem;
import no.dravivio.client.gui.wfwizard.WizardModelAdapter;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.WorkflowTableSelectionListener;
import no.dravivio.client.gui.wfwizard.cmd.RefreshAction;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.TableRef;

public class EthernetServiceUNIv2Page extends WorkflowPage implements ICleanUp {

    /**
     * Keys used to read cells from the row maps of the models. ServiceId belongs to CE VLAN rows,
     * while UNI and TargetRateLimitation belong to UNI rows.
     */
    protected static final String COL_SERVICE_ID = "ServiceId";
    protected static final String COL_UNI = "UNI";
    protected static final String COL_TARGET_RATE = "TargetRateLimitation";
    protected static final String COL_COS_TYPE = "CosType";

    /**
     * These table ids are appended to getId() to form TableManager settings keys. For example, the
     * CE VLAN table's columns are stored and read under "CREATE_ES_UNI2-ESUNICEVLAN".
     */
    protected static final String CEVLAN_TABLE_ID = "ESUNICEVLAN";
    protected static final String UNI_TABLE_ID = "ESUNISelection";
    protected static final String STORMPROTECTION_TABLE_ID = "STORMPROTECTION";
    protected static final String CEVLAN_TABLE_HEADER = "CE VLAN Id to EVC mapping";
    protected static final String STORMPROTECTION_HEADER = "Storm Protection";

    private WorkflowTableModel ceVlanModel;
    private WorkflowTableModel uniModel;
    private WorkflowTableModel stormProtectionModel;
    /**
     * Created lazily on the first pageWillBecomeVisible, registered for clean-up, and ended in
     * cleanUp. Background fetches and row refetches are queued on it.
     */
    private AppThread appThread;

    private AxxFormTable ceVlanFormTable;
    private AxxTable ceVlanTable;
    private AxxFormTable uniFormTable;
    private AxxFormTable stormProtectionFormTable;
    private AxxTable stormProtectionTable;
    private AxxTable uniTable;

    private WorkflowCheckBox defaultCeVlanCheck;
    private WorkflowComboBox defaultCeVlanId;
    private JLabel ceVlanLabel;
    private JLabel defaultCeVlanCheckLabel;

    private AxxMultilineLabel2 errorLabel;

    private JButton btnEditCosProfiles;

    private AxxGroupLabel lblCeVlan;
    private AxxGroupLabel lblUni;
    private AxxGroupLabel lblStorm;

    private JPanel pnlCenter;

    /**
     * True while a UNI row refetch is in flight. uniModelListener ignores UPDATE events during
     * that time, so the cell updates the refetch itself raises do not start yet another refetch.
     */
    private boolean updating = false;

    /**
     * Each pair holds a model filter and a view filter. The model filter includes the Id column,
     * which refetchUniModel reads from the row map; the view filter leaves Id out, so it is never
     * shown as a column.
     */
    protected Filter ceVlanFilter = null;
    protected Filter ceVlanFilterVisible = null;

    protected Filter uniFilter = null;
    protected Filter uniFilterVisible = null;

    protected Filter cosEnabledFilter = null;
    protected Filter cosEnabledFilterVisible = null;

    /**
     * initFields runs in the constructor so the filters exist before getComponent hands them to
     * the table models and column models.
     */
    public EthernetServiceUNIv2Page() {
        super();
        initFields();
    }

    protected void initFields() {
        ceVlanFilter = new Filter(0, new String[]{"Id", "FromCeVlanId", "ToCeVlanId", "ServiceId"});
        ceVlanFilterVisible = new Filter(0, new String[]{"FromCeVlanId", "ToCeVlanId", "ServiceId"});
        uniFilter = new Filter(0, new String[]{"Id", "UNI", "TargetRateLimitation"});
        uniFilterVisible = new Filter(0, new String[]{"UNI", "TargetRateLimitation"});
        cosEnabledFilter = new Filter(0, new String[]{"Id", "UNI", "TargetRateLimitation"});
        cosEnabledFilterVisible = new Filter(0, new String[]{"UNI", "TargetRateLimitation"});
        stormFilter = new Filter(0, new String[]{"Id", "StormProtection", "Enable", "MaxInformationRate"});
        stormFilterVisible = new Filter(0, new String[]{"StormProtection", "Enable", "MaxInformationRate"});
    }

    /**
     * Registered on uniModel in getComponent. It reacts only to UPDATE events, which cell edits
     * raise, and never to inserts or deletes.
     */
    TableModelListener uniModelListener = new TableModelListener() {

        @Override
        public void tableChanged(TableModelEvent e) {
            if (!updating && e.getType() == TableModelEvent.UPDATE) {
                handleUniTableChangeEvent(e);
            }
        }
    };

    /**
     * Only the first row of the event is used. A refetch starts only when the edited column is UNI
     * or TargetRateLimitation; edits in any other column are left alone.
     */
    private void handleUniTableChangeEvent(TableModelEvent e) {
        int row = e.getFirstRow();
        int col = e.getColumn();
        int uniIdx = uniModel.getColumnIndex(COL_UNI);
        int targetRateIdx = uniModel.getColumnIndex(COL_TARGET_RATE);
        if (col == uniIdx || col == targetRateIdx)
            refetchUniModel(row, col, uniIdx);
    }

    /**
     * Clears the CE VLAN rows before the refetch, since they belong to the UNI value that was just
     * changed. The row's Id and the name of the edited column go to uniModel.refetch. The work is
     * queued on appThread from a later event-thread turn, after the current change event has
     * finished.
     */
    private void refetchUniModel(final int row, final int col, final int uniIdx) {
        updating = true;

        //clear out the dependent models first!
        ceVlanModel.removeAll();

        final Map<String, Object> rowData = uniModel.getRow(row);
        final MOID id = (MOID) rowData.get("Id");
        final ArrayList<String> ignore = new ArrayList<>();
        // Only two columns reach this point, so a column that is not the UNI column must be the
        // target rate column.
        ignore.add(col == uniIdx ? COL_UNI : COL_TARGET_RATE);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                appThread.addOp(new AppOperation() {
                    // Runs on appThread, not on the event thread. The updating flag set above is
                    // cleared after the reselection below, done on the event thread, or when
                    // refetch fails, so UPDATE events that refetch raises are ignored by
                    // uniModelListener until the reselection below is done.
                    @Override
                    public Object execute() {
                        getApplicationContext().getDesktopWindow().setCursor(java.awt.Cursor.WAIT_CURSOR);
                        try {
                            uniModel.refetch(id, ignore);
                        } catch (Throwable t) {
                            updating = false;
                            throw t;
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The selection is cleared before the same index is set again. The
                                // listener then sees a real selection change and reloads the CE
                                // VLAN and storm tables for the refetched row.
                                int selected_row = uniTable.getSelectedRow();
                                uniTable.clearSelection();
                                //Keep selection on previously selected row after refetch
                                if (selected_row > -1)
                                    uniTable.setSelectedRows(new int[]{selected_row});
                                else
                                    setDefaultTableSelection();
                                updating = false;
                            }
                        });
                        return AppOperation.SUCCESS;
                    }
                });
            }
        });

    }

    /**
     * Enables delete and cell editing on the CE VLAN table only for rows whose ServiceId is -1.
     * The value may be an AxxInteger or an AxxEnum: -1 enables both, and 5 disables both. A
     * ServiceId of any other type leaves the current state unchanged, and no selected row disables
     * both.
     */
    private void handleCeVlanTableChangeEvent() {
        int rowIdx = ceVlanTable.getSelectedRow();

        if (rowIdx > -1) {
            Map<String, Object> row = ceVlanModel.getRow(rowIdx);
            Object id = row.get(COL_SERVICE_ID);

            if (id != null && id instanceof AxxInteger) {
                boolean enable = ((AxxInteger) id).value() == -1;     // When ServiceId is -1 then the workflow allows editing
                ceVlanFormTable.setDeleteEnabled(enable);
                ceVlanTable.setEditable(enable);
            } else if (id != null && id instanceof AxxEnum) {
                boolean enable = ((AxxEnum) id).value() == -1;     // When ServiceId is -1 then the workflow allows editing
                ceVlanFormTable.setDeleteEnabled(enable);
                ceVlanTable.setEditable(enable);
            }
        } else {
            ceVlanFormTable.setDeleteEnabled(false);
            ceVlanTable.setEditable(false);
        }

    }

    /**
     * This id also prefixes the TableManager keys used to store and read column settings.
     */
    public String getId() {
        return "CREATE_ES_UNI2";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("64x64/UNI_list.gif");
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/UNI_list.gif");
    }

    public String getName() {
        return "UNI List";
    }

    public String getDescription() {
        return
                "Add UNIs included in the EVC.\n" +
                        "CE VLAN IDs at a UNI are mapped to the EVC in of this service. Note that ranges of CE VLAN IDs are mapped. A range can contain one or more IDs and maximum 128 ranges are allowed. If an UNI is selected in the top table, its CE VLAN ID to EVC mapping is displayed in the bottom table.\n" +
                        "\n" +
                        "Editing possibilities on UNI parameters depend on the current UNI usage in other services.";
    }

    /**
     * Builds the UI only while the inherited panel is still null, and the super call creates that
     * panel. Later calls return the cached panel. This method must have run before the visibility
     * callbacks, since they use the fields it creates.
     */
    public Component getComponent() {
        if (panel == null) {
            super.getComponent();

            pnlCenter = new JPanel();
            pnlCenter.setLayout(new GridBagLayout());
            pnlCenter.setOpaque(false);

            lblUni = new AxxGroupLabel("UNIs in the EVC");
            lblCeVlan = new AxxGroupLabel(CEVLAN_TABLE_HEADER);
            lblStorm = new AxxGroupLabel(STORMPROTECTION_HEADER);
            btnEditCosProfiles = new JButton("Edit CoS Profiles...");
            // The button starts hidden. When it is shown and clicked, editProfiles opens the CoS
            // profile table.
            btnEditCosProfiles.setVisible(false);
            btnEditCosProfiles.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    editProfiles();
                }
            });

            // The filter is passed to the constructor and then set again on the model.
            ceVlanModel = new WorkflowTableModel(mgr, "EsUniCeVlans", ceVlanFilter);

            ceVlanModel.setFilter(ceVlanFilter);

            // Created with no filter. setFilters gives it cosEnabledFilter each time the page
            // becomes visible.
            uniModel = new WorkflowTableModel(mgr, "EsSelectedUnis", null);
            uniModel.setRefetchOnAdd(true);
            ceVlanFormTable = new AxxFormTable();
            // Add and delete start disabled. showComponents enables them from EsUniCeVlansEditable
            // once a UNI row is selected.
            ceVlanFormTable.setAddEnabled(false);
            ceVlanFormTable.setDeleteEnabled(false);
            ceVlanFormTable.setPreferredSize(new Dimension(300, 75));
            ceVlanFormTable.setMinimumSize(new Dimension(0, 75));
            ceVlanTable = ceVlanFormTable.getTable();
            ceVlanTable.setModel(ceVlanModel);

            ceVlanTable.installDefaultCells();
            ceVlanTable.setAlternateForeground(true);
            ((AxxTableColumnModel) ceVlanTable.getColumnModel()).setFilter(ceVlanFilterVisible);
            // Adjusting events are skipped, so delete and edit state is worked out once for each
            // finished selection.
            ceVlanTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    if (!event.getValueIsAdjusting())
                        handleCeVlanTableChangeEvent();
                }
            });

            //Storm Protection Table

            stormProtectionModel = new WorkflowTableModel(mgr, "EsUniStormProtection", stormFilter);

            stormProtectionModel.setFilter(stormFilter);
            stormProtectionFormTable = new AxxFormTable();
            // The storm protection table gets no visible add or delete buttons, so its rows come
            // only from fetches.
            stormProtectionFormTable.setAddEnabled(false);
            stormProtectionFormTable.setAddVisible(false);
            stormProtectionFormTable.setDeleteEnabled(false);
            stormProtectionFormTable.setDeleteVisible(false);
            stormProtectionFormTable.setPreferredSize(new Dimension(300, 75));
            stormProtectionFormTable.setMinimumSize(new Dimension(0, 75));
            stormProtectionTable = stormProtectionFormTable.getTable();
            stormProtectionTable.setModel(stormProtectionModel);

            stormProtectionTable.installDefaultCells();
            stormProtectionTable.setAlternateForeground(true);
            ((AxxTableColumnModel) stormProtectionTable.getColumnModel()).setFilter(stormFilterVisible);


            //Default CE VLAN
            defaultCeVlanCheck = new WorkflowCheckBox(mgr, Boolean.class, "EsUniDefaultCeVlansEnabled");

            // CangeListeenr ties the enabled state of the service ID combo to the check box when
            // the user clicks it. All default mapping controls start disabled until a UNI is
            // selected.
            defaultCeVlanCheck.addActionListener(new CangeListeenr());
            defaultCeVlanCheck.setEnabled(false);
            defaultCeVlanCheckLabel = new JLabel("Enable default CE VLAN Mapping");
            defaultCeVlanCheckLabel.setEnabled(false);
            ceVlanLabel = new JLabel("Default Service ID");
            ceVlanLabel.setEnabled(false);
            defaultCeVlanId = new WorkflowComboBox(mgr, "EsUniDefaultCeVlansServiceId");
            defaultCeVlanId.setEnabled(false);
            // The combo width is fixed at 200 pixels, and it keeps its own preferred height.
            defaultCeVlanId.setPreferredSize(new Dimension(200, (int) defaultCeVlanId.getPreferredSize().getHeight()));
            defaultCeVlanId.setMinimumSize(new Dimension(200, (int) defaultCeVlanId.getPreferredSize().getHeight()));

            errorLabel = new AxxMultilineLabel2();
            errorLabel.setIcon(ResourceService.getInstance().getImage("tiny/Error2.gif"));
            errorLabel.setVisible(false);



            // Delete on the UNI table starts disabled and is enabled by showComponents. Add is
            // left at the form table's default.
            uniFormTable = new AxxFormTable();
            uniFormTable.setDeleteEnabled(false);
            uniFormTable.setPreferredSize(new Dimension(300, 100));
            uniFormTable.setMinimumSize(new Dimension(0, 100));

            uniTable = uniFormTable.getTable();
            ((AxxTableColumnModel) uniTable.getColumnModel()).setFilter(uniFilterVisible);
            // Separate AxxAttributeListEnumEditor instances serve as the editor and the renderer
            // of the UNI column.
            AxxAttributeListEnumEditor e = new AxxAttributeListEnumEditor();
            uniTable.addEditor(COL_UNI, e);
            //renderer
            e = new AxxAttributeListEnumEditor();
            uniTable.addRenderer(COL_UNI, e);

            uniTable.setModel(uniModel);
            uniTable.installDefaultCells();
            uniTable.setAlternateForeground(true);

            // Keeps the CE VLAN group label in step with the selected UNI row, using the "for "
            // prefix when a row is selected. The listener below calls setHeaderText after each
            // selection change.
            TableSelectionLabelUpdate selUpdateCeVlan = new TableSelectionLabelUpdate(uniTable, lblCeVlan,
                    CEVLAN_TABLE_HEADER + " for ", CEVLAN_TABLE_HEADER, "UNI", true, mgr, "EsUniServiceMultiplexingBundling");
            selUpdateCeVlan.showOnlyMOID(true);
            // Handles UNI selection changes. When a row is selected, the base listener runs first,
            // then the CE VLAN and storm models are refetched synchronously on the event thread
            // and the controls are enabled. When nothing is selected, both dependent tables are
            // emptied and their add, delete and default mapping controls are disabled.
            final WorkflowTableSelectionListener listener = new WorkflowTableSelectionListener(uniTable, mgr, "EsCurrentUNI") {
                @Override
                public void valueChanged(ListSelectionEvent lse) {
                    // Ends any CE VLAN cell edit before the rows under it are refetched or
                    // removed.
                    ceVlanTable.editingStopped(null);
                    int rowIdx = uniTable.getSelectedRow();
                    if (rowIdx > -1) {
                        super.valueChanged(lse);
                        refetchCeVlanModel(false);
                        refetchStormProtectionModel(false);
                        showComponents();
                    } else {
                        stormProtectionModel.removeAll();
                        ceVlanModel.removeAll();
                        ceVlanFormTable.setDeleteEnabled(false);
                        ceVlanFormTable.setAddEnabled(false);
                        uniFormTable.setDeleteEnabled(false);
                        enableDefaultCeMappingComponents(false);
                    }
                    selUpdateCeVlan.setHeaderText();
                    String spHeader = STORMPROTECTION_HEADER;

                    if (rowIdx > -1) {
                        Map<String, Object> sprow = ((WorkflowTableModel) uniTable.getModel()).getRow(rowIdx);
                        AxxEnum trl = (AxxEnum) sprow.get(COL_TARGET_RATE);
                        spHeader = spHeader + " for ";

                        // Picks the header wording from the TargetRateLimitation value. For
                        // example, value 1 with UNI value "x" gives "Storm Protection for uni:x",
                        // while value 3 gives "Storm Protection for new evc from uni:x". With no
                        // selection the header stays as the plain "Storm Protection".
                        spHeader = spHeader + (trl.value() == 1 || trl.value() == 2 ? "uni:" : "new evc from uni:");

                        AxxAttributeListEnum uniobj = (AxxAttributeListEnum) sprow.get(COL_UNI);
                        spHeader = spHeader + uniobj.getValue();

                    }

                    lblStorm.setText(spHeader);
                }
            };

            // The selection listener is registered with the application context for clean-up, from
            // a later event-thread turn.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getApplicationContext().addCleanUp(listener);
                }
            });

            // Added only after the UNI table and its model are fully wired.
            uniModel.addTableModelListener(uniModelListener);


            // The grid runs from row 0 to row 10. Every section spans three columns, except the
            // default mapping label and control pairs in rows 4 and 5.
            pnlCenter.add(lblUni, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
            pnlCenter.add(uniFormTable, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            // The button sits in column 2, right-aligned, with a 33 pixel right inset.
            pnlCenter.add(btnEditCosProfiles, new GridBagConstraints(2, 2, 3, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 33), 0, 0));
            pnlCenter.add(lblCeVlan, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
            pnlCenter.add(defaultCeVlanCheckLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            pnlCenter.add(defaultCeVlanCheck, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

            pnlCenter.add(ceVlanLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
            pnlCenter.add(defaultCeVlanId, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 6, 5, 0), 0, 0));
            pnlCenter.add(ceVlanFormTable, new GridBagConstraints(0, 6, 3, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
            pnlCenter.add(lblStorm, new GridBagConstraints(0, 7, 3, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
            pnlCenter.add(stormProtectionFormTable, new GridBagConstraints(0, 8, 3, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
            pnlCenter.add(errorLabel, new GridBagConstraints(0, 9, 3, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

            // The blank label in the last row has weight 1.0 on both axes. It takes up all extra
            // space, so the sections above stay packed at the top.
            pnlCenter.add(new JLabel(" "), new GridBagConstraints(0, 10, 3, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            addCenter(pnlCenter);

            initializeTabOrder();
            uniFormTable.setFocusable(true);
        }
        return panel;
    }

    /**
     * Shows the text of the workflow property EsUniCeVlansError in the error label. A null or
     * empty value hides the label instead. The wizard model listener calls this method.
     */
    private void checkError() {

        String error = (String) get("EsUniCeVlansError");
        if (error == null || error.length() == 0) {
            errorLabel.setVisible(false);
        } else {
            errorLabel.setText(error);
            errorLabel.setVisible(true);
        }
    }

    /**
     * Cell edits on the UNI and CE VLAN tables are ended before the column settings are stored.
     * The wizard listener is removed so checkError stops running while the page is hidden;
     * pageWillBecomeVisible adds it back.
     */
    public void pageWillBecomeInvisible() {
        uniTable.editingStopped(null);
        ceVlanTable.editingStopped(null);

        TableManager.getInstance().storeTableSettings(getId() + "-" + UNI_TABLE_ID, uniTable, true);
        TableManager.getInstance().storeTableSettings(getId() + "-" + CEVLAN_TABLE_ID, ceVlanTable, true);
        TableManager.getInstance().storeTableSettings(getId() + "-" + STORMPROTECTION_TABLE_ID, stormProtectionTable, true);

        getWizard().getModel().removeModelListener(wizardModelListener);
        super.pageWillBecomeInvisible();
    }

    /**
     * Applies filters, layout, constraints and saved settings, then queues the UNI fetch. A
     * failure anywhere in the try block is logged, and the fetch and listener registration still
     * go ahead.
     */
    public void pageWillBecomeVisible() {
        getApplicationContext().getAction(RefreshAction.class).setEnabled(true);

        try {
            MOID moid = (MOID) getApplicationContext().get(MOID.class);
            setFilters();
            setVisibleFilters();
            initializeFeatureComponents();
            // CE VLAN Table
            Map<String, PropertyConstraint> cons = MgtUtil.getInstance().getConstraints("no.dravivio.im.bs.esc.ESUNICEVLAN", moid);
            ceVlanTable.setConstraints(cons);
            // Select UNI Table
            Map<String, PropertyConstraint> uniCons = MgtUtil.getInstance().getConstraints("no.dravivio.im.bs.esc.ESUNISelection", moid);
            uniTable.setConstraints(uniCons);
            //Storm protection Table
            Map<String, PropertyConstraint> stormCons = MgtUtil.getInstance().getConstraints("no.dravivio.im.bs.esc.STORMPROTECTION", moid);
            stormProtectionTable.setConstraints(stormCons);

            TableManager.getInstance().readTableSettings(getId() + "-" + STORMPROTECTION_TABLE_ID, null, stormProtectionTable, true);
            TableManager.getInstance().readTableSettings(getId() + "-" + CEVLAN_TABLE_ID, null, ceVlanTable, true);
            // The UNI table's saved settings are read with the columns of cosEnabledFilter passed
            // as a list.
            TableManager.getInstance().readTableSettings(getId() + "-" + UNI_TABLE_ID, ConvUtil.toArrayList(cosEnabledFilter), uniTable, true);


        } catch (Throwable t) {
            Logger.getLogger().error("Unable to get table constraints", t);
        }

        // Only one AppThread is created for the life of the page. Later visits reuse it.
        if (appThread == null) {
            appThread = new AppThread(getClass().getName(), 1, getApplicationContext());
            appThread.start();
            getApplicationContext().addCleanUp(appThread);
        }
        // Runs off the event thread. After the fetch, every UNI row is marked as added on the UNI
        // column.
        appThread.addOp(new AppOperation() {
            public Object execute() {
                uniModel.fetch();
                int rows = uniModel.getRowCount();

                for (int i = 0; i < rows; ++i) {
                    uniModel.markRowAsAdded(i, COL_UNI);
                }
                return SUCCESS;
            }
        });

        getWizard().getModel().addModelListener(wizardModelListener);
    }

    /**
     * Checks the error text again whenever the current activity or the current item changes.
     */
    private WizardModelAdapter wizardModelListener = new WizardModelAdapter() {
        public void activityChanged(Activity a) {
            checkError();
        }

        public void currentChanged(ActivityItem item) {
            checkError();
        }
    };

    /**
     * With threaded false, the operation runs on the calling thread. From the selection listener
     * this is the event thread, so both queued UI updates inside the operation run, in order, only
     * after the fetch returns.
     */
    private void refetchCeVlanModel(boolean threaded) {
        if (threaded) {
            appThread.addOp(refetchOp);
        } else {
            refetchOp.execute();
        }
    }

    private void refetchStormProtectionModel(boolean threaded) {
        if (threaded) {
            appThread.addOp(refetchStormProtectionOp);
        } else {
            refetchStormProtectionOp.execute();
        }
    }

    /**
     * Fetches the storm protection rows on whatever thread runs it. The view text and cursor are
     * set before the fetch and reset after it, both on the event thread.
     */
    private AppOperation refetchStormProtectionOp = new AppOperation() {
        public Object execute() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getApplicationContext().getDesktopWindow().setCursor(java.awt.Cursor.WAIT_CURSOR);
                    stormProtectionTable.setViewText("Retrieving data...");
                }
            });

            stormProtectionModel.fetch();

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    stormProtectionTable.setViewText(null);
                    getApplicationContext().getDesktopWindow().setCursor(java.awt.Cursor.DEFAULT_CURSOR);
                }
            });
            return SUCCESS;
        }
    };

    /**
     * Fetches the CE VLAN rows and marks the unsaved ones. It then fetches the default check box
     * and combo values, so all three follow the UNI that is now current.
     */
    private AppOperation refetchOp = new AppOperation() {
        public Object execute() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getApplicationContext().getDesktopWindow().setCursor(java.awt.Cursor.WAIT_CURSOR);
                    ceVlanTable.setViewText("Retrieving data...");
                }
            });
            ceVlanModel.fetch();
            markNewlyAdded();

            defaultCeVlanCheck.fetch();
            defaultCeVlanId.fetch();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ceVlanTable.setViewText(null);
                    getApplicationContext().getDesktopWindow().setCursor(java.awt.Cursor.DEFAULT_CURSOR);
                }
            });
            return SUCCESS;
        }
    };

    /**
     * Marks a row as added when its ServiceId is null or equals -1. The value may be a Number or
     * an AxxEnum: an AxxEnum of -1 is marked and one of 7 is not. A value of any other type counts
     * as 0, so such a row is not marked.
     */
    private void markNewlyAdded() {
        int rows = ceVlanModel.getRowCount();
        for (int r = 0; r < rows; ++r) {
            Map<String, Object> m = ceVlanModel.getRow(r);
            Object o = m.get(COL_SERVICE_ID);

            int val = 0;

            if (o instanceof Number) {
                val = (Integer) o;

            } else if (o instanceof AxxEnum) {
                val = ((AxxEnum) o).value();
            }

            // A missing ServiceId or -1 marks a row that is not yet stored
            if (o == null || (val == -1)) {
                ceVlanModel.markRowAsAdded(r, COL_SERVICE_ID);
            }
        }
    }

    /**
     * Does nothing when the page never became visible, because appThread is then still null.
     */
    public void cleanUp() {
        if (appThread != null) {
            appThread.endThread();
        }
    }

    /**
     * Takes the NE MOID from the context and queries the EthernetServicesHandler objects on that
     * NE's resource. The first match's CosProfile table reference is opened in AttributesViewer
     * through a command string. No match gives a warning, and any exception gives an error dialog.
     */
    private void editProfiles() {
        try {
            MOID ne = (MOID) getApplicationContext().get("NE");
            MOID moid = new MOID("no.dravivio.im.tech.es.EthernetServicesHandler",
                    null,
                    ne.getResourceId());
            MOIDList list = MgtUtil.getInstance().getMgtService().queryMBeans(moid);
            if (list != null && list.size() > 0) {
                moid = (MOID) list.get(0);
                TableRef ref = (TableRef) MgtUtil.getInstance().getAttribute(moid, "CosProfile");
                moid = ref.getMoid();
                AttributesViewer app = (AttributesViewer) ApplicationManager.getInstance().runApplication(
                        "AttributesViewer", "AttributesViewer", null);
                String cmd = app.getId() + ".Open(file:'object://" + moid.toString() + "?provider=MANAGER,groupBy=MOC')";
                CommandManager.getInstance().execute(cmd, null);
            } else {
                getApplicationContext().warn("Unable to find Ethernet Service object!");
            }
        } catch (Exception ex) {
            getApplicationContext().error("Unable to open CoS Profiles table!", ex);
        }
    }

    /**
     * Reads two Boolean workflow flags and unboxes them, so the workflow must return non-null
     * values here. EsUniCeVlansEditable controls add and delete on the CE VLAN table, and
     * EsUniDefaultCeVlansEditable controls the default mapping controls.
     */
    public void showComponents() {
        uniFormTable.setDeleteEnabled(true);
        Boolean editable = (Boolean)get("EsUniCeVlansEditable");
        ceVlanFormTable.setAddEnabled(editable);
        ceVlanFormTable.setDeleteEnabled(editable);

        Boolean defaultEditable = (Boolean)get("EsUniDefaultCeVlansEditable");
        enableDefaultCeMappingComponents(defaultEditable);
    }

    /**
     * The check box's selected state is set to the same value as its enabled state. setSelected
     * does not fire an ActionEvent, so CangeListeenr does not run; the combo is enabled here
     * directly.
     */
    private void enableDefaultCeMappingComponents(boolean enable){
        defaultCeVlanCheck.setEnabled(enable);
        defaultCeVlanCheckLabel.setEnabled(enable);
        ceVlanLabel.setEnabled(enable);
        defaultCeVlanId.setEnabled(enable);
        defaultCeVlanCheck.setSelected(enable);
    }

    /**
     * Sets the initial tab order for this UI.
     */
    private void initializeTabOrder() {
        // The storm protection table is not part of this tab order.
        setTabOrder(new JComponent[]
                {uniFormTable,defaultCeVlanCheck, defaultCeVlanId, ceVlanFormTable,
                        btnEditCosProfiles});
    }

    /**
     * Selects the first row when the table has any rows. An empty table is left with no selection,
     * so the dependent tables stay cleared.
     */
    private void setDefaultTableSelection() {
        if (uniTable.getRowCount() > 0) {
            uniTable.clearSelection();
            uniTable.setSelectedRows(new int[]{0});
        }
    }

    /**
     * Replaces the null filter uniModel was created with.
     */
    private void setFilters() {
        // Set main table filter
        uniModel.setFilter(cosEnabledFilter);
    }

    /**
     * Replaces the uniFilterVisible column filter that getComponent set.
     */
    private void setVisibleFilters() {
        // Set visible columns filter
        ((AxxTableColumnModel) uniTable.getColumnModel()).setFilter(cosEnabledFilterVisible);
    }

    /**
     * Replaces the constraints that getComponent gave lblCeVlan, raising its top inset from 0 to
     * 25 to add space above the CE VLAN section. The cast relies on pnlCenter using the
     * GridBagLayout set in getComponent.
     */
    private void initializeFeatureComponents() {
        GridBagLayout layout = (GridBagLayout) pnlCenter.getLayout();

        layout.setConstraints(lblCeVlan, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(25, 0, 5, 5), 0, 0));
    }

    /**
     * After the base refresh, writes "CLEAR_VALUE" into the workflow for the properties behind the
     * UNI, CE VLAN and storm tables and the default service ID.
     */
    public void refresh() {
        super.refresh();

        set("CLEAR_VALUE", "EsSelectedUnis");
        set("CLEAR_VALUE", "EsUniCeVlans");
        set("CLEAR_VALUE", "EsUniStormProtection");

        set("CLEAR_VALUE", "EsUniDefaultCeVlansServiceId");

    }
    /**
     * Reacts only to events from defaultCeVlanCheck: the combo is enabled exactly while the box is
     * checked. Events from any other source are ignored.
     */
    public class CangeListeenr implements ActionListener{

        public void actionPerformed(ActionEvent e) {


            if (e.getSource() == defaultCeVlanCheck) {


                JCheckBox chkBox = (JCheckBox)e.getSource();
                if (chkBox.isSelected()){
                    defaultCeVlanId.setEnabled(true) ;
                }
                else
                    defaultCeVlanId.setEnabled(false);
            }



        }
    }

    /**
     * Assigned in initFields, which runs from the constructor before getComponent uses them.
     */
    private Filter stormFilter;
    private Filter stormFilterVisible;
}
