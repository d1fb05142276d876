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
 */
public class SyncExample {

	public static void main(String[] args) throws Exception {
		Class.forName("com.ibm.mobileservices.isync.db2j.DB2jISyncProvider");
		Properties props = new Properties();
		props.setProperty(ISync.PROP_SyncUser, args.length > 2 ? args[2] : "mds");
		props.setProperty(ISync.PROP_SyncPassword, args.length > 3 ? args[3] : "mdspw");
		ISyncService service = ISyncManager.getISyncService("isync:db2j:http://127.0.0.1:" + args[0] + "/", props);
		ISyncConfigStore store = service.getConfigStore(args[1]);
		ISyncDriver driver = store.getSyncDriver();
		driver.setSyncListener(e -> {
			System.out.println("event " + e.getEventCode() + " " + e.getSubscriptionSetName() + " "
					+ e.getSubscriptionName() + " " + e.getSyncProgress() + "%");
			return ISync.RTNCB_DEFAULT;
		});
		System.out.println("syncConfig: " + driver.syncConfig());
		for (ISyncSubscriptionSet set : store.getSubscriptionSets())
			System.out.println("subscription set " + set.getId() + " " + set.getName() + (set.isEnabled() ? " enabled" : " disabled"));
		System.out.println("sync: " + driver.sync());
		driver.close();
		service.close();
	}
}
