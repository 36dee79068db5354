/*
 * Installs a package or equipment configuration file into the management system. The user picks a
 * file on the file selection page and confirms on the summary page. Finish then queues one
 * Operation on a private OpThread. That Operation stores files ending in .cdb under "CFG" and all
 * others under "NR". In craft mode it copies the file into the local product storage directory;
 * otherwise it reads the whole file into memory and writes it as a binary resource to the "swdl"
 * datasource. initUI starts the worker thread, so it must run before finish; cleanUp releases the
 * thread.
 */
package no.dravivio.client.appl.swdownload.wizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import no.dravivio.client.appl.swdownload.deploy.BundleInfoPage;
import no.dravivio.client.appl.swdownload.deploy.DCSummaryPage;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.wizard.ProgressPage;
import no.dravivio.client.gui.wizard.Wizard;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.FileUtil;
import no.dravivio.common.Globals;
import no.dravivio.common.ICallback;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.Storage;
import no.dravivio.common.resource.ResourceService;

/**
 * Déployement wizard.
 */
public class DeploymentWizard extends Wizard {
	public static final String TITLE = "Package Installer";
	
	private FileSelectionPage fileSelectionPage  = new FileSelectionPage();
	private BundleInfoPage    bundleInfoPage     = new BundleInfoPage();
    private DCSummaryPage     summaryPage        = new DCSummaryPage("Summary", "A %FileType% will be installed into the management system", "The '%Name%' %FileType% will now be installed. This might take some time depending on the size of the file.\n\nPress Finish to start installation.", this);
    private ProgressPage      progressPage       = new ProgressPage("Progress", "Package install");

	/**
	 * Runs the install Operation away from the caller of finish. It is started only in initUI, so
	 * a finish without a prior initUI queues onto a thread that was never started.
	 */
	private OpThread          thread             = new OpThread(TITLE, 1);
	/**
	 * Optional hook: null means nobody is told. When set, it is called with null, on the worker
	 * thread, only after the file was copied or stored without an exception.
	 */
	private ICallback		  successCallback;
	
	public DeploymentWizard(String title, DesktopWindow parent, boolean modal) {
		super(title, parent, modal);
		setConfigMode(1, 1);
	}

	public DeploymentWizard() {
		// No parent window and modal, titled with TITLE.
		this(TITLE, null, true);
	}
	
	/**
	 * Initialize user interface.
	 */
	public void initUI() {
        super.initUI();
        setWelcomeText("Welcome to the " + TITLE, "This wizard will help you install software into the " +
				       "management system.\n\n" +
				       "You will select a package you have received or downloaded from \n" +
				       "the suppliers site and add this to the central software \n" +
				       "repository. New software for the equipment will then be available \n" +
				       "from the Software Download application.\n\n" +
				       "You can also add equipment configuration files (*.CDB) with this wizard.\n\n" +
				       "Click Next to continue.");
        setImage(ResourceService.getInstance().getImage("wizard/Deploy.gif"));
        setCaptionIcon(ResourceService.getInstance().getImage("CaptionIcon.gif"));
        // Only the file selection and summary pages take part in navigation; the progress page is
        // attached separately below and filled in by finish.
        setPages(new WizardPage[] {
            fileSelectionPage,
            summaryPage
        });
        setProgressPage(progressPage);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		thread.start();
    }

