// Stands in for AgentScape: finds the jar that a class was loaded from.
package org.iids.aos.util;

import java.io.File;
import java.io.IOException;

public class Class2Jar {

	public static File getContainingJar(Class<?> c) throws IOException {
		try {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new IOException("No jar for " + c.getName(), e);
		}
	}
}
