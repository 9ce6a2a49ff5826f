/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.util;

import java.util.Properties;

/** The identity manager's settings; the stand-in has no configuration file. */
public class Configuration {

    public static Properties getSettings() {
        return new Properties();
    }
}
