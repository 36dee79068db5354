/*
 * Application exception with a code and reason that also carries an arbitrary data object, which
 * getData returns.
 */
package no.dravivio.im.tplgy;

import no.dravivio.common.msg.ApplicationException;

public class RollbackException extends ApplicationException
{
    private static final long serialVersionUID = -2187891460272553519L;
    
    /**
     * Transient, so after deserialization getData returns null.
     */
    private transient Object data;
    
    public RollbackException(int code, String reason, Object data) {
        super(code, reason);
        this.data = data;
    }
    
    public Object getData(){
        return this.data;
    }
}
