/*
 * A query attribute list for the free ports of one NE: every constructor tags it with QueryType
 * 2112, the NE is stored under "ANe", and assertData passes only when that NE is set, recording
 * "OK" or "No NE specified" for getStatus.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class FreePortQuery extends ConstraintControlledAttributeList {
    static final long serialVersionUID = 3708899030814562942L;

    /**
     * Stays at this text until assertData has run once.
     */
    private String assertResult = "<assertData() not executed>";

    public FreePortQuery() {
        super();
        init();
    }

    public FreePortQuery(int capacity) {
        super(capacity);
        init();
    }

    public FreePortQuery(AttributeList al) {
        super(al);
        init();
    }

    private void init() {
        this.set("QueryType", new Integer(2112));
    }

    /**
     * {@inheritDoc}
     */
    public boolean assertData() {
        boolean rc = false;
        if (null == getNe()) {
            assertResult = "No NE specified";
        } else {
            rc = true;
            assertResult = "OK";
        }
        return rc;
    }

    /**
     * @inheritDoc
     */
    public String getStatus() {
        return assertResult;
    }


    public void setNe(MOID moid) {
        set("ANe", moid);
    }


    public MOID getNe() {
        return getMoid("ANe");
    }
}
