package no.dravivio.mgt.cb;

import java.util.List;

import no.dravivio.common.msg.Msg;

/**
 * The answer that accepts: the client sets the attributes of each {@link AttributeHolder}.
 */
public class SetAttributesAction extends MgtAction {
    private static final long serialVersionUID = 1L;

    private List attributes;

    public SetAttributesAction() {
        this.msg = new Msg(Msg.USER, 0, "Yes");
    }

    /**
     * @param holders the {@link AttributeHolder}s to set
     */
    public void setAttributes(List holders) {
        this.attributes = holders;
    }

    public List getAttributes() {
        return attributes;
    }

    public String getId() {
        return "SetAttributes";
    }
}
