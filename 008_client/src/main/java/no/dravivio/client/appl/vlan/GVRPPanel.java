/*
 * Shows and edits the GVRP settings of a network element's bridge: a toolbar combo box holds the
 * enable flag, and a table lists the GVRP port rows. open loads both by following attribute
 * references from the bridge's VlanType to Gvrp, then reading GvrpEnable and the children of the
 * GvrpPort table. commit writes the combo value back along the same path and then saves the table
 * model. Edits are tracked by both the combo model and the base table, and stop() ends a load that
 * is still running.
 */
package no.dravivio.client.appl.vlan;

import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.vlan.cmd.PropertiesAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.table.AxxMOIDTableModel;
import no.dravivio.client.gui.template.ContentTable;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.template.IDbOperations;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.cmd.CommitAction;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.PasteAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

/**
 * Panel to enable GVRP protocol on bridge. Enable is handled with combo box, and add/edit/delete
 * is handled by an attached table.
 */
public class GVRPPanel extends ContentTable
	implements IDbOperations, VlanTranslationConstants
{
	private static final long serialVersionUID = 6249565062805851311L;
	
	private AxxMOIDTableModel model = new AxxMOIDTableModel();

	private Filter filter = new Filter(1, new String[]
	{
		"Id"
	});

	private Toolbar toolbar = new Toolbar(getPluginId(), getPluginId());

	private JComboBox combo = new JComboBox();

	private MgtUtil mgtUtil = MgtUtil.getInstance();
	
	/**
	 * Element whose data is currently shown; open compares the incoming id with it to skip
	 * reloading a buffered view, and commit uses it to find the bridge.
	 */
	private MOID ne = null;

	/**
	 * Set by stop() and checked on every pass of the row loop in open; reset to false at the start
	 * of each load.
	 */
	private boolean stopped;

	public GVRPPanel()
	{
		super("GVRP", "$Vlan.GARP_VLAN_REGISTRATION_PROTOCOL", ResourceService.getInstance().getImage("large/GVRP.gif"));
		table.setModel(model);
		toolbar.add(new JLabel("GVRP "));
		toolbar.add(combo);
		combo.setModel(new AxxEnumComboBoxModel());
		toolbar.setConstraints(new ToolbarConstraints(1, 580));
		table.installDefaultCells();
		try
		{
			// Sets constraints for the port type by class name before any element is opened; if
			// this fails, the table has none until open sets the constraints of the actual port
			// table.
			Map constraints = mgtUtil.getConstraints("no.dravivio.im.AXXEDGE.bridge.GVRPPort");
			table.setConstraints(constraints);
		}
		catch (Exception e)
		{
		}
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}

	public void clear()
	{
		ne = null;
		model.removeAll();
	}

	public void open(Object id, boolean buffered)
	{
		if (id != null)
		{
			appContext.setActionEnabled(new Class[] { RefreshAction.class }, true);

			// When the feature is enabled, commit, paste and the combo are enabled (add, delete and
			// properties follow VLANDialog). Otherwise editing is locked only if
			// hasWriteAccess also fails; if it passes, nothing is changed here.
			if (MgtUtil.getInstance().getMgtService().getFeature((MOID) id, "write_access").isEnabled())
			{
				appContext.setActionEnabled(new Class[] { CommitAction.class }, true);
				appContext.setActionEnabled(new Class[] { PasteAction.class }, true);
				combo.setEnabled(true);
			}
			else if (!hasWriteAccess(id))
			{
				appContext.setActionEnabled(new Class[] { CommitAction.class }, false);
				appContext.setActionEnabled(new Class[] { AddAction.class }, false);
				appContext.setActionEnabled(new Class[] { DeleteAction.class }, false);
				appContext.setActionEnabled(new Class[] { PropertiesAction.class }, false);
				appContext.setActionEnabled(new Class[] { PasteAction.class }, false);
				combo.setEnabled(false);
			}
		}
		else
		{
			appContext.setActionEnabled(new Class[] { CommitAction.class, AddAction.class, RefreshAction.class }, false);
		}

		// Reloads when the view is not buffered, or when a buffered view gets a different element
		// object than the one shown; otherwise only showInfo runs.
		if (!buffered || (buffered && id != ne))
		{
			ne = (MOID)id;
			DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
			int soFar = 0;
			stopped = false;
			app.setStatusText("$Vlan.LOADING_GVRP_CONFIGURATION", 1);
			table.setViewText("Please wait while loading data...");
			// Add monitoring is switched off for the bulk load and back on afterwards, and the
			// model is emptied first so rows from the previous element do not remain.
			model.setMonitorAdd(false);
			model.removeAll();
			app.setStatusProgress(0);
	
			try
			{
				MOID moid = BSLookup.getBridge(ne).getId();
				AttRef ref = (AttRef) mgtUtil.getAttribute(moid, "VlanType");
				AttRef gvrp = (AttRef) mgtUtil.getAttribute(ref.getMoid(), "Gvrp");
				
				// Populate/update enum combo box
				AxxEnum en = (AxxEnum) mgtUtil.getAttribute(gvrp.getMoid(), "GvrpEnable");
				((AxxEnumComboBoxModel) combo.getModel()).setEnum(en);
	
				TableRef tref = (TableRef) mgtUtil.getAttribute(gvrp.getMoid(), "GvrpPort");
				MOID tmoid = tref.getMoid();
				table.setConstraints(mgtUtil.getConstraints(tmoid));
				MOID[] rows = mgtUtil.getChildren(tmoid);
				for (int i = 0; i < rows.length && !stopped; i++)
				{
					model.add(mgtUtil.getAttributes(rows[i], filter), rows[i]);
					soFar++;
					// Progress is the share of rows loaded so far; for example, after 3 of 8 rows
					// it is (3/8)*100 = 37.5, cast to 37.
					app.setStatusProgress((int) (((double) soFar / (double) rows.length) * 100));
				}
				model.setParentMOID(moid);
			}
			catch (Throwable e)
			{
				Logger.getLogger().error("Unable to read GVRP attributes", e);
			}
	
			// These closing steps also run after a failed or stopped load, so the status bar, the
			// table's wait text and add monitoring are restored.
			app.setStatusProgress(100);
			model.setMonitorAdd(true);
			table.setViewText(null);
			app.setStatusText("Done", 2);
		}
		showInfo();
	}

	public void load(Object source)
	{
	}

	public void save()
	{
	}

	public void commit()
	{
		if (isEdited())
		{
			DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
			app.setStatusText("Saving GVRP configuration...");
			// Only a changed combo value is written; its edited flag is cleared only after the
			// write succeeds, so a failed write leaves it marked for the next commit.
			if (((AxxEnumComboBoxModel) combo.getModel()).isEdited())
			{
				try
				{
					MOID bridge = BSLookup.getBridge(ne).getId();
					AttRef ref = (AttRef) mgtUtil.getAttribute(bridge, "VlanType");
					AttRef gvrp = (AttRef) mgtUtil.getAttribute(ref.getMoid(), "Gvrp");
					mgtUtil.getMgtService().setAttribute(gvrp.getMoid(), new Attribute("GvrpEnable", ((AxxEnumComboBoxModel) combo.getModel()).getEnum()));
					((AxxEnumComboBoxModel) combo.getModel()).clearEdited();
				}
				catch (Exception e)
				{
					app.showErrorDialog("Could not set GVRP status");
				}
			}
			// Stops any cell edit in progress so its value reaches the model before the model is
			// saved.
			table.editingStopped(null);
			model.save(app);
		}
	}

	public String getPluginId()
	{
		return "GVRP";
	}

	public boolean isEdited()
	{
		return ((AxxEnumComboBoxModel) combo.getModel()).isEdited() || super.isEdited();
	}

	public void stop()
	{
		stopped = true;
	}

	public void setApplicationContext(ApplicationContext context)
	{
		super.setApplicationContext(context);
		JPopupMenu popup = table.getPopupMenu();
		// Removes the first three entries of the table's popup menu one at a time; each removal
		// moves the next entry to index 0.
		popup.remove(popup.getComponent(0));
		popup.remove(popup.getComponent(0));
		popup.remove(popup.getComponent(0));
	}

	public void iconSelected()
	{
		DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
		((ContentWindow) app).getContentPanel().setTitleVisible(true);
	}

	public String[] getFeatures()
	{
		return new String[]
		{ "gvrp" };
	}
}
