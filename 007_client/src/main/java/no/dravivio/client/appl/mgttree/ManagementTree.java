/*
 * Hosts a management tree panel in a desktop window and wires it to a toolbar, a status bar, a
 * tree-selector combo and a domain listener. initUI must run before setConfig. initUI creates the
 * panel and calls init, which fills the combo and builds the toolbars while enableCombo still has
 * its default of true. setConfig then applies the Env settings, lays out the panel through jbInit,
 * loads the configured tree and removes the view bar again if the selector is disabled. Navigation
 * calls are passed on to the panel. cleanUp unregisters the domain listener that initUI
 * registered.
 */
package no.dravivio.client.appl.mgttree;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.JComboBox;

import no.dravivio.client.appl.mgttree.cmd.Up;
import no.dravivio.client.gui.AxxLabel;
import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.ResizeArea;
import no.dravivio.client.gui.Statusbar;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.INavigationOperations;
import no.dravivio.client.startup.DesktopService;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.NeListener;
import no.dravivio.common.Env;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;

public class ManagementTree extends CommonWindow implements IContextProvider, INavigationOperations, ManagementTreeConstants {

	/**
	 * Holds the list read from the "neselect" key in setConfig; this class only stores it and
	 * hands it out through getNeSelectScript.
	 */
	private ArrayList neSelectScript;

	private static final String TITLE = "$ManagementTree.MANAGEMENT_TREE";

	private static final String TOOLBAR_ID = "Management Tree";

	private ManagementTreePanel managementTreePanel;

	private Toolbar viewBar = new Toolbar(TOOLBAR_ID, TITLE);

	private JComboBox managementTreeCombo = new JComboBox();

	/**
	 * Starts as true, so init fills the combo and adds the view bar before any config is read;
	 * setConfig may later turn it off and remove the bar.
	 */
	private boolean enableCombo = true;

	private boolean showRoot = true;

	public ManagementTree() {
		super();
	}

	public void initUI() {
		initUI(ManagementTreeApplicationContext.ACTIONS);
		// The panel has to exist before init runs, because init registers it for app focus and
		// setConfig configures it.
		managementTreePanel = new ManagementTreePanel(appContext, "MANAGER");
		addCleanUp(managementTreePanel);
		init();
		setTitle(TITLE);
		// Registered here and removed in cleanUp, so every window that runs initUI must also be
		// cleaned up.
		MgtUtil.getInstance().addDomainListener(domainListener);
	}

	/**
	 * Any NE being added or removed, whichever NE it is, refreshes the same fixed TMN path in this
	 * tree.
	 */
	NeListener domainListener = new NeListener() {
		public void addNe(MOID ne) {
			refreshTmn();
		}

		public void removeNe(MOID ne) {
			refreshTmn();
		}

		public void refreshTmn() {
			ManagementTree.this.refresh(new MOIDPath("Path[MOID[no.dravivio.im.AXXTMN,tmn,DBResource]]"));
		}

	};

