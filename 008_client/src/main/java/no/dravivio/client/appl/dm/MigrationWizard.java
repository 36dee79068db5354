/*
 * Runs a database maintenance wizard in which the user picks an action on the selection page and
 * finish carries it out through the migration manager. Upgrade, export, import and the two
 * database migrations are queued on a background operation thread. Each of these reports progress
 * to the progress page, ends with a success or error message, and re-enables Cancel. The version
 * and URL actions run at once on the calling thread and close the wizard. Most pages are created
 * on first use by their getters, and finish reads them through the fields those getters fill, so
 * the getter for the chosen action's page must have run before finish.
 */
package no.dravivio.client.appl.dm;

import java.io.IOException;
import java.util.Properties;

import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.bs.dm.MigrationManagerImpl;
import no.dravivio.bs.dm.UpgradeInfo;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.wizard.Wizard;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;

/**
 * A wizard used for manipulating the database schema
 *
 */
public class MigrationWizard extends Wizard 
{
	/**
	 * Upgrade
	 */
	public static final int ACTION_UPGRADE = 0;
	
	/**
	 * Export Database
	 */
	public static final int ACTION_EXPORT_DB = 1;
	
	/**
	 * Import Database
	 */
	public static final int ACTION_IMPORT_DB = 2;
	
	/**
	 * Migrate to MySQL
	 */
	public static final int ACTION_MIGRATE_MYSQL = 3;
	
	/**
	 * Migrate to Oracle
	 */
	public static final int ACTION_MIGRATE_ORACLE = 4;
	
	/**
	 * Show version info.
	 */
	public static final int ACTION_VERSION = 5;
	
	/**
	 * Set URL
	 */
	public static final int ACTION_URL_SETTING = 6;
	
	/**
	 * title
	 */
	public static final String TITLE = "Data Migration Wizard";
    
	/**
	 * log
	 */
	public static Logger log = Logger.getLogger();
	
	private SelectionPage selectionPage = null;
	/**
	 * Created eagerly because initUI installs it as the progress page and finish sets its step
	 * count on it.
	 */
	private ProgressPage progPage = new ProgressPage();
	private SummaryPage summaryPage = null;
	private ProductPage productPage = null;
	private ExportPage exportPage = null;
	private ImportPage importPage = null;
	private MySqlPage mySqlPage = null;
	private OraclePage oraclePage = null;
	private VersionPage versionPage = null;
	private URLPage urlPage = null;
	
	/**
	 * Started once in the constructor; each operation added in finish runs on it, away from the
	 * calling thread.
	 */
	private OpThread opThread = new OpThread("DataMigrationWizard", 1);
	private MigrationManager manager = null;

    /**
     * Creates a new instance of MigrationWizard.
     * 
     * @param title The title
     * @param parent the parent DesktopWindow
     * @param modal whether the wizard is modal or not
     */
	public MigrationWizard(String title, DesktopWindow parent, boolean modal) {
		
		super(title, parent, modal);
		
		// Created before the pages below because the summary, selection and product pages are each
		// constructed with it.
		manager = new MigrationManagerImpl();
		
		opThread.start();
		
		summaryPage = new SummaryPage(manager);
		selectionPage = new SelectionPage(manager);
		productPage = new ProductPage(manager);
		
	}
	
	/**
	 * Initialise the UI.
	 */
	public void initUI() {
		
		super.initUI();
		
		setWelcomeText("Welcome to the Data Migration Wizard", "This wizard will help you to manage your TMN configuration on your server.\n\nNo changes will be performed until you press Finish and\nyou can abort the wizard at any given time by\npressing the Cancel button.\n\nClick Next to continue.");
		
		setImage(ResourceService.getInstance().getImage("wizard/Install.gif"));
		setCaptionIcon(ResourceService.getInstance().getImage("CaptionIcon.gif"));
		
		// pages
		WizardPage pages[] = new WizardPage[3];
		// Only these three pages form the fixed page list; the pages returned by the other getters
		// are not part of this array.
		pages[0] = selectionPage;
		pages[1] = productPage;
		pages[2] = summaryPage;
		setPages(pages);
		setProgressPage(progPage);
	}
	
