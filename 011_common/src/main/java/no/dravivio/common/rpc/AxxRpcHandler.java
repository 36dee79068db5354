package no.dravivio.common.rpc;

import java.util.Vector;

/**
 * Object served by an {@link XMLRPCServer} under a handler name: a call of
 * "&lt;handler&gt;.&lt;method&gt;" reaches {@link #call(String, Vector)} with the method name
 * alone.
 */
public interface AxxRpcHandler {

    /**
     * @param method the method name, without the handler name
     * @param params the parameters of the call
     * @return the result (a type XML-RPC can carry)
     * @throws AxxRpcException if the call fails; its code goes to the caller
     */
    Object call(String method, Vector params) throws AxxRpcException;
}
