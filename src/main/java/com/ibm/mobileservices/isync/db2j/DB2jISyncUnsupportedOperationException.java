package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncUnsupportedOperationException;

/**
 * This class represents a unsupported function.
 */
public class DB2jISyncUnsupportedOperationException extends ISyncUnsupportedOperationException
{

	/**
     * Constructor for class DB2jISyncUnsupportedOperationException
     */
	DB2jISyncUnsupportedOperationException()
    {
		// Used to mark JDBC or sync operations this layer does not implement.
		super();		
	}
	
	/**
	 * Constructor for class DB2jISyncUnsupportedOperationException
	 * with message
	 * @param aMessage message
	 */
    /* package */
	DB2jISyncUnsupportedOperationException(String aMessage)
	{
		// Lets a caller say which operation is unsupported.
		super(aMessage);
	}

}
