/*
 * A workflow page that edits one table of layer 2 control protocol settings for a managed object,
 * with the add and delete buttons hidden. getComponent rebuilds the column filters from the
 * UniLayer value on every call, but builds the table model, the background op thread and the panel
 * only on its first call. It also adds a model listener that keeps the DaMac column consistent
 * with each row's Disposition. getComponent must therefore run before pageWillBecomeVisible, which
 * applies the filters and the per-object constraints, restores saved column settings and queues a
 * fetch on the op thread. pageWillBecomeInvisible commits any open edit and saves the settings,
 * and cleanUp ends the thread.
 */
package no.dravivio.client.appl.ethernet.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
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
import no.dravivio.mgt.MOID;

public class UniLayer2ControlProtocolSinglePage extends WorkflowPage implements ICleanUp {
    private WorkflowTableModel model;
    private AxxTable table;
    private AxxFormTable formTable;
    /**
     * Single background thread for the model fetch queued in pageWillBecomeVisible; it is created
     * in getComponent and ended in cleanUp.
     */
    private OpThread opThread;
    /**
     * Assigned in pageWillBecomeVisible from the managed object's resource id; the listener uses
     * it when it builds DaMac enums.
     */
    private ContId contId;
    private final String ATTS_ID = "Id";
    private final String ATTS_DISP = "Disposition";
    private final String ATTS_PROTOCOL = "Protocol";
    private final String ATTS_DA_MAC = "DaMac";
    private final String UNI_DA_MAC_ENUM = "CONTROL_PROT_TUNNELING_MAC";
    private final String UNI_L2CP_SINGLE_TABLE = "ESUNIL2CP_SINGLE";
    
    /**
     * Both filters are rebuilt by getLayer on every getComponent call.
     */
    private Filter dataModelFilter = null;
    private Filter visibleColumnsFilter = null;
    

    public String getId() {
        return "CREATE_UNI_L2CP_SINGLE";
    }

    public Icon getIcon() {
            return ResourceService.getInstance().getImage("64x64/UNIL2CP.gif");
    }

	// Selects the visible columns from the UNI layer; returns 1 or 2, or -1 if unknown
	private final int getLayer() {
		AxxEnum axxEnum = (AxxEnum) mgr.get("UniLayer");
		int retval = -1;
		// For UniLayer 4, for example, DaMac is shown next to Disposition and Protocol and 2 is
		// returned. Any value other than 1, 2, 4 or 5 leaves visibleColumnsFilter as it was (null
		// on the first call) and returns -1.
		switch((Integer)axxEnum.getValue()) {
		case 1:
            visibleColumnsFilter = new Filter(0, new String[]{ATTS_DISP, ATTS_PROTOCOL});
            retval = 1;
			break;
		case 2:
		case 4:
		case 5:
            visibleColumnsFilter = new Filter(0, new String[]{ATTS_DISP, ATTS_PROTOCOL, ATTS_DA_MAC});
            retval = 2;
			break;
		}

        // The data model always carries all four attributes, Id included, whatever columns end up
        // visible.
        String[] dataModelAtts = new String[] {ATTS_ID, ATTS_DISP, ATTS_PROTOCOL, ATTS_DA_MAC};
        dataModelFilter = new Filter(0, dataModelAtts);

		return retval;
	}
	
	public Icon getSmallIcon() {
		return ResourceService.getInstance().getImage("16x16/UNIL2CP.gif");
	}

	public String getName() {
		return "Layer 2 Control Protocol";
	}

	public String getDescription() {
        return "Configuration of Layer 2 Control Protocol (L2CP) service frames handling." +
        "\n\nThe disposition value tells the element how to treat a frame within the range.";
	}

