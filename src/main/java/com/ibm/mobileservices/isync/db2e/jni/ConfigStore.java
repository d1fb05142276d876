/*
 * Wraps one native configuration-store control block opened through a SyncService, and hands out
 * sync drivers and subscription-set lists that depend on it. The constructor obtains the handle
 * hCSCB. Every public operation except close first calls isStateValid, which needs both this
 * handle and the service's handle to be non-zero, so closing either side makes the store unusable.
 * Subscription sets are read by walking a native cursor, and close or finalize releases the
 * handle.
 */
package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;

import java.util.Vector;

/**
 * This class represents a Configuration Store.  It contains
 * methods for opening a configuration store or creating a
 * brand new one.
 **/
class ConfigStore
    extends SyncBase
    implements ISyncConfigStore
{
    private SyncService svc;
    /**
     * Native handle; 0 means not opened or already closed.
     */
    private int hCSCB;
    /**
     * Shared by all instances: counts stores opened successfully, raised by the constructor and
     * lowered by a close whose native call returns 0.
     */
    private static int  objCnt = 0;
    private static final String COPYRIGHT_NOTICE =
        "Licensed Materials - Property of Sample Vendor (c)" +
        " Copyright Sample Vendor 2000, 2002" +
        " All Rights Reserved." +
        " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
    private static final boolean debug = false;
    private String encoding;
    
    private native int nvConfOpen( int hSVCB, String name, String encoding );

    private native int nvConfClose( int hCSCB );

    private native int nvConfPurge( int hCSCB );

    private native int nvConfCursorOpen( int hCSCB );

    private native int nvConfCursorClose( int hCSCB );
    private native ISyncSubscriptionSet nvConfGetNextSubsSet( int hCSCB );

    /**
     * Opens/creates a configuration store
     **/
    public ConfigStore(String aName, SyncService aSvc, String aEncoding)
	throws ISyncException
    {
        int hSVCB;

        if ( aSvc == null )
            throw new ISyncException( ISync.EXC_ILLEGAL_ARG, "service is null" );

        svc  = aSvc;
        // The service must already hold a native handle; a 0 here fails the constructor before any
        // native open is tried.
        hSVCB = svc.getNativeHandle();
    
        if( hSVCB == 0 ) {
            throw new ISyncException(ISync.EXC_ILLEGAL_STATE);
        }

        encoding = aEncoding;
	// A 0 handle from the native open means failure, so objCnt only counts stores whose open
	// succeeded.
	hCSCB = nvConfOpen( hSVCB, aName, aEncoding );
        if( hCSCB == 0 ) {
            throw new ISyncException(ISync.EXC_ILLEGAL_STATE);
        }
        else
            objCnt++;
    }

    /**
     * Returns a handle to the sync driver
     **/
    public final synchronized ISyncDriver getSyncDriver()
	throws ISyncException
    {
	if ( !isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        // Each call builds a new driver bound to this store and its encoding; the driver checks
        // the store's state again under the store's lock.
        return new SyncDriver( this, encoding );
    }

    /**
     * Returns subscriptions sets in this config store excluding
     * the internal config job subscription set.
     **/
    public final synchronized ISyncSubscriptionSet[] getSubscriptionSets()
	throws ISyncException
    {
        Vector vecReturn = null;
        ISyncSubscriptionSet[] returnValue = null;
        int i;

	if ( !isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        // A null vector means the native cursor could not be opened, which is reported as
        // EXC_CONFIG_ERROR rather than as an empty array.
        if( ( vecReturn = getInternalSubsSets() ) == null )
            throw new ISyncException( ISync.EXC_CONFIG_ERROR );
        else
        {
            int vecSize = vecReturn.size();
            returnValue = new ISyncSubscriptionSet [vecSize];
            // Copies into a typed array in cursor order; when there are no user sets the result is
            // an empty array, not null.
            for( i = 0; i < vecSize; i++ )
                returnValue[i] =
                    (ISyncSubscriptionSet) vecReturn.elementAt( i );
        }
        return returnValue;
    }

    /**
     * Purges the configuration store and its contents.
     **/
    public final synchronized void purge()
        throws ISyncException
    {
	if ( !isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        int rc = nvConfPurge( hCSCB );
	if( rc != 0 )
	    throw new ISyncException( ISync.EXC_CONFIG_ERROR );
    }

    /**
     * Closes the configuration store
     **/
    public final synchronized void close()
        throws ISyncException
    {
        // A second close is rejected here.
        if( hCSCB == 0 ) {
            throw new ISyncException(ISync.EXC_ILLEGAL_STATE);
        }
        int rc = nvConfClose( hCSCB );
        // The handle and service are cleared before the return code is checked, so even a failed
        // native close leaves this object invalid and not closable again.
        hCSCB = 0;
        svc = null;
        if( rc != 0 )
	    throw new ISyncException(ISync.EXC_CONFIG_ERROR);
        else
            if( objCnt > 0 )
                objCnt--;
    }
    
    /**
     * Finalize
     **/
    protected void finalize()
	throws Throwable
    {
        // Calls close only while a handle is still held, so a store that was already closed is not
        // closed twice.
        if( hCSCB != 0 ) {
            try {
                close();
            }
            finally {
                super.finalize();
            }
        }
    }

    /**
     * Check if this object is valid for use
     **/
    final boolean isStateValid()
    {
        // Also checks the service's handle, so a store whose service was closed reports invalid
        // even though hCSCB is still set.
        return ( hCSCB != 0 && svc != null && svc.getNativeHandle() != 0 );
    }
    
    /**
     * Get encoding
     **/
    final String getCharEncoding()
    {
    	return encoding;
    }

    /**
      * getInternalSubsSets
      **/
    private Vector getInternalSubsSets()
	throws ISyncException
    {
	ISyncSubscriptionSet ssObj = null;
	int returnCode = 0;
        Vector vecReturn = null;

        vecReturn = new Vector(5);

	// Opens the native cursor over the store's subscription sets; a non-zero code returns null to
	// the caller.
	if( ( returnCode = nvConfCursorOpen( hCSCB ) ) != 0 )
	    return null;

	// Reads until the native side returns null. With ids a, configjob and b in that order, the
	// vector ends up holding a and b.
	while( ( ssObj = nvConfGetNextSubsSet( hCSCB ) ) != null )
        {
	    String subID = ssObj.getId();
	    // skip the internal config job subscription set
	    if( !subID.equals( "configjob" ) )
		vecReturn.addElement( ssObj );
        }
	// Closes the cursor after the walk; its return code is not checked.
	nvConfCursorClose( hCSCB );
	return vecReturn;
    }

    final int getNativeHandle()
    {
        return hCSCB;
    }
}
