package com.ibm.mobileservices.isync.db2j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;

/** Subscription-set control of the db2j driver: enable, disable, reset, purge. */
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

		store.getSubscriptionSets()[0].disable();
		upload(new File(tmp, "b"), 1, 1);
		int requests = server.requests("SUBID1");
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		driver.close();
		store = client(a);
		ISyncSubscriptionSet set = store.getSubscriptionSets()[0];
		assertFalse(set.isEnabled());
		driver = store.getSyncDriver();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		assertEquals(requests, server.requests("SUBID1"));
		assertEquals(local, local(a));

		set.enable();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		assertTrue(local(a).contains("1,row1,1"));
		assertEquals(serverRows(), local(a));

		List<String> rows = serverRows();
		sql(a, "insert into T1 values (99, 'local', 0)", "update T1 set QTY = 5");
		set.reset();
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		assertEquals(rows, local(a));
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		assertEquals(rows, serverRows());
		driver.close();
	}

	@Test
	void purgeDropsTheSetsUntilTheNextConfigSync() throws Exception {
		ISyncConfigStore store = client(tmp);
		ISyncDriver driver = store.getSyncDriver();
		driver.syncConfig();
		store.purge();
		assertEquals(0, store.getSubscriptionSets().length);
		assertEquals(ISync.RTN_SUCCEEDED, driver.syncConfig());
		assertEquals("SS1", store.getSubscriptionSets()[0].getName());
		driver.close();
	}

	private static List<String> local(File dir) throws Exception {
		return query(dir, "select * from T1").stream().sorted().toList();
	}

	private static List<String> serverRows() {
		return server.rows("T1").stream().map(r -> String.join(",", r)).sorted().toList();
	}

	/** A second client in dir puts n rows with ids from first on the server. */
	private static void upload(File dir, int first, int n) throws Exception {
		ISyncDriver driver = client(dir).getSyncDriver();
		driver.syncConfig();
		driver.sync();
		for (int id = first; id < first + n; id++)
			sql(dir, "insert into T1 values (" + id + ", 'row" + id + "', " + id + ")");
		assertEquals(ISync.RTN_SUCCEEDED, driver.sync());
		driver.close();
	}
}
