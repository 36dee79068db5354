/*
 * Opens a window showing SNCP status for the rows selected in the cross-connect table. execute
 * hands off to openSNCPWindow, which creates one AttributeSheet and reuses it on later calls. It
 * disables the action and queues the loading work on the OpThread. That work builds a source
 * matrix from the selected rows' MOIDs and the XC panel's SNCP attribute names. It then picks a
 * sheet id from the source class and the NE's features, fills the sheet, shows it and enables the
 * action again.
 */
package no.dravivio.client.gui.newxc.cmd;

import java.util.ArrayList;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.attributes.AttributeSheet;
import no.dravivio.client.gui.newxc.AbstractXcClient;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;

/**
 * Action class for displaying the SNCP status window.
 * 
 */
public class SNCPAction extends AxxAction implements XcClientConstants {

	private static final long serialVersionUID = 5282974264159647231L;

	public static final String SNCP = "Sncp";

	public static final String SNCPA = "SncpA";

	public static final String SNCPB = "SncpB";

	private AttributeSheet sncpWindow;

	/**
	 * Creates a new SNCPAction.
	 */
	public SNCPAction() {
		super(SNCP, "$XcClient.SNCP", "Properties.gif", "$XcClient.SNCP_DESCR", "control M", "$XcClient.SNCP_MNEMONIC");
	}

	@Override
	public AxxResult execute(AxxParam param) {
		openSNCPWindow();
		return AxxResult.OK;
	}

	/**
	 * Opens a SNCP properties window for the selected XC table rows.
	 */
	public void openSNCPWindow() {
		final DesktopWindow app = appContext.getDesktopWindow();
		// getNe on the search panel returns the NE cached at the last search, not necessarily what
		// the NE combo shows now. The feature checks below use that NE.
		final MOID ne = ((XcSearchPanel) appContext.get(XcSearchPanel.class)).getNe();
		final OpThread opThread = (OpThread) appContext.get(OpThread.class);
		// Created on the first call only, so later calls refill and show the same sheet.
		if (sncpWindow == null) {
			sncpWindow = new AttributeSheet("SNCP properties", app, false);
			sncpWindow.setStatus(app);
		}
		// The action stays disabled until the queued operation reaches its end, which stops a
		// second load from being queued meanwhile.
		setEnabled(false);
		app.setStatusText("Loading SNCP properties...", 1);
		opThread.addOp(new Operation() {
			public Object execute() {
				String id = SNCP;
				MOID[][] sources = getSources();
				MgtUtil mgtUtil = MgtUtil.getInstance();
				// A broadcast source takes precedence over any feature flag, and v2 is tested
				// before v3, so an NE with both features gets a V2 id. For example, a panel with
				// two SNCP names gives sources.length 2, so the id is SncpExtendedV2DAD.
				if (isBroadCastSource(sources)) {
					id = "SncpBroadcast";
				} else if (mgtUtil.isFeatureEnabled(ne, "sncp_extended_info_v2")) {
					id = "SncpExtendedV2";
					if (sources != null && sources.length > 1) {
						id = "SncpExtendedV2DAD";
					}
				} else if (mgtUtil.isFeatureEnabled(ne, "sncp_extended_info_v3")) {
					id = "SncpExtendedV3";
				} 
				sncpWindow.setSources(id, sources);
				app.setStatusText("$READY", 2);
				app.setStatusProgress(100);
				sncpWindow.setVisible(true);
				setEnabled(true);
				return SUCCESS;
			}
			// Looks only at the first MOID of the first SNCP row. A null matrix, an empty row or a
			// null MOID gives false.
			private boolean isBroadCastSource(MOID[][] sources) {
				boolean res = false;
				if (sources != null && sources.length > 0 && sources[0].length > 0) {
					MOID source = sources[0][0];
					if (source != null) {
						res = source.getClassname().endsWith("BroadcastSNCP");
					}
				}
				return res;
			}
		});
	}
	
	/**
	 * Maps each selected row to the MOID held as its user data and drops rows without one. For
	 * selected rows [2, 5] where row 5 has no MOID, the result has length 1. With no selection it
	 * returns null, but with rows selected and none carrying a MOID it returns an empty array.
	 */
	private MOID[] getSelectedMOIDs() {
		AxxTable table = ((AxxTable) appContext.get(AxxTable.class));
		XcTableModel model = (XcTableModel) table.getModel();
		int rows[] = table.getSelectedRows();
		ArrayList list = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			MOID moid = (MOID) model.getUserData(rows[i]);
			if (moid != null) {
				list.add(moid);
			}
		}
		MOID[] moids = new MOID[list.size()];
		for (int i = 0; i < moids.length; i++) {
			moids[i] = (MOID) list.get(i);
		}
		return rows.length > 0 ? moids : null;
	}
	
	/**
	 * The matrix is indexed [sncpName][row]. With 2 SNCP names and 3 selected rows it is 2x3, and
	 * sources[1][0] is the second SNCP reference of the first row. Any exception, including one
	 * from a null selection, makes the whole result null.
	 */
	private MOID[][] getSources() {
		try {
			MOID[] moids = getSelectedMOIDs();
			AbstractXcPanel panel = ((AbstractXcClient) appContext.getDesktopWindow()).getXcPanel();
			String[] sncpNames = panel.getSNCPNames();
			MOID[][] sources = new MOID[sncpNames.length][moids.length];
			for (int i = 0; i < moids.length; i++) {
				for (int j = 0; j < sncpNames.length; j++) {
					sources[j][i] = ((AttRef) MgtUtil.getInstance().getAttribute(moids[i], sncpNames[j])).getMoid();
				}
			}
			return sources;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns true if the first selected table row has all SNCP sources.
	 * 
	 * @return A boolean.
	 */
	public boolean hasSNCP() {
		// Only the first selected row is checked. A missing selection or any failed lookup falls
		// into the catch and gives false.
		try {
			MOID[] moids = getSelectedMOIDs();
			AbstractXcPanel panel = ((AbstractXcClient) appContext.getDesktopWindow()).getXcPanel();
			String[] sncpNames = panel.getSNCPNames();
			for (int i = 0; i < sncpNames.length; i++) {
				if (((AttRef) MgtUtil.getInstance().getAttribute(moids[0], sncpNames[i])).getMoid() == null) {
					return false;
				}
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
