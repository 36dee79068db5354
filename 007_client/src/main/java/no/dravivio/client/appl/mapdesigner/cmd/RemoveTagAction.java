/*
 * Removes the model entries of the selected shapes, or of the working set when nothing is
 * selected, after a warning the user must confirm. It then repaints the tree stored under
 * "HW.tree" if there is one; no undo edit is opened, matching the warning text.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxComponent;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapModel;

/**
 * Removes the tag from the selected objects.
 *
 */
public class RemoveTagAction extends AxxAction
{
	public RemoveTagAction()
	{
		super("RemoveTag", "Remove Properties", null,
			"Removes the tag for the selected shapes", null, 'R');
	}

	public AxxResult execute(AxxParam params)
	{
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		Object[] objects = map.getSelectedObjects();

		if(objects.length == 0)
			objects = map.getWorkingSet();

		removeMapObject(objects);

		AxxTree tree = (AxxTree)appContext.get("HW.tree");

		// The tree is optional in the context, and the repaint runs even when the user cancelled
		// the removal.
		if(tree != null)
			tree.repaint();

		return null;
	}

	public static void removeMapObject(Object[] comps)
	{
		if(comps.length > 0)
		{
			// The map and model come from the first component's graph, so all entries are taken to
			// belong to that same map.
			AxxMap map = (AxxMap)((LxComponent)comps[0]).getGraph();
			MapModel model = map.getModel();

			DesktopWindow app = DesktopWindow.getDesktopWindow(map.getView());
			int ok = app.showWarningDialog(
				"This will remove the defined behavior for the selected shapes" +
				"\nand the action cannot be undone." +
				"\n\nAre you sure you want to continue?", 0);

			// Any answer other than OK_OPTION leaves the model unchanged; an empty array shows no
			// warning at all.
			if(ok == JOptionPane.OK_OPTION)
			{
				for(int i = 0; i < comps.length; i++)
					model.remove((LxComponent)comps[i]);
			}
		}
	}
}
