/*
 * Starts the trustee: parses the options and stores the name in the settings as the certificate
 * subject CN. It then passes the settings to Database.getDBI, builds the Zalvilor with role and
 * port, and waits on the preload via join before starting it.
 */
package zalvilor;

import idman.dbi.Database;
import idman.util.Configuration;

import java.util.Properties;

import org.ssonet.util.Preload;

public class MainClass {

	/**
	 * Der Startpunkt für den Treuhänder
	 * 
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		String[] parameter = parseArgs(args);

		Preload preload = new Preload();

		Properties settings = Configuration.getSettings();
		settings.setProperty("mngt.certificate.subjectCN", parameter[2]);

		Database.getDBI(settings);

		Zalvilor zalvilor = new Zalvilor(settings, parameter[0], parameter[1]);
		preload.join();

		zalvilor.start();

	}

	private static String[] parseArgs(String[] args) {
		// Index 0 is the role, 1 the port, 2 the name; each option overwrites only its own slot.
		String[] parameter = { "Treuhänder", "4012", "Charlie" };

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if ("-name".equals(arg)) {
				// The index moves onto the value; an option given as the last argument has none
				// and ends in usage.
				if (++i == args.length) {
					MainClass.usage();
				} else {
					parameter[2] = args[i];
				}
			} else if ("-role".equals(arg)) {
				if (++i == args.length) {
					MainClass.usage();
				} else {
					parameter[0] = args[i];
				}
			} else if ("-port".equals(arg)) {
				if (++i == args.length) {
					MainClass.usage();
				} else {
					parameter[1] = args[i];
				}
				try {
					int port = Integer.parseInt(parameter[1]);
					// Ports up to 1024 are refused, so -port 1024 exits and -port 1025 passes.
					if (port <= 1024) {
						System.out.println("Port must be above 1024.");
						MainClass.usage();
					}
				} catch (NumberFormatException e) {
					System.out
							.println("Port must be a positive number above 1024.");
					MainClass.usage();
				}
			} else {
				MainClass.usage();
			}
		}

		return parameter;

	}

	private static void usage() {
		System.out.println("Usage:   [-name <name>] -role [name] [-port <port>]");
		System.out.println("Default: -name Charlie -role Treuhänder -port 4012");
		// Any unknown option, missing value or invalid port ends the process here with status 0.
		System.exit(0);
	}
}
