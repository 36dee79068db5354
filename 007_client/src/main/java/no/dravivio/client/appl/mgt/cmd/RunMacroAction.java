package no.dravivio.client.appl.mgt.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.macro.AxxMacro;
import no.dravivio.common.val.AxxString;

/**
 * Runs a macro file: "Mgt.RunMacro(file:'..')". The macro's output goes to the console; a
 * failure is shown.
 */
public class RunMacroAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public RunMacroAction() {
        super("RunMacro", "Run Macro", "Run a macro file");
    }

    public AxxResult execute(AxxParam params) {
        RunMacroParam p = (RunMacroParam) params;
        AxxMacro macro = new AxxMacro(p.file.value());
        macro.setApplicationContext(appContext);
        Object result = macro.run(System.out, System.err);
        if (result instanceof Throwable) {
            appContext.showExceptionDialog("The macro " + macro.getName() + " failed", (Throwable) result);
            return AxxResult.error("The macro failed");
        }
        return new AxxResult(result);
    }

    /** The macro file. */
    public static class RunMacroParam extends AxxParam {
        public AxxString file = AxxString.create(null, null, "Macro file");
    }
}