	/**
	 * Called when the finish button is pressed.
	 */
	protected void finish() {
		
		// Cancel is disabled while the action runs; each background operation turns it back on
		// when it ends, whether it succeeded or failed.
		super.finish();
		
		setTitle(TITLE);
		
		// disable cancel
		getCancelButton().setEnabled(false);
		
		// This test stands apart from the else-if chain below, so an upgrade choice is also tested
		// against that chain, where no branch matches it.
		if (selectionPage.getSelection() == ACTION_UPGRADE) {
			
			// add working item
			opThread.addOp(new Operation() {
				public Object execute() {
					try {
                        
						// For upgrade the step count is set on the worker thread, while the other
						// queued actions set it before queueing.
						progPage.setExecutionSteps(25);
						
						// Taken from the summary page, which may return null if no info was set.
						UpgradeInfo info = getUpgradeInfo();
						manager.upgrade(info, (IStatusFeedback)getProgressPage());
                        
                        showSuccessMessage();
						
					} catch (Throwable t) {
                        // Any Throwable, errors included, ends up as a message on the progress
                        // page instead of escaping the worker thread.
                        showErrorMessage(t);
					}
					
                    // enable cancel
					getCancelButton().setEnabled(true);
					return null;
				}
			});
		}
		
		// start export
		if (selectionPage.getSelection() == ACTION_EXPORT_DB) {
			
			progPage.setExecutionSteps(4);
			
			// add working item
			opThread.addOp(new Operation() {
				public Object execute() {
					try {
                        
						IStatusFeedback fb = (IStatusFeedback)getProgressPage();
						// The directory is read when the operation runs, not when it is queued,
						// from the page that getExportPage created.
						manager.exportDB(exportPage.getDirectory(), fb);
						
						showSuccessMessage();
						
					} catch (Throwable t) {
						showErrorMessage(t);
					}
					
					getCancelButton().setEnabled(true);
					return null;
				}
			});
			
		} else if (selectionPage.getSelection() == ACTION_IMPORT_DB) {
			
			progPage.setExecutionSteps(2);
			
			// add working item
			opThread.addOp(new Operation() {
				public Object execute() {
					try {
                        
						IStatusFeedback fb = (IStatusFeedback)getProgressPage();
						// The import directory is likewise read when the operation runs, from the
						// page made by getImportPage.
						manager.importDB(importPage.getDirectory(), fb);
						
						showSuccessMessage();
						
					} catch (Throwable t) {
						showErrorMessage(t);
					}
					
					getCancelButton().setEnabled(true);
					return null;
				}
			});
			
		} else if (selectionPage.getSelection() == ACTION_MIGRATE_MYSQL) {
			
			// Do conversion
			progPage.setExecutionSteps(15);
			opThread.addOp(new Operation() {
				public Object execute() {
					try {
						IStatusFeedback fb = (IStatusFeedback)getProgressPage();
						// Without a connection an IOException is thrown, so this case reaches the
						// user through the same error path as a failed migration.
						if (!mySqlPage.hasConnection()) {
							throw new IOException("Connection to the database could not be established");
						}
						Properties p = mySqlPage.getParameterizedProperties();
						manager.executeDatabaseMigration(p, fb);
						showSuccessMessage();
					} catch (Throwable t) {
						showErrorMessage(t);
					}
					getCancelButton().setEnabled(true);
					return null;
				}
			});
			
		} else if (selectionPage.getSelection() == ACTION_VERSION) {
            
			// Showing the version needs no background work, so the wizard is cleaned up and closed
			// straight away.
			cleanUp();
			dispose();
			getCancelButton().setEnabled(true);
			
		} else if (selectionPage.getSelection() == ACTION_URL_SETTING) {
            
			// Applied on the calling thread. On success the wizard closes; on failure the error
			// goes to the progress page and Cancel is enabled again so the user can leave.
			Properties rdbmsProps = urlPage.getParameterizedProperties();
			
			try {
				manager.setCurrentDatabaseProperties(rdbmsProps);
                
                cleanUp();
                dispose();
                
			} catch (Exception e) {

				showErrorMessage(e);
				getCancelButton().setEnabled(true);
			}
            
		} else if (selectionPage.getSelection() == ACTION_MIGRATE_ORACLE) {
			
			// Do conversion
			progPage.setExecutionSteps(15);
			opThread.addOp(new Operation() {
				public Object execute() {
					try {
						IStatusFeedback fb = (IStatusFeedback)getProgressPage();
						// Same connection check as the MySQL branch, using the Oracle page's
						// connection.
						if (!oraclePage.hasConnection()) {
							throw new IOException("Connection to the database could not be established");
						}
						Properties p = oraclePage.getParameterizedProperties();
						manager.executeDatabaseMigration(p, fb);
						showSuccessMessage();
					} catch (Throwable t) {
						showErrorMessage(t);
					}
					getCancelButton().setEnabled(true);
					return null;
				}
			});
			
		}
	}
	
