/*
 * Application exception holding only a message, or a message plus a causing exception; the class
 * name marks commissioning as not possible.
 */
package no.dravivio.im.tplgy;

import no.dravivio.common.msg.ApplicationException;

public class CommissioningNotPossibleException extends ApplicationException{
    
	private static final long serialVersionUID = -8845412129510960110L;

    public CommissioningNotPossibleException(String msg){
        super(msg);
    }
    
    public CommissioningNotPossibleException(String msg, Exception e){
        super(msg, e);
    }
}