	private void initCombo() {
		managementTreeCombo.addItem("Default");
		// The relative directory resolves against the working directory; every file ending in
		// rootExt becomes an item with that ending cut off, so "core" plus rootExt shows as "core"
		// after "Default".
		File f = new File("../res/tree/");
		FilenameFilter ff = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(ManagementTreeXmlParser.rootExt);
			}

		};
		String[] topoFiles = f.list(ff);
		// list returns null when the directory is missing or can't be read, and the combo then
		// holds only "Default".
		if (topoFiles != null) {
			for (int i = 0; i < topoFiles.length; i++) {
				managementTreeCombo.addItem(topoFiles[i].substring(0, topoFiles[i].length() - ManagementTreeXmlParser.rootExt.length()));
			}
		}
	}

	/**
	 * Runs from setConfig after enableCombo is known, so the combo's action listener is attached
	 * only when the selector is enabled.
	 */
	private void jbInit() throws Exception {
		setLayout(new BorderLayout());
		add(managementTreePanel, BorderLayout.CENTER);

		if (enableCombo)
			managementTreeCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					managementTreeComboAction(e);
				}

			});

	}

	public void init() {
		if (enableCombo) {
			initCombo();
		}
		initToolbar();
		initStatusbar();
		setTitle(TITLE);
		setSize(300, 400);
		addAppFocus(managementTreePanel, true);
	}

	private void initStatusbar() {
		Statusbar sb = new Statusbar(TITLE);
		sb.addProgressBar();
		sb.add("RESIZE", new ResizeArea(this), 100);
		addStatusbar(sb);
	}

	private void initToolbar() {
		toolbar.add(appContext.getAction(Up.class), 1);
		if (enableCombo) {
			viewBar.add(new AxxLabel("$ManagementTree.TREE_VIEW"));
			viewBar.add(new AxxLabel(" "));
			viewBar.add(managementTreeCombo);
			viewBar.setFillWidth(true);
			addToolbar(viewBar);
		}

	}

	/**
	 * Index 0 ("Default") loads the desktop's own tree id; any other index loads COMBO_ROOT
	 * followed by the item's name.
	 */
	public void managementTreeComboAction(ActionEvent e) {
		String sel = Desktop.getInstance().getDesktopId();
		if (managementTreeCombo.getSelectedIndex() > 0) {
			sel = ManagementTreeXmlParser.COMBO_ROOT + (String) managementTreeCombo.getSelectedItem();
		}
		if (log.isDebugEnabled()) {
			log.debug("Selected tree: " + sel);
		}
		managementTreePanel.setTree(sel);
		managementTreePanel.setDefaultPath();
	}

	public static void main(String[] args) {
		ClientUtil.preInit();
		ClientUtil.runApplication(ManagementTree.class, null);
	}

	public void refresh(MOIDPath path) {
		managementTreePanel.refresh(path, false);
	}

	public void goUp() {
		managementTreePanel.goUp();
	}

	public void setConfig(Env env) {
		ArrayList onselect = env.getList("onselect");
		ArrayList rootselect = env.getList("rootselect");
		neSelectScript = env.getList("neselect");
		// These flags are static, so the values read here apply to every ManagementTreeModel,
		// including models of other windows.
		ManagementTreeModel.cached = env.getBoolean("cached", ManagementTreeModel.cached);
		ManagementTreeModel.sorted = env.getBoolean("sorted", ManagementTreeModel.sorted);
		ManagementTreeModel.duplicates = env.getBoolean("duplicates", ManagementTreeModel.duplicates);
		managementTreePanel.setSelectScript(onselect);
		managementTreePanel.setRootScript(rootselect);
		enableCombo = env.getBoolean("showTreeSelector", true);
		showRoot = env.getBoolean("showroot", true);
		managementTreePanel.setRootVisible(showRoot);
		boolean addressListen = env.getBoolean("addressListener", true);
		managementTreePanel.setShouldListenToAddressChanges(addressListen);

		// With the root hidden, a background thread checks up to five times at one-second
		// intervals whether the first node under the root can be expanded, and stops at the first
		// success, which gives the tree time to load.
		if (!showRoot) {
			Thread t = new Thread(new Runnable() {

				public void run() {
					for (int cnt = 0; cnt < 5; cnt++) {
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						if (managementTreePanel.expandFirstUnderRoot()) {
							break;
						}
					}
				}

			});

			t.start(); // Wait and then do it in a different thread.
		}
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (Desktop.getInstance() != null) {
			// The profile property "mgttree.tree.id" picks the tree, with the desktop id as the
			// fallback; this block is skipped when no Desktop instance exists.
			String id = ApplicationRunner.getCurrentProfile().getProperty("mgttree.tree.id", Desktop.getInstance().getDesktopId());
			managementTreePanel.setTree(id);
			DesktopService ds = (DesktopService) ServiceLocator.getInstance().lookup("DesktopService", true);
			// The scope is set only while the desktop service reports that it is still starting
			// up.
			if (ds.isStartingUp()) {
				ds.setScope();
			}

		}

		if (enableCombo) {
			// Selecting the configured name fires the combo action listener attached in jbInit,
			// which can replace the tree loaded above with the named one.
			String sel = env.getString("selected");
			if (sel != null) {
				managementTreeCombo.setSelectedItem(sel);
			}
		} else {
			removeToolbar(viewBar);
		}
		// Drag and drop is read from the global Env instance, not from the env passed to this
		// method.
		boolean dnd = Env.getInstance().getBoolean("dnd", true);
		managementTreePanel.setDndEnabled(dnd);

	}

	/**
	 * Returns a new, empty Env, so no settings of this window are written back.
	 */
	public Env getConfig() {
		return new Env();
	}

	public MOIDPath getSelectedAddress() {
		return managementTreePanel.getSelectedAddress();
	}

	/**
	 * The panel's answer takes precedence, and the inherited lookup is used only when the panel
	 * returns null.
	 */
	public String getContext(String id) {
		String res = managementTreePanel.getContext(id);
		if (res == null) {
			res = super.getContext(id);
		}
		return res;
	}

	public ManagementTreePanel getManagementTreePanel() {
		return managementTreePanel;
	}

	public ArrayList getNeSelectScript() {
		return neSelectScript;
	}

	/**
	 * Back and forward have no effect in this window; only up and home navigate.
	 */
	public void back() {
	}

	public void forward() {
	}

	public void home() {
		managementTreePanel.home();
	}

	/**
	 * Unregisters the listener added in initUI so the domain no longer refreshes a closed window.
	 */
	public void cleanUp() {
		super.cleanUp();
		MgtUtil.getInstance().removeDomainListener(domainListener);
	}

	public void setSelectedMoid(MOID moid) {
		managementTreePanel.setSelectedMoid(moid, true);
	}

	public void refreshSelected(boolean longDelay) {
		managementTreePanel.refreshSelected(longDelay);
	}
}
