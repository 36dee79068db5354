package no.dravivio.common.rpc;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Failure of an XML-RPC call, with a code the caller receives in the fault: 20 unknown module,
 * 30 unknown method, 40 unknown action, 100 parameter mismatch, 110 missing argument.
 */
public class AxxRpcException extends XmlRpcException {

    private static final long serialVersionUID = -8391226390530651845L;

    /**
     * @param code the fault code
     * @param message what failed
     */
    public AxxRpcException(int code, String message) {
        super(code, message);
    }
}
