/*
 * Builds a wizard page of up to four alarm-reporting tables (VC, TU/AU, E1, AUX), each a
 * WorkflowTableModel shown in an AxxTable. getComponent lays the tables out once and decides from
 * the NE type whether AUX is included. pageWillBecomeVisible narrows each table's columns using
 * the managed object's constraints and the fixed lists from getFilters, restores stored table
 * settings, then queues the data fetch on one background OpThread. pageWillBecomeInvisible ends
 * cell edits and stores the settings, and cleanUp ends the worker. The includeAux flag gates every
 * AUX step, so getComponent must run before the visibility callbacks.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * This class implements the wizard page for the Alarm Suppression wizard step.
 */
public class AlarmSuppressionPage extends WorkflowPage implements ICleanUp
{
	/**
	 * Tables and models pair by index with getFilters and getTableIds: 0 is VC, 1 is TU/AU, 2 is
	 * E1 and 3 is AUX.
	 */
	private AxxTable vcTable;
	private AxxTable tuauTable;
	private AxxTable e1Table;
	private AxxTable auxTable;

	private WorkflowTableModel vcModel;
	private WorkflowTableModel tuauModel;
	private WorkflowTableModel e1Model;
	private WorkflowTableModel auxModel;

	/**
	 * Created on the first uncached pageWillBecomeVisible and reused after that; cleanUp ends it.
	 */
	private OpThread opThread;
	/**
	 * Cleared in getComponent for some NE types; while false, the AUX table is never laid out,
	 * filtered, fetched or stored.
	 */
	private boolean includeAux = true;

	public String getId()
	{
		return "ALARM_SUPPRESSION";
	}

	public Icon getSmallIcon()
	{
		return ResourceService.getInstance().getImage("16x16/Alarm.gif");
	}

	public String getName()
	{
		return "Alarm Suppression";
	}

	public Icon getIcon()
	{
		return ResourceService.getInstance().getImage("48x48/Alarm.gif");
	}

	public String getDescription()
	{
		return "This step allows you to set up alarm suppression.";
	}

	/**
	 * Column lists, one per table in the order VC, TU/AU, E1, AUX. Each is passed to retainAll on
	 * the constraint filter built from the managed object, so it limits which columns the table
	 * and model use.
	 */
	protected Filter[] getFilters()
	{
		return new Filter[]{ new Filter(0,
			new String[]{ "Id", "MoClass", "DegAlarms", "SsfAlarms", "ExcAlarms", "RdiAlarms" }),
			new Filter(0,
			new String[]{ "Id", "MoClass", "AisAlarms" }),
			new Filter(0,
			new String[]{ "Id", "Slot", "Port", "MoClass", "AisAlarms" }),
			new Filter(0,
			new String[]{ "Id", "RaiAlarms", "AisAlarms" }) };
	}

	/**
	 * Keys under which TableManager reads and stores each table's settings, in the same order as
	 * getFilters.
	 */
	protected String[] getTableIds()
	{
		return new String[]{ "AV-AlarmReportingVc", "AV-AlarmReportingTuAu",
			"AV-AlarmReportingE1E3", "AV-AlarmReportingAux" };
	}

