package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxComponent;

import no.dravivio.client.appl.mapdesigner.ObjectProperties;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Brings up the property dialog for the selected objects,
 * or the working set
 *
 */
public class PropertiesAction extends AxxAction
{
	private ObjectProperties dlg;

	public PropertiesAction()
	{
		super("Properties", "Properties...", "Properties.gif",
			"Show properties for the selected object", null, 'P');
	}

	public AxxResult execute(AxxParam params)
	{
		if(dlg == null)
			dlg = new ObjectProperties(appContext);

		// Show the properties of the first selected object, or else
        // of the first working set object
        AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] comps = map.getSelectedObjects();
		LxComponent[] set = map.getWorkingSet();

		if(comps.length > 0)
			dlg.showProperties((LxComponent)comps[0]);
		else if(set.length > 0)
			dlg.showProperties(set[0]);

		map.setWorkingSet(null);
		return OK;
	}
}
