package no.dravivio.common;

/**
 * Status feedback that passes everything on to another feedback, or drops it when there is none.
 */
public class StatusFeedbackSink implements IStatusFeedback {

    private final IStatusFeedback target;

    /**
     * @param target feedback to pass on to, or null to drop all
     */
    public StatusFeedbackSink(IStatusFeedback target) {
        this.target = target;
    }

    public void setStatusText(String text) {
        if (target != null) {
            target.setStatusText(text);
        }
    }

    public void setStatusText(String text, int mode) {
        if (target != null) {
            target.setStatusText(text, mode);
        }
    }

    public void setStatusProgress(int progress) {
        if (target != null) {
            target.setStatusProgress(progress);
        }
    }

    public void setStatus(Object id, Object statusValue) {
        if (target != null) {
            target.setStatus(id, statusValue);
        }
    }
}
