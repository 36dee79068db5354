/*
 * Writes feedback to at most one sink: a print stream, a logger or an IStatusFeedback, chosen by
 * the constructor used. Each call formats a message with the root MOID and, for updates, the
 * attribute list in column form. Calls whose sink is unset do nothing. It keeps no listeners and
 * no state between calls, never reports cancellation and always answers error requests with a
 * rollback decision.
 */
package no.dravivio.im.common.feedback;

import java.io.PrintStream;
import java.util.Map;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class MultiStatusFeedbackDrain implements IMultiStatusFeedback {
    private PrintStream stream;
    private Logger log;
    private IStatusFeedback sf;

    public MultiStatusFeedbackDrain() {
        super();
        // With no sink given, all three fields stay null, so every method here produces no output.
        this.stream = null;
    }

    public MultiStatusFeedbackDrain(Logger log) {
        super();
        this.log = log;
    }


    public MultiStatusFeedbackDrain(PrintStream ps) {
        super();
        this.stream = ps;
    }

    public MultiStatusFeedbackDrain(IStatusFeedback fb) {
        super();
        this.sf = fb;
    }

    public void registerFeedback(MOID root, String[] operations) {
        if (null != stream)
            for (int i = 0; i < operations.length; i++) {
                stream.println("Feedback registered: " + root + "/" + operations[i]);
            }
        if (null != log)
            for (int i = 0; i < operations.length; i++) {
                log.info("Feedback registered: " + root + "/" + operations[i]);
            }
        if (null != sf) {
            for (int i = 0; i < operations.length; i++) {
                sf.setStatusText("Feedback registered: " + root + "/" + operations[i]);
            }
        }

    }

    public void updateFeedback(MOID root, AttributeList atts) {
        if (null != stream)
            stream.println("Feedback: " + root + "/\n" + atts.toColumnString());
        if (null != log)
            log.info("Feedback: " + root + "/\n" + atts.toColumnString());
        if (null != sf) {
            sf.setStatusText("Feedback: " + root + "/\n" + atts.toColumnString());
        }
    }

    public void addListener(IFeedbackListener l) {
        // Listener changes are only echoed to the stream; the logger and status sinks ignore them,
        // and the listener is not stored.
        if (null != stream)
            stream.println("Feedback Listener added: " + l);
    }

    public void removeListener(IFeedbackListener l) {
        if (null != stream)
            stream.println("Feedback Listener removed: " + l);
    }

    public boolean isCancelled() {
        return false;
    }

    public int requestErrorHandling(
        MOID root,
        int cause,
        String request,
        String fixHint,
        Throwable exception,
        Map replyOptions) {
        return DECISION_FAIL_ROLLBACK;
    }

}
