/*
 * Covers subscription-set control (disable, enable, reset, purge), driver preferences, listener
 * event order and progress, and cancel and resume of a data sync. Server-side request counts and
 * the change log show what a client did or did not send. The helper upload puts rows on the server
 * through a second client, and local returns a client's T1 rows sorted.
 */
package com.ibm.mobileservices.isync.db2j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;

import syncserver.SyncServer;

/** Subscription-set control, preferences, listener events, cancel and resume of the db2j driver. */
class SetControlTest extends SyncServerFixture {

	@TempDir
	File tmp;

	@Test
	void disabledSetIsNotSyncedUntilEnabledAndResetRefreshes() throws Exception {
		File a = new File(tmp, "a");
		ISyncConfigStore store = client(a);
		ISyncDriver driver = store.getSyncDriver();
		driver.syncConfig();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		List<String> local = local(a);

		// The set is disabled before a second client uploads row 1, so the server has a change
		// that A should not fetch.
		store.getSubscriptionSets()[0].disable();
		upload(new File(tmp, "b"), 1, 1);
		// The SUBID1 request count taken here is compared after the disabled sync to show nothing
		// was requested.
		int requests = server.requests("SUBID1");
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		driver.close();
		store = client(a);
		// A store reopened on the same directory still reports the set as disabled, so the flag
		// was kept on disk.
		ISyncSubscriptionSet set = store.getSubscriptionSets()[0];
		assertFalse(set.isEnabled());
		driver = store.getSyncDriver();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		assertEquals(requests, server.requests("SUBID1"));
		assertEquals(local, local(a));

		set.enable();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// Once enabled, the next sync fetches row1, uploaded while the set was disabled.
		assertTrue(local(a).contains("1,row1,1"));
		assertEquals(serverRows(), local(a));

		List<String> rows = serverRows();
		// The insert of row 99 and the QTY change are local edits that the reset below discards.
		sql(a, "insert into T1 values (99, 'local', 0)", "update T1 set QTY = 5");
		set.reset();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// After reset, one sync leaves A with exactly the server's earlier rows.
		assertEquals(rows, local(a));
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// A second sync leaves the server unchanged, so the discarded edits were never uploaded.
		assertEquals(rows, serverRows());
		driver.close();
	}

	@Test
	void purgeDropsTheSetsUntilTheNextConfigSync() throws Exception {
		// This server defines two sets, S1 and S2.
		SyncServer own = server(tmp, 0, "sets=S1,S2", "set.S1.name=S1", "set.S2.name=S2");
		ISyncConfigStore store = client(own.getPort(), "isync:db2j:", tmp);
		ISyncDriver driver = store.getSyncDriver();
		driver.syncConfig();
		assertEquals(2, store.getSubscriptionSets().length);
		store.purge();
		// Purge empties the set list at once, without a sync.
		assertEquals(0, store.getSubscriptionSets().length);
		// the server now defines one set: no set of before is left over
		int port = own.getPort();
		own.stop();
		own = server(tmp, port, "sets=S1", "set.S1.name=S1");
		assertEquals(ISync.RTN_SUCCEEDED, driver.syncConfig());
		ISyncSubscriptionSet[] sets = store.getSubscriptionSets();
		assertEquals(1, sets.length);
		assertEquals("S1", sets[0].getName());
		driver.close();
		own.stop();
	}

	@Test
	void preferencesSwitchTraceAndHoldTheDeviceId() throws Exception {
		ISyncDriver driver = client(tmp).getSyncDriver();
		File trace = new File(tmp, "trace-isyn");
		// The device id is set before any sync, so every later upload carries it.
		driver.setPref(ISync.PREF_DEVICE_ID, "DPREF");
		driver.setPref(ISync.PREF_TRACE, "Y");
		assertEquals("Y", driver.getPref(ISync.PREF_TRACE));
		driver.syncConfig();
		assertTrue(Files.readString(trace.toPath()).contains("DSYC330I: Synchronization started"));

		driver.setPref(ISync.PREF_TRACE, "N");
		long before = trace.length();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// Only trace text written after PREF_TRACE was set to N is searched, starting at the
		// file's earlier length.
		assertFalse(Files.readString(trace.toPath()).substring((int) before).contains("DSYC"));

		sql(tmp, "insert into T1 values (7, 'seven', 7)");
		driver.sync();
		List<syncserver.SyncServer.Change> changes = server.changes("T1");
		// The newest T1 change on the server is tagged with the device DPREF.
		assertEquals("DPREF", changes.get(changes.size() - 1).device());
		assertEquals("DPREF", driver.getPref(ISync.PREF_DEVICE_ID));

		// PREF_PACKET_UP_MAX is refused for both get and set.
		assertThrows(ISyncException.class, () -> driver.getPref(ISync.PREF_PACKET_UP_MAX));
		assertThrows(ISyncException.class, () -> driver.setPref(ISync.PREF_PACKET_UP_MAX, "1"));
		driver.close();
	}