	/**
	 * Execute the wizard.
	 */
    protected void finish() {
        super.finish();

		// The two entries match the two tickNext(1) calls made on either path: one at 40% before
		// the copy or store, one at 90% after it.
		progressPage.setList(new String[] { "Initializing", "Installing package" });
		// Cancel stays disabled while the Operation runs and is re-enabled at its end whether it
		// failed or not.
		getCancelButton().setEnabled(false);

		Operation op = new Operation() {
			public Object execute() {
				String err = null;
		        Exception ex = null;

				try {
					progressPage.setProgress(10);
					// The same id selects the datasource and is passed again as the storage id of
					// the resource.
					String storageId = "swdl";
					String fullFilename = fileSelectionPage.getFileName();
					File f = new File(fullFilename);
					String subDir;
					
					// The check ignores case, so "SETUP.CDB" goes to CFG while "pkg.zip" goes to
					// NR.
					if (f.getName().toLowerCase().endsWith(".cdb")) {
						subDir = "CFG";
					} else {
						subDir = "NR";
					}
					
					if (MgtUtil.isCraft()) {
						File prodRoot = Globals.getProductStorageDir(subDir);
						File target = new File(prodRoot, f.getName());
						progressPage.setProgress(40);
						progressPage.tickNext(1);
						FileUtil.copyFile(f, target, true);
					} else {
						// Resource key uses a forward slash whatever the platform, e.g.
						// "NR/pkg.zip".
						String path = subDir + "/" + f.getName();
						// Read file into buffer
						byte[] data = new byte[(int)f.length()];
						FileInputStream fis = new FileInputStream(f);
						int read = 0;
						int ofs = 0;
						try {
							// read may return fewer bytes than asked; the loop keeps going from
							// ofs until the buffer is full or the stream ends. A 1000-byte file
							// read as 600 then 400 ends with ofs = 1000.
							while (ofs < data.length && (read = fis.read(data, ofs, data.length - ofs)) > 0) {
								ofs += read;
							}
							// A file that shrank after its length was taken leaves the buffer
							// short; this ends as "Initialisation failed!" through the IOException
							// handler.
							if (ofs < data.length) {
								throw new IOException("Could not read the whole file " + f.getName());
							}
						} finally {
							// Closed on both normal and failed reads, before any datasource
							// access.
							fis.close();
						}
					
						progressPage.setProgress(40);
						progressPage.tickNext(1);
						Datasource ds = Storage.getInstance().getDatasource(storageId);
						ds.setBinaryResource(storageId, path, data);
					}
					
					progressPage.setProgress(90);
					progressPage.tickNext(1);
					if (successCallback != null) {
						// Notify callback
						successCallback.call(null);
					}
			    } catch (FileNotFoundException e) {
					err = "Initialisation failed!";
					ex = e;
				} catch (IOException e) {
					err = "Initialisation failed!";
					ex = e;
				} catch (InitializeException e) {
					err = "Transfer failed!";
					ex = e;
				} catch (Exception e) {
					err = "Installation failed!";
					ex = e;
			    }
				
				// Reached after success and after every caught failure, because each catch only
				// records err and ex.
				getCancelButton().setEnabled(true);
				progressPage.setProgress(100);
				// A non-null err marks failure: it is logged with its exception, shown to the
				// user, and the Operation returns ERROR instead of SUCCESS.
				if (err != null) {
		            log.error(err, ex);
					showErrorDialog(err);
					return ERROR;
                } else {
		            return SUCCESS;
                }
            }
        };
		// finish returns at once; the result arrives later through the progress page, the dialog
		// or the success callback.
		thread.addOp(op);
    }

	/**
	 * Release all resources used.
	 */
    public void cleanUp() {
		super.cleanUp();
		thread.cleanUp();
    }
	
	public void setConfig(Env env) {
		super.setConfig(env);
		// Keeps a second copy under "Config" so getConfig can merge it back and getContext can
		// expose it.
		setEnv("Config", env);
	}
	
	/**
	 * Copy the stored config into the returned Env.
	 */
	public Env getConfig() {
		// Starts from the superclass configuration, or an empty Env when there is none, then
		// copies in the Env saved by setConfig.
		Env env = super.getConfig();
		if (env == null) {
			env = new Env();
		}
		Env cfg = (Env)getEnv("Config");
		env.copy(cfg);
		return env;
	}
	
	/**
	 * Wizard contexts for wiring.
	 */
    public String getContext(String id) { 
		// A value stored with setEnv wins over the superclass context and is returned as its
		// toString form; only unknown ids fall through to super.
		Object data = getEnv(id);
		if (data != null) {
			return data.toString(); 
		}
		return super.getContext(id);
	}

	public void setSuccessCallback(ICallback successCallback) {
		this.successCallback = successCallback;
	}
}
