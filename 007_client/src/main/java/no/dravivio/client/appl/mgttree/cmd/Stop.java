/*
 * Cancels the operation currently running on the OpThread registered in the application context.
 */
package no.dravivio.client.appl.mgttree.cmd;

import no.dravivio.client.appl.mgttree.ManagementTreeConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.OpThread;

/**
 *
 * This Class Stops current running operation
 *
 */
public class Stop extends AxxAction implements ManagementTreeConstants {	
	private static final long serialVersionUID = 7046337953332378753L;

	public Stop() {
		super("Stop", "$STOP", "Stop.gif", "$ManagementTree.STOP_DESCR", null,
						"$STOP_MNEMONIC");
	}

	public AxxResult execute(AxxParam params) {
		OpThread thread = (OpThread)appContext.get(OpThread.class);
		// Returns OK straight away; the false flag is passed through to cancelCurrent as is.
		thread.cancelCurrent(false);
		return OK;
	}
}
