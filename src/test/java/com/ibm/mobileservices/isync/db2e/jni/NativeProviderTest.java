/*
 * Exercises the db2e provider only through the public ISyncManager calls. service() builds
 * properties from a fixed user and password plus extra key/value pairs, listen() installs a
 * listener that records each event as "code:set name" and returns a chosen reply, and assertCode
 * checks the code of the ISyncException a call throws. Each test opens its own named config store,
 * because stores are kept by name and sets changed in one test would otherwise show up in another.
 */
package com.ibm.mobileservices.isync.db2e.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.ToIntFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncManager;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;
import com.ibm.mobileservices.isync.event.ISyncEvent;

/** The native-backed provider (db2e/jni) on the native stand-in (target/native), through ISyncManager. */
class NativeProviderTest {

	private static final String URL = "isync:db2e:127.0.0.1:8080";

	@BeforeAll
	static void loadProvider() throws Exception {
		// Loading the class runs its registration, so the db2e URL resolves in every test.
		Class.forName("com.ibm.mobileservices.isync.db2e.jni.DB2eISyncProvider");
	}

	private static ISyncService service(String... settings) throws ISyncException {
		Hashtable<String, String> props = new Hashtable<>();
		props.put(ISync.PROP_SyncUser, "nurse");
		props.put(ISync.PROP_SyncPassword, "secret");
		// Settings are read as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < settings.length; i += 2)
			props.put(settings[i], settings[i + 1]);
		return ISyncManager.getISyncService(URL, props);
	}

	/** Sets the listener; it records "code:set name" and answers with the given reply. */
	private static List<String> listen(ISyncDriver driver, ToIntFunction<ISyncEvent> reply) throws ISyncException {
		List<String> events = new ArrayList<>();
		// Replaces any earlier listener; the returned list is the one it keeps appending to, so
		// tests clear it between syncs.
		driver.setSyncListener(e -> {
			events.add(e.getEventCode() + ":" + e.getSubscriptionSetName());
			return reply.applyAsInt(e);
		});
		return events;
	}

	private static void assertCode(int code, Executable call) {
		assertEquals(code, assertThrows(ISyncException.class, call).getCode());
	}

	@Test
	void configSyncSetControlSyncAndPurge() throws Exception {
		// "SS1:Orders,SS2:Parts" yields two sets, id SS1 named Orders and id SS2 named Parts, as
		// the id/name check below confirms.
		ISyncConfigStore store = service("standin.sets", "SS1:Orders,SS2:Parts").getConfigStore("cs-sets");
		ISyncDriver driver = store.getSyncDriver();
		List<Integer> types = new ArrayList<>();
		List<String> events = listen(driver, e -> { types.add(e.getSubscriptionType()); return ISync.RTNCB_DEFAULT; });
		assertEquals(ISync.RTN_SUCCEEDED, driver.syncConfig());
		// Events of the config sync carry the set name CONFIG; the first and last carry an empty
		// name.
		assertEquals(List.of("1001:", "1007:CONFIG", "1008:CONFIG", "1011:CONFIG", "1012:"), events);
		assertEquals(ISync.SUBSTYPE_CONFIG, types.get(2));

		ISyncSubscriptionSet[] sets = store.getSubscriptionSets();
		assertEquals(2, sets.length);
		assertEquals("SS1/Orders SS2/Parts", sets[0].getId() + "/" + sets[0].getName() + " " + sets[1].getId() + "/" + sets[1].getName());
		assertTrue(sets[1].isEnabled());
		sets[1].disable();
		assertFalse(sets[1].isEnabled());
		assertFalse(sets[0].isReset());
		sets[0].reset();
		assertTrue(sets[0].isReset());
		// the store is kept by name: another open sees the same state
		assertFalse(service().getConfigStore("cs-sets").getSubscriptionSets()[1].isEnabled());

		events.clear();
		types.clear();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// Only Orders is synced because Parts was disabled above.
		assertEquals(List.of("1001:", "1007:Orders", "1008:Orders", "1011:Orders", "1012:"), events);
		assertEquals(ISync.SUBSTYPE_DB2E, types.get(2));
		// The synced set completes and loses its reset mode, while the skipped set stays READY.
		assertEquals(ISync.STATUS_COMPLETED, sets[0].getStatus());
		assertFalse(sets[0].isReset());
		assertEquals(ISync.STATUS_READY, sets[1].getStatus());
		sets[1].enable();
		assertTrue(sets[1].isEnabled());

		store.purge();
		assertEquals(0, store.getSubscriptionSets().length);
		// After purge, old set handles throw EXC_NOT_EXIST on reads and on changes alike.
		assertCode(ISync.EXC_NOT_EXIST, sets[0]::isEnabled);
		assertCode(ISync.EXC_NOT_EXIST, sets[0]::disable);
	}

