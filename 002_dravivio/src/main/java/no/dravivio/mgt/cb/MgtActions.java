package no.dravivio.mgt.cb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.msg.Msg;

/**
 * A question the server puts to the user through the user's callback, with the answers offered.
 */
public class MgtActions implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Msg msg;
    private final List actions = new ArrayList();

    /**
     * @param msg the question
     */
    public MgtActions(Msg msg) {
        this.msg = msg;
    }

    public Msg getMsg() {
        return msg;
    }

    public void addActions(MgtAction action) {
        actions.add(action);
    }

    /**
     * @return the answers, in the order added
     */
    public List getActions() {
        return actions;
    }
}
