/*
 * Registers the tree window's actions: the shared actions named in ACTIONS, plus one instance of
 * each of the tree's own commands, which the window later looks up by class, as with Up for the
 * toolbar.
 */
package no.dravivio.client.appl.mgttree;

import no.dravivio.client.appl.mgttree.cmd.Refresh;
import no.dravivio.client.appl.mgttree.cmd.Select;
import no.dravivio.client.appl.mgttree.cmd.SelectDefault;
import no.dravivio.client.appl.mgttree.cmd.SetActiveNE;
import no.dravivio.client.appl.mgttree.cmd.Stop;
import no.dravivio.client.appl.mgttree.cmd.Up;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Management tree ApplicationContext
 */
public class ManagementTreeApplicationContext extends CommonWindowApplicationContext {

	/**
	 * The same array is passed to initUI by ManagementTree.
	 */
	public static final String[] ACTIONS = { "Close", "Stop", "Refresh", "Home" };

	public ManagementTreeApplicationContext() {
		super("ManagementTree", ManagementTree.class);
	}

	public void initialize() {
		addActions(ACTIONS);
		add(new Up());
		add(new SetActiveNE());
		add(new Refresh());
		add(new Stop());
		add(new Select());
		add(new SelectDefault());
	}
}
