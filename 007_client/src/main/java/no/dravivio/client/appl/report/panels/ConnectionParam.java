/*
 * Customer chooser for reports. The model is filled from the customer lookup keyed on "Id", plus
 * an added "All Customers" entry that starts selected. getValues writes the selection's text under
 * the id, and a readable name under the fixed key "CustomerLabel" for the report.
 */
package no.dravivio.client.appl.report.panels;

import java.util.Map;

import no.dravivio.client.gui.AxxComboBox;
import no.dravivio.client.gui.AxxMOIDEnumComboBoxModel;
import no.dravivio.client.gui.renderers.ComboBoxRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.util.IMUtil;

class ConnectionParam extends AxxComboBox implements Param {
	String id;
	
	public ConnectionParam() {
		super(new AxxMOIDEnumComboBoxModel());

		// Get customers and add an "All Customers" entry
    	AxxMOIDEnumComboBoxModel customerModel = ((AxxMOIDEnumComboBoxModel)getModel());
    	AxxMOIDEnum customerEnum = IMUtil.getInstance().createEnumFromIterator(IMLookup.getCustomers(new String[]{"Id"}), "Id");
        AxxMOIDEnumConstraint mc = (AxxMOIDEnumConstraint)customerEnum.getConstraint();
        mc.addValue("All Customers", "All Customers", "All Customers");
        // The enum is rebuilt from its current value and the extended constraint, and only then is
        // the added entry selected by label and handed to the model.
        customerEnum = new AxxMOIDEnum(customerEnum.value(), mc);
        customerEnum.selectLabel("All Customers");
        customerModel.setEnum(customerEnum);
        
        setRenderer(new ComboBoxRenderer());
	}

	public void setId(String id) {
		this.id = id;
	}

	public void getValues(Map map) {

		Object o =  getSelectedItem();
		
		// The item's toString is stored, so the report receives text rather than the item object.
		map.put(id, o.toString());
		
		// Set an extra parameter with label for better report
		String label = "All Customers";
		
		// Only GUIMOID items supply their own label; any other selected item leaves "All
		// Customers" as the label.
		if (o instanceof GUIMOID) {
			label = ((GUIMOID)o).getLabel();
		}
		map.put("CustomerLabel", label);
	}
	
	public String getLabel() {
		return "Customer";
	}

}
