/*
 * Works out an equipment MOID from a tree path, the current selection or a MOID string, in that
 * order of preference.
 */
package no.dravivio.client.appl.mgttree.cmd;

import java.util.ArrayList;

import no.dravivio.client.appl.mgttree.ManagementTree;
import no.dravivio.client.appl.mgttree.ManagementTreeConstants;
import no.dravivio.client.appl.mgttree.ManagementTreePanel;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

/**
 *
 * Sets the Equipment corresponding to this MOID as active.
 * Executes the script of commands to perform once the NE has
 * been changed.
 *
 */
public class SetActiveNE extends AxxAction implements ManagementTreeConstants {

	/**	 Version UID */
	private static final long serialVersionUID = -4472325578976962321L;

	/**
	 * Sets up the command.
	 */
	public SetActiveNE() {
		super("SetActiveNE",
				"$ManagementTree.SET_ACTIVE_NE",
				"Select.gif",
				"$ManagementTree.SET_ACTIVE_NE_DESCR",
				null,
				' ');
	}
	
	/**
	 * @see no.dravivio.client.gui.action.AxxAction#execute(no.dravivio.client.gui.action.AxxParam)
	 */
	public AxxResult execute(AxxParam params) {
		// Resolution order: path parameter, then the view's selection, then the moid parameter
		// only when neither yields a path.
		ManagementTree view = (ManagementTree)appContext.get(ManagementTree.class);
		ManagementTreePanel panel = view.getManagementTreePanel();
		SetActiveNEParam p = (SetActiveNEParam)params;
		MOID moid = null;
		
		MOIDPath path = new MOIDPath(p.path.value());
		// An empty path means nothing was given, so the view's selection is used.
		if (path.getSize() == 0) {
			path = view.getSelectedAddress();
		}
		if (path != null) {
			// The last element of the path is the addressed object.
			moid = path.getLast();
		}
		else {
			String moidStr = p.moid.value();
			if (moidStr != null) {
				// Reached only when no path was given and nothing is selected.
				moid = MOID.createMOID(moidStr);
			}
		}
		if (moid != null) {
			// Maps the object to its equipment; a null result ends the action without changes.
			moid = MgtUtil.getInstance().getNe(moid);
			if (moid != null) {			
				MgtUtil.getInstance().setCurrentNe(moid);
				ArrayList script = view.getNeSelectScript();
				// The view's select script runs only after the current equipment has been set, so
				// its commands act on the new one.
				CommandManager.getInstance().executeScript(script, panel.getContextProvider());
				// Menus are updated only when the view sits inside a Desktop.
				if (view.getDesktopParent() instanceof Desktop) {
					((Desktop)view.getDesktopParent())
						.updateFeatureDependentMenus();
				}
			}
		}
		// Returns OK even when no equipment was resolved.
		return OK;
	}

	public static class SetActiveNEParam extends AxxParam {
		/** System management tree path of the equipment */
		public AxxString path = AxxString.create(null, null, "The management tree path to the equipment");
		/** The moid (class.oid.rid) of the equipment */
		public AxxString moid = AxxString.create(null, null, "");
	}
}
