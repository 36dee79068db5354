/*
 * Shows a MOID as a Swing label whose text comes from MgtUtil and whose icon is looked up in the
 * "RepositoryObject" resources. It also answers context lookups for that MOID, falling back to the
 * application context.
 */
package no.dravivio.client.appl.mgttree;

import javax.swing.Icon;
import javax.swing.JLabel;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.util.MOIDContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

/**
 * Implements a simple label for MOIDs
 */
public class MOLabel extends JLabel implements IContextProvider {
	private MOID moid;
	/**
	 * One context object is reused, and getContext sets its MOID again before each lookup.
	 */
	private MOIDContext context=new MOIDContext();
	private boolean connected=false;

	public MOLabel() {
	}

	public MOLabel(Icon icon,String label,MOID moid) {
		setIcon(icon);
		setText(label);
		setMOID(moid);
	}

	public MOLabel(MOID moid) {
		setMOID(moid);
	}

	public String getContext(String id) {
		String cx=null;
		if (moid!=null) {
			// The id "label" is matched in any case and returns the shown text; any other id goes
			// to the MOID context.
			String lid=id.toLowerCase();
			if (lid.equals("label")) {
				cx=getLabel();
			} else {
				context.setMOID(moid);
				cx=context.getContext(id);
			}
		}
		// Fall back to the application context
		if (cx==null)
			cx=ApplicationManager.getInstance().getContext().getContext(id);
		return cx;
	}

	public String getLabel()
	{
		return getText();
	}

	public String toString()
	{
		return getText();
	}

	public void setMOID(MOID moid){
		// A null MOID is stored, but the current text and icon stay as they are.
		this.moid=moid;
		if(moid!=null){
			String label=MgtUtil.getInstance().getLabel(moid);
			Icon icon=null;
			String className=moid.getClassname();
			Env defaults=(Env)ResourceService.getInstance().getResource("RepositoryObject","default",null);
			if (className!=null) {
				String neType = MgtUtil.getInstance().getNeType(moid);
				Env e=(Env)ResourceService.getInstance().getResource(
						"RepositoryObject",className,neType);
				String iconName = e.getString("icon");
				// If neither the type's entry nor the "default" entry names an icon, the icon is
				// cleared to null.
				if (iconName == null) {
					iconName=defaults.getString("icon");
				}
				if (iconName != null)
					icon = ResourceService.getInstance().getImage(iconName);
			} else {
				String iconName=defaults.getString("icon");
				if (iconName!=null)
					icon=ResourceService.getInstance().getImage(iconName);
			}
			setIcon(icon);
			setText(label);
		}
	}

	public MOID getMOID(){
		return moid;
	}

}
