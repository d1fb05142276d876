package com.ibm.mobileservices.isync.db2j;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Integrated Sync JDBC driver.
 */
class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver{

    // Connection used to synchronize.
    protected Connection conn;


	    /**
	     * Copies the rows of the insert table into the base table, replacing the
	     * base table's contents.  A missing base table is created.
	     *
	     * @param stmt Statement with connection in which we want to insert the values.
	     * @param csrs Metadata of the table, including its schema and insert table name.
	     * @param tableName Name of corresponding development server table.  This is the table
	     * which will get the rows inserted.
	     * @param sub Subscription this table belongs to.
	     * @return Number of rows inserted.
	     * @exception SQLException DB2j SQL exception.
	     * @exception Exception Unexpected exception.
	     */

	    private int insTableToBaseTable(Statement stmt,
						  CSTableMetaData csrs,
						  String tableName,
						  ISyncSubscription sub)
	throws SQLException, Exception {

		String func = "insTableToBaseTable";
		String insTableName = csrs.getInsTableName();
		String schema = csrs.getSchemaName();

		String insSchemaTableName = insTableName;
		if (schema!=null) 
			insSchemaTableName = schema + "." + insSchemaTableName;

		if (schema != null && !csrs.isSchemaCreated())
		{
			execute(stmt,"create schema " + schema,true);
			csrs.setSchemaCreated();
		}


		boolean inTableExists = false;
		// First check if there is anything to do at all
		ResultSet rs = null;  // Prepare for result sets ...
		try {
			String cmd = "select count(*) from " + insSchemaTableName;
			if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2 )
				traceln(func, "Select:  " + cmd);
			rs = stmt.executeQuery(cmd);
			inTableExists = true;
		} catch (SQLException sqlex) {
			if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
				traceln(func, "insTableToBaseTable: Ignore " + insSchemaTableName +
				" doesn't exist, no changes sent");
		} finally {
			if( rs != null )
				rs.close();
			rs = null;
		}
	
		
		boolean tableExists = false;
		String baseSchemaTableName = "\"" + tableName + "\"";
		if (schema!=null) 
			baseSchemaTableName = schema + "." + baseSchemaTableName;

