/*
 * Builds a wizard page for alarm thresholds: always an SDH DEG threshold table, plus an optional
 * PJE threshold table and an optional pair of GFP text fields. The showPje and showGfp flags are
 * decided once in getComponent from protected hooks that subclasses can override, and the later
 * callbacks test them, so getComponent must run first. pageWillBecomeVisible narrows the table
 * columns to the managed object's constraints, restores stored table settings and queues the fetch
 * of tables and fields on one background OpThread. pageWillBecomeInvisible ends cell edits and
 * stores the table settings, and cleanUp ends the worker.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.text.UnitMaskDocument;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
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
 * This class implements the wizard page for the Alarm Threshold wizard step.
 */
public class AlarmThresholdPage extends WorkflowPage implements ICleanUp
{
	/**
	 * Static column list for the SDH table, narrowed by retainAll against the MBean's constraints
	 * on each uncached visit.
	 */
	private static final Filter SDH_COLUMNS = new Filter(
			0, new String[]
			{ "Id", "MoClass", "SdThreshold" });

	/**
	 * Assigned from getPjeFilter only when showPje is true, and read only under that flag.
	 */
	private Filter PJE_COLUMNS;

	private static final String SDH_TABLE_ID = "AV-SdThreshold";
	/**
	 * Assigned from getPjeTableId only when showPje is true; used as the TableManager key for the
	 * PJE table.
	 */
	private String PJE_TABLE_ID;
	private AxxTable pjeTable;
	private AxxTable sdhTable;
	private WorkflowTableModel pjeModel;
	private WorkflowTableModel sdhModel;

	/**
	 * Created only when showGfp is true; gfpHec being non-null then serves as the GFP test.
	 */
	private WorkflowTextfield gfpHec;
	private WorkflowTextfield gfpCrc;
	private JLabel gfpHecLabel;
	private JLabel gfpCrcLabel;

	private OpThread opThread;
	/**
	 * Both flags stay false until getComponent sets them from the hooks.
	 */
	private boolean showGfp = false;
	private boolean showPje = false;

	public String getId()
	{
		return "ALARM_THRESHOLD";
	}

	public Icon getSmallIcon()
	{
		return ResourceService.getInstance().getImage("16x16/Alarm.gif");
	}

	public String getName()
	{
		return "Alarm Threshold";
	}

	public Icon getIcon()
	{
		return ResourceService.getInstance().getImage("48x48/Alarm.gif");
	}

	public String getDescription()
	{
		return "This step allows you to adjust the alarm thresholds. ";
	}

	protected Filter getPjeFilter()
	{
		return new Filter(0, new String[]
		{ "Id", "PjeThreshold", "Instance" });
	}

	protected String getPjeTableId()
	{
		return "AV-PjeThreshold";
	}

	/**
	 * Always false here, so the GFP fields appear only where a subclass overrides this.
	 */
	protected boolean getShowGfp()
	{
		return false;
	}

	protected boolean getShowPje()
	{
		// The PJE table is shown only when a value is present under the same key the PJE model is
		// built with.
		return get("PJE_THRESHOLD_TABLE") != null;
	}

