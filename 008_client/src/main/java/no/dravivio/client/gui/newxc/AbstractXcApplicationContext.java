/*
 * Base application context for Xc content windows. When initialized, it runs the inherited
 * initialization first and then registers a fixed set of fifteen command actions, so every
 * subclass starts with the same actions.
 */
package no.dravivio.client.gui.newxc;

import no.dravivio.client.gui.newxc.cmd.AddLegAction;
import no.dravivio.client.gui.newxc.cmd.BackplaneXCListerAction;
import no.dravivio.client.gui.newxc.cmd.EoSUsageReportAction;
import no.dravivio.client.gui.newxc.cmd.PropertiesAction;
import no.dravivio.client.gui.newxc.cmd.SNCPAction;
import no.dravivio.client.gui.newxc.cmd.SetA1Action;
import no.dravivio.client.gui.newxc.cmd.SetA2Action;
import no.dravivio.client.gui.newxc.cmd.SetAAction;
import no.dravivio.client.gui.newxc.cmd.SetB1Action;
import no.dravivio.client.gui.newxc.cmd.SetB2Action;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetInternalTPAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.cmd.SwapAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;
import no.dravivio.client.gui.template.ContentWindowApplicationContext;

public abstract class AbstractXcApplicationContext extends
		ContentWindowApplicationContext {

	/**
	 * Name and type are passed unchanged to ContentWindowApplicationContext.
	 */
	public AbstractXcApplicationContext(String name, Class type) {
		super(name, type);
	}
	
	@Override
	public void initialize() {
		// The superclass is initialized first, so its setup is complete before any of these
		// actions is added.
		super.initialize();
		
		// Each initialize call creates new instances of all fifteen actions; a subclass that
		// overrides initialize must call this method to keep them.
		this.add(new SetAAction());
		this.add(new SetBAction());
		this.add(new SetPAction());
		this.add(new UnprotectAction());
		this.add(new SNCPAction());
		this.add(new PropertiesAction());
		this.add(new AddLegAction());
		this.add(new SetA1Action());
		this.add(new SetA2Action());
		this.add(new SetB1Action());
		this.add(new SetB2Action());
		this.add(new EoSUsageReportAction());
		this.add(new SetInternalTPAction());
		this.add(new BackplaneXCListerAction());
		this.add(new SwapAction());
		
	}
	
	
}
