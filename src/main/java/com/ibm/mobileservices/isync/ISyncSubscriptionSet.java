package com.ibm.mobileservices.isync;

/**
 * The ISyncSubscriptionSet interface is implemented by a 
 * ISync driver provider to managing subscription sets. A subscription
 * set is the object representation of a subscription specified
 * in a configuration file.
 */
public interface ISyncSubscriptionSet {
	/**
	* Returns the name associated with a ISyncSubscriptionSet object.
	*
	* @return the name of the ISyncSubscriptionSet object
	*/
	String getName() throws ISyncException;

	/**
	* Returns the id associated to a ISyncSubscriptionSet object.
	*
	* @return the id of the ISyncSubscriptionSet object
	*/
	String getId() throws ISyncException;


	/**
	* Tests whether the subscription set is enabled.
    *
	* @return true for yes, false for no
	*/
	boolean isEnabled() throws ISyncException;

    /**
    * Tests whether the subscription set is reset.
    *
    * @return true for yes, false for no
    */
    boolean isReset() throws ISyncException;

	/**
	* Enables the subscription set.
	*/
	void enable()throws ISyncException;

	/**
	* Disables the subscription set.
	*/
	void disable()throws ISyncException;

	/**
	* Resets the subscription set.
	*/
	void reset()throws ISyncException;

	/**
	* Returns the status of the subscription set.
	*
	* @return int the value returned can be one of the following:
	    ISync.STATUS_READY, ISync.STATUS_CANCELED, ISync.STATUS_FAILED, and ISync.STATUS_COMPLETED
	*/
	int getStatus()throws ISyncException;
}
