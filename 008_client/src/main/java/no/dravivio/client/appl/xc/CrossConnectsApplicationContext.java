/*
 * Application context for the cross-connect client, tied to CrossConnects. On initialize it adds
 * the free-list double-click action and the actions named in ACTIONS, the same list
 * CrossConnects.initUI registers.
 */
package no.dravivio.client.appl.xc;

import no.dravivio.client.appl.xc.cmd.FreeListDoubleClickedAction;
import no.dravivio.client.gui.newxc.AbstractXcApplicationContext;

public class CrossConnectsApplicationContext extends AbstractXcApplicationContext
{
	public static String[] ACTIONS = new String[]
	{
		"Close",
		"Commit",
		"Stop",
		"Refresh",
		"Add",
		"Delete",
		"Copy",
		"Paste",
		"CellSelection",
		"SelectAll",
		"InvertSelection",
		"ClearSelection"
	};

	public CrossConnectsApplicationContext()
    {
	    super ("CrossConnects", CrossConnects.class);
    }

	@Override
    public void initialize()
	{
		super.initialize();
		add (new FreeListDoubleClickedAction());
		addActions (ACTIONS);
	}
}
