/*
 * Checks conflict reporting, file subscriptions, authentication errors and trace output for the
 * db2j client. Conflicts come from two clients changing the same rows: the client that uploads
 * second has its change rejected, and its listener reads the rejected rows through a
 * ConflictReader. The file tests check that a download never lands outside the client directory.
 * The authentication tests look for error codes in exception messages and listener events. The
 * ordering annotations run the trace test after the others.
 */
package com.ibm.mobileservices.isync.db2j;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mobileservices.isync.ConflictReader;
import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.sun.net.httpserver.HttpServer;

import syncserver.SyncServer;

/** The db2j conflict, file subscription, trace and authentication jobs against the sync server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConflictFileTraceAuthTest extends SyncServerFixture {

	/**
	 * A fresh directory per test keeps each client's database and trace-isyn file apart.
	 */
	@TempDir
	File tmp;

	@Test
	void rejectedRowsReachTheListenerAndTheServerRowsWin() throws Exception {
		File a = new File(tmp, "a"), b = new File(tmp, "b");
		ISyncDriver driverA = client(a).getSyncDriver();
		driverA.syncConfig();
		driverA.sync();
		sql(a, "insert into T1 values (7, 'fig', 1)", "insert into T1 values (8, 'kiwi', 1)");
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		ISyncDriver driverB = client(b).getSyncDriver();
		driverB.syncConfig();
		driverB.sync();
		// B's update of row 7 reaches the server first, so A's later update of the same row is the
		// one rejected.
		sql(b, "update T1 set NAME = 'fig-B', QTY = 2 where ID = 7");
		assertEquals(ISync.RTN_SUCCEEDED, driverB.sync());

		List<String> seen = new ArrayList<>();
		// For every conflict rejection the listener records one line with event type, table,
		// operation, the rejected row and its key metadata. Any exception is added as text, so it
		// shows up in the assertion.
		driverA.setSyncListener(e -> {
			if (e.getEventCode() == ISync.EVT_CFT_REJECT)
				try {
					ConflictReader cr = (ConflictReader) e.getEventInfo();
					ResultSet rows = cr.getRejectedRows(), keys = cr.getPrimaryKeys();
					// The next() results are part of the line: "true ... true ID false" means one
					// rejected row and exactly one primary-key column, ID.
					seen.add(e.getEventType() + " " + cr.getTableName() + " " + cr.getOperation() + " " + rows.next()
							+ " " + rows.getInt("ID") + "," + rows.getString("NAME") + "," + rows.getString(3) + " "
							+ keys.next() + " " + keys.getString("COLUMN_NAME") + " " + keys.next());
				} catch (Exception x) {
					seen.add(x.toString());
				}
			return 0;
		});
		sql(a, "update T1 set NAME = 'fig-A', QTY = 3 where ID = 7");
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		// The rejected row carries A's own values, fig-A and 3.
		assertEquals(List.of(ISync.EVTTYPE_CONFLICT + " T1 " + ISync.OP_UPDATE + " true 7,fig-A,3 true ID false"), seen);
		// After the rejection A holds the server's version of row 7; row 8 is untouched.
		assertEquals(List.of("7,fig-B,2", "8,kiwi,1"), query(a, "select * from T1 order by ID"));

		// rejected deletes carry only the key; both come in one block
		sql(b, "update T1 set QTY = 20 where ID = 7", "update T1 set QTY = 30 where ID = 8");
		assertEquals(ISync.RTN_SUCCEEDED, driverB.sync());
		driverB.close();
		seen.clear();
		// Both rows have newer server versions from B, so deleting both on A yields two rejected
		// deletes.
		sql(a, "delete from T1");
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		driverA.close();
		// The expected lines use the raw numbers for event type and operation. The non-key columns
		// come back null, and sorting lets the two events arrive in either order.
		assertEquals(List.of("2 T1 1 true 7,null,null true ID false", "2 T1 1 true 8,null,null true ID false"),
				seen.stream().sorted().toList());
		// A's rejected deletes are undone: it ends with B's values for both rows.
		assertEquals(List.of("7,fig-B,20", "8,kiwi,30"), query(a, "select * from T1 order by ID"));
	}

	@Test
	void fileSubscriptionIsDownloadedIntoTheTargetDirectory() throws Exception {
		ISyncDriver driver = client(tmp).getSyncDriver();
		driver.syncConfig();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		driver.close();
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/readme.txt")),
				Files.readAllBytes(tmp.toPath().resolve("files/readme.txt")));
	}

	@Test
	void fileDestinationOutsideTheTargetDirectoryIsRefused() throws Exception {
		Files.writeString(tmp.toPath().resolve("f.txt"), "x");
		// The target ../escape.txt resolves one level above the client directory, to
		// tmp/escape.txt.
		SyncServer other = server(tmp, 0, "sets=S", "set.S.name=S", "set.S.subscriptions=F",
				"subscription.F.source=f.txt", "subscription.F.target=../escape.txt");
		File dir = new File(tmp, "client");
		// The sync result is not asserted. The try/finally stops the server even if the sync
		// throws, and the refusal is checked through the file system and the trace.
		try {
			ISyncDriver driver = client(other.getPort(), "isync:db2j:", dir).getSyncDriver();
			driver.syncConfig();
			driver.sync();
			driver.close();
		} finally {
			other.stop();
		}
		assertFalse(new File(tmp, "escape.txt").exists());
		// The refusal is written to the client's own trace file.
		assertTrue(Files.readString(new File(dir, "trace-isyn").toPath()).contains("Destination outside target directory"));

		// so is a per-subscription directory from the listener that climbs out of it
		ISyncDriver driver = client(new File(tmp, "c")).getSyncDriver();
		// For file subscriptions the listener answers the target-directory query by writing ../up
		// into the first slot of the String[] info and returning 1. Every other event gets 0.
		driver.setSyncListener(e -> {
			if (e.getEventCode() != ISync.EVT_QUE_SUBSCRIPTION_TARGET || e.getSubscriptionType() != ISync.SUBSTYPE_FILE)
				return 0;
			((String[]) e.getEventInfo())[0] = "../up";
			return 1;
		});
		driver.syncConfig();
		driver.sync();
		driver.close();
		// Nothing may appear under tmp/up, one level above client directory c.
		assertFalse(new File(tmp, "up/files/readme.txt").exists());
	}

	@Test
	void wrongPasswordFailsAndTheRightOneSucceeds() throws Exception {
		// This property gives a wrong password for this store only; the next store uses the
		// fixture's default.
		ISyncDriver driver = client(tmp, "isync.password", "wrong").getSyncDriver();
		// The failure surfaces as an ISyncException whose message contains 304.
		assertTrue(assertThrows(ISyncException.class, driver::syncConfig).getMessage().contains("304"));
		driver.close();
		driver = client(tmp).getSyncDriver();
		assertEquals(ISync.RTN_SUCCEEDED, driver.syncConfig());
		driver.close();

		// a server that is not found is reported as such, not as an authentication failure
		HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		none.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		none.start();
		// Every event code is recorded, so the assertions below can check both presence and
		// absence.
		List<Integer> codes = new ArrayList<>();
		try {
			driver = client(none.getAddress().getPort(), "isync:db2j:", new File(tmp, "none")).getSyncDriver();
			driver.setSyncListener(e -> {
				codes.add(e.getEventCode());
				return 0;
			});
			// Code 612 appears in the exception message, and again below among the listener's
			// events.
			assertTrue(assertThrows(ISyncException.class, driver::syncConfig).getMessage().contains("612"));
			driver.close();
		} finally {
			none.stop(0);
		}
		assertTrue(codes.contains(612));
		// No EVT_INF_SYNC_FAILED event is raised for this failure.
		assertFalse(codes.contains(ISync.EVT_INF_SYNC_FAILED));
	}

	/** Last: "detailed" turns on the engine's static debug flags for the rest of the JVM. */
	@Test
	@Order(Integer.MAX_VALUE)
	void traceFileHoldsTheRunAndWhenDetailedTheProtocol() throws Exception {
		// Each level writes into its own directory, so the two trace files stay apart.
		for (String level : new String[] { "default", "detailed" }) {
			File dir = new File(tmp, level);
			ISyncDriver driver = client(dir, "isync.trace", level).getSyncDriver();
			assertEquals(ISync.RTN_SUCCEEDED, driver.syncConfig());
			driver.close();
			String trace = Files.readString(new File(dir, "trace-isyn").toPath());
			assertTrue(trace.contains("DSYC330I: Synchronization started"));
			assertTrue(trace.contains("DSYC331I: Synchronization succeeded"));
			// The WBXML dump line must be present for "detailed" and absent for "default".
			assertEquals(level.equals("detailed"), trace.contains("WBXML:   1f        03    31 2e 30 00"));
		}
	}
}
