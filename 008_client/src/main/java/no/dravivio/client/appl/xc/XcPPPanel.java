/*
 * Drives the point-to-point cross-connect panel. It offers Set A, B and P plus Unprotect, and
 * enables Add and Unprotect on selection according to the NE's write_access feature. When the
 * configuration is set, it adds or removes a "Label" column on the current table model according
 * to the xc_label feature. Setting protection turns a ProtectedTp of 1 into 2.
 */
package no.dravivio.client.appl.xc;

import java.util.Map;

import no.dravivio.client.appl.xc.cmd.FreeListDoubleClickedAction;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.cmd.SetAAction;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

public class XcPPPanel extends AbstractXcPanel {
	private static final long serialVersionUID = -5537065770829488138L;
	private static final String XC_LABEL = "Label";
	private static final int ADD_COLUMN_LABEL = 1;
	private static final int REMOVE_COLUMN_LABEL = 2;

	public XcPPPanel() {
		super("Point to Point", "$XcClient.POINT_TO_POINT_XR_DESCR");

	}

	/**
	 * Lets subclasses such as the MPLS panel supply their own name and description.
	 */
	public XcPPPanel (String name, String description) {
		super(name, description);
	}

	/**
	 * A fixed id that subclasses override with their own.
	 */
	public String getPluginId() {
		return "Point to Point";
	}
	
	public AxxAction[] getActions() {
		return new AxxAction[] { 
					appContext.getAction(SetAAction.class),
					appContext.getAction(SetBAction.class),
					appContext.getAction(SetPAction.class),
					appContext.getAction(UnprotectAction.class)
		};
	}

	public int getType() {
		return 1;
	}

	public AxxAction getDefaultAction() {
		return appContext.getAction(FreeListDoubleClickedAction.class);
	}
	
	/**
	 * Add and Unprotect follow the write_access feature of the NE stored in Env under
	 * "EQUIPMENT.MOID". This is a different source from the search-panel NE used for the label
	 * check.
	 */
	protected void handleSelection() {
		super.handleSelection();

		MOID ne = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
		if (MgtUtil.getInstance().getMgtService().getFeature(ne,"write_access").isEnabled()){
			appContext.getAction(AddAction.class).setEnabled(true);
			appContext.getAction(UnprotectAction.class).setEnabled(true);

		}
		else{
			appContext.getAction(AddAction.class).setEnabled(false);
			appContext.getAction(UnprotectAction.class).setEnabled(false);
		}
	}
	
	/**
	 * Only a ProtectedTp of 1 is replaced, by a clone set to 2 at rowIndex. Any other value is
	 * left unchanged.
	 */
	protected void setProtectionAffectedColumns(int rowIndex, Map row, AxxTableModel model) {
		AxxEnum enumeration = (AxxEnum) row.get("ProtectedTp");
		if(enumeration != null && enumeration.value() == 1) {
			AxxEnum newEnum = (AxxEnum) enumeration.clone();
			newEnum.setValue(2);
			model.setValueAt(newEnum, "ProtectedTp", rowIndex);
		}
	}
	
	/**
	 * The Label column is updated only on the table model current after super.setConfig, and the
	 * xc_label feature decides whether it is added or removed.
	 */
	public void setConfig(Env config){
		super.setConfig(config);
		if (IsLabelOnXcEnabled()) {
			updateDefaultTableColumn((AxxTableModel)table.getModel(),ADD_COLUMN_LABEL);
	  		
	  	} else {
	  		updateDefaultTableColumn((AxxTableModel)table.getModel(),REMOVE_COLUMN_LABEL);
	  	
		}
	}
	/**
	 * checks if xcLabel is enable or not.
	 * @return boolean
	 */
	private boolean IsLabelOnXcEnabled(){
		MOID ne = getNeMoid();
        return MgtUtil.getInstance().isFeatureEnabled(ne,"xc_label");	
	}
	/**
	 * gets the Moid of the NE.
	 * @return MOID
	 */
	private MOID getNeMoid(){
		XcSearchPanel searchPanel = (XcSearchPanel) appContext.get(XcSearchPanel.class);
		return searchPanel.getNe();
	}
	/**
	 * adds or removes the Label column of the table model.
	 * @param model
	 * @param action
	 */
	 private void updateDefaultTableColumn(AxxTableModel model, int action){
	 		// Any action other than the two constants falls back to adding the column.
	 		switch(action) {
	            case ADD_COLUMN_LABEL:
	                model.addColumn(XC_LABEL);
	                break;
	                
	            case REMOVE_COLUMN_LABEL:
	                model.removeColumn(XC_LABEL);
	                break;
	            
	            default:
	                model.addColumn(XC_LABEL);
	            break;
	        }	
		 	// Firing a structure change lets views rebuild their columns after the add or remove.
		 	model.fireTableStructureChanged();
	 }
}
