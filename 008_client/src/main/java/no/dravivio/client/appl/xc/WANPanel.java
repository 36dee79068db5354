/*
 * Cross-connect panel for Ethernet over SDH that pairs the WAN endpoint in column A with the SDH
 * endpoint in column B. It wraps the table's editor and renderer and builds one WANTableModel per
 * group name. On add it fills free rows from the free-list selection, and on delete it drops
 * unsaved rows outright. The preview is a WANToSDHModel filled from the selected row and layer
 * name, and the offered actions depend on enabled features.
 */
package no.dravivio.client.appl.xc;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.client.appl.xc.wan.WANCustomEditor;
import no.dravivio.client.appl.xc.wan.WANCustomRenderer;
import no.dravivio.client.appl.xc.wan.WANTableModel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetInternalTPAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;
import no.dravivio.client.gui.newxc.preview.AbstractPreviewModel;
import no.dravivio.client.gui.newxc.preview.WANToSDHModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.MOID;

public class WANPanel extends AbstractXcPanel
{
	public WANPanel()
	{
		super ("Ethernet over SDH", "$XcClient.ETHERN_OVER_SDH_DESCR");
		previewModel = new WANToSDHModel();
	}

	@Override
    public void initPlugin()
	{
		super.initPlugin();
		// The new editor and renderer wrap the table's current ones, so those are read before
		// being replaced.
		WANCustomEditor editor = new WANCustomEditor (table,
			table.getCustomEditor());
		WANCustomRenderer rend = new WANCustomRenderer (
			table.getCustomRenderer());
		table.setCustomEditor (editor);
		table.setCustomRenderer (rend);
	}

	@Override
    public void commit()
	{
		super.commit();
		// This is the entry CrossConnects.initUI stores; the null check covers the case where
		// nothing was stored.
		AxxTable table = (AxxTable)appContext.getObjectStore().get ("wanTable");
		if (table != null)
		table.repaint();
	}

	@Override
    protected void createModels (IEntityDomainManager fabric, String[] names)
	{
		int i = 0, num = names.length;

		for (i = 0; i < num; i++)
			freeModels.put (names[i], new XcTableModel (null, 0, null));
		for (i = 0; i < num; i++)
		{
			// The group enum is cloned for each name, so setting one model's value leaves the enum
			// in groups and in the other models unchanged.
			AxxEnum en = (AxxEnum)((AxxEnum)groups.getValue()).clone();
			en.setValue (names[i]);
			WANTableModel model = new WANTableModel (this, getType(),
				fabric, groups.getName(), en);
			tableModels.put (names[i], model);
		}
	}

	@Override
    public void add()
	{
		WANTableModel model = (WANTableModel)table.getModel();
		int pos = model.getNextFreeRow (0);
		Object[] items = freeList.getSelectedRows();
		table.clearSelection();
		for (int i = 0; i < items.length; i++)
		{
			// Each selected free-list item goes into column B of the next free row from pos, which
			// is then selected and scrolled into view; an item is skipped when -1 comes back.
			if ((pos = model.getNextFreeRow (pos)) > -1)
			{
				model.setRow ("B", (Map)items[i], pos);
				table.getSelectionModel().addSelectionInterval (pos, pos);
				table.setVisibleRow (pos);
			}
		}
		table.repaint();
	}

	@Override
    public void delete()
	{
		WANTableModel model = (WANTableModel)table.getModel();
		int[] rows = table.getSelectedRows();

		// Rows are marked deleted first; rows with no user data were never saved, so they are
		// removed from the table and from the edited and deleted lists.
		table.markSelectedRowsAsDeleted();
		// Add monitoring is off while rows are cleared; exceptions are caught, so it is switched
		// back on even when removal fails.
		model.setMonitorAdd (false);
		try
		{
			ArrayList list = new ArrayList();
			for (int i = 0; i < rows.length; i++)
			{
				Map row = model.getRow (rows[i]);
				Object moid = model.getUserData (rows[i]);
				if (moid == null)
				{
					list.add (row);
					model.getEditedRows().remove (row);
					model.getDeletedRows().remove (row);
				}
			}
			// Remove unsaved rows from table.
			//
			model.clearRows (list);
		}
		catch (Exception e)
		{
		}
		model.setMonitorAdd (true);
	}

