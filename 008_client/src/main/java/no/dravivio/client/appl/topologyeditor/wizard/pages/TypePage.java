/*
 * Lets the user choose between two discovery methods with two grouped radio buttons, and stores
 * the choice in the workflow manager under "DiscoveryType" as an enum set to 1 or 2. getComponent
 * must run before pageWillBecomeVisible, because the latter selects the buttons that the former
 * creates. The enum object read on the first visit is the one the listener later changes and
 * writes back. Reading happens only while the page is not cached, so the buttons are set from the
 * manager once.
 */
package no.dravivio.client.appl.topologyeditor.wizard.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxRadioButton;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;

/**
 * The page decides if the application shall look at the OSPF protocol, or use path trace when
 * discovering links.
 */
public class TypePage extends WorkflowPage
{
	private AxxRadioButton ospf;
	private AxxRadioButton pathTrace;
	/**
	 * Holds the enum read from the manager on the first visit; the listener changes and re-sets
	 * this same object, so it stays null until pageWillBecomeVisible has read it.
	 */
	private AxxEnum value;
	private ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Starts at 1 and switches to 2 only when the event came from the path trace button,
			// so any other source counts as OSPF.
			value.setValue(1); // let 1 be OSPF
			if (e.getSource() == pathTrace)
			{
				value.setValue(2); // let 2 be path trace
			}
			try
			{
				mgr.set("DiscoveryType", value);
			}
			catch (Throwable t)
			{
				Logger.getLogger().warn("Unable to set value for DiscoveryType", t);
			}
		}
	};
	
	public Component getComponent()
	{
		if (panel == null)
		{
			super.getComponent();
			panel = new JPanel(new GridBagLayout());
			ospf = new AxxRadioButton("OSPF");
			pathTrace = new AxxRadioButton("Path Trace");
			panel.add(ospf, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(pathTrace, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
			ButtonGroup group = new ButtonGroup();
			group.add(ospf);
			group.add(pathTrace);
			ospf.addActionListener(actionListener);
			pathTrace.addActionListener(actionListener);
		}
		return panel;
	}
	
	public void pageWillBecomeVisible()
	{
		if (!isCached())
		{
			try
			{
				value = (AxxEnum)mgr.get("DiscoveryType");
				ospf.setSelected(value.value() == 1);
				pathTrace.setSelected(value.value() == 2);
			}
			catch (Throwable t)
			{
				Logger.getLogger().warn("Unable to get value for DiscoveryType", t);
			}
			// The page is marked cached even when the read failed, so the read is not tried again
			// on later visits.
			setCached(true);
		}
	}
	
	public String getId()
	{
		return "DISCOVERY_TYPE";
	}

	public Icon getIcon()
	{
		return null;
	}

	public Icon getSmallIcon()
	{
		return null;
	}

	public String getName()
	{
		return "Type of Discovery";
	}

	public String getDescription()
	{
		return "Select the type of method that will be used when searching for topological links.";
	}
}
