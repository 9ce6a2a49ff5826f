/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.util;

import java.security.KeyPairGenerator;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Loads the signature classes in the background, so that the first signing is
 * not slow. Starts itself; callers join() it.
 */
public class Preload extends Thread {

    public Preload() {
        start();
    }

    public void run() {
        try {
            KeyPairGenerator.getInstance("RSA");
            Signature.getInstance("SHA256withRSA");
            new BouncyCastleProvider();
        } catch (Exception e) {
            System.out.println("Preload: " + e);
        }
    }
}
