/*
 * Dispatches incoming RMI calls on a FocusImpl: each call is resolved to an operation number,
 * checked, run on the target object, and its return is written to the call's result stream.
 */
package no.dravivio.client.startup;

import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class FocusImpl_Skel implements Skeleton
{
    /**
     * Array positions match the operation numbers used in dispatch: 0 ping, 1 setFocus, 2
     * shutdown.
     */
    private static final Operation[] operations = new Operation[] {
        new Operation("boolean ping()"),
        new Operation("void setFocus()"),
        new Operation("void shutdown()")
    };

    private static final long interfaceHash = 1755071810441666626L;

    public Operation[] getOperations()
    {
        // A copy is returned so callers cannot alter the shared table.
        return (Operation[]) operations.clone();
    }

    public void dispatch(Remote obj, RemoteCall call, int opnum,
                         long hash)
        throws Exception
    {
        // A negative number means the call names its method by hash, which is mapped to an
        // operation number; otherwise the number is used as given, but only if the call carries
        // this interface's hash, else SkeletonMismatchException is thrown.
        if (opnum < 0)
        {
            if (hash == 587447140426392889L)
            {
                opnum = 0;
            }
            else if (hash == 2385704615634651915L)
            {
                opnum = 1;
            }
            else if (hash == -7207851917985848402L)
            {
                opnum = 2;
            }
            else
            {
                throw new UnmarshalException("invalid method hash");
            }
        }
        else
        {
            if (hash != interfaceHash)
            {
                throw new SkeletonMismatchException("interface hash mismatch");
            }
        }

        FocusImpl server = (FocusImpl) obj;
        switch (opnum)
        {
        case 0:
        {
            // None of the operations take arguments, so the input stream is released before the
            // method runs.
            call.releaseInputStream();

            boolean result = server.ping();

            try
            {
                // Asking for the result stream with true marks a normal return; ping then writes
                // its boolean, while the void operations send no value.
                ObjectOutput out =
                    call.getResultStream(true);
                out.writeBoolean(result);
            }
            catch (IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
        }

            break;

        case 1:
        {
            call.releaseInputStream();
            server.setFocus();
            try
            {
                call.getResultStream(true);
            }
            catch (IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
        }

            break;

        case 2:
        {
            call.releaseInputStream();
            server.shutdown();
            try
            {
                call.getResultStream(true);
            }
            catch (IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
        }

            break;

        default:
            // Reached by a nonnegative operation number above 2.
            throw new UnmarshalException("invalid method number");
        }
    }
}
