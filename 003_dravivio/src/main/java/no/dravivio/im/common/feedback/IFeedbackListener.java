package no.dravivio.im.common.feedback;

import no.dravivio.mgt.MOID;

/**
 * Told of the progress of the operations of a multi-status feedback. Progress values are those
 * of IMultiStatusFeedback (PROGRESS_*).
 */
public interface IFeedbackListener {

    /**
     * An operation of a root is announced.
     */
    void registered(MOID root, String operation);

    /**
     * @param time EMS time of the update, in milliseconds
     * @param root the root the operation runs on
     * @param operation the operation
     * @param progress 0-99, or a PROGRESS_* value
     * @param text status text, or null
     * @param eta estimated time left, or null
     */
    void update(long time, MOID root, String operation, int progress, String text, String eta);

    void cancelled(long time, MOID root, String operation, String text);

    void completed(long time, MOID root, String operation);
}
