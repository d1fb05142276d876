/*
 * Stand-in for the VM support class of the embedded Java runtime the provider was written for.
 * Only loadLibrary is used (DB2eISyncProviderImpl); it hands on to System.loadLibrary.
 */
package com.ibm.oti.vm;

import java.io.IOException;

public final class VM {

	private VM() {
	}

	public static void loadLibrary(String name) throws IOException {
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
			throw new IOException(e.getMessage());
		}
	}
}
