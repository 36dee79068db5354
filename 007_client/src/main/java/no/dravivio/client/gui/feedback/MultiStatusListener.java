package no.dravivio.client.gui.feedback;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import no.dravivio.common.val.MultiFeedback;
import no.dravivio.common.val.ProcessStatus;
import no.dravivio.common.val.Status;
import no.dravivio.im.common.feedback.IFeedbackListener;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.MOID;

/**
 * Shows the progress reported by a multi-status feedback in a {@link ProcessFeedbackPanel}: one
 * process per root object, whose state follows the operations reported on it. Listeners are
 * ordered by identity (a feedback keeps its listeners in a sorted set).
 */
public class MultiStatusListener implements IFeedbackListener, Comparable
{
    private final ProcessFeedbackPanel panel;
    private final Map states = new LinkedHashMap();

    public MultiStatusListener(ProcessFeedbackPanel panel, IMultiStatusFeedback feedback)
    {
        this.panel = panel;
        feedback.addListener(this);
    }

    private synchronized ProcessStatus state(MOID root)
    {
        ProcessStatus s = (ProcessStatus) states.get(root);
        if (s == null)
        {
            s = new ProcessStatus(root);
            s.setStatus(Status.IDLE);
            s.setProgress(0);
            states.put(root, s);
        }
        return s;
    }

    public void registered(final MOID root, final String operation)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProcessStatus s = state(root);
                s.setMsg(operation);
                show();
            }
        });
    }

    public void update(long time, final MOID root, final String operation, final int progress, final String text, String eta)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProcessStatus s = state(root);
                String msg = operation != null ? operation : "";
                if (text != null && text.length() > 0)
                {
                    msg = msg.length() > 0 ? msg + ": " + text : text;
                }
                if (progress == IMultiStatusFeedback.PROGRESS_ERROR)
                {
                    s.setStatus(Status.FAILED);
                    s.setErrorDescription(text);
                }
                else if (progress == IMultiStatusFeedback.PROGRESS_CANCELLED)
                {
                    s.setStatus(Status.FAILED);
                    s.setErrorDescription(text != null ? text : "Cancelled");
                }
                else if (progress == IMultiStatusFeedback.PROGRESS_NOT_STARTED)
                {
                    s.setStatus(Status.IDLE);
                }
                else if (progress >= IMultiStatusFeedback.PROGRESS_COMPLETED)
                {
                    s.setStatus(Status.FINISHED);
                    s.setProgress(100);
                }
                else
                {
                    s.setStatus(Status.RUNNING);
                    if (progress >= 0)
                    {
                        s.setProgress(progress);
                    }
                }
                s.setMsg(msg);
                show();
            }
        });
    }

    public void cancelled(long time, final MOID root, final String operation, final String text)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProcessStatus s = state(root);
                s.setStatus(Status.FAILED);
                s.setErrorDescription(text != null ? text : "Cancelled");
                s.setMsg(operation != null ? operation + ": cancelled" : "Cancelled");
                show();
            }
        });
    }

    public void completed(long time, final MOID root, final String operation)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProcessStatus s = state(root);
                s.setStatus(Status.FINISHED);
                s.setProgress(100);
                s.setMsg(operation != null ? operation : IMultiStatusFeedback.OPERATION_COMPLETED);
                show();
            }
        });
    }

    public int compareTo(Object o)
    {
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
    }

    private void show()
    {
        final MultiFeedback all = new MultiFeedback();
        synchronized (this)
        {
            for (Iterator i = states.values().iterator(); i.hasNext();)
            {
                all.add((ProcessStatus) i.next());
            }
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                panel.feedback(all);
            }
        });
    }
}
