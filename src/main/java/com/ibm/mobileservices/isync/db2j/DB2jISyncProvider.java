package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncManager;
import com.ibm.mobileservices.isync.ISyncProvider;

public class DB2jISyncProvider {

	/**
	 * Held for the life of the class; getInstance returns this same object on every call.
	 */
	private static DB2jISyncProviderImpl instance;

	private DB2jISyncProvider() {

	}

	/**
	 * Lazily creates one shared provider; synchronized so concurrent first calls get the same
	 * instance.
	 */
	public static final synchronized ISyncProvider getInstance() {

		if (instance == null) {

			instance = new DB2jISyncProviderImpl();

		}

		return instance;

	}

	// Register the provider with the manager when the class is loaded
	static {

		// Loading this class is enough to make the provider available to ISyncManager.
		ISyncManager.registerProvider(getInstance());

	}
}
