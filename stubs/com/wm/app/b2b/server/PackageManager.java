/*
 * Stand-in for the integration host's package manager: only the packages folder, taken from the
 * system property "packages.dir", by default "packages" under the working directory.
 */
package com.wm.app.b2b.server;

import java.io.File;

public class PackageManager {

	public static File getPackageDir() {
		return new File(System.getProperty("packages.dir", "packages"));
	}
}
