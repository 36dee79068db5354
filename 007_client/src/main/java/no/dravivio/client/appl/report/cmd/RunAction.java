package no.dravivio.client.appl.report.cmd;

import java.util.Map;

import no.dravivio.bs.report.ReportDescriptor;
import no.dravivio.client.appl.report.RunTemplateOp;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IContextPanel;
import no.dravivio.common.OpThread;

/**
 * Run the current report template.
 */
public class RunAction extends AxxAction {
	
	public RunAction() {
		super("RunTemplate", "Run", "Play.gif", "Run the current template", null, ' ');
	}
	
	/**
	 * Run template when command is executed.
	 */
	public AxxResult execute(AxxParam param) {
    	IContextPanel panel = (IContextPanel)appContext.get("SELECTED_CONTEXT");
    	// Called before the descriptor and parameters are read from the context.
    	panel.pageWillBecomeInvisible();
    	// get the operation thread
		OpThread thread = (OpThread)appContext.get(OpThread.class);
		// retrieve report descriptor and parameters
		ReportDescriptor desc = (ReportDescriptor)appContext.get("REPORT_DESCRIPTOR");
		// These keys match the values of TableReport.REPORT_DESCRIPTOR and REPORT_PARAM.
		Map params = (Map)appContext.get("REPORT_PARAM");
		// add a run operation to the thread
		thread.addOp(new RunTemplateOp(appContext, desc, params));
		// The report is generated later on the op thread, so null is returned at once rather than
		// a result.
		return null;
    }
}
