/*
 * Exercises the db2j client's config sync and data sync against the fixture's shared server, and
 * against servers that some tests start with their own table definitions. Each driver runs
 * syncConfig before sync. Each test then changes rows with SQL in one client's directory and
 * checks what the server and a second client hold after syncing. The cases are persisted sets,
 * insert/update/delete round trips, no re-upload of downloaded rows, reuse of a closed driver, a
 * jdbc:db2 target URL, a binary key, a quoted mixed-case column and 128-character values.
 */
package com.ibm.mobileservices.isync.db2j;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;

import syncserver.SyncServer;

/** The db2j config sync and data sync jobs against the sync server stand-in. */
class ConfigAndDataSyncTest extends SyncServerFixture {

	/**
	 * JUnit gives each test a fresh directory, so every client database, trace file and state file
	 * starts absent.
	 */
	@TempDir
	File tmp;

	@Test
	void configSyncRegistersTheSetsAndKeepsThem() throws Exception {
		ISyncConfigStore store = client(tmp);
		ISyncDriver driver = store.getSyncDriver();
		// A new store holds no subscription sets, as ProviderLookupTest shows, so the single set
		// asserted next can only come from this config sync.
		assertEquals(ISync.RTN_SUCCEEDED, driver.syncConfig());
		ISyncSubscriptionSet[] sets = store.getSubscriptionSets();
		assertEquals(1, sets.length);
		// Name and id are joined so that one assertion checks both: the set SS1 with id SSID1.
		assertEquals("SS1 SSID1", sets[0].getName() + " " + sets[0].getId());
		driver.close();

		// A second store opened on the same directory still lists SS1 after the first driver is
		// closed, so the sets were kept on disk.
		sets = client(tmp).getSubscriptionSets();
		assertEquals("SS1", sets[0].getName());
	}

	@Test
	void rowsTravelBetweenTwoClients() throws Exception {
		// Two directories give two separate client databases that share only the server.
		File a = new File(tmp, "a"), b = new File(tmp, "b");
		ISyncDriver driverA = client(a).getSyncDriver();
		driverA.syncConfig();
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		// Row 1 is inserted with QTY 5 and then updated to 6 before any upload, and the server
		// ends up with 6.
		sql(a, "insert into T1 values (1, 'apple', 5)", "insert into T1 values (2, 'pear', 7)",
				"update T1 set QTY = 6 where ID = 1");
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		assertEquals(List.of("1,apple,6", "2,pear,7"), serverRows());

		ISyncDriver driverB = client(b).getSyncDriver();
		driverB.syncConfig();
		assertEquals(ISync.RTN_SUCCEEDED, driverB.sync());
		// B's first data sync downloads both rows that A uploaded.
		assertEquals(List.of("1,apple,6", "2,pear,7"), query(b, "select * from T1 order by ID"));
		// B deletes row 1 and renames row 2, so A's next download carries one update and one
		// remove.
		sql(b, "delete from T1 where ID = 1", "update T1 set NAME = 'plum' where ID = 2");
		assertEquals(ISync.RTN_SUCCEEDED, driverB.sync());
		driverB.close();

		// preference 255: automation events, among them 8011 with the rows applied per block
		driverA.setPref(255, "Y");
		// Each 8011 event's info object is kept in arrival order for the comparison below.
		List<Object> applied = new ArrayList<>();
		driverA.setSyncListener(e -> {
			if (e.getEventCode() == 8011)
				applied.add(e.getEventInfo());
			return 0;
		});
		// The size of T1's server change log before A downloads is compared after a further sync.
		int logged = server.changes("T1").size();
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		assertEquals(List.of("2,plum,7"), query(a, "select * from T1"));
		// The update block comes before the remove block, and each block reports a single row.
		assertEquals(List.of("action=update;rows=1;table=T1", "action=remove;rows=1;table=T1"), applied);
		// what A received is not sent back
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		// An unchanged count shows that the rows A applied from the server were not recorded as
		// A's own changes.
		assertEquals(logged, server.changes("T1").size());
		driverA.close();
		// a closed driver opens the database again
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		driverA.close();
	}