	@Test
	void hostPortServiceRegistersNoSets() throws Exception {
		// A service made from host, user, password and a name, with no standin.sets setting, gets
		// no sets from its config sync.
		ISyncService svc = ISyncManager.getISyncProvider(URL).createSyncService("127.0.0.1", "nurse", "secret", "cfg");
		ISyncConfigStore store = svc.getConfigStore("cs-plain");
		assertEquals(ISync.RTN_SUCCEEDED, store.getSyncDriver().syncConfig());
		assertEquals(0, store.getSubscriptionSets().length);
	}

	@Test
	void preferencesRoundTripAndRefusals() throws Exception {
		ISyncDriver driver = service().getConfigStore("cs-prefs").getSyncDriver();
		driver.setPref(ISync.PREF_TRACE, "Y");
		driver.setPref(ISync.PREF_TIMEOUT, "30");
		assertEquals("Y", driver.getPref(ISync.PREF_TRACE));
		assertEquals("30", driver.getPref(ISync.PREF_TIMEOUT));
		// Every id from PREF_DEVICE_ID through PREF_ACCUMULATE_TRACE is refused for reading and
		// writing; pref copies the loop variable because the lambda needs an effectively final
		// value.
		for (int id = ISync.PREF_DEVICE_ID; id <= ISync.PREF_ACCUMULATE_TRACE; id++) {
			int pref = id;
			assertCode(ISync.EXC_NOT_SUPPORTED, () -> driver.getPref(pref));
			assertCode(ISync.EXC_NOT_SUPPORTED, () -> driver.setPref(pref, "1"));
		}
		assertCode(ISync.EXC_PREF_UNKNOWN_ID, () -> driver.getPref(99));
		assertCode(ISync.EXC_PREF_UNKNOWN_ID, () -> driver.setPref(99, "1"));
		// A 300-character value is refused with EXC_PREF_ERROR, while "30" above is accepted.
		assertCode(ISync.EXC_PREF_ERROR, () -> driver.setPref(ISync.PREF_TIMEOUT, "9".repeat(300)));
	}

	@Test
	void rejectedRowReachesTheListenerOnce() throws Exception {
		// The standin.reject value "T1:update:ID=7,NAME=apple" gives table T1, operation update
		// and columns ID=7 and NAME=apple, as the reader checks below show.
		ISyncConfigStore store = service("standin.sets", "SS1:Orders", "standin.reject", "T1:update:ID=7,NAME=apple")
				.getConfigStore("cs-reject");
		ISyncDriver driver = store.getSyncDriver();
		// The config sync runs before listen(), so its events are not recorded.
		driver.syncConfig();
		List<Object> infos = new ArrayList<>();
		List<String> events = listen(driver, e -> {
			if (e.getEventType() == ISync.EVTTYPE_CONFLICT)
				infos.add(e.getEventInfo());
			return ISync.RTNCB_DEFAULT;
		});
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// Compared with a plain sync of Orders, the only added event is 2000.
		assertEquals(List.of("1001:", "1007:Orders", "1008:Orders", "2000:Orders", "1011:Orders", "1012:"), events);

		ConflictReader cr = assertInstanceOf(ConflictReader.class, infos.get(0));
		assertEquals("T1", cr.getTableName());
		assertEquals(ISync.OP_UPDATE, cr.getOperation());
		ResultSet rows = cr.getRejectedRows();
		assertTrue(rows.next());
		// The rejected row is read by column name or 1-based index: ID is column 1, NAME column 2.
		assertEquals(7, rows.getInt("ID"));
		assertEquals("apple", rows.getString(2));
		assertEquals("NAME", rows.getMetaData().getColumnName(2));
		ResultSet keys = cr.getPrimaryKeys();
		assertTrue(keys.next());
		// The key result set holds exactly one row, table T1 and column ID.
		assertEquals("T1.ID", keys.getString("TABLE_NAME") + "." + keys.getString("COLUMN_NAME"));
		assertFalse(keys.next());

		events.clear();
		driver.sync();
		// A second sync does not deliver the same rejected row again.
		assertFalse(events.contains("2000:Orders"));
	}

