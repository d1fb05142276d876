/*
 * Registers both providers, opens a sync service for the port and config store directory given on
 * the command line, and prints every sync event through a listener. It runs a config sync, lists
 * the subscription sets that sync left in the store, then runs a data sync, and closes the driver
 * before the service.
 */
import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncManager;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;

import java.util.Properties;

/**
 * Keeps a local database in step with a sync server:
 * java -cp "target/classes:target/dependency/*" example/SyncExample.java PORT DIR [USER PASSWORD]
 * -Dprovider=db2 selects the db2Pe provider (default db2j); -Dtarget.db.* properties are passed to the service.
 */
public class SyncExample {

	public static void main(String[] args) throws Exception {
		// Loading the class runs its static block, which registers the provider's singleton with
		// ISyncManager so the URL built below can be resolved.
		Class.forName("com.ibm.mobileservices.isync.db2j.DB2jISyncProvider");
		Class.forName("com.ibm.mobileservices.isync.db2j.DB2PeISyncProvider");
		Properties props = new Properties();
		// With only PORT and DIR given, args.length is 2, so user "mds" and password "mdspw" are
		// used.
		props.setProperty(ISync.PROP_SyncUser, args.length > 2 ? args[2] : "mds");
		props.setProperty(ISync.PROP_SyncPassword, args.length > 3 ? args[3] : "mdspw");
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith("target.db."))
				props.setProperty(name, System.getProperty(name));
		ISyncService service = ISyncManager.getISyncService(
				"isync:" + System.getProperty("provider", "db2j") + ":http://127.0.0.1:" + args[0] + "/", props);
		ISyncConfigStore store = service.getConfigStore(args[1]);
		ISyncDriver driver = store.getSyncDriver();
		driver.setSyncListener(e -> {
			System.out.println("event " + e.getEventCode() + " " + e.getSubscriptionSetName() + " "
					+ e.getSubscriptionName() + " " + e.getSyncProgress() + "%");
			return ISync.RTNCB_DEFAULT;
		});
		// Runs before the listing below, since the sets listed are the ones the config sync puts
		// in the store.
		System.out.println("syncConfig: " + driver.syncConfig());
		for (ISyncSubscriptionSet set : store.getSubscriptionSets())
			System.out.println("subscription set " + set.getId() + " " + set.getName() + (set.isEnabled() ? " enabled" : " disabled"));
		System.out.println("sync: " + driver.sync());
		driver.close();
		service.close();
	}
}
