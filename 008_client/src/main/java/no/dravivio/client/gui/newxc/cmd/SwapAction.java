/*
 * Swaps the working and protecting path of the cross-connect selected in the table. It follows the
 * row's SwapEntry reference and writes 1 to the Swap attribute of the referenced object, then
 * refreshes the CrossConnects application so the table shows the result. Remote failures are
 * sorted by their message text into a silent refresh, a preconditions dialog, or a logged error.
 */
package no.dravivio.client.gui.newxc.cmd;

import java.util.Map;

import no.dravivio.client.appl.xc.CrossConnects;
import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.lang.CommonConstants;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;

/**
 * Action class for performing a swap action.
 * 
 */
public class SwapAction extends AxxAction implements CommonConstants, XcClientConstants {

	private static final String ID = "Id";
	private static final String SWAP_ENTRY = "SwapEntry";
	private static final long serialVersionUID = -2228988583507731520L;
	public static final String SWAP = "Swap";
	public static final String ICON_PATH = "20x20/SwapWP.png";

	/**
	 * Creates a new SwapAction.
	 */
	public SwapAction() {
		super(SWAP, "$XcClient.SWAP", ICON_PATH, "$XcClient.SWAP_DESCR", "control W", "$XcClient.SWAP_MNEMONIC");
	}

	@Override
	public AxxResult execute(AxxParam param) {
		AxxTable table =((AxxTable)appContext.get(AxxTable.class));
		int index = table.getSelectedRow();		
		AxxTableModel model = (AxxTableModel) table.getModel();
		Map row = model.getRow(index);
		// The "Id" column of a row holds the cross-connect's own MOID.
		MOID xcMOID = (MOID)row.get(ID);
        
		try {			
			// SwapEntry is a reference attribute. The swap command is written to the object it
			// points to, not to the cross-connect itself.
			AttRef swapAttRef = (AttRef) MgtUtil.getInstance().getAttribute(xcMOID, SWAP_ENTRY);
			MOID swapMOID = swapAttRef.getMoid();
			MgtUtil.getInstance().setAttribute(swapMOID, SWAP, Integer.valueOf(1));
			CrossConnects crossConnects = (CrossConnects)appContext.get(appContext.getApplicationClass());
			crossConnects.refresh();
		}catch (RemoteException re){
			// A message containing "noSuchName" is handled only by refreshing the view, with no
			// dialog. A message containing both "Swap" and "genError" shows the translated
			// preconditions message with no arguments. Any other remote error shows its raw
			// message and is logged.
			String msg = re.getMessage();
			if (msg.contains("noSuchName")){
				CrossConnects crossConnects = (CrossConnects)appContext.get(appContext.getApplicationClass());
				crossConnects.refresh();
			}else if(msg.contains(SWAP) && msg.contains("genError")){
				Object[] params = {};
			 	appContext.showErrorDialog(TranslationManager.getInstance().getString("$XcClient.SWAP_ERROR_MSG"),
                        TranslationManager.getInstance().getFormattedString("$XcClient.SWAP_PRECONDITIONS_ERROR_MSG", params));
			}else{
				appContext.showErrorDialog(TranslationManager.getInstance().getString("$XcClient.SWAP_ERROR_MSG"), re.getMessage());
				appContext.error(re.getMessage(),re);
			}
			
			
		}catch (Exception e) {
			appContext.showErrorDialog(TranslationManager.getInstance().getString("$XcClient.SWAP_ERROR_MSG"), e.getMessage());
			appContext.error(e.getMessage(),e);
		}
		
		// Every path returns null rather than an AxxResult.
		return null;
	}
}