	@Test
	void cancelAndListenerFailureStopTheSync() throws Exception {
		ISyncConfigStore store = service("standin.sets", "SS1:Orders").getConfigStore("cs-cancel");
		ISyncDriver driver = store.getSyncDriver();
		driver.syncConfig();
		ISyncSubscriptionSet set = store.getSubscriptionSets()[0];
		List<Integer> inSync = new ArrayList<>();
		List<String> events = listen(driver, e -> {
			if (e.getEventCode() != ISync.EVT_INF_SYNCING_SUBS)
				return ISync.RTNCB_DEFAULT;
			try {
				// Changing a preference inside a sync fails with EXC_ILLEGAL_STATE, recorded for
				// the check after the sync.
				driver.setPref(ISync.PREF_TRACE, "Y");
			} catch (ISyncException x) {
				inSync.add(x.getCode());
			}
			try {
				driver.cancelSync();
			} catch (ISyncException x) {
				// cancelSync throws a checked exception, which the listener lambda cannot pass on,
				// so it is wrapped.
				throw new IllegalStateException(x);
			}
			return ISync.RTNCB_DEFAULT;
		});
		// Cancelling from the listener ends the sync with RTN_CANCELED and marks the set CANCELED.
		assertEquals(ISync.RTN_CANCELED, driver.sync());
		assertEquals(List.of("1001:", "1007:Orders", "1008:Orders", "1014:", "1010:Orders"), events);
		assertEquals(ISync.STATUS_CANCELED, set.getStatus());
		assertEquals(List.of(ISync.EXC_ILLEGAL_STATE), inSync);

		// Answering RTNCB_CANCEL when the set starts also cancels, without calling cancelSync.
		listen(driver, e -> e.getEventCode() == ISync.EVT_INF_SUBSSET_STARTED ? ISync.RTNCB_CANCEL : ISync.RTNCB_DEFAULT);
		assertEquals(ISync.RTN_CANCELED, driver.sync());

		driver.setSyncListener(e -> { throw new IllegalStateException("listener failed"); });
		// A runtime exception from the listener comes out of sync() unchanged.
		assertThrows(IllegalStateException.class, driver::sync);
	}

	@Test
	void closedObjectsAndBadPropertiesAreRefused() throws Exception {
		ISyncService svc = service("standin.sets", "SS1:Orders");
		ISyncConfigStore store = svc.getConfigStore("cs-close");
		ISyncDriver driver = store.getSyncDriver();
		driver.syncConfig();
		ISyncSubscriptionSet set = store.getSubscriptionSets()[0];
		driver.close();
		assertCode(ISync.EXC_ILLEGAL_STATE, driver::sync);
		assertCode(ISync.EXC_ILLEGAL_STATE, driver::close);
		ISyncDriver open = store.getSyncDriver();
		// Closing the store also invalidates the set read from it and the driver opened before the
		// close.
		store.close();
		assertCode(ISync.EXC_ILLEGAL_STATE, store::getSubscriptionSets);
		assertCode(ISync.EXC_ILLEGAL_STATE, set::getStatus);
		assertCode(ISync.EXC_ILLEGAL_STATE, open::syncConfig);
		ISyncConfigStore other = svc.getConfigStore("cs-close");
		// Closing the service invalidates a store opened from it, new getConfigStore calls and a
		// second close.
		svc.close();
		assertCode(ISync.EXC_ILLEGAL_STATE, () -> svc.getConfigStore("cs-close"));
		assertCode(ISync.EXC_ILLEGAL_STATE, other::purge);
		assertCode(ISync.EXC_ILLEGAL_STATE, svc::close);

		// Empty properties are refused, and so is a password without a user.
		assertCode(ISync.EXC_ILLEGAL_ARG, () -> ISyncManager.getISyncService(URL, new Hashtable<String, String>()));
		Hashtable<String, String> noUser = new Hashtable<>();
		noUser.put(ISync.PROP_SyncPassword, "secret");
		assertCode(ISync.EXC_ILLEGAL_ARG, () -> ISyncManager.getISyncService(URL, noUser));
	}
}
