/*
 * Checks that loading the two provider classes lets ISyncManager resolve isync:db2j: and
 * isync:db2: URLs to their implementations. It also checks that createSyncService throws on an
 * unknown trace level and on a message size of "big". Finally, a store opened on an empty
 * directory has no subscription sets and writes a config file there. No sync is run.
 */
package com.ibm.mobileservices.isync.db2j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncManager;
import com.ibm.mobileservices.isync.ISyncProvider;

/** The provider lookup job for the pure-Java providers, and the checks of createSyncService. */
class ProviderLookupTest {

	@Test
	void holdersRegisterTheirProviders() throws Exception {
		// Loading these classes runs their static initialisation, which the lookups below rely on.
		Class.forName("com.ibm.mobileservices.isync.db2j.DB2jISyncProvider");
		Class.forName("com.ibm.mobileservices.isync.db2j.DB2PeISyncProvider");
		ISyncProvider db2j = ISyncManager.getISyncProvider("isync:db2j:http://127.0.0.1:8080/");
		ISyncProvider db2 = ISyncManager.getISyncProvider("isync:db2:http://127.0.0.1:8080/");
		assertTrue(db2j instanceof DB2jISyncProviderImpl);
		assertTrue(db2 instanceof DB2PeISyncProviderImpl);
		// Both providers report the same version number.
		assertEquals(134348800, db2j.getVersion());
		assertEquals(134348800, db2.getVersion());
		assertEquals("05/03/2004 07:13 AM", db2.getBuildDate());
		// A subprotocol that is not registered makes the lookup throw.
		assertThrows(ISyncException.class, () -> ISyncManager.getISyncProvider("isync:other:x"));
	}

	@Test
	void createSyncServiceChecksTraceAndMessageSize() throws Exception {
		ISyncProvider provider = DB2jISyncProvider.getInstance();
		Properties props = new Properties();
		props.setProperty("isync.trace", "verbose");
		ISyncException e = assertThrows(ISyncException.class,
				() -> provider.createSyncService("isync:db2j:http://127.0.0.1:1/", props));
		// The trace level "verbose" is refused with error code 8.
		assertEquals(8, e.getCode());
		// With the trace level now DETAILED, the non-numeric message size is the value left to
		// refuse.
		props.setProperty("isync.trace", "DETAILED");
		props.setProperty("isync.messagesize", "big");
		assertThrows(ISyncException.class, () -> provider.createSyncService("isync:db2j:http://127.0.0.1:1/", props));
	}

	@Test
	void newConfigStoreHasOnlyTheConfigSetAndWritesItsFiles(@TempDir Path dir) throws Exception {
		ISyncConfigStore store = DB2jISyncProvider.getInstance()
				.createSyncService("127.0.0.1", "1", "mds", "mdspw").getConfigStore(dir.toString());
		// Without a config sync the new store lists no sets.
		assertEquals(0, store.getSubscriptionSets().length);
		assertTrue(new File(dir.toFile(), "config").isFile());
		store.getSyncDriver().close();
	}
}
