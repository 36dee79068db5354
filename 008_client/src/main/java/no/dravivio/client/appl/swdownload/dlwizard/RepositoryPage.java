/*
 * Wizard page that lists the repository files available for the chosen download module and lets
 * the user pick one. When the page becomes visible, it reads the bean and module from the wizard
 * environment and queues getRepOp on the wizard's AppThread. getRepOp clears the table, fetches
 * the entries and checks the file transfer service to set the info label and the add button, then
 * fills the table with file entries only. Selecting a row enables Next. Leaving the page saves the
 * table settings and puts the chosen entry and its name into the environment. The add button can
 * open a DeploymentWizard whose success callback queues getRepOp again to refresh the list.
 */
package no.dravivio.client.appl.swdownload.dlwizard;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.client.appl.swdownload.wizard.DeploymentWizard;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.client.util.Filter;
import no.dravivio.common.ICallback;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.im.IMLookup;

/**
 * Wizard page for selection of Software entry from repository.
 */
public class RepositoryPage extends WizardPage {
	private static final long serialVersionUID = 1272054815818370064L;

	private JPanel panel = new JPanel(new GridBagLayout());
	/**
	 * The model's rows are the SoftwareEntry objects added in getRepOp, which is what allows the
	 * cast back to SoftwareEntry in pageWillBecomeInvisible.
	 */
	private AxxTableModel model = new AxxTableModel();
	private AxxTable table = new AxxTable(model);
	private AxxScrollPane scrollPane = new AxxScrollPane(table);

	/**
	 * module and swdl are null until pageWillBecomeVisible sets them from the environment;
	 * addFilePressed and getRepOp both dereference them.
	 */
	private DownloadModuleId module;
	private SWDownloadMBean swdl;
	private JLabel infoLabel = new JLabel();
	private JButton pkgInsButton;
	
	/**
	 * Constructor.
	 */
	public RepositoryPage() {
		super("Select from repository",
			"Select the file you want to download to the network element");
		init();
		add(panel);
	}

	/**
	 * Passed to the DeploymentWizard as its success callback, so that adding a file re-lists the
	 * repository on the same AppThread used for the first listing.
	 */
	ICallback refreshCallback = new ICallback() {

		public void call(Object data) {
			AppThread thread = (AppThread)getEnv("thread");
			thread.addOp(getRepOp);			
		}
	};
		
