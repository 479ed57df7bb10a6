/*
 * Stand-in for the outside utility library, which no registry serves: only the members that this
 * project calls, written from its callers.
 */
package com.micromuse.omnibus.utility;

/**
 * Holds the identity of the running program and names its version.
 */
public class Identification {
	private static Identity _identity;

	public static void setIdentity(Identity identity) {
		_identity = identity;
	}

	/**
	 * The component name and the Implementation-Version in the manifest of the jar holding the
	 * identity's class, or "Unknown" when there is none.
	 */
	public static String getVersion() {
		String version = _identity.getClass().getPackage().getImplementationVersion();
		return _identity._productComponentName + " " + (version == null ? "Unknown" : version);
	}
}
