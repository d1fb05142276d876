package com.ibm.mobileservices.isync;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The ISyncManager class is used to obtain a ISyncProvider 
 * corresponding to a particular sync service.
 * The ISyncManager  keeps track of all ISyncProvider class registered
 * and appropriately creates the connection to the sync service.
 *
 */
public class ISyncManager {

	/**
	 * A single static list shared by every caller; Vector methods are synchronized individually,
	 * but check-then-act sequences here are not atomic.
	 */
	private static Vector isyncproviders = new Vector();

	ISyncManager() {}

	/**
	* Add a driver to the list of registered drivers
	*
	*/
	public static void registerProvider (ISyncProvider driver) {
		// Uses equals through contains, so registering the same provider twice leaves only one
		// entry.
		if (!isyncproviders.contains(driver)) {
			isyncproviders.addElement(driver);
		}
	}

	/**
	* Remove a driver from the list of registered drivers
	*
	*/
	public static void deregisterProvider (ISyncProvider driver) {
		if (isyncproviders.contains(driver)) {
			isyncproviders.removeElement(driver);
		}
	}


	/**
	* Returns an enumeration of the currently loaded ISyncProvider  instances
	*
	* @return Enumeration of ISyncProvider  instances
	*/
	public static Enumeration getISyncProviders() {
		// Reflects later registrations or removals as they happen, since it is not a snapshot.
		return isyncproviders.elements();
	}

	/**
	* Retrieve the iSyncProvider for the specified URL.
	*
	* @param url the URL of the sync service
	*
	* @return returns the the instance of the iSyncProvider
	*/
	public static ISyncProvider getISyncProvider(String url) throws ISyncException {
		// Providers are tried in registration order, and the first one whose acceptsURL returns
		// true wins.
		for (int i=0; i<isyncproviders.size(); i++) {
			ISyncProvider driver = (ISyncProvider)(isyncproviders.elementAt(i));
			if ((driver.acceptsURL(url))) {
				return driver;
			}
		}
		// Reached when no provider is registered or none accepts the url.
		throw new ISyncException(ISync.EXC_ILLEGAL_ARG, "Unable to load appropriate ISync driver");
	}


	/**
	* Create a sync service with the specified URL.
	*
	* @param url the URL of the sync service
	*
	* @return returns the the instance of the ISyncService
	*/
	public static ISyncService getISyncService(String url, Object conn) throws ISyncException {
		// Same first-match search as getISyncProvider, but it creates a service from the
		// connection handle.
		for (int i=0; i<isyncproviders.size(); i++) {
			ISyncProvider driver = (ISyncProvider)(isyncproviders.elementAt(i));
			if ((driver.acceptsURL(url))) {
				return driver.createSyncService(url, conn);
			}
		}
		throw new ISyncException(ISync.EXC_ILLEGAL_ARG, "Unable to load appropriate ISync driver");
	}

    /**
     * Url prefixes that providers can test for in acceptsURL.
     */
    public static final String ISYNC_DB2J_PROTOCOL = "isync:db2j:";
    public static final String ISYNC_DB2E_PROTOCOL = "isync:db2e:";
	public static final String ISYNC_DB2PE_PROTOCOL = "isync:db2Pe:";

}