		try
		{

			String cmd = "select count(*) from " + baseSchemaTableName;
			if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2 )
				traceln(func, "Select:  " + cmd);
			rs = stmt.executeQuery(cmd);
			// Both tables exist only once this query succeeds; with no insert table there is
			// nothing to copy, so the existing base table is left as it is and 0 is returned.
			if (!inTableExists)
			{
				return 0;  // No rows inserted
			}
			tableExists = true;
		} catch (SQLException sqlex) {
			try
			{
				if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
					traceln(func, "insTableToBaseTable: Create empty non-existent base table " + tableName);
				// Reached when the base table query fails, which is taken to mean the base table
				// is missing; it is created empty, and tableExists stays false so the delete step
				// below is skipped.
				createTable(csrs);
				if (!inTableExists)
					// No rows to insert and base table didn't exist
				{
				 // With no rows to copy the new table still needs its triggers, since the finally
				 // block further down is never reached on this return.
				 createTriggers(csrs,tableName,7);  // Create fresh triggers
					return 0;  // No rows inserted
				}
			}finally
			{
			if( rs != null )
			    rs.close();
			rs = null;
			}
		}	  
		finally
		{
			if( rs != null )
				rs.close();
			rs = null;
		}

	
		if (tableExists)
		{
			// Logging on the base table is switched off before the delete and insert so that the
			// bulk copy is not recorded as local changes; the finally block after the insert
			// switches it back on.
			setTriggers(schema,tableName,1,csrs,3);  // Turn off logging on base table ...
		}
		try {
			if (tableExists)
			{
				// The base table is replaced outright: every existing row is removed before the
				// insert table is copied in. A failed delete is only traced, and the insert still
				// runs.
				int deleted = stmt.executeUpdate("delete from " + baseSchemaTableName);
				
				if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
					traceln(func, "deleted " + deleted + " rows from " + baseSchemaTableName);
				
			}
		} catch (SQLException sqlex) 
		{
			if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
				traceln(func, "insTableToBaseTable: delete from " + baseSchemaTableName + " failed");
			printSQLExceptions(sqlex);
		}
		int cnt=0;
		try {
			cnt = stmt.executeUpdate("insert into " + baseSchemaTableName +
						" select * from " + insSchemaTableName);

			if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
				traceln(func, "Inserted " + cnt + " rows from " + insSchemaTableName + " to " + tableName);

			// The insert table is dropped and its flag cleared only after a successful copy; if
			// the insert fails, both stay as they are and 0 is returned.
			csrs.setCreated();  // We have data now
			dropTable(stmt, schema, insTableName);
			csrs.setCopyInsTableCreated(false);

		} catch (SQLException sqlex) {
			traceln(func, "insTableToBaseTable: insert into failed table " + insSchemaTableName +
					" to " + baseSchemaTableName);
			printSQLExceptions(sqlex);
		} 
		finally
		{
			// This runs whether or not the insert succeeds, so an existing table always gets its
			// triggers turned back on and a newly created one always receives fresh triggers.
			if (tableExists)
			{
				setTriggers(schema,tableName,2,csrs,3);
			}
			else
				createTriggers(csrs,tableName,7);
		}
		
			return cnt;
	}
	
	    /**
	     * Call to actually copy the data of the delete, insert and update tables
	     * to the table.
	     *
	     * @param stmt Connector statement.
	     * @param csrs Metadata of the table, including its schema and change table names.
	     * @param tableName Table name to be inserted to in the development server.
	     * @return Number of rows affected.
	     * @exception SQLException Real SQL exception.
	     * @exception Exception Unexpected exception.
	     */
	    private int copyTableData(Statement stmt, 
		                             CSTableMetaData csrs,
                                     String tableName)
	throws SQLException, Exception {

	String func = "copyTableData";
	
	// Get the metadata for this sync.
	fillTableMetaData(csrs); 

	// First check if there is anything to do at all
	String deleteTableName = csrs.getDelTableName(); 
	String schema = csrs.getSchemaName();
	// Each count is compared with zero below, so a value of zero or less for a change table means
	// that kind of change is skipped.
	int numDeleted=checkModified(stmt,schema,deleteTableName);
	
	String insTableName = csrs.getInsTableName();
	int numInserted=checkModified(stmt,schema,insTableName);
	
	String upTableName = csrs.getUpTableName();
	int numUpdated=checkModified(stmt,schema,upTableName);
	
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	traceln(func, "numDeleted " + numDeleted + " numInserted " + numInserted + " numUpdated " + numUpdated);
	
	// If none of the change tables has rows, no triggers are touched and 0 is returned.
	if (numDeleted <=0 && numInserted <=0 && numUpdated<=0)
	{
	 return 0;  // Nothing to do
	}

	// Turn off the triggers on this table for the change kinds being copied.

	int trigFlags=0;
	// Bit 1 covers deletes, 2 inserts and 4 updates. For example, deletes plus updates give 1|4 =
	// 5, and the same mask is passed again when the triggers are restored in the outer finally.
	if (numDeleted>0) trigFlags |= 1;
	if (numInserted>0) trigFlags |= 2;
	if (numUpdated>0) trigFlags |= 4;
	setTriggers(schema,tableName,1,csrs,trigFlags);
	int numRowsProcessed=0;
	
	// Number of columns in this table.
	int numCols = csrs.getNumCols();
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	traceln(func,"\tnumcols " + numCols);
	try {
	ResultSet rs=null;
	try {
	//  Process deletes      
	  if (numDeleted > 0)
	  {
	try
	{
	  String[] pkColNames=csrs.getPkColNames();
	  int numPks = csrs.getNumPrimaryKeys();

	  String schemaTableName=tableName;
	  if (schema!=null) schemaTableName=schema + "." + tableName;
	  String pstmtString = "delete from " + schemaTableName + " where ";
	  boolean wroteOne=false;
	  // Null primary key names are skipped, so a key list of {"A", null, "B"} gives "A = ? and B =
	  // ?".
	  for (int i=0;i<numPks;i++)
	  {
	if (pkColNames[i]!=null)
	{
	  if (wroteOne)
	    pstmtString += " and ";
	
	  pstmtString += pkColNames[i] + " = ?";
	  wroteOne=true;
	}
	  }
	  if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10 )
	traceln(func, " Delete stmt " + pstmtString);
	  PreparedStatement pstmt = conn.prepareStatement(pstmtString);
	  
	  // Process the delete table ...
	  String delSchemaTableName = deleteTableName;  // Add the schema if there is one
	  if (schema!=null) delSchemaTableName = schema + "." + deleteTableName;
	  rs = stmt.executeQuery("select * from " + delSchemaTableName);
	  while (rs.next() ) 
	  {
	numRowsProcessed++;
	// The first numPks columns of the delete table are bound to the placeholders in order, which
	// assumes the delete table starts with the key values in the same order as pkColNames.
	for (int i=1;i<=numPks;i++)
	{
	  // Really should be using the types, not just converting everything to
	  // a string ...
	  String val=rs.getString(i);
	  pstmt.setString(i,val);

	if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10 )
	  traceln(func, " Add delete pk# " + i + " " + val);
	}
	
	int cnt = pstmt.executeUpdate();
	
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	  traceln(func, "Deleted " + cnt + " rows");
	} // while next 

	dropTable(stmt, schema, delSchemaTableName);
	csrs.setCopyDelTableCreated(false);
		}catch (SQLException sqlex) {
		  traceln(func, "Could not process deletes");
		  printSQLExceptions(sqlex);
		  // A failure while deleting ends the whole copy: inserts and updates are not tried, but
		  // the outer finally still restores the triggers.
		  return numRowsProcessed;
		}
	} // If numDeletes > 0
	// The delete result set is closed here so that rs can be reused for the update table.
	if (rs!=null) rs.close(); rs=null;
	
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	traceln(func, "numInserted " + numInserted);
	
	if (numInserted > 0)
	{
	  // Process inserts
	  try {
	String schemaTableName = "\"" + tableName + "\"";
	if (schema!=null) schemaTableName = schema + "." + tableName;
	// The insert table name is used without the schema prefix here, unlike the select from the
	// delete and update tables.
	int cnt = stmt.executeUpdate("insert into " + schemaTableName + " select * from " + insTableName);
	
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	  traceln(func, "Inserted " + cnt + " rows");
	dropTable(stmt, schema, insTableName);
	csrs.setCopyInsTableCreated(false);
	// A failed insert is traced and the method goes on to the updates; the insert table is dropped
	// only after a successful insert.
	numRowsProcessed += cnt;
	  } catch (SQLException sqlex) {
	traceln(func, "Problem with insert table " + insTableName);
	printSQLExceptions(sqlex);
	  }
	}
	
	
	if (numUpdated>0)
	{
	  // Process updates
	  // We're going to try an update, and then follow it
	  // with an insert if the update fails.
	  
	  rs=null;
	  String[] colValues = null;
	  try {
	// Read the rows of the update table
	String[] colNames=csrs.getColNames();
	String[] pkColNames = csrs.getPkColNames();
	short[] types=csrs.getTypes();
 
	String schemaUpTableName = upTableName;
	if (schema!=null) schemaUpTableName = schema + "." + upTableName;
	rs = stmt.executeQuery("select * from " + schemaUpTableName);
	
	// preparedstatements used below for updating and insertion in tryUpdate and tryInsert
	
	// Because we're doing both insert and update, make sure there is
	// a value for all columns even if it is null
	colValues = new String[numCols];
	
	String insertQuery = buildInsert(schema, tableName, numCols);
	
	if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10 )
	  traceln(func, "tryInsert's " + insertQuery);
	
	String updateQuery = buildUpdate(schema,tableName,numCols,colNames,pkColNames);
	
	if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10 )
	  traceln(func, "tryUpdate's query " + updateQuery);
	  
	PreparedStatement updatePStmt = conn.prepareStatement(updateQuery);
	PreparedStatement insertPStmt = conn.prepareStatement(insertQuery);
	
	// now that we've got prepared statements set up, go through uptable rows and
	// try to update each row.  If that doesn't work, then insert.
	
	while (rs.next())
	{
	  // Both statements are reused for every row, so their parameters are cleared before each
	  // row's values are bound.
	  updatePStmt.clearParameters();
	  insertPStmt.clearParameters();
	  for (int i=1;i<=numCols;i++)
	  {
	int type=types[i-1];
	
	if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10 )
	  traceln(func, "setup tryUpdateTable col " + i + " type " + type);
	switch (type)
	{
	  case java.sql.Types.BINARY :
	  case java.sql.Types.VARBINARY :
	  case java.sql.Types.LONGVARBINARY :
		byte[] ba = rs.getBytes(i);
		if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20 && ba != null )
		DB2jDebug.printBytes(ba,ba.length,"BIN data cp",log.getStream());
		// Binary columns are bound as bytes; the String copy in colValues goes only to the
		// tryUpdateTable and tryInsert calls and to the trace output.
		colValues[i-1]= ba == null ? null : new String(ba);
		updatePStmt.setBytes(i,ba);
		insertPStmt.setBytes(i,ba);
		break;
	  default :
		colValues[i-1]=rs.getString(i);
		updatePStmt.setString(i,colValues[i-1]);
		insertPStmt.setString(i,colValues[i-1]);
	}
	  } // for columns

	  int cnt=tryUpdateTable(updatePStmt,tableName,numCols,colValues,pkColNames);
	  // A count of zero or less from the update means no matching row was found, so the row is
	  // inserted instead; this makes each update row an upsert.
	  if (cnt<=0) cnt=tryInsert(insertPStmt,tableName,numCols,colValues);
	  
	  numRowsProcessed += cnt;
	} // while next
	// The update table is dropped only when every row was handled; any SQLException leaves it in
	// place.
	dropTable(stmt, schema, upTableName);
	csrs.setCopyUpTableCreated(false);
	  } catch (SQLException sqlex) {
	traceln(func, "copyTableData: could not update/Insert to " + upTableName);
	
	if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20 && colValues != null )
	{
	  traceln(func, "Columns are:");
	  for (int i=0;i<colValues.length;i++)
	traceln(func, "\t" + colValues[i]);
	}
	
	printSQLExceptions(sqlex);
	  }
	}
	
	}  finally {
	  if( rs != null )
	rs.close();
	  rs = null;
	}
	}finally
	{
	// Now restore the trigger states to normal ...
	setTriggers(schema,tableName,2,csrs,trigFlags);
	}
	return numRowsProcessed;
	}
	 

	 
}
