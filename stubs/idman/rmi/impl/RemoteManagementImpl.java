/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rmi.impl;

import idman.mngt.Context;
import idman.mngt.impl.LocalManagement;
import idman.rmi.RemoteContext;
import idman.rmi.RemoteContextListener;
import idman.rmi.RemoteManagement;
import idman.util.Configuration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.ssonet.net.impl.SSONETClientSocket;
import org.w3c.dom.Document;

/**
 * A remote identity manager: a LocalManagement whose contexts, signatures and
 * connections clients use through RMI. Start: [-name <name>] (default Alice);
 * binds "RemoteManagement" in the registry on the default port.
 */
public class RemoteManagementImpl extends UnicastRemoteObject implements RemoteManagement {

    private static final String[] OPTIONS = {"Akzeptieren", "Ablehnen"};

    private final LocalManagement manager;

    private final AtomicInteger lastId = new AtomicInteger();

    private final Map<Integer, Context> contexts = new ConcurrentHashMap<>();

    private final Map<Integer, List<RemoteContextListener>> listeners = new ConcurrentHashMap<>();

    public RemoteManagementImpl(Properties settings) throws RemoteException {
        manager = new LocalManagement(settings);
    }

    public RemoteContext createRemoteContext(InetAddress address, int port, String partner, String action) {
        RemoteContext remote = new RemoteContext(lastId.incrementAndGet());
        List<RemoteContextListener> remoteListeners = new CopyOnWriteArrayList<>();
        Context context = manager.createContext(partner);
        context.setAction(action);
        context.setTargetAddress(address);
        context.setTargetPort(port);
        context.addCertificateListener((ssonetContext, certificate) -> ask(remoteListeners, remote, certificate));
        contexts.put(remote.getId(), context);
        listeners.put(remote.getId(), remoteListeners);
        manager.registerContext(context);
        return remote;
    }

    /** The first remote listener decides; its 0 falls back to the warning, a failed call rejects. */
    private static int ask(List<RemoteContextListener> remoteListeners, RemoteContext remote, X509Certificate certificate) {
        if (remoteListeners.isEmpty()) {
            return 0;
        }
        RemoteContextListener listener = remoteListeners.get(0);
        try {
            int answer = listener.checkCertificate(remote, certificate);
            if (answer != 0) {
                return answer;
            }
            String[] warning = {"Das Zertifikat von " + certificate.getSubjectX500Principal().getName(),
                "stammt von keiner bekannten Zertifizierungsstelle."};
            return listener.showWarning(remote, warning, OPTIONS, 1) == 0 ? 1 : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public void addRemoteContextListener(RemoteContextListener listener, RemoteContext remote) {
        listeners.get(remote.getId()).add(listener);
    }

    public void removeRemoteContextListener(RemoteContextListener listener, RemoteContext remote) {
        listeners.get(remote.getId()).remove(listener);
    }

    public void destroyRemoteContext(RemoteContext remote) {
        listeners.remove(remote.getId());
        manager.unregisterContext(contexts.remove(remote.getId()));
    }

    public int prepareConnection(RemoteContext remote) throws RemoteException {
        Context context = contexts.get(remote.getId());
        try {
            ServerSocket relay = new ServerSocket(0);
            new Thread(() -> {
                try (ServerSocket server = relay) {
                    Socket client = server.accept();
                    Socket target = new SSONETClientSocket(context.getTargetAddress().getHostAddress(),
                            context.getTargetPort(), context);
                    pipe(client, target, false);
                    pipe(target, client, true);
                } catch (IOException e) {
                    System.out.println("RemoteManagementImpl#prepareConnection: " + e);
                }
            }).start();
            return relay.getLocalPort();
        } catch (IOException e) {
            throw new RemoteException("prepareConnection", e);
        }
    }

    /** Copies one direction; the target ends each exchange, and its end closes both sides. */
    private static void pipe(Socket from, Socket to, boolean closeBoth) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
                if (closeBoth) {
                    from.close();
                    to.close();
                }
            } catch (IOException e) {
            }
        }).start();
    }

    public byte[] signDocument(byte[] document, RemoteContext remote) throws RemoteException {
        try {
            return LocalManagement.serialize(manager.signDocument(LocalManagement.parse(document), contexts.get(remote.getId())));
        } catch (Exception e) {
            throw new RemoteException("signDocument", e);
        }
    }

    public byte[][] verifyDocument(byte[] document, RemoteContext remote) throws RemoteException {
        try {
            Document[] documents = manager.verifyDocument(LocalManagement.parse(document), contexts.get(remote.getId()));
            byte[][] result = new byte[documents.length][];
            for (int i = 0; i < documents.length; i++) {
                result[i] = LocalManagement.serialize(documents[i]);
            }
            return result;
        } catch (Exception e) {
            throw new RemoteException("verifyDocument", e);
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = Configuration.getSettings();
        settings.setProperty("mngt.certificate.subjectCN",
                args.length == 2 && "-name".equals(args[0]) ? args[1] : "Alice");
        Registry registry = LocateRegistry.getRegistry();
        try {
            registry.list();
        } catch (RemoteException e) {
            registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        }
        registry.rebind("RemoteManagement", new RemoteManagementImpl(settings));
        System.out.println("RemoteManagement bereit.");
    }
}
