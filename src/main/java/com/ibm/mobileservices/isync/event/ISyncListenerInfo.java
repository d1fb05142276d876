package com.ibm.mobileservices.isync.event;

/**
 * Holds a listener's timeout and retry count, both starting at zero when built without arguments.
 */
class ISyncListenerInfo {
  //	timeOut = 0, specifies that an ISyncListener is not timed, with respect
  //  to the call it makes.
	private int timeout;
  
  // caller of ISyncListener will continue just as is done on a failed synchronization
  // attempt to retry.
	private int timesRetried;
	
	//constructor
	ISyncListenerInfo(){
		// A zero timeout means the listener call is not timed.
		timeout = 0;
	    timesRetried = 0;
	}
		
	
	ISyncListenerInfo(int timeout, int timesRetried){
      this.timeout = timeout;
      this.timesRetried = timesRetried;
	}

	public int getTimeout(){
	return timeout;
	}

  public int getTimesRetried(){
	 return timesRetried;
  }

void setTimeout(int timeout){
	this.timeout = timeout;
}

void setTimesRetried(int timesRetried){
	this.timesRetried = timesRetried;
}

}