	@Test
	void aDb2UrlIsUsedAsGiven() throws Exception {
		// The client is given a jdbc:db2 URL under tmp, and after close queryAt opens that same
		// database directly.
		String url = "jdbc:db2:" + new File(tmp, "db2DB");
		ISyncDriver driver = client(new File(tmp, "a"), "target.db.url", url).getSyncDriver();
		driver.syncConfig();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		driver.close();
		// The local rows are sorted because the select has no ORDER BY.
		assertEquals(serverRows(), queryAt(url, "select * from T1").stream().sorted().toList());
	}

	@Test
	void updatesAndDeletesReachABinaryKeyAndAMixedCaseColumn() throws Exception {
		// This server picks its own port, read back through getPort. It defines set S with
		// subscription SUB over B1, keyed by a 2-byte binary column, and M1, whose "Qty" column is
		// quoted and so keeps its case.
		SyncServer own = server(tmp, 0, "sets=S", "set.S.name=S", "set.S.subscriptions=SUB",
				"subscription.SUB.name=SUB", "subscription.SUB.tables=B1,M1",
				"table.B1=CREATE TABLE B1 (K CHAR(2) FOR BIT DATA NOT NULL PRIMARY KEY, QTY INTEGER)",
				"table.M1=CREATE TABLE M1 (ID INTEGER NOT NULL PRIMARY KEY, \"Qty\" INTEGER)");
		File a = new File(tmp, "a"), b = new File(tmp, "b");
		ISyncDriver driverA = client(own.getPort(), "isync:db2j:", a).getSyncDriver(), driverB = client(own.getPort(), "isync:db2j:", b)
				.getSyncDriver();
		// Both clients run config and an initial data sync before B makes any changes.
		for (ISyncDriver d : List.of(driverA, driverB)) {
			d.syncConfig();
			assertEquals(ISync.RTN_SUCCEEDED, d.sync());
		}
		sql(b, "insert into B1 values (X'0102', 1)", "insert into M1 values (1, 1)");
		// B's sync result is not asserted; the check is what A downloads next.
		driverB.sync();
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		assertEquals(List.of("1,1"), query(a, "select * from M1"));
		sql(b, "update B1 set QTY = 2");
		driverB.sync();
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		// The binary key X'0102' appears as 0102 in the query output, so the update found the row
		// through the binary key.
		assertEquals(List.of("0102,2"), query(a, "select * from B1"));
		// The delete also has to reach A's row through the binary key, leaving B1 empty there.
		sql(b, "delete from B1");
		driverB.sync();
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		assertEquals(List.of(), query(a, "select * from B1"));
		driverA.close();
		driverB.close();
		own.stop();
	}

	@Test
	void valuesOf128BytesTravelWhole() throws Exception {
		// T2's VARCHAR(200) column can hold the 128-character values used below.
		SyncServer own = server(tmp, 0, "sets=S", "set.S.name=S", "set.S.subscriptions=W", "subscription.W.name=W",
				"subscription.W.tables=T2",
				"table.T2=CREATE TABLE T2 (ID INTEGER NOT NULL PRIMARY KEY, TXT VARCHAR(200), QTY INTEGER)");
		File a = new File(tmp, "a"), b = new File(tmp, "b");
		// Two distinct 128-character strings, so the update is seen as a change of the whole
		// value.
		String x = "x".repeat(128), y = "y".repeat(128);
		ISyncDriver driverA = client(own.getPort(), "isync:db2j:", a).getSyncDriver();
		driverA.syncConfig();
		driverA.sync();
		sql(a, "insert into T2 values (1, '" + x + "', 3)");
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		// B's first sync takes the bulk-insert path, the later change the update path
		ISyncDriver driverB = client(own.getPort(), "isync:db2j:", b).getSyncDriver();
		driverB.syncConfig();
		assertEquals(ISync.RTN_SUCCEEDED, driverB.sync());
		assertEquals(List.of("1," + x + ",3"), query(b, "select * from T2"));
		sql(a, "update T2 set TXT = '" + y + "'");
		driverA.sync();
		assertEquals(ISync.RTN_SUCCEEDED, driverB.sync());
		// B holds all 128 'y' characters after the update download.
		assertEquals(List.of("1," + y + ",3"), query(b, "select * from T2"));
		driverA.close();
		driverB.close();
		own.stop();
	}
}
