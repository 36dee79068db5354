/*
 * Dispatches incoming ping calls to an RMIClientImpl: it checks the call's operation number and
 * hash, invokes ping on the target and writes the boolean reply to the result stream.
 */
package no.dravivio.mgt.server.rmi;

public final class RMIClientImpl_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation operations[] = {
	new java.rmi.server.Operation("boolean ping()")
    };
    
    private static final long interfaceHash = -7148403520435452696L;
    
    public java.rmi.server.Operation[] getOperations() {
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call,
			 int opnum, long hash)
	throws Exception
    {
	// A negative opnum means the method is named by hash, and only ping's hash is accepted and
	// mapped to operation 0; otherwise opnum is an index and the interface hash must match.
	if (opnum < 0) {
	    if (hash == 587447140426392889L) {
		opnum = 0;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	}
	
	RMIClientImpl server = (RMIClientImpl) obj;
	switch (opnum) {
	case 0:
	{
	    // ping takes no arguments, so the input stream is released before the call.
	    call.releaseInputStream();
	    boolean result = server.ping();
	    try {
		java.io.ObjectOutput out =
		    call.getResultStream(true);
		out.writeBoolean(result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
