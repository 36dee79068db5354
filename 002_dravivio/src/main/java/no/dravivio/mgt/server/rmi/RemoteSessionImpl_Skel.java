/*
 * Dispatches incoming RMI calls to a RemoteSessionImpl for its five remote operations. dispatch
 * resolves the operation number, from a per-method hash when opnum is negative or directly after
 * the interface hash check. It then reads any String argument, calls the session, and writes the
 * result to the call's result stream.
 */
package no.dravivio.mgt.server.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import no.dravivio.common.as.SessionId;

/**
 * Skeleton class for the RMI dispatch of
 * RemoteSessionImpl calls.
 *
 * @see no.dravivio.mgt.server.rmi.RemoteSessionImpl
 */
public final class RemoteSessionImpl_Skel implements Skeleton {
    /**
     * Array positions match the opnum values dispatch handles, from 0 for acquireLicense to 4 for
     * releaseLicense.
     */
    private static final Operation[] operations = {
        new Operation("boolean acquireLicense(java.lang.String)"),
        new Operation("void endSession()"),
        new Operation("no.dravivio.common.as.SessionId getSessionId()"),
        new Operation("java.rmi.Remote lookup(java.lang.String)"),
        new Operation("void releaseLicense(java.lang.String)")
    };

    /**
     * Compared with the incoming hash when opnum is non-negative, though dispatch writes out the
     * same literal rather than reading this field.
     */
    private static final long interfaceHash = 7891274424129149204L;

    /**
     * Returns a clone so callers that replace elements cannot change the shared table.
     */
    public Operation[] getOperations() {
        return (Operation[]) operations.clone();
    }


    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws Exception {
        // A negative opnum means the caller sent a method hash instead. For example
        // -98472063974722052 maps to opnum 0 and runs acquireLicense, and an unknown hash fails
        // with UnmarshalException.
        if (opnum < 0) {
            // use hash to determine opnum
            if (hash == -98472063974722052L) {
                opnum = 0;
            } else if (hash == 2765423912328273793L) {
                opnum = 1;
            } else if (hash == 2427956910852512388L) {
                opnum = 2;
            } else if (hash == -7538657168040752697L) {
                opnum = 3;
            } else if (hash == -1162823809512550247L) {
                opnum = 4;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else {
            // verify interface hash
            if (hash != 7891274424129149204L) {
                // With an explicit opnum the caller's interface hash must match, or
                // SkeletonMismatchException ends the call before any argument is read.
                throw new SkeletonMismatchException("interface hash mismatch");
            }
        }

        // obj must be a RemoteSessionImpl; any other object fails this cast.
        RemoteSessionImpl server = (RemoteSessionImpl) obj;
        switch (opnum) {
            case 0:{ // acquireLicense()
                // get arguments
                String feature;

                // The input stream is released in finally, before the upcall, whether or not
                // reading succeeds; IOException and ClassNotFoundException both become
                // UnmarshalException.
                try {
                    ObjectInput in = call.getInputStream();
                    feature = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }

                // make upcall
                boolean result = server.acquireLicense(feature);

                // marshal return value
                try {
                    // Passing true marks a normal return, and the result is written as a primitive
                    // boolean rather than an object.
                    ObjectOutput out = call.getResultStream(true);

                    out.writeBoolean(result);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }

            }
                break;

            // There are no arguments, but the input stream must still be released before the
            // upcall.
            case 1: { // endSession()
                // release the (empty) argument stream
                call.releaseInputStream();

                // make upcall
                server.endSession();

                // marshal return value
                try {
                    // The result stream is opened even though nothing is written, because that is
                    // what signals a normal void return.
                    call.getResultStream(true);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }

            }
                break;

            // The SessionId goes out through writeObject and may be null when the session was
            // built without one.
            case 2:{ // getSessionId()
                // release the (empty) argument stream
                call.releaseInputStream();

                // make upcall
                SessionId result = server.getSessionId();

                // marshal return value
                try {
                    ObjectOutput out = call.getResultStream(true);

                    out.writeObject(result);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }

            }
                break;

            // Exceptions from server.lookup propagate out of dispatch unhandled here, and a null
            // result is written as null.
            case 3:{ // lookup(java.lang.String name)
                // get arguments
                String name;

                try {
                    ObjectInput in = call.getInputStream();
                    name = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }

                // make upcall
                Remote result = server.lookup(name);

                // marshal return value
                try {
                    ObjectOutput out = call.getResultStream(true);

                    out.writeObject(result);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }

            }
                break;

            // Argument handling is the same as for acquireLicense; afterwards only a normal void
            // return is signalled.
            case 4:{ // releaseLicense(java.lang.String)
                // get arguments
                String feature;

                try {
                    ObjectInput in = call.getInputStream();
                    feature = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }

                // make upcall
                server.releaseLicense(feature);

                // marshal return value
                try {
                    call.getResultStream(true);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }

            }
                break;

            // Only a non-negative opnum above 4 that passed the interface check lands here, since
            // opnums resolved from a hash always fall between 0 and 4.
            default:
                throw new UnmarshalException("invalid method number");
        }
    }
}
