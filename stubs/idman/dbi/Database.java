/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.dbi;

import java.util.Properties;

/** The identity manager's database handle; no database stands behind this stand-in. */
public class Database {

    private static Database instance = null;

    /** Hands out the one shared instance. */
    public static synchronized Database getDBI(Properties settings) {
        if (instance == null) {
            instance = new Database();
        }
        return instance;
    }

    /** Releases the shared instance. */
    public static synchronized void ungetDBI() {
        instance = null;
    }
}
