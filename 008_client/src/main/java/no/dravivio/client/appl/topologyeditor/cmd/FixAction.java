/*
 * Runs the fix operation on every problem selected in the table registered as "ProblemTable",
 * inside an operation queued on the application context. Each selected MOID is turned into a
 * ProblemMBean proxy and fixed with the shared multi-status feedback, while the status bar shows
 * progress and the window shows a wait cursor. Whether the loop finishes or throws, a task on the
 * Swing event thread resets the status, progress and cursor. That task then lets any registered
 * IFixable panel run its post-fix work.
 */
package no.dravivio.client.appl.topologyeditor.cmd;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IFixable;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.problem.ProblemMBean;
import no.dravivio.mgt.MOID;

public class FixAction extends GetMoidActionTemplate {

    public static final String PROBLEMTABLE = "ProblemTable";
    /**
     * Looked up lazily from the application context on the first run and then reused by later
     * runs.
     */
    protected BasicMultiStatusFeedback logFeedback;

    public FixAction() {
        super("FixConnection", "Fix", "20x20/Fix.gif",
                "Auto fix problems", "control F", 'F');
    }

    public AxxResult execute(AxxParam param) {
        appContext.addOp(new AppOperation() {
            public Object execute() {
                appContext.getDesktopWindow().setCursor(Cursor.WAIT_CURSOR);
                appContext.setStatusText("Fixing...", 1);
                setStatusProgress(-2);
                MOID[] selectedMOIDs = getSelectedMOIDs();
                if (logFeedback == null) {
                    logFeedback = (BasicMultiStatusFeedback) appContext.get(BasicMultiStatusFeedback.class);
                }
                try {
                    // getSelectedMOIDs returns null when no row is selected, so nothing is fixed
                    // but the finally block still resets the UI.
                    if (selectedMOIDs != null) {
                        for (int i = 0; i < selectedMOIDs.length; i++) {
                            ProblemMBean probBean = (ProblemMBean)
                                    IMLookup.createProxy(selectedMOIDs[i]);
                            probBean.fix(logFeedback);
                            // Progress is taken after item i is fixed, so it lags by one step:
                            // with 4 problems it reads 0, 25, 50 and 75, and 100 is set only in
                            // the finally block.
                            appContext.setStatusProgress(
                                    (int) ((double) i / (double) selectedMOIDs.length * 100D));
                        }
                    }
                } finally {
                    // Swing components should be changed on the event dispatch thread, so the
                    // reset is queued there instead of being done inline.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            appContext.setStatusText("Ready", 2);
                            appContext.setStatusProgress(100);
                            appContext.getDesktopWindow().
                                    setCursor(null);
                            IFixable panel = (IFixable)
                                    appContext.get(IFixable.class);
                            // No panel may be registered, in which case only the status and cursor
                            // are reset.
                            if (panel != null){
                              panel.postFixOperations();
                            }
                        }
                    });
                }
                return null;
            }
        });
        // OK means only that the operation was queued; the fixes run when the application context
        // processes it.
        return AxxResult.OK;
    }

    public String getTableId() {
        return PROBLEMTABLE;
    }
}