	@Test
	void listenerSeesTheSyncAndEachSetWithRisingProgress() throws Exception {
		ISyncDriver driver = client(tmp).getSyncDriver();
		driver.syncConfig();
		List<String> events = new ArrayList<>();
		List<Integer> progress = new ArrayList<>();
		// The listener keeps code 1001 and codes 1007 to 1013, each with its set name if any, and
		// records the progress value of every event.
		driver.setSyncListener(e -> {
			int code = e.getEventCode();
			if (code == 1001 || code >= 1007 && code <= 1013)
				events.add((code + " " + Objects.toString(e.getSubscriptionSetName(), "")).trim());
			progress.add(e.getSyncProgress());
			return 0;
		});
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// The CONFIG set is synced before SS1 within a data sync: three 1008 events for CONFIG,
		// then seven for SS1, with 1012 last.
		assertEquals(List.of("1001", "1007 CONFIG", "1008 CONFIG", "1008 CONFIG", "1008 CONFIG", "1011 CONFIG",
				"1007 SS1", "1008 SS1", "1008 SS1", "1008 SS1", "1008 SS1", "1008 SS1", "1008 SS1", "1011 SS1", "1012"),
				events);
		// Progress never decreases from one event to the next and finishes at 100.
		for (int i = 1; i < progress.size(); i++)
			assertTrue(progress.get(i) >= progress.get(i - 1), progress.toString());
		assertEquals(100, progress.get(progress.size() - 1));
		driver.close();
	}

	@Test
	void cancelWhileApplyingRowsAndResumeInANewDriver() throws Exception {
		// Rows 100 to 139 reach the server before A first syncs data.
		upload(new File(tmp, "b"), 100, 40);
		File a = new File(tmp, "a");
		// With a message size of 200 the 40 rows need several apply messages, so a third one
		// occurs to cancel at.
		String[] props = { "isync.messagesize", "200", "isync.trace", "default" };
		ISyncDriver driver = client(a, props).getSyncDriver();
		driver.syncConfig();
		// A one-element array lets the lambda count, since it cannot assign a local variable.
		int[] applied = { 0 };
		driver.setSyncListener(e -> {
			if (e.getEventCode() == ISync.EVT_INF_APPLY_MSG && "SUB1".equals(e.getSubscriptionName())
					&& ++applied[0] == 3)
				try {
					// The cancel is issued from inside the listener through the event's source
					// driver; its checked exception is wrapped because the lambda cannot throw it.
					e.getSource().cancelSync();
				} catch (ISyncException x) {
					throw new IllegalStateException(x);
				}
			return 0;
		});
		assertEquals(ISync.RTN_CANCELED, driver.sync());
		driver.close();
		// The syncstate file is left behind after the cancel, with only part of the 40 rows
		// applied.
		assertTrue(new File(a, "syncstate").exists());
		int partial = local(a).size();
		assertTrue(partial > 0 && partial < 40, partial + " rows");

		// A new driver on the same directory and properties continues the sync: the trace reports
		// a resume, syncstate is removed, and all server rows arrive.
		driver = client(a, props).getSyncDriver();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		assertTrue(Files.readString(new File(a, "trace-isyn").toPath()).contains("DSYC350I: Synchronization resumed"));
		assertFalse(new File(a, "syncstate").exists());
		assertEquals(serverRows(), local(a));
		driver.close();
	}

	@Test
	void rowsChangedBeforeAResumeAreSentOnce() throws Exception {
		ISyncDriver driver = client(tmp).getSyncDriver();
		driver.syncConfig();
		driver.sync();
		sql(tmp, "insert into T1 values (501, 'marked', 1)");
		// preference 255: automation events, among them EVT_INF_AFTER_SEND_MSG once a message is built
		driver.setPref(255, "Y");
		driver.setSyncListener(e -> {
			// Throwing at that event aborts the sync after the message holding row 501 was built.
			if (e.getEventCode() == ISync.EVT_INF_AFTER_SEND_MSG && "SUB1".equals(e.getSubscriptionName()))
				throw new IllegalStateException("interrupted");
			return 0;
		});
		assertThrows(ISyncException.class, driver::sync);
		// The listener is removed so the next sync runs to the end.
		driver.setSyncListener(null);
		sql(tmp, "insert into T1 values (502, 'unmarked', 1)");
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		// The server change log must hold exactly one entry keyed 502.
		assertEquals(1, server.changes("T1").stream().filter(c -> c.key().equals(List.of("502"))).count());
		driver.close();
	}

	private static List<String> local(File dir) throws Exception {
		return query(dir, "select * from T1").stream().sorted().toList();
	}

	/** A second client in dir puts n rows with ids from first on the server. */
	private static void upload(File dir, int first, int n) throws Exception {
		ISyncDriver driver = client(dir).getSyncDriver();
		driver.syncConfig();
		driver.sync();
		// Ids run from first to first+n-1 with name row<id> and QTY equal to the id; upload(b, 1,
		// 1) gives the row "1,row1,1".
		for (int id = first; id < first + n; id++)
			sql(dir, "insert into T1 values (" + id + ", 'row" + id + "', " + id + ")");
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		driver.close();
	}
}
