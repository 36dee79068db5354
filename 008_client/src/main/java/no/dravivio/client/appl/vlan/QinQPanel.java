/*
 * Shows the QinQ table of the bridge behind a selected element as an editable table, and saves the
 * user's edits back to it. open reloads unless a buffered open is for the element already loaded.
 * It stores the current column settings, empties the model, follows the bridge's "QinQ" table
 * reference and loads its constraints and child rows while updating the status progress. Unlike
 * the provider VLAN panel, open does not change which actions are enabled. ne links open, commit
 * and clear: commit saves only after a load, and clear forces the next open to reload.
 */
package no.dravivio.client.appl.vlan;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.AxxMOIDTableModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.ContentTable;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.template.IEditOperations;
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
 * <code>QinQPanel</code> represents a page for the qinq.
 */
public class QinQPanel extends ContentTable implements IEditOperations, VlanTranslationConstants {

	private static final long serialVersionUID = 7042241250038548915L;

	private static final String TITLE = "QinQ";

	private AxxMOIDTableModel model = new AxxMOIDTableModel();
	
	private Filter filter = new Filter( 1, new String[] { "Id" } ); 
	private MgtUtil mgtUtil = MgtUtil.getInstance();

	private MOID ne = null;

	/**
	 * Creates a new <code>QinQPanel</code>.
	 */
	public QinQPanel() {
		super(TITLE, TITLE, ResourceService.getInstance().getImage(
				"large/QinQ.gif"));
		table.setModel(model);
		table.installDefaultCells();
		// The same Filter is given to the model here and passed to getAttributes for each row in
		// open.
		model.setFilter( filter );
	}

	public void clear() {
		ne = null;
	}

	public void add() {
		// nothing to do here
	}		

	public void open(Object id, boolean buffered) {
		Exception loadError = null;
		// The reload runs on any unbuffered open, or on a buffered open whose element is a
		// different reference from the one already loaded.
		if (id != null && (!buffered || (buffered && id != ne))) {
			ne = (MOID) id;
			DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
			MOID[] rows;
			int soFar = 0;
			// save table settings
			TableManager.getInstance().storeTableSettings( this.getClass().getName(), table, true );
			// load data
			app.setStatusText(TranslationManager.getInstance().getFormattedString(
					"$Vlan.LOADING_TITLE_DATA", new Object[] { TITLE }), 1);
			table.setViewText("$PLEASE_WAIT_WHILE_LOADING_DATA");
			model.setMonitorAdd(false);
			// Old rows are cleared before loading, so a failure leaves only the rows read before
			// it.
			model.removeAll();
			app.setStatusProgress(0);
			try {
				MOID moid = BSLookup.getBridge((MOID) id).getId();
				TableRef ref = (TableRef) mgtUtil.getAttribute(moid, "QinQ");
				MOID tmoid = ref.getMoid();
				final Map constraints = mgtUtil.getConstraints(tmoid);
		// Column settings are applied later on the Swing event thread, using every constraint name
		// except Id.
		SwingUtilities.invokeLater( new Runnable() {
			public void run()
			{
				// names of columns to show, all names except Id
				ArrayList list = ConvUtil.toArrayList( constraints );
				list.remove( "Id" );
				TableManager.getInstance().readTableSettings( QinQPanel.this.getClass().getName(), 
						list, table, true );
			}
		});
				table.setConstraints(constraints);
				model.setConstraints(constraints);
					rows = mgtUtil.getChildren(tmoid);
					for (int i = 0; i < rows.length; i++) {
					model.add(mgtUtil.getAttributes( rows[ i ],
						this.filter ), rows[ i ] );
						soFar++;
						// Progress is the percentage of rows loaded so far, for example 1 of 4
						// gives 25. An empty table skips the loop.
						app.setStatusProgress((int) (soFar / (double) rows.length * 100));
					}
					model.setParentMOID(tmoid);
			} catch (Exception e) {
				// loading errors are reported in the status text after showInfo below
				loadError = e;
			}
			app.setStatusProgress(100);
			model.setMonitorAdd(true);
			table.setViewText(null);
			if (loadError == null)
				app.setStatusText("$DONE", 2);
        }
        // showInfo runs on every open, including skipped reloads; a load error is then written
        // over it so it stays visible.
        showInfo();
        if (loadError != null) {
            DesktopWindow.getDesktopWindow(getComponent()).setStatusText(loadError.toString());
        }
	}

	public void commit() {
		if (ne != null) {
			DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
			app.setStatusText(TranslationManager.getInstance().getFormattedString(
					"$Vlan.SAVING_ITEMS", new Object[] { TITLE }));
			// Ends any cell edit in progress so its value is in the model when save runs.
			table.editingStopped(null);
			model.save(app);
		}
	}

	public String getPluginId()
	{
		return TITLE;
	}

	public boolean isEdited()
	{
		return model.hasAddedRows() ||
				model.hasDeletedRows() ||
				model.hasEditedRows();
	}
	
	public void redo()
	{
	}	

	public void undo()
	{
	}

	public Element getDOM( Document document )
	{
		TableModel model = table.getModel();
		if( model instanceof AxxTableModel )
		{
			// "QinQ" contains no spaces, so the tag equals the plugin id.
			return ((AxxTableModel)model).getDOM( document, getPluginId().replace( ' ', '_' ) );
		}
		return null;
	}

	public XmlTagHandler getXmlHandler()
	{
		TableModel model = table.getModel();
		if( model instanceof AxxTableModel )
		{
			return ((AxxTableModel)model).getXmlHandler( getPluginId().replace( ' ', '_' ) );
		}
		return null;
	}

	public void iconSelected()
	{
		DesktopWindow app = DesktopWindow.getDesktopWindow( getComponent() );
		((ContentWindow)app).getContentPanel().setTitleVisible( true );
	}

	public String[] getFeatures()
	{
		return new String[] { "qinq" };
	}
}
