/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rmi;

import java.io.Serializable;

/** A handle for a context that a remote identity manager holds. */
public class RemoteContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    public RemoteContext(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
