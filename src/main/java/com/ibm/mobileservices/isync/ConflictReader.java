package com.ibm.mobileservices.isync;

import java.sql.ResultSet;

/**
 * This interface defines methods for getting rejected data records during
 * applying sync data from server.
 */
public interface ConflictReader
{

	/**
	* Gets the sync operation that resulted in a conflict.
	* Operation values are defined as constants starting with "OP_".
	*
	* @return ISync.OP_INSERT, ISync.OP_UPDATE or ISync.OP_DELETE
	*/
	int getOperation() throws ISyncException;

	/**
	* Gets the name of the target table for the rejected row.
	*
	* @return the table name in which the conflict occurred
	*/
	String getTableName() throws ISyncException;

	/** 
	 * Gets the Primary Keys for the rejected row
	 *
	 * @return a java.sql.ResultSet object that can be used to read the primary  keys of a rejected row								  
	 */
	ResultSet getPrimaryKeys() throws ISyncException;

	/**
	* Gets the rejected row.
	*
	* @return a java.sql.ResultSet object that can be used to read the column values of a rejected row
	*/
	ResultSet getRejectedRows() throws ISyncException;
}
