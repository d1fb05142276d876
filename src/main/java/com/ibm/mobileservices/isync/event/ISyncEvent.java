package com.ibm.mobileservices.isync.event;

import com.ibm.mobileservices.isync.ISyncDriver;

/**
 * <code>ISyncEvent</code> encapsulates all possible events resulting from an isync session.
 * The events contain detailed information about the synchronization operations performed and
 * error conditions encountered. 
 */
public class ISyncEvent {

    private ISyncDriver source;
    
    private int eventCode;
    
    private int eventType;
    
    private String subssetName;
    
    private String subsName;
    
    private int subsType;
    
    private int retries;
    
    private int progress;
    
    private Object eventInfo;

    
    /**
  	Creates an empty instance of an <code>ISyncEvent</code>
     */
    public ISyncEvent(){
       
    }
    /**
  	Creates an instance of an <code>ISyncEvent</code> initialized with the event values passed
  	@param source the source of the event
  	@param eventType the type of event
  	@param eventCode the event code
  	@param subssetName the name of the subscription set being processed
  	@param subscriptionName the name of the subscription being processed
  	@param subscriptionType the type (incremental, refresh, refresh-only or incremental-only) of the subscription being processed
  	@param retryAttempts the number of retry attempts
  	@param syncProgress the percent of subscription or subscription set synchronization progress
 	@param eventInfo a <code>Object</code> with detailed information about the event
     */

    public ISyncEvent(ISyncDriver source, int eventType, int eventCode, String subssetName, 
    	String subscriptionName, int subscriptionType, int retryAttempts, int syncProgress, Object eventInfo){ 
	    	// Delegates so both construction paths apply the same null-to-empty rule for the
	    	// names.
	    	setEventValues(source, eventType, eventCode, subssetName, subscriptionName,
	    	subscriptionType, retryAttempts, syncProgress, eventInfo);
    }

    /** 
    Initializes an instance of <code>ISyncEvent</code> with the values passed
  	@param source the source of the event
  	@param eventType the type of event
  	@param eventCode the event code
  	@param subssetName the name of the subscription set being processed
  	@param subsName the name of the subscription being processed
  	@param subsType the type (incremental, refresh, refresh-only or incremental-only) of the subscription being processed
  	@param retries the number of retry attempts
  	@param progress the percent of subscription or subscription set synchronization progress
 	@param eventInfo a <code>Object</code> with detailed information about the event
 	 */

    public void setEventValues(ISyncDriver source, int eventType, int eventCode, String subssetName, 
    	String subsName, int subsType, int retries, int progress, Object eventInfo){ 
    	// Reuses this instance for a new event; every field is overwritten, so no value from an
    	// earlier event remains.
    	this.source = source;
    	this.eventType = eventType;
    	this.eventCode = eventCode;
    	// A null subscription set name is stored as "", so getSubscriptionSetName never returns
    	// null once values are set.
    	if (subssetName != null)
    		this.subssetName = subssetName;
    	else 
    		this.subssetName = "";
    	// A null subscription name is stored as "" for the same reason.
    	if (subsName != null)
    		this.subsName = subsName;
    	else 
    		this.subsName = "";
    	this.subsType = subsType;
    	this.retries = retries;
    	this.progress = progress;
    	// Stored by reference; listeners see whatever object the caller passed, including null.
    	this.eventInfo = eventInfo;
    }
  
   /**
    *   Returns the source of the event
    */
	public ISyncDriver getSource(){
		return this.source;
	}
	
	/**
	 Returns the event code for the event
	*/
	public int getEventCode(){
		return this.eventCode;
	}
	
	/**
 	* Returns the type of event 
 	* The possible values include progress, error, diagnostic and completion (
 	* <code>PROGRESS_EVENT</code><code>ERROR_EVENT</code>
 	* <code>DIAGNOSTIC_EVENT</code><code>COMPLETION_EVENT</code>)
 	*/
	public int getEventType(){
		return this.eventType;
	}
	
	/**
	 * Returns the name of the subscription set for which this event was issued
	*/
	public String getSubscriptionSetName(){
		return this.subssetName;
	}
	
	/**
  	 * Returns the name of the subscription for which this event was issued
	*/
	public String getSubscriptionName(){
		return this.subsName;
	}
	
	/**
  	 * Returns the type of subscription (incremental, refresh, refresh-only or 
  	 * incremental-only) for which this event was issued
	*/
	public int getSubscriptionType(){
		return this.subsType;
	}
	
	/**
  	 * Returns the number of retry attempts made to synchronize the subscription
  	 * set or subscription
	*/
	public int getNumberOfRetries(){
		return this.retries;
	}

	/**
	 * Return the overall synchronization progress in percentage units over all
	 * subscriptions in a subscription set or for a subscription
 	*/
	public int getSyncProgress(){
		// The value is stored as passed; this class does not check that it lies between 0 and 100.
		return this.progress;
	}
	
    /**
     * Returns a <code>Object</code> to represent event detail information
     */
	public Object getEventInfo(){
		return this.eventInfo;
	}
}
