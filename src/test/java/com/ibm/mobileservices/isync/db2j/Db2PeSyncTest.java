/*
 * Runs the db2Pe provider, selected by the isync:db2: prefix with a db2j JDBC driver and URL given
 * as properties, alongside an ordinary db2j client A. Rows flow from A through the server into the
 * db2Pe database. Changes made directly in that database are recorded in MHT1 and uploaded on the
 * next sync, and A downloads them. Rows applied from the server are not recorded in MHT1.
 */
package com.ibm.mobileservices.isync.db2j;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncDriver;

/** The db2Pe provider: config and data sync with its own triggers, against the sync server stand-in. */
class Db2PeSyncTest extends SyncServerFixture {

	@TempDir
	File tmp;

	@Test
	void db2PeClientSyncsConfigAndData() throws Exception {
		File a = new File(tmp, "a"), pe = new File(tmp, "pe");
		// The db2Pe database is reached directly through queryAt and sqlAt, bypassing the client
		// store.
		String url = "jdbc:db2:" + new File(tmp, "peDB");
		ISyncDriver driverA = client(a).getSyncDriver();
		driverA.syncConfig();
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		sql(a, "insert into T1 values (1, 'apple', 5)", "insert into T1 values (2, 'pear', 7)");
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());

		// target.db.driver and target.db.url choose the JDBC driver class and database that the
		// db2Pe client writes into.
		ISyncDriver driverPe = client("isync:db2:", pe, "target.db.driver", "com.ibm.db2j.jdbc.DB2jDriver",
				"target.db.url", url).getSyncDriver();
		assertEquals(ISync.RTN_SUCCEEDED, driverPe.syncConfig());
		assertEquals(ISync.RTN_SUCCEEDED, driverPe.sync());
		assertEquals(List.of("1,apple,5", "2,pear,7"), queryAt(url, "select * from T1 order by ID"));
		// MHT1 is empty after the first download, so applying server rows recorded nothing.
		assertEquals(List.of(), queryAt(url, "select * from MHT1"));

		sqlAt(url, "insert into T1 values (3, 'fig', 1)", "update T1 set QTY = 8 where ID = 2",
				"delete from T1 where ID = 1");
		assertEquals(List.of("1,D,0", "2,U,0", "3,I,0"), queryAt(url, "select * from MHT1 order by ID"));
		assertEquals(ISync.RTN_SUCCEEDED, driverPe.sync());
		// After the upload the server has lost row 1, holds row 2 with QTY 8, and has gained row
		// 3.
		assertEquals(List.of("2,pear,8", "3,fig,1"), serverRows());
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		assertEquals(List.of("2,pear,8", "3,fig,1"), query(a, "select * from T1 order by ID"));

		// changes downloaded into an existing table are not recorded; its triggers work afterwards
		sql(a, "insert into T1 values (4, 'kiwi', 2)", "update T1 set NAME = 'date' where ID = 3",
				"delete from T1 where ID = 2");
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		assertEquals(ISync.RTN_SUCCEEDED, driverPe.sync());
		assertEquals(List.of("3,date,1", "4,kiwi,2"), queryAt(url, "select * from T1 order by ID"));
		// MHT1 stays empty after changes are downloaded into the already existing T1.
		assertEquals(List.of(), queryAt(url, "select * from MHT1"));
		sqlAt(url, "insert into T1 values (5, 'lime', 3)", "update T1 set ID = 6 where ID = 4",
				"delete from T1 where ID = 3");
		assertEquals(List.of("3,D,0", "4,D,0", "5,I,0", "6,I,0"), queryAt(url, "select * from MHT1 order by ID"));
		assertEquals(ISync.RTN_SUCCEEDED, driverPe.sync());
		driverPe.close();
		// The key change reaches the server as row 6 with row 4's other values.
		assertEquals(List.of("5,lime,3", "6,kiwi,2"), serverRows());
		assertEquals(ISync.RTN_SUCCEEDED, driverA.sync());
		assertEquals(List.of("5,lime,3", "6,kiwi,2"), query(a, "select * from T1 order by ID"));
		driverA.close();
	}
}
