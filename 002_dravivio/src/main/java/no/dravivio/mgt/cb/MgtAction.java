package no.dravivio.mgt.cb;

import java.io.Serializable;

import no.dravivio.common.msg.Msg;

/**
 * One answer the server offers a user to a question (see {@link MgtActions}). The client shows the
 * message as the choice's text and carries out the action the id names.
 */
public abstract class MgtAction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Msg msg;

    public Msg getMsg() {
        return msg;
    }

    /**
     * @return the id the client picks the action's handler by
     */
    public abstract String getId();
}
