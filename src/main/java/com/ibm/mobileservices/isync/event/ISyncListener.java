package com.ibm.mobileservices.isync.event;

/**
 * <code>ISyncListener</code> interface classes that wish to receive isync synchronization 
 * events must implement this interface. 
 * 
 */

public interface ISyncListener {

    /**
     * Isync calls this method to supply parameters describing the
     * current synchronization event. 
     *  
     * @param event contains all the information about the synchronization event triggered
     * @return <code>0</code> if the operation was performed successfully
     *         <code>ERROR_STATUS_CANCEL</code> If operation was canceled
     *         <code>ERROR_STATUS_CONTINUE</code> If the operation was performed and synchronization should continue
     *        
     */

    int eventIssued(ISyncEvent event);

}
