/*
 * Drives synchronization for one configuration store through a native engine control block, hSDCB.
 * The constructor opens the engine while holding the store's lock. sync and syncConfig hold this
 * driver's lock and then the store's lock for the whole native run. cancelSync runs without the
 * driver lock so that another thread can stop a sync in progress. Preferences are read and written
 * through native calls whose return codes become ISyncException codes, and the syncInProg flag
 * keeps other operations, close included, from running during a sync.
 */
package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.event.ISyncEvent;
import com.ibm.mobileservices.isync.event.ISyncListener;

/**
 * This class gives a JNI interface to the core synchronization services
 **/
class SyncDriver
    extends SyncBase
    implements ISyncDriver
{
    /**
     * Owning store; close sets it to null, which makes isStateValid false.
     */
    private ConfigStore     confStore;
    private String          infoString;
    /**
     * Engine handle; 0 means closed or never opened.
     */
    private int             hSDCB;
    private ISyncListener    syncListener;
    /**
     * True only inside sync or syncConfig; isStateValid(true) and close refuse to proceed while it
     * is set.
     */
    private boolean         syncInProg;
    private String          encoding;
    private static int      objCnt = 0;
    /**
     * Native codes: -4 maps to EXC_PREF_UNKNOWN_ID; -5 and -6 are not matched by name, so they
     * fall into the generic preference-error case.
     */
    private static final int RTN_UNKNOWN_ID   = -4;
    private static final int RTN_VAL_TOO_LONG = -5;
    private static final int RTN_VAL_TRUNCATED= -6;
    private static final boolean debug     = false;

    // Native methods
    private native int nvEngineOpen( int hCSCB, String encoding, ISyncEvent se );
    private native int nvEngineClose( int hSDCB );
    private native int nvEngineSetListener( int hSDCB, Object listener, Object data );
    private native int nvEngineSetPref( int hSDCB, int prefId, String val );
    private native NVResult nvEngineGetPref( int hSDCB, int prefId );
    private native int nvEngineSync( int hSDCB );
    private native int nvEngineConfigSync( int hSDCB );
    private native int nvEngineCancelSync( int hSDCB );
    private native String nvEngineGetInfo( int hSDCB );

    /**
     * Opens/creates a synchronization driver control block
     * @param cs configuration store
     **/
    SyncDriver( ConfigStore cs, String aEncoding )
	throws ISyncException
    {
        int hCSCB;

        if ( cs == null )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        confStore = cs;
        // Locking the store keeps its synchronized close from running between the validity check
        // and the engine open.
        synchronized( cs )
        {
            if ( !cs.isStateValid() )
                throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

            hCSCB = cs.getNativeHandle();
            encoding = aEncoding;
            hSDCB = nvEngineOpen( hCSCB, encoding, new ISyncEvent() );
        }
        // A 0 handle means the native open failed; the driver then gets no info string and is not
        // counted.
        if( hSDCB == 0 ) {
          throw new ISyncException( ISync.EXC_ILLEGAL_STATE );
        }
        else {
            // Read once here and kept for toString.
            infoString = nvEngineGetInfo( hSDCB );
            objCnt++;
        }
    }

    /**
     * Perform sync configuration only
     **/
    public synchronized final int syncConfig()
        throws ISyncException
    {
        // Checked before the synchronized block, because synchronizing on a null store would throw
        // NullPointerException.
        if ( confStore == null )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        // The lock order is the driver first, then the store, so store methods that synchronize on
        // it, such as close and purge, wait until the sync returns.
        synchronized( confStore )
        {
            if ( !isStateValid( true ) )
                throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

            // Monitors are reentrant, so a call made again on this thread during the native run
            // passes both locks; the flag makes isStateValid(true) reject that call. The finally
            // block clears the flag even if the native call throws.
            syncInProg = true;
            try
            {
                return nvEngineConfigSync( hSDCB );
            }
            finally
            {
                syncInProg = false;
            }
        }
    }

    /**
     * Perform sync
     **/
    public synchronized final int sync()
        throws ISyncException
    {
        if ( confStore == null )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        synchronized( confStore )
        {
            if ( !isStateValid( true ) )
                throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

            syncInProg = true;
            try
            {
                // Uses the same locking and flag handling as syncConfig; the native return code is
                // passed back unchanged.
                return nvEngineSync( hSDCB );
            }
            finally
            {
                syncInProg = false;
            }
        }
    }

    /**
     * Cancel sync
     **/
    public final void cancelSync()
        throws ISyncException
    {
        // Not synchronized, and checks without the sync flag, so it can run from another thread
        // while sync holds the driver lock.
        if ( !isStateValid( false ) )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        nvEngineCancelSync( hSDCB );
    }

    /**
     * Set the sync listener
     **/
    public synchronized final void setSyncListener(ISyncListener aListener)
        throws ISyncException
    {
        if ( !isStateValid( true ) )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        // The listener reference is kept in this object and also handed to the native engine, with
        // null as the extra data.
        syncListener = aListener;
        nvEngineSetListener( hSDCB, syncListener, null);
    }

    /**
     * Is pref ID supported?
     **/
    private boolean isPrefIDSupported( int aPrefID )
    {
    	// getPref and setPref reject these five IDs with EXC_NOT_SUPPORTED, while innerGetPref and
    	// innerSetPref still accept them.
    	if ( aPrefID == ISync.PREF_DEVICE_ID ||
             aPrefID == ISync.PREF_PACKET_UP_MAX ||
             aPrefID == ISync.PREF_PACKET_DOWN_MAX ||
             aPrefID == ISync.PREF_ACCUMULATE_TRACE ||
             aPrefID == ISync.PREF_CODE_PAGE )
        	return false;

    	return true;
    }

    /**
     * Get the specified preference index
     **/
    public synchronized final String getPref( int aPrefID )
        throws ISyncException
    {
        if ( !isStateValid( true ) )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

	if ( ! isPrefIDSupported( aPrefID ) )
	    throw new ISyncException( ISync.EXC_NOT_SUPPORTED );

        return innerGetPref( aPrefID );
    }

    /**
     * Get the specified preference index.
     * This method does *not* check for whether the preference
     * ID is supported
     **/
    final String
    innerGetPref( int aPrefID )
        throws ISyncException
    {
        // Starts as the generic error so that a null result from native code also throws
        // EXC_PREF_ERROR. No state check is made in this method, so callers must already have
        // validated hSDCB.
        int excCode = ISync.EXC_PREF_ERROR;
        String strVal = null;
        NVResult result = nvEngineGetPref( hSDCB, aPrefID );
        if ( result != null )
        {
            // rc 0 returns val, -4 throws EXC_PREF_UNKNOWN_ID, and any other code, such as -5,
            // throws EXC_PREF_ERROR.
            switch( result.rc )
            {
            case RTN_UNKNOWN_ID:
                excCode = ISync.EXC_PREF_UNKNOWN_ID;
                break;

            case 0:
                excCode = 0;
                strVal  = result.val;
                break;

            default:
                excCode = ISync.EXC_PREF_ERROR;
            }
        }
        if ( excCode == 0 )
            return strVal;

        throw new ISyncException( excCode );
    }

    /**
     * Set the specified preference index
     **/
    public synchronized final void setPref( int aPrefID, String aVal )
        throws ISyncException
    {
        if ( !isStateValid( true ) ) {
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );
	}
	else if ( ! isPrefIDSupported( aPrefID ) )
	    throw new ISyncException( ISync.EXC_NOT_SUPPORTED );
	else
            innerSetPref( aPrefID, aVal );
    }

    /**
     * Set the specified preference index.
     * This method does *not* check for whether the preference
     * ID is supported
     **/
    final void
    innerSetPref( int aPrefID, String aVal )
        throws ISyncException
    {
        int excCode = ISync.EXC_PREF_ERROR;
        // rc 0 succeeds, -4 throws EXC_PREF_UNKNOWN_ID and every other code throws EXC_PREF_ERROR.
        // Like innerGetPref, this method makes no state or support check.
        int rc = nvEngineSetPref( hSDCB, aPrefID, aVal );
        if ( rc == 0 )
            excCode = 0;
        else if ( rc  == RTN_UNKNOWN_ID )
            excCode = ISync.EXC_PREF_UNKNOWN_ID;

        if ( excCode != 0 )
            throw new ISyncException( excCode );
    }

    /**
     * Close the control block
     **/
    public synchronized final void close()
        throws ISyncException
    {
        // Closing twice, or closing while a sync is running, fails with EXC_ILLEGAL_STATE.
        if( hSDCB == 0 ||
            syncInProg )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        // The native close result is not checked; the handle and the store link are cleared
        // regardless, which ends the driver's validity.
        nvEngineClose( hSDCB );
        hSDCB = 0;
        confStore = null;
        objCnt--;
    }

    /**
     * Checks if internal state is valid
     * @param chkSyncFlg Should we check that sync is in progress?
     * @return true if valid, false otherwise
     **/
    final boolean isStateValid( boolean chkSyncFlg )
    {
        boolean bValidState;
        // A valid driver needs an open engine handle and a store that is itself valid, so closing
        // the store or its service invalidates this driver too.
        bValidState =
            ( hSDCB != 0 && confStore != null && confStore.isStateValid() );
        if ( bValidState && chkSyncFlg && syncInProg )
            bValidState = false;
        return bValidState;
    }

    /**
     * Private method - get encoding
     **/
    final String getCharEncoding()
    {
        return encoding;
    }

    /**
     * Finalize
     **/
    protected void finalize()
	throws Throwable
    {
        // Only a driver that is still open is closed here.
        if( hSDCB != 0 ) {
          try {
            close();
          }
          finally {
            super.finalize();
          }
        }
    }

    
    /**
     * Return the version information as a string
     * @return version
     **/
     public String toString()
     {
        return infoString;
     }

    /**
     * Retrieve native handle
     **/
    final int getNativeHandle()
    {
        return hSDCB;
    }
}
