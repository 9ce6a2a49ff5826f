/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net;

/**
 * The levels of the four security goals of a connection. The stand-in
 * negotiates nothing, it only holds them.
 */
public class ActionConfiguration {

    private final int[] levels;

    public ActionConfiguration(int first, int second, int third, int fourth) {
        levels = new int[] {first, second, third, fourth};
    }
}