	@Override
    public AxxAction[] getActions()
	{
		XcSearchPanel searchPanel = (XcSearchPanel)
			appContext.get (XcSearchPanel.class);
		MOID ne = searchPanel.getNe();
		// The per-NE axx155e check comes first and gives only SetB; otherwise eos_v2 adds
		// SetInternalTP to SetB, SetP and Unprotect.
		if (MgtUtil.getInstance().isFeatureEnabled (ne, "axx155e"))
			return new AxxAction[]
		{
			appContext.getAction (SetBAction.class)
		};
		if (MgtUtil.getInstance().isFeatureEnabled ("eos_v2"))
			return new AxxAction[]
		{
			appContext.getAction (SetBAction.class),
			appContext.getAction (SetPAction.class),
			appContext.getAction (UnprotectAction.class),
			appContext.getAction (SetInternalTPAction.class)
		};
		else
			return new AxxAction[]
		{
			appContext.getAction (SetBAction.class),
			appContext.getAction (SetPAction.class),
			appContext.getAction (UnprotectAction.class)
		};
	}

	@Override
	protected void showPreview (Map row)
	{
		Object value;
		WANToSDHModel model = (WANToSDHModel)previewModel;
		if (row != null)
		{
			model.setWAN((value = row.get ("A")) != null ? value.toString() : null);
			model.setSDH((value = row.get ("B")) != null ? value.toString() : null);
			model.setP((value = row.get ("Protection")) != null ? value.toString() : null);
			String str = scrollBar.getSelectedName();
			// A Direction enum value of 1 gives directional 0 and any other value gives 1; without
			// an enum, a layer name starting with Up or Down gives 0.
			if ((value = row.get ("Direction")) instanceof AxxEnum)
			{
				int v = ((AxxEnum)value).value();
				if (v == 1)
					model.setDirectional (0);
				else
					model.setDirectional (1);
			}
			else
			{
				if (str.startsWith ("Up") || str.startsWith ("Down"))
					model.setDirectional (0);
				else
					model.setDirectional (1);
			}
			// ProtectedTp values 2 and 3 pass through and any other enum value gives 1; a missing
			// or non-enum value gives 0.
			if ((value = row.get ("ProtectedTp")) instanceof AxxEnum)
			{
				int v = ((AxxEnum)value).value();
				if (v == 2)
					model.setProtected (2);
				else if (v == 3)
					model.setProtected (3);
				else
					model.setProtected (1);
			}
			else
				model.setProtected (0);

			// For example, a name starting with Up gives 0, while one starting with Down gives 2.
			if (str.startsWith ("Up"))
				model.setWANDirection (0);
			else
				model.setWANDirection (2);
			model.setLayerRate (str);
			freeList.setModel (model);
		}
		else
			freeList.setModel ((AbstractPreviewModel)null);
	}

	@Override
    protected boolean isColumnEditable (AxxTableModel model, int row,
		String col, boolean enabled)
	{
		// B and InternalTp are editable only on rows with no user data, which are the rows delete
		// treats as unsaved.
		if ((col.equals ("B") || col.equals ("InternalTp")) &&
			((WANTableModel)model).getUserData (row) == null)
			return true;
		else
			return super.isColumnEditable (model, row, col, enabled);
	}

	@Override
    protected int getComboType()
	{
		return 50000;
	}

	@Override
    protected void setProtectionAffectedColumns (int rowIndex, Map row, AxxTableModel model)
	{
		AxxEnum enumeration = (AxxEnum)row.get ("ProtectedTp");
		// A value of 1 is replaced by a clone set to 2, so the enum object held in the row is left
		// unchanged.
		if (enumeration != null && enumeration.value() == 1)
		{
			AxxEnum newEnum = (AxxEnum)enumeration.clone();
			newEnum.setValue (2);
			model.setValueAt (newEnum, "ProtectedTp", rowIndex);
		}
	}

}
