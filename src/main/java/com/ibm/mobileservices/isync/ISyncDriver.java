package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.event.ISyncListener;

/**
 * This interface defines the methods to manage preferences and
 * operate master and subscription synchronization sessions.
 */
public interface ISyncDriver {

	// Sync methods.

	/**
	* Synchronizes the configuration.
	*
	* @return ISync.RTN_SUCCEEDED, ISync.RTN_FAILED, ISync.RTN_CANCELED, 
	* ISync.RTN_NOT_FOUND, or ISync.RTN_READY
	*/
	int syncConfig() throws ISyncException;

	/**
	* Performs a synchronization for the entire set of all local subscriptions.
	*
	* @return ISync.RTN_SUCCEEDED, ISync.RTN_FAILED, ISync.RTN_CANCELED, 
	* ISync.RTN_NOT_FOUND, or ISync.RTN_READY
	*/
	int sync() throws ISyncException;

	/**
	* Signals that the synchronization currently in progress should be canceled.
	*
	*/
	void cancelSync() throws ISyncException;

	// Listener interface.

	/**
	* Sets the synchronization listener.
	*
	* @param listener listener to handle sync events in the current session
	*/
	void setSyncListener(ISyncListener listener) throws ISyncException;

	// Preference methods.

	/**
	* Gets a preference value.
	*
	* @param id preference identifier
	* @return the preference value
	*/
	String getPref(int id) throws ISyncException;

	/**
	* Sets a preference value.
	*
	* @param id preference identifier
	* @param value preference value
	*/
	void setPref(int id, String value) throws ISyncException;


	// Destructor

	/**
	* Closes this driver and releases any related resources.
	*/
	void close() throws ISyncException;
}
