/*
 * Menu action that opens the VLAN properties view. On execute it looks up the VLANDialog
 * registered in the application context, calls its showProperties and reports OK. The constructor
 * passes the action name, translation keys, icon and mnemonic key.
 */
package no.dravivio.client.appl.vlan.cmd;

import no.dravivio.client.appl.vlan.VLANDialog;
import no.dravivio.client.appl.vlan.VlanTranslationConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

public class PropertiesAction extends AxxAction
	implements VlanTranslationConstants
{
  private static final long serialVersionUID = 577409260370438811L;


	public PropertiesAction()
	{
		super ("Properties", "$Vlan.PROPERTIES", "Properties.gif",
			   "$Vlan.PROPERTIES_DESCR", "", "$Vlan.PROPERTIES_MNEMONIC");
	}


	@Override
    public AxxResult execute(AxxParam params)
	{
		VLANDialog app = (VLANDialog)appContext.get (VLANDialog.class);

		app.showProperties();
		return OK;
    }
}
