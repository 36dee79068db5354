/*
 * Application exception raised with the fixed code 20003 that also records two MOIDs, an item and
 * a connection, which callers read back through the two getters.
 */
package no.dravivio.im.tplgy;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.mgt.MOID;

public class ConnectionParticipationException extends ApplicationException
{
    private static final long serialVersionUID = 4165061993200153376L;
    
    private MOID item;
    private MOID connection;
    
    public ConnectionParticipationException(String msg, MOID item, MOID connection) {
        super(20003, msg);
        this.item = item;
        this.connection = connection;
    }
    
    public MOID getConnection() {
        return this.connection;
    }
    
    public MOID getItem(){
        return this.item;
    }
}
