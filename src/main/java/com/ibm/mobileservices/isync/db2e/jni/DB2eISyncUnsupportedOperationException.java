package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISyncUnsupportedOperationException;

/**
 * This class represents a unsupported function.
 */
public class DB2eISyncUnsupportedOperationException extends ISyncUnsupportedOperationException
{

	/**
     * Constructor for class DB2eISyncUnsupportedOperationException
     */
	DB2eISyncUnsupportedOperationException()
    {
		// Used to mark JDBC or sync operations this layer does not implement.
		super();		
	}
	
	/**
	 * Constructor for class DB2eISyncUnsupportedOperationException
	 * with message
	 * @param aMessage message
	 */
    /* package */
	DB2eISyncUnsupportedOperationException(String aMessage)
	{
		// Lets a caller say which operation is unsupported.
		super(aMessage);
	}

}