	@Override
	public Component getComponent() {
		// Runs on every call, even when the panel already exists, so the filters follow the
		// current UniLayer value; the return value is not used.
		getLayer();
		if (panel==null) {
			super.getComponent();
			JPanel pnlCenter = new JPanel();
			pnlCenter.setLayout(new GridBagLayout());
			pnlCenter.setOpaque(false);

            opThread = new OpThread(getClass().getName(), 1);
            opThread.start();
            
            // The model is bound to mgr under the key UNI_L2CP_Settings_Single, the same key that
            // refresh clears.
            model = new WorkflowTableModel(mgr, "UNI_L2CP_Settings_Single", dataModelFilter);
            model.addTableModelListener(new TableModelListener() {
                // Disposition value meaning tunneling, and the DaMac value meaning not applicable.
                private final int TUNNELING = 4;
                private final int NA = 999;
                // Holds the last DaMac enum that was picked; setDestMacAxxEnum overwrites it
                // before each use.
                private AxxEnum destMacAxxEnum = new AxxEnum("NAEnum", contId);

				public void tableChanged(TableModelEvent e) {
					updateEvent(e);
				}
				private void updateEvent(TableModelEvent e) {
					// Only cell updates matter, and only the last row of the event is handled.
					if (e.getType()==TableModelEvent.UPDATE) {
						int row = e.getLastRow();
						int column = e.getColumn();
						String columnName = model.getColumnName(column);
						
						if (row != TableModelEvent.HEADER_ROW) {
							// Only a change in Disposition drives DaMac; an edit of DaMac itself
							// causes nothing here.
							if (UniLayer2ControlProtocolSinglePage.this.ATTS_DISP.equals(columnName)) {
								int dispPos = column;
								int daMacPos = model.getColumnIndex(UniLayer2ControlProtocolSinglePage.this.ATTS_DA_MAC);
								Object object = model.getValueAt(row, dispPos);
								setDestinationMAC(row, daMacPos, object);
							}
						}
					}					
				}
				// Tunneling needs a destination MAC; any other disposition resets it to N/A
				private void setDestinationMAC(int row, int daMacPos, Object object) {
					// The class must be exactly AxxEnum, so a subclass value is ignored.
					if (object != null && object.getClass() == AxxEnum.class) {
						AxxEnum axxEnum = (AxxEnum) object;
						if ((Integer)axxEnum.getValue() == TUNNELING) {
							// A DaMac that is already set is kept; it is filled only when it is
							// empty or NA.
							if (model.getValueAt(row, daMacPos) == null || ((AxxEnum) model.getValueAt(row, daMacPos)).value() == NA) {
								setDestMacAxxEnum();
								model.setValueAt(destMacAxxEnum, UniLayer2ControlProtocolSinglePage.this.ATTS_DA_MAC, row);
							}
						}
						else if (((AxxEnum) model.getValueAt(row, daMacPos)).value() != NA) {
							model.setValueAt(new AxxEnum("NAEnum", contId), UniLayer2ControlProtocolSinglePage.this.ATTS_DA_MAC, row);
						}
					}
				}
				// Reuses the MAC already chosen in another row, otherwise falls back to the default
				private void setDestMacAxxEnum() {
					Object[] mapDaMac = model.getColumnArray(UniLayer2ControlProtocolSinglePage.this.ATTS_DA_MAC);
					
					// Rows are scanned in order and the first non-null, non-NA value wins. With
					// DaMac values NA, 3, 2, for example, value 3 is reused.
					for (Object o : mapDaMac) {
						AxxEnum daMacEnum = (AxxEnum) o;
						if (daMacEnum != null  &&  daMacEnum.value() != NA) { 
							int value = daMacEnum.value();
							destMacAxxEnum = removeAxxEnumValues(value, daMacEnum);
							return;
						}
					}
					// No row has a MAC yet, so value 1 of the CONTROL_PROT_TUNNELING_MAC enum is
					// used.
					destMacAxxEnum = new AxxEnum(1, UNI_DA_MAC_ENUM, contId);
				}				
				// Builds the new enum on a constraint of its own that holds only the newDef item of
				// the constraint returned by getConstraint, so its value set is reduced to newDef and
				// that constraint, shared with enumVal, keeps its values.
				private AxxEnum removeAxxEnumValues(int newDef, AxxEnum enumVal) {
					AxxEnumConstraint enumConstr = (AxxEnumConstraint) enumVal.getConstraint();
					AxxEnumConstraint newConstr = new AxxEnumConstraint(enumConstr.getConstraintId());
					// If newDef is missing from the original constraint, the new constraint stays
					// empty.
					if (enumConstr.containsValue(newDef)) {
						newConstr.addValue(newDef, enumConstr.getLabel(newDef), enumConstr.getDescription(newDef), enumConstr.getId(newDef));
					}
					return new AxxEnum(newDef, newConstr);
				}
			});

			formTable = new AxxFormTable();
			table = formTable.getTable();
			
			table.setModel(model);
			table.installDefaultCells();
			table.setAlternateForeground(true);
			
			// Hiding add and delete keeps the row set exactly as fetched.
			formTable.setAddVisible(false);
			formTable.setDeleteVisible(false);
			
			pnlCenter.add(formTable, new GridBagConstraints(0, 0, 1, 1, 1,
					1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			
			addCenter(pnlCenter);
		}
		return panel;
	}

	@Override
	public void pageWillBecomeInvisible() {
		// Commits a cell edit still in progress before the page is left and its settings are
		// saved.
		table.editingStopped(null);
		// The key is the page id plus the table name, the same key readTableSettings uses in
		// pageWillBecomeVisible.
		TableManager.getInstance().storeTableSettings(getId()+"-"+UNI_L2CP_SINGLE_TABLE, table, true);
	}

	@Override
	public void pageWillBecomeVisible() {
		getApplicationContext().getAction(RefreshAction.class).setEnabled(true);
        try {
			MOID managedObjectID = (MOID) getApplicationContext().get(MOID.class);

            // The filters are re-applied on every show because getComponent may have rebuilt them
            // for a new UniLayer.
            model.setFilter(dataModelFilter);
            ((AxxTableColumnModel) table.getColumnModel()).setFilter(visibleColumnsFilter);

			contId = new ContId(managedObjectID.getResourceId().getId());
			Map<String, PropertyConstraint> cons = MgtUtil.getInstance().getConstraints(
                "no.dravivio.im.bs.esc.ESUNIL2CPSINGLE", managedObjectID);
			table.setConstraints(cons);				
			TableManager.getInstance().readTableSettings(getId()+"-"+UNI_L2CP_SINGLE_TABLE, ConvUtil.toArrayList(visibleColumnsFilter), table, true);
        } catch (Throwable t) {
			Logger.getLogger().error("Unable to get table constraints", t);
		}
        // The fetch runs on opThread rather than on the calling thread.
        opThread.addOp(new Operation(){
            public Object execute() {
                model.fetch();
                return SUCCESS;
            }
        });
	}

    public void cleanUp() {
        // getComponent may never have run, in which case there is no thread to end.
        if (opThread != null) {
            opThread.endThread();
        }
    }
    
	@Override
	public void refresh() {
		// After the base refresh, sets CLEAR_VALUE for the key the table model was built with.
		super.refresh();
		set("CLEAR_VALUE", "UNI_L2CP_Settings_Single");
	}
}