	@Override
	public Component getComponent()
	{
		// The UI is built only on the first call; later calls return the same panel.
		if (panel == null)
		{
			// The base class builds its part first, and its mgr is then handed to each model
			// below.
			super.getComponent();
			Filter[] filter = getFilters();
			// Each model starts with its static column list; pageWillBecomeVisible later replaces
			// it with the narrowed filter.
			vcModel = new WorkflowTableModel(mgr, "ALARM_VC_TABLE", filter[0]);
			tuauModel = new WorkflowTableModel(mgr, "ALARM_TUAU_TABLE", filter[1]);
			e1Model = new WorkflowTableModel(mgr, "ALARM_E1_TABLE", filter[2]);
			auxModel = new WorkflowTableModel(mgr, "ALARM_AUX_TABLE", filter[3]);
			JPanel center = new JPanel(new GridBagLayout());
			center.setOpaque(false);
			AxxGroupLabel label1 = new AxxGroupLabel("VC Alarms");
			AxxGroupLabel label2 = new AxxGroupLabel("TU/AU Alarms");
			AxxGroupLabel label3 = new AxxGroupLabel("E1 Alarms");
			AxxGroupLabel label4 = new AxxGroupLabel("AUX Alarms");
			// A small shared preferred size, so the tables' weighty of 1.0, not their content,
			// decides how the GridBag layout splits the height.
			Dimension size = new Dimension(50, 50);

			// Each of the four tables gets the same setup: a bordered scroll pane, its model,
			// default cells and alternate foreground.
			vcTable = new AxxTable();
			AxxScrollPane scrollPane1 = new AxxScrollPane(vcTable);
			scrollPane1.setBorder(new AxxFormBorder());
			scrollPane1.setPreferredSize(size);
			vcTable.setModel(vcModel);
			vcTable.installDefaultCells();
			vcTable.setAlternateForeground(true);

			tuauTable = new AxxTable();
			AxxScrollPane scrollPane2 = new AxxScrollPane(tuauTable);
			scrollPane2.setBorder(new AxxFormBorder());
			scrollPane2.setPreferredSize(size);
			tuauTable.setModel(tuauModel);
			tuauTable.installDefaultCells();
			tuauTable.setAlternateForeground(true);

			e1Table = new AxxTable();
			AxxScrollPane scrollPane3 = new AxxScrollPane(e1Table);
			scrollPane3.setBorder(new AxxFormBorder());
			scrollPane3.setPreferredSize(size);
			e1Table.setModel(e1Model);
			e1Table.installDefaultCells();
			e1Table.setAlternateForeground(true);

			auxTable = new AxxTable();
			AxxScrollPane scrollPane4 = new AxxScrollPane(auxTable);
			scrollPane4.setBorder(new AxxFormBorder());
			scrollPane4.setPreferredSize(size);
			auxTable.setModel(auxModel);
			auxTable.installDefaultCells();
			auxTable.setAlternateForeground(true);

			// For NE types with any of these prefixes the AUX section is hidden; for example a
			// type beginning with "OMS1410" leaves only the VC, TU/AU and E1 tables.
			if (getNeType().startsWith("AXXCONNECT") ||
				getNeType().startsWith("OMS846") ||
				getNeType().startsWith("OMS1410"))
			{
				label4.setVisible(false);
				scrollPane4.setVisible(false);
				includeAux = false;
			}

			// insets2 puts 25 pixels above each group label after the first to separate the
			// sections; label1 gets no top gap.
			Insets insets0 = new Insets(0, 0, 0, 0);
			Insets insets2 = new Insets(25, 0, 5, 0);
			// One column: labels on even rows with weighty 0, tables on odd rows with weighty 1.0,
			// so the visible tables share spare height equally.
			center.add(label1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));
			center.add(scrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets0,
					0, 0));
			center.add(label2, new GridBagConstraints(0, 2, 1, 1, 1.0, 0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets2, 0,
					0));
			center.add(scrollPane2, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets0,
					0, 0));
			center.add(label3, new GridBagConstraints(0, 4, 1, 1, 1.0, 0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets2, 0,
					0));
			center.add(scrollPane3, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets0,
					0, 0));
			// Without AUX, rows 6 and 7 stay empty and the three tables split the height.
			if (includeAux)
			{
				center.add(label4, new GridBagConstraints(0, 6, 1, 1, 1.0, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets2,
						0, 0));
				center.add(scrollPane4, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets0,
						0, 0));
			}
			addCenter(center);
		}
		return panel;
	}

	@Override
	public void pageWillBecomeVisible()
	{
		// Runs only while the page is not cached, so later visits reuse the loaded rows.
		if (!isCached())
		{
			final Filter[] filter = getFilters();
			final String[] ids = getTableIds();
			try
			{
				// The resource id of the MOID held in the application context is used to look up
				// every table's MBean alias.
				MOID moid = (MOID)getApplicationContext().get(MOID.class);
				RID rid = moid.getResourceId();
				vcModel.removeAll();
				tuauModel.removeAll();
				e1Model.removeAll();
				if (includeAux)
				{
					auxModel.removeAll();
				}
				// For each table: read the MBean's constraints, keep only the listed columns, read
				// stored settings for those columns, then give the same filter to table and model
				// so display and fetch agree.
				MOID m = BSLookup.getMBeanByAlias("ALARM_VC", rid);
				Filter f = new Filter(0, MgtUtil
						.getInstance().getConstraints(m));
				f.retainAll(filter[0]);
				TableManager.getInstance().readTableSettings(ids[0],
						ConvUtil.toArrayList(f), vcTable, true);
				vcTable.setConstraints(f);
				vcModel.setFilter(f);

				m = BSLookup.getMBeanByAlias("ALARM_TUAU", rid);
				f = new Filter(0, MgtUtil.getInstance()
						.getConstraints(m));
				f.retainAll(filter[1]);
				TableManager.getInstance().readTableSettings(ids[1],
						ConvUtil.toArrayList(f), tuauTable, true);
				tuauTable.setConstraints(f);
				tuauModel.setFilter(f);

				m = BSLookup.getMBeanByAlias("ALARM_E1", rid);
				f = new Filter(0, MgtUtil.getInstance()
						.getConstraints(m));
				f.retainAll(filter[2]);
				TableManager.getInstance().readTableSettings(ids[2],
						ConvUtil.toArrayList(f), e1Table, true);
				e1Table.setConstraints(f);
				e1Model.setFilter(f);

				if (includeAux)
				{
					m = BSLookup.getMBeanByAlias("ALARM_AUX", rid);
					f = new Filter(0, MgtUtil.getInstance()
							.getConstraints(m));
					f.retainAll(filter[3]);
					TableManager.getInstance().readTableSettings(ids[3],
							ConvUtil.toArrayList(f), auxTable, true);
					auxTable.setConstraints(f);
					auxModel.setFilter(f);
				}
			} catch (Throwable t)
			{
				// A failure part-way leaves the later tables with the filter set in getComponent,
				// and the wait text and fetch below still run.
				Logger.getLogger().error("Unable to get table constraints", t);
			}
			// Wait text stays until the background operation clears it after fetching.
			vcTable.setViewText(AxxViewport.WAITTEXT);
			tuauTable.setViewText(AxxViewport.WAITTEXT);
			e1Table.setViewText(AxxViewport.WAITTEXT);
			if (includeAux)
			{
				auxTable.setViewText(AxxViewport.WAITTEXT);
			}
			if (opThread == null)
			{
				opThread = new OpThread(this.getClass().getName(), 1);
				opThread.start();
			}
			// The fetch runs on the worker, not the calling thread; the VC, TU/AU and E1 wait
			// texts are cleared only after all three models have fetched.
			opThread.addOp(new Operation()
			{
				public Object execute()
				{
					vcModel.fetch();
					tuauModel.fetch();
					e1Model.fetch();
					vcTable.setViewText(null);
					tuauTable.setViewText(null);
					e1Table.setViewText(null);
					if (includeAux)
					{
						auxModel.fetch();
						auxTable.setViewText(null);
					}
					return null;
				}
			});
			// Marked cached as soon as the fetch is queued, before it finishes.
			setCached(true);
		}
	}

	@Override
	public void pageWillBecomeInvisible()
	{
		final String[] ids = getTableIds();
		// Ends any cell edit in progress before each table's settings are stored.
		vcTable.editingStopped(null);
		tuauTable.editingStopped(null);
		e1Table.editingStopped(null);
		TableManager.getInstance().storeTableSettings(ids[0], vcTable, true);
		TableManager.getInstance().storeTableSettings(ids[1], tuauTable, true);
		TableManager.getInstance().storeTableSettings(ids[2], e1Table, true);
		if (includeAux)
		{
			auxTable.editingStopped(null);
			TableManager.getInstance().storeTableSettings(ids[3], auxTable, true);
		}
	}

	public void cleanUp()
	{
		// Nothing to end when the page was never shown, since the thread is created only on first
		// visibility.
		if (opThread != null)
		{
			opThread.endThread();
		}
	}
}
