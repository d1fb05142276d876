package com.ibm.mobileservices.isync.db2j;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver 
{
	private long totalDataTime = 0;
	private boolean db2 = false;
	private byte[] rowData;
	protected Connection conn;
	private Connection pconn;
	private int numRows;

	protected void markRowsSent(ISyncSubscription currentSub) {
		// delete the rows from the base table that are marked
		String func = "markRowsSent";
		if ((DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)){
			traceln(func, "markRowsSent: sub name: " + currentSub.getName() + " mode " + currentSub.getSyncMode());
		}
		// Sync mode 2 keeps the marked rows; every other mode deletes the sent rows from each
		// modified table.
		if (currentSub.getSyncMode() == 2) {
			return;
		}
		Vector tmds = currentSub.getTableMetaDataVector();
		if (tmds == null) {
			if ((DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5))
				traceln(func, "\t\tNo TableMetaData vector");
			return;
		}
		// for each table of the subscription
		for (int t = 0; t < tmds.size(); t++) {
			CSTableMetaData csrs = (CSTableMetaData) tmds.elementAt(t);
			if (!csrs.isModified()) {
				if ((DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 10))
					traceln(func, " Not modified resultSets " + csrs.getTableName());
				continue;
			}
			clearSentChangedRows(csrs);
		}
	}

	private void createTable(CSTableMetaData csrs) throws SQLException
	 {
		String func = "createTable";
		String tableName = csrs.getTableName();
		String schema = csrs.getSchemaName();
		Statement stmt = null;
		try {
			// The connection opens lazily on first use and is stored in both conn and pconn.
			if (conn == null) {
				pconn = conn = openJDBCDatabase();
			}
			stmt = conn.createStatement();
		} catch (SQLException sqle) {
			traceln(func, "Create Statment failed ");
			printSQLExceptions(sqle);
			throw sqle;
		}
		// The schema is created at most once per table metadata, and a failure there is left to
		// execute(..., true).
		if (schema != null && !csrs.isSchemaCreated()) {
			execute(stmt, "create schema " + schema, true);
			csrs.setSchemaCreated();
		}
		//
		// Create the empty tables
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
				traceln(func,"createTable: Create empty non-existent base table " + tableName);
			
			String createStmt = csrs.getTableInfo();
			createStmt = prefixTableName(csrs, createStmt, "" , -1);
			try{
				
				if ((DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10))
					traceln(func, "Create table " + createStmt);
				if (trace)
					traceln("DSYC000I: createTable " + createStmt);
				stmt.execute(createStmt);
				csrs.setCreated();
			} catch (SQLException sqle) {
				traceln(func, "Create table failed " + createStmt);
				// For operation "A" a failed create is taken to mean the table already exists, so
				// it is marked created and the failure is swallowed. Any other operation, or a
				// null operation, rethrows.
				if (csrs.operation != null && !csrs.operation.equals("A") ){
					printSQLExceptions(sqle);
					throw sqle;
				}
				csrs.setCreated();
				return;
			}finally
				{try {if (stmt != null) {stmt.close();}} catch (SQLException ignored) {}}
	}

	/**
	 * Clear sent rows from the table
	 * 
	 */
	private void clearSentChangedRows(CSTableMetaData csrs) {
		String func = "clearSentChangedRows";
		Statement stmt = null;
		try {
			if(csrs.isModified())
			//delete rows that were sent
			{
				if (conn == null)
				{
					pconn = conn = openJDBCDatabase();
				}
				stmt = conn.createStatement();
				String tableName = csrs.getTableName();
				String schema = csrs.getSchemaName();
				String masterTableName = createMasterTableName(schema, tableName);
				if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5)
					traceln(func, masterTableName);
				// Only rows with mark = 1, the ones already sent, are removed from the master
				// table. Errors are traced and not rethrown, so the other tables are still
				// cleared.
				String cmd = "delete from " +  masterTableName + " where mark = 1";
				int cnt = stmt.executeUpdate(cmd);
				if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5)
					traceln(func," Deleted " + cnt + " rows from " + masterTableName);
			}
		} catch (SQLException sqle) {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 1){
				traceln(func, "clearSentChangedRows exception " );
				printSQLExceptions(sqle);
			}	
		}
		finally
			{try {if (stmt != null) {stmt.close();}} catch (SQLException ignored) {}}
	}

	/**
	 * Reads the row data of one table from the stream and applies it to the database.
	 */
	protected final int readRowData(DataInputStream din, ISyncSubscription currentSub, TableMetaData db2ers, int len, int verbMode, boolean hadConflictErrors, boolean hasNewClientChanges)
		throws IOException, Exception {
		String func = "readRowData";
		CSTableMetaData csrs = (CSTableMetaData) db2ers;
		String tableName = null;

		if (csrs == null)
			throw new Exception("readRowData got null table");

		int subSyncMode = currentSub.getSyncMode();
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 4)
			traceln(func, "readRowData: " + len + " csrs " + csrs +
							" verbmode " + verbMode + " hadConflict " + hadConflictErrors + 
							" syncMode " + subSyncMode + " csrs.isConflictTable() " + csrs.isConflictTable());

		//Get the connection
		//
		if (conn == null)
		{
			pconn = conn = openJDBCDatabase();
		}

		// The metadata must be filled before numCols, the types and the key names are read in the
		// branches below.
		fillTableMetaData(csrs);
		int numCols = csrs.getNumCols();
		if (numCols <= 0)
		{
			throw new Exception("Cannot get number of columns for "  + csrs.getTableName());
		}
	
		//get the name of the tables
		if (!csrs.isConflictTable() && atomicSync) {
			if (verbMode == 1)
				tableName = csrs.getInsTableName();
			else if (verbMode == 2)
				tableName = csrs.getUpTableName();
			else
				tableName = csrs.getDelTableName();
		}
		else
			tableName = csrs.getTableName();
		
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 4)
			traceln(func,"The name of the table is: " + tableName);
		
		// retrieve the change data from the DataInputStream and insert it into the database
		long start = System.currentTimeMillis();
		long elapsed;
		if (hasNewClientChanges && csrs.isModified()) {}

		// Updates, deletes and non-DB2 inserts into tables with no binary or large object column
		// take the batched path. Conflict tables, DB2 inserts and inserts with binary columns fall
		// through to doInsert, which never calls setRowsReceived.
		if (!csrs.isConflictTable() && 
				(verbMode != 1 ||
				(!db2 && !hasBlobColumn(csrs)))
				) {
			if (verbMode == 1) {
					numRows = doOptimizedInsert(din, conn, csrs, numCols, len, verbMode);
				elapsed = System.currentTimeMillis() - start;
				totalDataTime += elapsed;
				perSubDatabaseTime += elapsed;
				csrs.setRowsReceived(numRows);
				return numRows;
			}
			if (verbMode == 4){
				if (atomicSync)
					numRows = doDeleteInsert(din, conn, csrs, numCols, len);
				else
					numRows = doDelete(din, conn, csrs, numCols, len);
			}else{
				if (atomicSync)
					numRows = doUpdateInsert(din, conn, csrs, numCols, len);
				else
					numRows = doUpdate(din, conn, csrs, numCols, len);
			}
			elapsed = System.currentTimeMillis() - start;
			totalDataTime += elapsed;
			perSubDatabaseTime += elapsed;
			csrs.setRowsReceived(numRows);
			return numRows;
		}
		// conflict tables and inserts with binary columns or into DB2
		numRows = doInsert(din, conn, csrs, numCols, len, verbMode);
		elapsed = System.currentTimeMillis() - start;
		totalDataTime += elapsed;
		perSubDatabaseTime += elapsed;
		return numRows;
	}

	/**
	 * Checks whether the table has a binary or large object column
	 * @param csrs
	 * @return true if such a column exists
	 */
	private boolean hasBlobColumn(CSTableMetaData csrs){
		short[] types = csrs.getTypes();
		int numCols = csrs.getNumCols();
		for (int i=0;i< numCols;i++){
			switch(types[i]){
				case Types.LONGVARBINARY:	
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.BLOB:
				case Types.CLOB:
					return true;
			}
		}
		return false;
	}
	
	private int getPrimaryKeyInfo(CSTableMetaData csrs,
										 DatabaseMetaData dmd,
										 String tableName,
										 int numCols,
										 String[] pkColNames)
		throws SQLException, Exception
	{
		String func = "getPrimaryKeyInfo";
		ResultSet keyRs = null;
		int numPks = 0;

		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
			traceln(func,tableName);
		try
		{
		
			String schema = csrs.getSchemaName();
			keyRs = dmd.getPrimaryKeys(null,schema, tableName);
	
			if (keyRs == null)
				throw new SQLException("IMPOSSIBLE: no primary keys in "  + tableName);
		
			String pkName;
			short seq;
			int pkColNum = pkColNames.length;
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func,"got primary key info " + keyRs + " pkColName len " + pkColNum);

			// numPks counts result rows, so it equals the number of key columns the metadata
			// reports for this table.
			for(numPks=0; keyRs.next(); numPks++)
			{
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
					traceln(func,"PK loop");
		
				pkName = keyRs.getString(4);
				seq = keyRs.getShort(5);
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
					traceln(func,">>> PK " + pkName + " seq " + seq);
				// This only traces a sequence number that is out of range. A seq of 0 or one above
				// pkColNames.length still throws ArrayIndexOutOfBoundsException at the store
				// below.
				if ((seq - 1 < 0) || (seq -1  > pkColNum))
				{
					traceln(func,"   getPrimKey index out of range " + seq + " (seq -1 ) array size " + pkColNum + 
						" pkName " + pkName + " tableName " + tableName);
				}
				// KEY_SEQ is 1-based, so key column n goes to slot n-1 and the names follow key
				// order, whatever order the result set uses.
				pkColNames[seq - 1] = pkName;
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
					traceln(func," set pk into " + (seq-1));
			}
			if (numPks == 0)
				throw new SQLException("Could not get Primary Key info for "  + tableName);
			return(numPks);
		}
		catch(Exception e)
		{
			traceln(func,"getPrimaryKeyInfo failed " + e.toString());
			traceException(func,e);
			throw e;
		}
		finally
		{
			if (keyRs != null) {keyRs.close();}
		}
	}

	/**
	 * Deletes the rows whose primary key values are read from the stream.
	 * @return the number of deleted rows
	 */

	private int doDelete(DataInputStream din,
								 Connection conn,
								 CSTableMetaData csrs,
								 int numCols,
								 int len) throws IOException,Exception
	{
		String func = "doDelete";
		PreparedStatement pstmt = null;
		String tableName = csrs.getTableName();
		String schema = csrs.getSchemaName();
		csrs.getColNames();
		String[] pkColNames = csrs.getPkColNames();
		short[] types = csrs.getTypes();
		int numPks = csrs.getNumPrimaryKeys();

		String pstmtString="DELETE FROM ";
		if (schema != null)
			pstmtString += schema + ".";

		// The table name is quoted so its case is kept, while the schema and the key column names
		// are not quoted.
		pstmtString += "\"" + tableName + "\" where ";

		boolean wroteOne = false;
		// Only slots with a key name add a predicate, which gives numPks markers in key order.
		// That matches how readCDataExecuteDelete binds the first numPks columns.
		for (int i = 0; i < numCols; i++ )
		{
			if (pkColNames[i] != null)
			{
				if (wroteOne)
				{
					pstmtString+= " and ";
				}
				pstmtString += pkColNames[i] + " = ?";
				wroteOne = true;

			}
		}

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func," numPks=" + numPks + " stmt=" + pstmtString);

		int numRows = 0;
		try {
			pstmt = conn.prepareStatement(pstmtString);
			
			numRows = readCDataExecuteDelete(len, din, pstmt, numPks, types, tableName,"doDelete");

		} catch (SQLException sqle) {
			traceln(func,"doDelete failed: " + sqle.toString());
			printSQLExceptions(sqle);
			throw sqle;
		}finally{
			try {if (pstmt != null) {pstmt.close();}} catch (SQLException ignored) {}
		}
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func," Deleted "+ numRows + " rows");
		return numRows;
	}

	/**
	 * Reads the key columns of each row from the stream, binds them and executes the statement.
	 */
	private int readCDataExecuteDelete(int len, DataInputStream din, PreparedStatement pstmt, int numCols, short[] types,String tableName, String callerName)
			throws IOException, SQLException, Exception {
		String func = "readCDataExecuteDelete";
		int colLen;
		byte[] cntRead = new byte[1];
		String col;
		byte[] myData;
		// Each pass of this loop consumes one row: numCols length-prefixed values, then one
		// executeUpdate. len counts the bytes still owed for this table, so the loop ends only
		// when the prefixes and values have used them all.
		while (len > 0) {
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func, " len is " + len);
			for (int colNum = 0; colNum < numCols; colNum++) {
				colLen = getWbInt32(din, cntRead);
				// getWbInt32 stores in cntRead[0] how many stream bytes the length prefix took, so
				// those bytes are charged against len too, not just the value bytes.
				len -= cntRead[0];
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
					traceln(func, "Column Length = " + colLen + ": ");
				// A low byte of 0x80 in the length marks a null column; key columns may not be
				// null, so the whole table read stops here.
				if ((colLen & 0xff) == 0x80) {
					throw new Exception("Bad data, can't have nulls for PK");
				} else
					if (colLen < 0 || colLen > len) {
						throw new Exception("Bad data, column length " + colLen + " out of range");
					}
					// rowData is one buffer shared by all reads on this driver. It grows only when
					// a value does not fit, with 20 spare bytes, and it is never shrunk.
					if (rowData == null || colLen > rowData.length) {
						rowData = new byte[colLen + 20];
					}
					
					len -= colLen;
					int saveLen = colLen;
					int offset = 0;
					int tlen = 0;
					// DataInputStream.read may return fewer bytes than asked, so reading loops
					// until the whole value is in. A value of length zero still makes one read
					// call of zero bytes.
					do {
						tlen = din.read(rowData, offset, colLen);
						if (tlen < 0) {
							throw new EOFException("Unexpected end of row data");
						}
						offset += tlen;
						colLen -= tlen;
					} while (colLen > 0);
				
					switch (types[colNum]) {
						case Types.LONGVARBINARY :
						case Types.VARBINARY :
						case Types.BINARY :
							// Binary values get their own array of exactly saveLen bytes, because
							// rowData is reused for the next column and is usually longer than the
							// value.
							myData = new byte[saveLen];
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20){
								traceln(func, "Cp " + saveLen + " bytes to myData");
								DB2jDebug.printBytes(rowData, saveLen,"BIN data cp" , log.getStream());
							}
							System.arraycopy(rowData, 0, myData, 0, saveLen);
							pstmt.setBytes(colNum + 1, myData);
							break;
					
				
					default:
						// Any other type is bound as a string built with the platform default
						// charset, and the database converts it to the column type.
						col = new String(rowData,0,saveLen);
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12)
								traceln(
									func,
									"setString:("
										+ (colNum + 1)
										+ " '"
										+ col
										+ "') "
										+ tableName
										+ " table");
							pstmt.setString(colNum + 1, col);
							break;
					}
				
				}
			// A row whose statement fails is traced and skipped, and the remaining rows are still
			// read. The returned count holds only the rows that succeeded.
			try {
				int cnt;
				cnt = pstmt.executeUpdate();

				if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
					traceln(func, callerName + " " + cnt + " row(s)");
				numRows += cnt;
			} catch (SQLException sqle2) {
				traceln(func, callerName + " Failed ");
				printSQLExceptions(sqle2);
			}
		}
		return numRows;
	}


	/**
	 * Inserts the primary key values read from the stream into the delete table.
	 */
	private int doDeleteInsert(DataInputStream din,
									   Connection conn,
									   CSTableMetaData csrs,
									   int numCols,
									   int len)
	throws IOException,Exception
	{
		String func = "doDeleteInsert";
		PreparedStatement pstmt = null;
		csrs.getTableName();
		String schema = csrs.getSchemaName();
		csrs.getColNames();
		csrs.getPkColNames();
		short[] types = csrs.getTypes();
		int numPks = csrs.getNumPrimaryKeys();
		// A conflict delete table holds two more columns than the key, so two more markers and two
		// more stream values are expected per row.
		if (csrs.isConflictTable())
			numPks = numPks + 2;
		String deleteTableName = csrs.getDelTableName();
	
		//Insert into table Parameterized
		String pstmtString="INSERT INTO ";
		if (schema != null)
			pstmtString += schema + ".";
	
		pstmtString += "\"" + deleteTableName + "\" VALUES (";
		
		for (int i = 0; i < numPks; i++)
		{
			if (i>0)
			{
				pstmtString += ", ";
			}
			pstmtString += "?";
		}
		pstmtString += ")";

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func," numPks=" + numPks + " stmt=" + pstmtString);

		int numRows = 0;
		try {
			pstmt = conn.prepareStatement(pstmtString);
			numRows = readCDataExecuteDelete(len, din, pstmt, numPks, types, deleteTableName,"doDeleteInsert");

		} catch (SQLException sqle) {
			traceln(func,"doDeleteInsert failed: " + sqle.toString());
			printSQLExceptions(sqle);
			throw sqle;
		}finally{
			try {if (pstmt != null) {pstmt.close();}} catch (SQLException ignored) {}
		}
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func," Deleted "+ numRows + " rows");
		return numRows;
	}
}
