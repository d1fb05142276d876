/*
 * Represents one subscription set of a configuration store by its id and name. It forwards enable,
 * disable, reset and status queries to native calls keyed by the store handle and that id. Every
 * public method first asks the owning ConfigStore whether it is still valid, so once the store or
 * its service is closed, even getName and getId throw EXC_ILLEGAL_STATE. Native integer results
 * are turned into booleans, a status value or ISyncException codes.
 */
package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;

/**
 * This class represents the SubscriptionSet for a given ConfigStore.
 * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
 **/
class SubscriptionSet
    extends SyncBase
    implements ISyncSubscriptionSet
{
    private ConfigStore cs;
    /**
     * Copied from the store at construction and never refreshed; the validity check on cs is what
     * stops use after the store closes.
     */
    private int hCSCB;
    private String id;
    private String name;
    private String encoding;
    /**
     * Native result codes: 1 is true, 0 is false, -3 means the id was not found and -1 means the
     * call failed.
     */
    private static final int RTN_EMPTY = 0;
    private static final int RTN_TRUE = 1;
    private static final int RTN_FALSE = 0;
    private static final int RTN_NOT_FOUND = -3;
    private static final int RTN_FAILED = -1;

    // Native method declarations
    private native int nvConfEnableSubsSet( int hCSCB, String id );
    private native int nvConfDisableSubsSet( int hCSCB, String id );
    private native int nvConfResetSubsSet( int hCSCB, String id );
    private native int nvConfSubsSetIsReset( int hCSCB, String id );
    private native int nvConfSubsSetIsEnabled( int hCSCB, String id );
    private native int nvConfGetSubsSetStatus( int hCSCB, String id );

    /**
     * Subscription Set constructor.
     **/
    public
    SubscriptionSet(ConfigStore cs, String id, String name, String encoding)
    {
        this.cs = cs;
        this.id = id;
        this.name = name;
        this.encoding = encoding;
        // cs must be non-null here, or this line throws NullPointerException.
        this.hCSCB = this.cs.getNativeHandle();
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final String
        getName()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        return name;
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final String
    getId()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        return id;
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final boolean
    isReset()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        boolean returnValue = false;
        int nativeRC = nvConfSubsSetIsReset( hCSCB, id );
        // 1 gives true and 0 gives false, -3 becomes EXC_NOT_EXIST, and any other value, such as
        // -1 or 2, becomes EXC_CONFIG_ERROR.
        if( nativeRC == RTN_TRUE )
            returnValue = true;
        else if( nativeRC == RTN_FALSE )
            returnValue = false;
        else if ( nativeRC == RTN_NOT_FOUND )
            throw new ISyncException( ISync.EXC_NOT_EXIST );
        else
            throw new ISyncException( ISync.EXC_CONFIG_ERROR );

        return returnValue;
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final boolean
    isEnabled()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        boolean returnValue = false;
        int nativeRC = nvConfSubsSetIsEnabled( hCSCB, id );
        // Uses the same mapping as isReset.
        if( nativeRC == RTN_TRUE )
            returnValue = true;
        else if( nativeRC == RTN_FALSE )
            returnValue = false;
        else if ( nativeRC == RTN_NOT_FOUND )
            throw new ISyncException( ISync.EXC_NOT_EXIST );
        else
            throw new ISyncException( ISync.EXC_CONFIG_ERROR );

        return returnValue;
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final void
    enable()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        int rc = nvConfEnableSubsSet( hCSCB, id );
        // Only -3 and -1 raise an exception; every other code, including 0, returns normally.
        if( rc == RTN_NOT_FOUND )
            throw new ISyncException( ISync.EXC_NOT_EXIST );
        else if( rc == RTN_FAILED )
             throw new ISyncException( ISync.EXC_CONFIG_ERROR );
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final void
    disable()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

	   // Handles the result the same way as enable.
	   int rc = nvConfDisableSubsSet( hCSCB, id );
        if( rc == RTN_NOT_FOUND )
            throw new ISyncException( ISync.EXC_NOT_EXIST );
        else if( rc == RTN_FAILED )
            throw new ISyncException( ISync.EXC_CONFIG_ERROR );
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final void
    reset()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        // Handles the result the same way as enable: only -3 and -1 raise an exception.
        int rc = nvConfResetSubsSet( hCSCB, id );
        if( rc == RTN_NOT_FOUND )
            throw new ISyncException( ISync.EXC_NOT_EXIST );
        else if( rc == RTN_FAILED )
            throw new ISyncException( ISync.EXC_CONFIG_ERROR );
    }


    /**
     * @see com.ibm.mobileservices.isync.ISyncSubscriptionSet
     **/
    public final int
    getStatus()
        throws ISyncException
    {
        if ( !cs.isStateValid() )
            throw new ISyncException( ISync.EXC_ILLEGAL_STATE );

        // The native value is passed through as the status, so any code other than -3, such as -1,
        // reaches the caller as a status value.
        int retValue = nvConfGetSubsSetStatus( hCSCB, id );
        if ( retValue == RTN_NOT_FOUND )
            throw new ISyncException( ISync.EXC_NOT_EXIST );
        else
            return retValue;
    }

    /**
     * Retrieve native handle
     **/
    final int getNativeHandle()
    {
        // Reports no handle of its own; the native calls use hCSCB instead.
        return 0;
    }
}
