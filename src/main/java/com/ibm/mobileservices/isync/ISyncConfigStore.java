package com.ibm.mobileservices.isync;

/**
 * The ISyncConfigStore provides a set of methods to configure ISync.
 *
 */
public interface ISyncConfigStore {

    /**
    * Returns an array of the available subscription sets.
    *
    * @return an array of subscription
    */
    ISyncSubscriptionSet[] getSubscriptionSets() throws ISyncException;

	/**
	* Purges this config store.
	*/
	void purge() throws ISyncException;

	/**
	* Closes this config store.
	*/
	void close() throws ISyncException;

	/**
	* Returns the synchronization driver.
	*
	* @return the synchronization driver
	*/
	ISyncDriver getSyncDriver() throws ISyncException;

}
