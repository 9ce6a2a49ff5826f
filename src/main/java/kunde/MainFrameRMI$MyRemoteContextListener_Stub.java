/*
 * Stands in for the remote callback listener on the calling side. Each interface method takes one
 * of two paths. If the four-argument RemoteRef.invoke exists, it receives the arguments, a
 * reflected Method and the method hash. Otherwise the method opens a call by operation index and
 * interface hash, writes the arguments, invokes, reads the int reply and releases the call. The
 * static initializer picks the path once per class load and caches the Method objects. Argument
 * order, indices and hash values must match the skeleton's dispatch.
 */
package kunde;

import idman.rmi.RemoteContext;
import idman.rmi.RemoteContextListener;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.security.cert.X509Certificate;

/**
 * RMI stub for MainFrameRMI.MyRemoteContextListener.
 * Forwards checkCertificate and showWarning to the remote
 * listener, using RemoteRef.invoke with method hashes when
 * available and the older call protocol otherwise.
 */

public final class MainFrameRMI$MyRemoteContextListener_Stub extends RemoteStub
    implements RemoteContextListener, Remote
{
    /**
     * Same order as the skeleton's table; indices 0 and 1 are passed to newCall as the opnum.
     */
    private static final Operation[] operations =
    new Operation[] {
        new Operation("int checkCertificate(idman.rmi.RemoteContext, java.security.cert.X509Certificate)"),
        new Operation("int showWarning(idman.rmi.RemoteContext, java.lang.String[], java.lang.String[], int)")
    };
    /**
     * Sent with every index-based call; the skeleton rejects calls whose value differs.
     */
    private static final long interfaceHash = 5971205503368965062L;
    private static final long serialVersionUID = 2L;
    /**
     * Set only by the static initializer; when true, both Method fields below are non-null.
     */
    private static boolean useNewInvoke;
    /**
     * Looked up on RemoteContextListener and used only on the hash-based path; otherwise it may
     * stay null.
     */
    private static Method checkCertificateMethod;
    private static Method showWarningMethod;

    public MainFrameRMI$MyRemoteContextListener_Stub()
    {
    }

    /**
     * Stores the reference in the inherited ref field that both invocation paths use.
     */
    public MainFrameRMI$MyRemoteContextListener_Stub(RemoteRef ref)
    {
        super(ref);
    }

    public int checkCertificate(RemoteContext context, X509Certificate certificate)
        throws RemoteException
    {
        try
        {
            if (useNewInvoke)
            {
                // The int return comes back boxed as an Integer; the final argument is the method
                // hash that the skeleton maps to opnum 0.
                Object result = ref.invoke(this, checkCertificateMethod, new Object[] { context, certificate }, -167801919611629785L);
                return ((Integer)result).intValue();
            }
            // Index-based path: opnum 0 selects checkCertificate in the skeleton, and both
            // arguments must be written before ref.invoke(call).
            RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
            try
            {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(context);
                out.writeObject(certificate);
            }
            catch (IOException ex)
            {
                throw new MarshalException("error marshalling arguments", ex);
            }
            // Sends the marshalled arguments and waits for the reply before the int is read.
            ref.invoke(call);
            int result;
            try
            {
                ObjectInput in = call.getInputStream();
                result = in.readInt();
            }
            catch (IOException ex)
            {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally
            {
                // Releases the call in the finally block, so it runs whether or not reading the
                // int succeeds.
                ref.done(call);
            }
            return result;
        }
        catch (RuntimeException ex)
        {
            // RuntimeException and RemoteException pass through unchanged; any other checked
            // exception, which the interface does not declare, is wrapped in UnexpectedException.
            throw ex;
        }
        catch (RemoteException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    public int showWarning(RemoteContext context, String[] message, String[] options, int initialOption)
        throws RemoteException
    {
        try
        {
            if (useNewInvoke)
            {
                // initialOption is boxed because invoke takes an Object array; the hash selects
                // opnum 1 on the skeleton side.
                Object result = ref.invoke(this, showWarningMethod, new Object[] {
                    context, message, options, new Integer(initialOption)
                }, 4373093382575882071L);
                return ((Integer)result).intValue();
            }
            RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
            try
            {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(context);
                out.writeObject(message);
                out.writeObject(options);
                // A primitive written with writeInt, matching the skeleton's readInt for this
                // argument.
                out.writeInt(initialOption);
            }
            catch (IOException ex)
            {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            int result;
            try
            {
                ObjectInput in = call.getInputStream();
                result = in.readInt();
            }
            catch (IOException ex)
            {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally
            {
                ref.done(call);
            }
            return result;
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (RemoteException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Probes for RemoteRef.invoke(Remote, Method, Object[], long) once per class load.
     * useNewInvoke is set before the two listener methods are looked up. A NoSuchMethodException
     * from the probe or from either lookup lands in the catch and turns the flag off again.
     */
    static
    {
        try
        {
                // new invoke protocol available?
            RemoteRef.class.getMethod("invoke", new Class[] {
                Remote.class, Method.class, Object[].class, Long.TYPE
            });
            useNewInvoke = true;
            checkCertificateMethod = RemoteContextListener.class.getMethod("checkCertificate", new Class[] {
                RemoteContext.class, X509Certificate.class
            });
            showWarningMethod = RemoteContextListener.class.getMethod("showWarning", new Class[] {
                RemoteContext.class, String[].class, String[].class, Integer.TYPE
            });
        }
        catch (NoSuchMethodException ex)
        {
            useNewInvoke = false;
        }
    }
}
