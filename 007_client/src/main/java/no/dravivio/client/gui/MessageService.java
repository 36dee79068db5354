package no.dravivio.client.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.user.CallbackObject;

/**
 * The client's receiver of messages and callbacks from the server and from the client itself.
 * It hands them on to its listeners. The last messages are kept, so a listener added later (such
 * as the log viewer) is first given the messages it missed.
 */
public class MessageService implements CallbackObject, ICleanUp
{
    private static final int QUEUE_SIZE = 500;

    private static Logger log = Logger.getLogger(MessageService.class);
    private static MessageService instance;

    private final ArrayList listeners = new ArrayList();
    private final LinkedList queue = new LinkedList();

    private MessageService()
    {
    }

    public static void create()
    {
        if (instance == null)
        {
            instance = new MessageService();
        }
    }

    public static MessageService getInstance()
    {
        return instance;
    }

    /**
     * Adds a listener and gives it the kept messages.
     */
    public void addListener(CallbackObject listener)
    {
        Object[] kept;
        synchronized (this)
        {
            if (listeners.contains(listener))
            {
                return;
            }
            listeners.add(listener);
            kept = queue.toArray();
            for (int i = 0; i < kept.length; i++)
            {
                listener.msg((Msg) kept[i]);
            }
        }
    }

    public synchronized void removeListener(CallbackObject listener)
    {
        listeners.remove(listener);
    }

    /**
     * Forgets the kept messages.
     */
    public synchronized void emptyQueue()
    {
        queue.clear();
    }

    private synchronized Object[] getListeners()
    {
        return listeners.toArray();
    }

    public void msg(Msg msg)
    {
        Object[] list;
        synchronized (this)
        {
            queue.add(msg);
            if (queue.size() > QUEUE_SIZE)
            {
                queue.removeFirst();
            }
            list = getListeners();
        }
        for (int i = 0; i < list.length; i++)
        {
            try
            {
                ((CallbackObject) list[i]).msg(msg);
            }
            catch (Throwable t)
            {
                log.error("Message listener failed", t);
            }
        }
    }

    public void callback(Object object)
    {
        Object[] list = getListeners();
        for (int i = 0; i < list.length; i++)
        {
            try
            {
                ((CallbackObject) list[i]).callback(object);
            }
            catch (Throwable t)
            {
                log.error("Callback listener failed", t);
            }
        }
    }

    /**
     * Drops the listeners and messages; a later create() makes a new service.
     */
    public void cleanUp()
    {
        synchronized (this)
        {
            listeners.clear();
            queue.clear();
        }
        instance = null;
    }
}
