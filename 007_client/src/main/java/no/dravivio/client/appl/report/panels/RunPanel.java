/*
 * Page for running saved report templates. It supplies titles, icons and a description, and it
 * sets action states; it adds no child components of its own. When shown it disables Save, Save
 * As, Print, Stop, Refresh, Delete and Run and enables New and Open, and hiding it changes
 * nothing.
 */
package no.dravivio.client.appl.report.panels;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import no.dravivio.client.appl.report.cmd.RunAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxOverlayIcon;
import no.dravivio.client.gui.template.IContextPanel;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.NewAction;
import no.dravivio.client.gui.template.cmd.OpenAction;
import no.dravivio.client.gui.template.cmd.PrintAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.SaveAsAction;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.common.resource.ResourceService;

public class RunPanel extends JPanel implements IContextPanel 
{
	private static final ImageIcon ICON 		= ResourceService.getInstance().getImage("16x16/Play.gif");
	/**
	 * The big icon is built by AxxOverlayIcon from the 48-pixel report image and the play image.
	 */
	private static final ImageIcon BIG_ICON  	= new AxxOverlayIcon(ResourceService.getInstance().getImage("48x48/Report.gif").getImage(), ResourceService.getInstance().getImage("Play.gif").getImage(), 3);
	private static final String SHORT_TITLE 	= "Run template";
	private static final String TITLE 			= "Run report template";
	private static final String DESCRIPTION 	= "Here is a list of your saved templates that can be run by selecting from the list and pressing run on the toolbar. " +
												  "You can also edit the name and delete templates.";
	private ApplicationContext appContext;

	/**
	 * Nothing is added, so the page shows as an empty panel.
	 */
	public RunPanel() 
	{
	}

	public String getShortTitle() 
	{
		return SHORT_TITLE;
	}

	public String getTitle() 
	{
		return TITLE;
	}

	public ImageIcon getSmallIcon() 
	{
		return ICON;
	}

	public ImageIcon getBigIcon() 
	{
		return BIG_ICON;
	}

	public String getDescription() 
	{
		return DESCRIPTION;
	}

	public Component getComponent() 
	{
		// The panel itself is returned, with no scroll pane, unlike the new-report page.
		return this;
	}

	/**
	 * Must be called before pageWillBecomeVisible, which uses the context without a null check.
	 */
	public void setApplicationContext(ApplicationContext appContext) 
	{
		this.appContext = appContext;
	}

	public void pageWillBecomeVisible() 
	{
		// Run stays disabled on this page, while the new-report page enables it.
		appContext.setActionEnabled(new Class[] {SaveAction.class, SaveAsAction.class, PrintAction.class, StopAction.class, RefreshAction.class, DeleteAction.class, RunAction.class}, false);
		appContext.setActionEnabled(new Class[] {NewAction.class, OpenAction.class}, true);
	}

	public void pageWillBecomeInvisible() 
	{
	}
}