	/**
	 * {@inheritDoc}
	 */
	public void init() {
		// Called from the constructor, before the panel is added to the page.
		panel.setLayout(new GridBagLayout());
		table.installDefaultCells();
		scrollPane.setPreferredSize(new Dimension(500, 190));
		panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		pkgInsButton = new JButton("Add file to repository");
		pkgInsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFilePressed();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(pkgInsButton);
		buttonPanel.add(new AxxSpace(30, 0));
		buttonPanel.add(infoLabel);

		panel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		((AxxTableColumnModel)table.getColumnModel()).setFilter(new Filter(0, new String[] {
			"Name",
			"Version",
			"Date",
			"Location" }));

		// Settings are read under the key "RepositoryTable", the same key pageWillBecomeInvisible
		// uses to store them.
		TableManager.getInstance().readTableSettings("RepositoryTable", null, table, true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setEditable(false);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Next is only ever enabled here; clearing the selection does not disable it, but
				// each getRepOp run does.
				if(table.getSelectedRow() > -1){
					getWizard().getNextButton().setEnabled(true);
				}
			}
		});
	}

	private void addFilePressed() {		
		Object o = IMLookup.createProxy(swdl.getFileTransferService(module.getNe()));
		FileTransferService fts = (FileTransferService)o;

		if(fts == null){
			getWizard().showErrorDialog(
				"Server returned no File Transfer service!\n"
				+ "Unable to add software to repository.");
		} else {
			// Only an embedded file transfer implementation gets the deployment wizard; an
			// external one produces only a warning.
			if(fts.getIsEmbeddedImplementation()){
				DeploymentWizard wizard = new DeploymentWizard();
				// DISPOSE_ON_CLOSE closes just the child wizard, leaving the application running.
				wizard.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				wizard.initUI();
				wizard.initConfig();
				wizard.setSuccessCallback(refreshCallback);
				wizard.setVisible(true);
			} else {
				getWizard().showWarningDialog(
					"The File Transfer service used for this NE is external.\n"
					+ "You need to manually copy the files to the external server\n"
					+ "or change the settings to use the internal server.");
			}
		}
	}

	AppOperation getRepOp = new AppOperation() {

		public Object execute() {
			FileTransferService fts;
			boolean failed = false;
				
			// The add button and Next start disabled for each refresh; the button is re-enabled
			// only when the service check below finds an internal server.
			pkgInsButton.setEnabled(false);
			infoLabel.setText("");
			getWizard().setCursor(Cursor.WAIT_CURSOR);
			model.removeAll();
			getWizard().getNextButton().setEnabled(false);
			table.setViewText("Getting repository entries...");

			List list = null;
			try {
				// If this call throws, list stays null, so no rows are added and the failure text
				// remains in the view.
				list = swdl.getSoftwareEntries(module, 1);
			} catch (Throwable ex) {
				log.error("Getting Software List failed!", ex);
				table.setViewText("Failed getting repository entries!");
			}

			fts = null;

			try {				
				// A lookup failure is only logged; fts stays null and the info label reports that
				// no service is available.
				Object o = IMLookup.createProxy(swdl.getFileTransferService(module.getNe()));
				fts = (FileTransferService)o;
			} catch (Exception ex) {
				log.error("Getting FileTransferService failed!", ex);
			}

			if (fts == null) {
				infoLabel.setText("No File Transfer Service is available!");
			} else if (!fts.isImplementationRunning()) {
				String implInfo = fts.getImplementationInfo();
				// When the service is not running, implementation info that is non-null and lacks
				// "Trivial File Transfer" counts as a communication error and suppresses the
				// listing. Null info, or info naming that protocol, is treated as the internal
				// server.
				if((implInfo != null) && (implInfo.indexOf("Trivial File Transfer") == -1)) {
					String msg = "Listing failed due to server communication error. Check the SSH Server settings.";
					table.setViewText(msg);
					infoLabel.setText("Server communication error!");
					failed = true;
				} else {
					infoLabel.setText("Listing entries from internal server.");
					pkgInsButton.setEnabled(true);
				}
			} else if (fts.getIsEmbeddedImplementation()) {
				infoLabel.setText("Listing entries from internal server.");
				pkgInsButton.setEnabled(true);
			} else {
				infoLabel.setText("Listing entries from external server.");
			}
			// Rows are shown only when the entries were fetched and the service check did not flag
			// a failure.
			if (list != null && !failed) {
				Iterator i = list.iterator();
				while(i.hasNext()) {
					SoftwareEntry swMod = (SoftwareEntry)i.next();
					if(swMod.isFile() == true) {
						model.add(swMod);
					}
				}
				// If the model reports no columns, the placeholder text is set; otherwise
				// setViewText(null) removes the "Getting repository entries..." text so the rows
				// show.
				if (model.getColumnCount() == 0) {
					table.setViewText("No software available");
				} else {
					table.setViewText(null);
				}
			}
			// Restores the default cursor after the wait cursor set at the start.
			getWizard().setCursor(null);
			return SUCCESS;
		}
	};
	
	/**
	 * {@inheritDoc}
	 */
	protected void pageWillBecomeVisible(int step) {
		super.pageWillBecomeVisible(step);
	
		// Coming back from step 2 calls cancelInit on the owning wizard; the cast requires this
		// page to belong to a DownloadWizard.
		if(getWizard().getPreviousStep() == 2) {
			((DownloadWizard)getWizard()).cancelInit();
		}

		// The environment must hold "SWDownloadMBean", "DownloadModuleId" and "thread" before this
		// page is shown.
		swdl = (SWDownloadMBean)getEnv("SWDownloadMBean");
		module = (DownloadModuleId)getEnv("DownloadModuleId");
		AppThread thread = (AppThread)getEnv("thread");
		thread.addOp(getRepOp);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void pageWillBecomeInvisible(int step) {
		super.pageWillBecomeInvisible(step);

		TableManager.getInstance().storeTableSettings("RepositoryTable", table, true);

		SoftwareEntry entry = null;
		// A row of -1 means nothing is selected, so entry stays null and "Name" is not set.
		int row = table.getSelectedRow();
		if (row != -1) {
			Map map = model.getRow(row);
			entry = (SoftwareEntry)map;
			setEnv("Name", entry.getName());
		}
		// Stored even when null, so later pages can tell that no entry was chosen.
		setEnv("SoftwareEntry", entry);
	}
}
