package no.dravivio.client.gui.feedback;

import no.dravivio.common.val.ProcessStatus;

/**
 * Told by a {@link ProcessFeedbackPanel} when all its processes are finished and when some
 * failed.
 */
public interface IFeedbackStateListener
{
    void allProcessesFinished();

    /**
     * @param failed the processes that failed
     */
    void errorOccurred(ProcessStatus[] failed);
}
