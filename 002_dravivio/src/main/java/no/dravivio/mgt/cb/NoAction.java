package no.dravivio.mgt.cb;

import no.dravivio.common.msg.Msg;

/**
 * The answer that declines: nothing is done.
 */
public class NoAction extends MgtAction {
    private static final long serialVersionUID = 1L;

    public NoAction() {
        this.msg = new Msg(Msg.USER, 0, "No");
    }

    public String getId() {
        return "No";
    }
}
