/*
 * Dispatches remote callback calls to the client's listener object. A call arrives with an
 * operation number and a hash, and dispatch maps it to one of two listener methods. It reads the
 * arguments from the call's input stream in the order the stub writes them, invokes the method and
 * writes the int result back. Hash-based calls pass a negative operation number and are identified
 * by method hash alone. Other calls pass an index into the operations table and must carry the
 * matching interface hash.
 */
package kunde;

import idman.rmi.RemoteContext;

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
import java.security.cert.X509Certificate;

/**
 * RMI skeleton for MainFrameRMI.MyRemoteContextListener.
 * Dispatches incoming calls of checkCertificate and
 * showWarning to the listener object, identified either
 * by operation number and interface hash or by method hash.
 */

public final class MainFrameRMI$MyRemoteContextListener_Skel
    implements Skeleton
{
    /**
     * Descriptors sit in opnum order, so index 0 means checkCertificate and 1 means showWarning;
     * the stub's table must keep the same order.
     */
    private static final Operation[] operations =
    new Operation[] {
        new Operation("int checkCertificate(idman.rmi.RemoteContext, java.security.cert.X509Certificate)"),
        new Operation("int showWarning(idman.rmi.RemoteContext, java.lang.String[], java.lang.String[], int)")
    };
    /**
     * Must equal the stub's interfaceHash; index-based calls that carry any other value are
     * rejected before the listener is touched.
     */
    private static final long interfaceHash = 5971205503368965062L;


    public MainFrameRMI$MyRemoteContextListener_Skel()
    {
    }

    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        // A negative opnum selects the hash-based protocol: the method hash is turned into the
        // opnum the switch uses, and an unknown hash fails with UnmarshalException.
        if (opnum < 0) {
            if (hash == -167801919611629785L)
                opnum = 0;
            else
            if (hash == 4373093382575882071L)
                opnum = 1;
            else
                throw new UnmarshalException("invalid method hash");
        } else {
            // For index-based calls the opnum is accepted only when the caller used the same
            // interface hash.
            if (hash != interfaceHash)
                throw new SkeletonMismatchException("interface hash mismatch");
        }
        // Fails with ClassCastException if the exported object is not this listener type.
        MainFrameRMI.MyRemoteContextListener server = (MainFrameRMI.MyRemoteContextListener)obj;
        switch (opnum) {
        case 0: // checkCertificate(RemoteContext, X509Certificate)
        {
            // Read order must mirror the stub's write order: context first, then certificate.
            RemoteContext context = null;
            X509Certificate certificate = null;
            try {
                ObjectInput in = call.getInputStream();
                context = (RemoteContext)in.readObject();
                certificate = (X509Certificate)in.readObject();
            }
            catch (IOException io) {
                throw new UnmarshalException("error unmarshalling arguments", io);
            }
            catch (ClassNotFoundException cl) {
                throw new UnmarshalException("error unmarshalling arguments", cl);
            }
            finally {
                // Runs in every case, so the input stream is released before getResultStream is
                // requested for the reply.
                call.releaseInputStream();
            }
            // An exception thrown by the listener leaves dispatch unchanged; only a returned int
            // reaches the result stream.
            int result = server.checkCertificate(context, certificate);
            try {
                // getResultStream(true) marks a normal return, and the single int is the whole
                // reply payload.
                ObjectOutput out = call.getResultStream(true);
                out.writeInt(result);
            }
            catch (IOException io) {
                throw new MarshalException("error marshalling return", io);
            }
            break;
        }

        case 1: // showWarning(RemoteContext, String[], String[], int)
        {
            RemoteContext context = null;
            String[] message = null;
            String[] options = null;
            int initialOption = 0;
            try {
                ObjectInput in = call.getInputStream();
                context = (RemoteContext)in.readObject();
                message = (String[])in.readObject();
                options = (String[])in.readObject();
                // initialOption travels as a primitive, so it is read with readInt rather than
                // readObject; the order context, message, options, initialOption must match the
                // stub.
                initialOption = in.readInt();
            }
            catch (IOException io) {
                throw new UnmarshalException("error unmarshalling arguments", io);
            }
            catch (ClassNotFoundException cl) {
                throw new UnmarshalException("error unmarshalling arguments", cl);
            }
            finally {
                call.releaseInputStream();
            }
            int result = server.showWarning(context, message, options, initialOption);
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeInt(result);
            }
            catch (IOException io) {
                throw new MarshalException("error marshalling return", io);
            }
            break;
        }

        default:
            // Reached for an index-based opnum other than 0 or 1 that passed the interface hash
            // check.
            throw new UnmarshalException("invalid method number");
        }
    }

    public Operation[] getOperations()
    {
        // Returns a copy, so callers cannot reorder the shared static table that the opnum indices
        // depend on.
        return operations.clone();
    }
}