	/**
	 * Cleans up
	 */
	public void cleanUp() {
		super.cleanUp();
	}
	
	/**
	 * Present an error message.
	 */
	private void showErrorMessage(Throwable t) {
		ProgressPage progressPage = (ProgressPage)getProgressPage();
		// An IllegalStateException keeps its own message plus a hint to shut down the server, and
		// any other failure gets a generic text. In both cases the Throwable is attached to the
		// page for the error report.
		if (t instanceof IllegalStateException) {
			progressPage.showFinalMessage(t.getMessage() + ".\nShut down the TMN server in order to perform this operation.");
		} else {
			progressPage.showFinalMessage("The Data Migration Wizard did NOT complete successfully. Press the More Information button to see the error report.");
		}
		progressPage.setError(t);
	}
	
	/**
	 * Present a success message.
	 */
	private void showSuccessMessage() {
		
		ProgressPage progressPage = (ProgressPage)getProgressPage();
		progressPage.showFinalMessage("Congratulations!\nYou have successfully completed the Data Migration Wizard.\nModifications are documented in server log.\nTo close this wizard, press Close.");
	}
	
	/* (non-Javadoc)
	 * @see no.dravivio.client.gui.wizard.Wizard#cancel()
	 */
	protected void cancel() 
	{
		super.cancel();
	}
	
	/**
	 * Sets upgrade info relevant for the upgrade process
	 * @param info
	 */
	public void setUpgradeInfo(UpgradeInfo info) {
		// Upgrade info lives on the summary page, which the constructor creates, so this works
		// before initUI.
		summaryPage.setUpgradeInfo(info);
	}
	
	/**
	 * Gets upgrade info relevant for the upgrade process
	 * @return UpgradeInfo, null if not set
	 */
	public UpgradeInfo getUpgradeInfo() {
		return summaryPage.getUpgradeInfo();
	}

	public SelectionPage getSelectionPage() {
		return selectionPage;
	}

	public SummaryPage getSummaryPage() {
		if (summaryPage == null) {
            summaryPage = new SummaryPage(manager);
        }
		return summaryPage;
	}

	public ProductPage getProductPage() {
		return productPage;
	}

	public ExportPage getExportPage() {
		// Created on first call and then reused, so a directory chosen earlier survives later
		// calls.
		if (exportPage == null) {
            exportPage = new ExportPage();
        }
		return exportPage;
	}

	public ImportPage getImportPage() {
		if (importPage == null) {
            importPage = new ImportPage();
        }
		return importPage;
	}

	public MySqlPage getMySqlPage() {
		if (mySqlPage == null) {
            mySqlPage = new MySqlPage();
        }
		return mySqlPage;
	}

	public OraclePage getOraclePage() {
		if (oraclePage == null) {
            oraclePage = new OraclePage();
        }
		return oraclePage;
	}

	public VersionPage getVersionPage() {
		if (versionPage == null) {
			versionPage = new VersionPage();
		}
		return versionPage;
	}

	public WizardPage getUrlSettingPage() {
		
		// get the latest settings
		Properties dbProp = manager.getCurrentDatabaseProperties();
		
		if (urlPage == null) {
			urlPage = new URLPage();
		}
		urlPage.setCurrentProperties(dbProp);
		return urlPage;
	}
}
