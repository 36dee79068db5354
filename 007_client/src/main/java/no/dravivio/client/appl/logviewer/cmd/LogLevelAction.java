package no.dravivio.client.appl.logviewer.cmd;

import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Lets the user choose the level of the client's log (what goes to the log and the log viewer
 * from now on).
 */
public class LogLevelAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    /** The levels offered, most detailed first. */
    public static final Level[] LEVELS = {Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL};

    public LogLevelAction() {
        super("LogLevel", "$LogViewer.LOG_LEVEL", null, "$LogViewer.LOG_LEVEL_DESCR", null, 'L');
    }

    public AxxResult execute(AxxParam params) {
        Logger root = Logger.getRootLogger();
        Level current = root.getLevel();
        Object choice = JOptionPane.showInputDialog(appContext.getDialogParent(), "Log level:", "Log level",
                JOptionPane.QUESTION_MESSAGE, null, LEVELS, current != null ? current : Level.INFO);
        if (choice instanceof Level) {
            root.setLevel((Level) choice);
        }
        return OK;
    }
}
