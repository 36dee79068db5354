package no.dravivio.im.common.feedback;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * The attributes of one feedback update (IMultiStatusFeedback.updateFeedback), with setters for
 * the known ones.
 */
public class FeedbackAttributes extends AttributeList {

    private static final long serialVersionUID = 1L;

    public void setId(MOID id) {
        set(IMultiStatusFeedback.ATT_ID, id);
    }

    public MOID getId() {
        return (MOID) getValue(IMultiStatusFeedback.ATT_ID);
    }

    public void setOperation(String operation) {
        set(IMultiStatusFeedback.ATT_OPERATION, operation);
    }

    /**
     * @param progress 0-100, or a PROGRESS_* value of IMultiStatusFeedback
     */
    public void setProgress(int progress) {
        set(IMultiStatusFeedback.ATT_PROGRESS, Integer.valueOf(progress));
    }

    public void setText(String text) {
        set(IMultiStatusFeedback.ATT_TEXT, text);
    }
}
