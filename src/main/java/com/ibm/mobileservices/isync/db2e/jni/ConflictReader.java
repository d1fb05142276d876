/*
 * Holds one rejected-row conflict for a table, namely its name, operation code and column
 * descriptions, and exposes it as two result sets. The rejected-row set is built in the
 * constructor. The primary-key set is built on first request from the same driver and columns with
 * a different result-set type. Both are then reused for later calls.
 */
package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISyncException;

import java.sql.ResultSet;

/**
 * This class represents a Conflict Reader object.  It is used
 * to retrive info about rejected rows when a sync has ended.
 * Refer to <code>com.ibm.mobileservices.isync.ConflictReader</code>
 * for details.
 *
 * @see com.ibm.mobileservices.isync.ConflictReader
 **/
public final class ConflictReader
    extends SyncBase
    implements com.ibm.mobileservices.isync.ConflictReader
{
    private SyncDriver driver;
    private String   tableName;
    private int      operation;
    private int      numCols;
    private ColumnInfo[] cols;
    private String encoding;
    private CRResultSet  crrs;
    private CRResultSet  pkrs;
    /**
     * Type flags passed to CRResultSet: the default type for the rejected rows and the PK type for
     * the key view.
     */
    static final int RSTYPE_DEFAULT = 0;
    static final int RSTYPE_PK      = 1;
    
    private static final String COPYRIGHT_NOTICE =
        "Licensed Materials - Property of Sample Vendor (c)" +
        " Copyright Sample Vendor 2000, 2002" +
        " All Rights Reserved." +
        " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
    private static final boolean debug = false;


    ConflictReader(
	    SyncDriver driver,
	    String   tableName,
	    int      operation,
	    int      numCols,
	    ColumnInfo[] cols )
    {
	this.driver = driver;
	this.tableName = tableName;
        this.operation = operation;
        this.numCols   = numCols;
        this.cols      = cols;
        // A null driver leaves encoding null; the result sets are still built with that value.
        if ( this.driver != null )
        	encoding = driver.getCharEncoding();
        crrs = new CRResultSet(driver, tableName, numCols, cols, encoding, RSTYPE_DEFAULT);
    }
    
    /**
     * @see com.ibm.mobileservices.isync.ConflictReader
     **/
    public final String getTableName()
	throws ISyncException
    {
        return tableName;
    }

    /**
     * @see com.ibm.mobileservices.isync.ConflictReader
     **/
    public final int getOperation()
	throws ISyncException
    {
	return operation;
    }
	
    /**
     * @see com.ibm.mobileservices.isync.ConflictReader
     **/
    public final synchronized ResultSet getPrimaryKeys()
	throws ISyncException
    {
        // Created lazily under the object lock, so concurrent first calls share a single instance.
        if ( pkrs == null )
        	pkrs = new CRResultSet( driver, tableName, numCols, cols, encoding, RSTYPE_PK );
	return pkrs;
    }

    /**
     * @see com.ibm.mobileservices.isync.ConflictReader
     **/
    public final synchronized ResultSet getRejectedRows()
	throws ISyncException
    {
    	// Returns the same result-set object on every call rather than a fresh one.
    	return crrs;
    }

    /**
     * Retrieve native handle; a conflict reader has none
     **/
    int getNativeHandle()
    {
    	// 0 signals that no native control block belongs to this object.
    	return 0;
    }
}