	@Override
	public Component getComponent()
	{
		if (panel == null)
		{
			super.getComponent();
			showGfp = getShowGfp();
			showPje = getShowPje();
			JPanel center = new JPanel(new GridBagLayout());
			center.setOpaque(false);
			AxxGroupLabel label1 = new AxxGroupLabel("DEG Alarm Thresholds");
			AxxGroupLabel label3 = new AxxGroupLabel("PJE Alarm Thresholds");
			AxxGroupLabel label4 = new AxxGroupLabel("GFP Alarm Thresholds");
			Dimension size = new Dimension(50, 50);

			// Stays null when PJE is hidden; the tab order branches list it only when showPje is
			// true.
			AxxScrollPane scrollPane = null;
			if (showPje)
			{
				PJE_COLUMNS = getPjeFilter();
				PJE_TABLE_ID = getPjeTableId();
				pjeModel = new WorkflowTableModel(mgr, "PJE_THRESHOLD_TABLE",
						PJE_COLUMNS);
				pjeTable = new AxxTable();
				scrollPane = new AxxScrollPane(pjeTable);
				scrollPane.setBorder(new AxxFormBorder());
				scrollPane.setPreferredSize(size);
				pjeTable.setModel(pjeModel);
				pjeTable.installDefaultCells();
				pjeTable.setAlternateForeground(true);
			}
			// The SDH table is built in every case.
			sdhModel = new WorkflowTableModel(mgr, "ALARM_THRESHOLD_TABLE",
					SDH_COLUMNS);
			sdhTable = new AxxTable();
			AxxScrollPane scrollPane2 = new AxxScrollPane(sdhTable);
			scrollPane2.setBorder(new AxxFormBorder());
			scrollPane2.setPreferredSize(size);
			sdhTable.setModel(sdhModel);
			sdhTable.installDefaultCells();
			sdhTable.setAlternateForeground(true);

			if (showGfp)
			{
				gfpHecLabel = new JLabel("Uncorrelated HEC Error Threshold");
				gfpCrcLabel = new JLabel("Payload CRC Error Threshold");
				// Both GFP fields hold Long values and show a "per 15 min" unit mask.
				gfpHec = new WorkflowTextfield(mgr, Long.class,
						"GFP_HEC_THRESHOLD");
				gfpHec.setPreferredSize(new Dimension(110, 20));
				UnitMaskDocument doc = new UnitMaskDocument("per 15 min", gfpHec);
				gfpHec.setDocument(doc);
				gfpCrc = new WorkflowTextfield(mgr, Long.class,
						"GFP_PAYLOAD_CRC_THRESHOLD");
				gfpCrc.setPreferredSize(new Dimension(110, 20));
				UnitMaskDocument doc2 = new UnitMaskDocument("per 15 min", gfpCrc);
				gfpCrc.setDocument(doc2);
			}

			Insets insets0 = new Insets(0, 0, 5, 0);
			Insets insets1 = new Insets(0, 0, 0, 0);
			Insets insets2 = new Insets(25, 0, 5, 0);
			Insets insets3 = new Insets(0, 0, 0, 5);
			Insets insets4 = new Insets(0, 0, 5, 5);

			// Two-column grid: section labels and tables span both columns, and each GFP row has a
			// right-aligned label in column 0 and its field in column 1.
			center.add(label1, new GridBagConstraints(0, 0, 2, 1, 1.0, 0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets0,
					0, 0));
			// Weighty 0.36 against 0.49 for the PJE table splits spare height about 36:49; the GFP
			// rows take none.
			center.add(scrollPane2, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.36,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets1,
					0, 0));
			if (gfpHec != null)
			{
				center.add(label4, new GridBagConstraints(0, 2, 2, 1, 1.0, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets2,
						0, 0));
				center.add(gfpHecLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, insets4, 0, 0));
				center.add(gfpHec, new GridBagConstraints(1, 3, 1, 1, 1.0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, insets0, 0, 0));
				center.add(gfpCrcLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, insets3, 0, 0));
				center.add(gfpCrc, new GridBagConstraints(1, 4, 1, 1, 1.0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, insets1, 0, 0));
			}
			// PJE rows 5 and 6 sit below the GFP rows; when GFP is hidden rows 2 to 4 stay empty
			// and the PJE section follows the SDH table.
			if (showPje)
			{
				center.add(label3, new GridBagConstraints(0, 5, 2, 1, 1.0, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets2,
						0, 0));
				center.add(scrollPane, new GridBagConstraints(0, 6, 2, 1, 1.0, 0.49,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets1,
						0, 0));
			}
			// The four branches cover every flag combination; for example showGfp false and
			// showPje true gives the order SDH table, PJE table.
			if (showGfp && showPje)
			{
				setTabOrder(new JComponent[]
				{ scrollPane2, gfpHec, gfpCrc, scrollPane });
			}
			else if (!showPje && !showGfp)
			{
				setTabOrder(new JComponent[]
				{ scrollPane2 });
			}
			else if (!showGfp)
			{
				setTabOrder(new JComponent[]
				{ scrollPane2, scrollPane });
			}
			else if (!showPje)
			{
				setTabOrder(new JComponent[]
				{ scrollPane2, gfpHec, gfpCrc });
			}

			addCenter(center);
		}
		return panel;
	}

	@Override
	public void pageWillBecomeVisible()
	{
		// Runs only while the page is not cached, so later visits keep the loaded rows.
		if (!isCached())
		{
			Filter f;
			try
			{
				MOID moid = (MOID)getApplicationContext().get(MOID.class);
				RID rid = moid.getResourceId();
				// The SDH MBean is found by alias under the resource id of the MOID held in the
				// application context.
				MOID m = BSLookup.getMBeanByAlias("ALARMTHRESHOLD", rid);
				f = new Filter(0, MgtUtil
						.getInstance().getConstraints(m));
				// The same narrowed filter goes to TableManager, the table and the model, so
				// stored settings, display and fetch agree.
				f.retainAll(SDH_COLUMNS);
				TableManager.getInstance().readTableSettings(SDH_TABLE_ID,
						ConvUtil.toArrayList(f), sdhTable, true);
				sdhTable.setConstraints(f);
				sdhModel.setFilter(f);

				if (showPje)
				{
					// The PJE lookup runs only when the table exists; if the SDH lookup throws,
					// this part is skipped too.
					m = BSLookup.getMBeanByAlias("ALARMPJETHRESHOLD", rid);
					f = new Filter(0, MgtUtil
							.getInstance().getConstraints(m));
					f.retainAll(PJE_COLUMNS);
					TableManager.getInstance().readTableSettings(PJE_TABLE_ID,
							ConvUtil.toArrayList(f), pjeTable, true);
					pjeTable.setConstraints(f);
					pjeModel.setFilter(f);
				}

			} catch (Throwable t)
			{
				// Failures are logged only; the tables keep their filter from getComponent and the
				// fetch below still runs.
				Logger.getLogger().error("Unable to get table constraints", t);
			}

			// Wait text is shown and old rows removed before the fetch is queued.
			sdhTable.setViewText(AxxViewport.WAITTEXT);
			sdhModel.removeAll();
			if (showPje)
			{
				pjeTable.setViewText(AxxViewport.WAITTEXT);
				pjeModel.removeAll();
			}
			// Created once and reused on later uncached visits.
			if (opThread == null)
			{
				opThread = new OpThread(this.getClass().getName(), 1);
				opThread.start();
			}

			opThread.addOp(new Operation()
			{
				public Object execute()
				{
					// Order on the worker: SDH, then PJE, then the GFP fields; each table's wait
					// text clears right after its own fetch.
					sdhModel.fetch();
					sdhTable.setViewText(null);
					if (showPje)
					{
						pjeModel.fetch();
						pjeTable.setViewText(null);
					}
					if (gfpHec != null)
					{
						gfpHec.fetch();
						gfpCrc.fetch();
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
		// Ends any cell edit in progress before the settings are stored.
		sdhTable.editingStopped(null);
		TableManager.getInstance().storeTableSettings(SDH_TABLE_ID, sdhTable,
				true);
		if (showPje)
		{
			pjeTable.editingStopped(null);
			TableManager.getInstance().storeTableSettings(PJE_TABLE_ID, pjeTable,
					true);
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
