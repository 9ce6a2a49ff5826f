/*
 * Starts the merchant from the command line. It reads -name and -port, prepares the settings and
 * database access, and builds Lorrilor while Preload runs, then waits for it and starts the
 * server.
 */
package lorrilor;

import idman.dbi.Database;
import idman.util.Configuration;

import java.util.Properties;

import org.ssonet.util.Preload;

public class MainClass {

    /**
     * Der Startpunkt für den Händler
     */
    public static void main(String[] args) throws Exception {
        String name = "Bob";
        String port = "4013";
        // Options come in pairs; an odd count or an unknown option prints the usage and exits with
        // status 0.
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) {
                usage();
            } else if ("-name".equals(args[i])) {
                name = args[i + 1];
            } else if ("-port".equals(args[i])) {
                port = args[i + 1];
            } else {
                usage();
            }
        }

        Preload preload = new Preload();

        Properties settings = Configuration.getSettings();
        settings.setProperty("mngt.certificate.subjectCN", name);

        Database.getDBI(settings);

        Lorrilor lorrilor = new Lorrilor(settings, name, port);
        // Lorrilor is built before the join, so its setup overlaps the preloading.
        preload.join();

        lorrilor.start();
    }

    private static void usage() {
        System.out.println("Usage:   [-name <name>] [-port <port>]");
        System.out.println("Default: -name Bob -port 4013");
        System.exit(0);
    }
}
