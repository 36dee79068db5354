package no.dravivio.client.appl.nl.cmd;

import javax.swing.JOptionPane;

import no.dravivio.client.appl.nl.IAlarmOperations;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts a comment, asked from the user, on the selected alarms of the notification list.
 */
public class CommentAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public CommentAction() {
        super("Comment", "$NotificationList.COMMENT", "Comment.gif", "$NotificationList.COMMENT_DESCR", null, 'C');
    }

    public AxxResult execute(AxxParam params) {
        IAlarmOperations ops = (IAlarmOperations) appContext.get("alarmops");
        if (ops == null) {
            return ERROR;
        }
        String text = JOptionPane.showInputDialog(appContext.getDialogParent(), "Comment:", "Comment",
                JOptionPane.QUESTION_MESSAGE);
        if (text != null) {
            ops.comment(text);
        }
        return OK;
    }
}
