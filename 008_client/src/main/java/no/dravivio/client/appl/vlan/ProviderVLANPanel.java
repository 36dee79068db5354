/*
 * Shows the provider VLAN table of the bridge behind a selected element as an editable table, and
 * saves the user's edits back to it. open first enables or disables the edit actions according to
 * write access. Unless a buffered open is for the element already loaded, it then stores the
 * current column settings, clears the model and resolves the bridge's "ProviderVlan" table
 * reference. From that table it loads the constraints and every child row into the model while
 * updating the status progress. The element kept in ne is shared with commit, which saves the
 * model only after a load, and clear resets it so the next buffered open reloads.
 */
package no.dravivio.client.appl.vlan;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.vlan.cmd.PropertiesAction;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.AxxMOIDTableModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.ContentTable;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.cmd.CommitAction;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.PasteAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>ProviderVLANPanel</code> represents a page for the provider vlan.
 */
public class ProviderVLANPanel extends ContentTable implements IEditOperations,
		VlanTranslationConstants {

	private static final long serialVersionUID = 3365905131454679083L;

	private static final String NAME = "Provider VLAN";

	private static final String TITLE = "$Vlan.Provider VLAN";

	private AxxMOIDTableModel model = new AxxMOIDTableModel();

	/**
	 * Passed to getAttributes for each row loaded in open.
	 */
	private Filter filter = new Filter(1, new String[] { "Id" });

	private MgtUtil mgtUtil = MgtUtil.getInstance();

	private MOID ne = null;

	/**
	 * Creates a new <code>ProviderVLANPanel</code>.
	 */
	public ProviderVLANPanel() {
		super(NAME, TITLE, ResourceService.getInstance().getImage("large/QinQ.gif"));
		table.setModel(model);
		table.installDefaultCells();
	}

	/**
	 * Forgetting the element makes commit do nothing and forces a reload on the next open,
	 * buffered or not.
	 */
	public void clear() {
		ne = null;
	}

	public void add() {
	}

	public void open(Object id, boolean buffered) {
		if (id != null) {
			// Refresh is enabled for any loaded element. Commit and paste are enabled by the "write_access"
			// feature. Without that feature, edit actions are disabled only when hasWriteAccess
			// also fails; otherwise they keep their current state.
			appContext.setActionEnabled( new Class[] { RefreshAction.class }, true );
			// test write access
			if (MgtUtil.getInstance().getMgtService().getFeature((MOID) id, "write_access")
					.isEnabled()) {
				appContext.setActionEnabled( new Class[] { CommitAction.class }, true );
				appContext.setActionEnabled( new Class[] { PasteAction.class }, true );
			} else {
				// check access on device node
				if (!hasWriteAccess(id)) {
					appContext.setActionEnabled( new Class[] { CommitAction.class },
							false );
					appContext.setActionEnabled( new Class[] { AddAction.class }, false );
					appContext.setActionEnabled( new Class[] { DeleteAction.class },
							false );
					appContext.setActionEnabled( new Class[] { PropertiesAction.class },
							false );
					appContext.setActionEnabled( new Class[] { PasteAction.class },
							false );
				}
			}
		} else {
			// nothing is loaded
			appContext.setActionEnabled(
					new Class[] { CommitAction.class, AddAction.class, RefreshAction.class },
					false );
		}
		Exception failure = null;
		// The table reloads on any unbuffered open, or on a buffered open for a different element;
		// the check compares references, so an equal but distinct MOID also counts as different.
		if (id != null && (!buffered || (buffered && id != ne))) {
			ne = (MOID) id;
			DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
			MOID[] rows;
			int soFar = 0;
			// save table settings
			TableManager.getInstance().storeTableSettings(this.getClass().getName(), table,
					true);
			// load data
			app.setStatusText(TranslationManager.getInstance().getFormattedString(
					"$Vlan.LOADING_TITLE_DATA", new Object[] { TITLE } ), 1);
			table.setViewText("$PLEASE_WAIT_WHILE_LOADING_DATA");
			// Add monitoring is off during the bulk load and is turned back on below, even when
			// the load fails.
			model.setMonitorAdd(false);
			// Rows of the element shown before are dropped first, so a failed load leaves only the
			// rows added before the error.
			model.removeAll();
			app.setStatusProgress(0);
			try {
				MOID moid = BSLookup.getBridge((MOID) id).getId();
				TableRef ref = (TableRef) mgtUtil.getAttribute(moid, "ProviderVlan");
				MOID tmoid = ref.getMoid();
				final Map constraints = mgtUtil.getConstraints(tmoid);
				// Column settings are read on the Swing event thread from the constraint names,
				// with Id removed, so Id is not among the columns passed on; constraints is final
				// so the runnable can capture it.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						// names of columns to show, all names except Id
						ArrayList list = ConvUtil.toArrayList( constraints );
						list.remove( "Id" );
						TableManager.getInstance().readTableSettings(
								ProviderVLANPanel.this.getClass().getName(),
								list, table, true );
					}
				});
				table.setConstraints(constraints);
				model.setConstraints(constraints);
				rows = mgtUtil.getChildren(tmoid);
				for (int i = 0; i < rows.length; i++) {
					model.add(mgtUtil.getAttributes(rows[i], this.filter), rows[i]);
					soFar++;
					// With 3 rows the progress goes 33, 66, 100. With no rows the loop never runs,
					// so nothing is divided by zero.
					app.setStatusProgress((int) (soFar / (double) rows.length * 100));
				}
				// Reached only when every row loaded.
				model.setParentMOID(tmoid);
			} catch (Exception e) {
				// loading errors are reported in the status bar
				e.printStackTrace();
				failure = e;
			}
			// The bar is set to 100 and the view text cleared whether or not the load succeeded.
			app.setStatusProgress(100);
			model.setMonitorAdd(true);
			table.setViewText(null);
			if (failure == null) {
				app.setStatusText("$DONE", 2);
			}
		}
		// Runs on every open, including buffered opens that skip the reload. A loading error is
		// shown after it, so the row count does not replace it.
		showInfo();
		if (failure != null) {
			DesktopWindow.getDesktopWindow(getComponent()).setStatusText(failure.toString());
		}
	}

	public void commit() {
		if (ne != null) {
			DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
			app.setStatusText(TranslationManager.getInstance().getFormattedString(
					"$Vlan.SAVING_ITEMS", new Object[] { TITLE } ) );
			// Stops any cell edit in progress so the typed value reaches the model before it is
			// saved.
			table.editingStopped(null);
			model.save(app);
		}
	}

	public String getPluginId() {
		return NAME;
	}

	public boolean isEdited() {
		return model.hasAddedRows() || model.hasDeletedRows() || model.hasEditedRows();
	}

	public void redo() {
	}

	public void undo() {
	}

	/**
	 * The export tag is the plugin id with spaces replaced, "Provider_VLAN"; null is returned when
	 * the table's model is not an AxxTableModel.
	 */
	public Element getDOM(Document document) {
		TableModel model = table.getModel();
		if (model instanceof AxxTableModel) {
			return ((AxxTableModel) model).getDOM(document, getPluginId().replace(' ', '_'));
		}
		return null;
	}

	public XmlTagHandler getXmlHandler() {
		TableModel model = table.getModel();
		if (model instanceof AxxTableModel) {
			return ((AxxTableModel) model).getXmlHandler(getPluginId().replace(' ', '_'));
		}
		return null;
	}

	/**
	 * The window found for this component is cast to ContentWindow without a check.
	 */
	public void iconSelected() {
		DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
		((ContentWindow) app).getContentPanel().setTitleVisible(true);
	}

	public String[] getFeatures() {
		return new String[] { "providervlan" };
	}
}
