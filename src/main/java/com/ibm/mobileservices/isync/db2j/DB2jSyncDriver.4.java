package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver
{
	// Keep track of time spent getting metadata
	private long totalMetaTime = 0;

	protected Connection conn;

	// Reusable buffer for column data read from the input stream
	private byte[] rowData;


	/**
	 * Get and save the metadata for a table.
	 */
	private void fillTableMetaData(CSTableMetaData csrs)
		throws java.sql.SQLException, Exception
	{
		// short circuit if have already set the metadata.
		String func = "fillTableMetaData";
		// Metadata is cached on the CSTableMetaData, so the query and timing happen at most once
		// per table object.
		if (csrs.isMetaSet()) {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
				traceln(func, "\tMetaSet");
			return;
		}

		long start = System.currentTimeMillis();
		long end = 0;
		String tableName = csrs.getTableName();

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
			traceln(func, new StringBuffer().append(" fillTableMetaData ")
											.append(tableName).toString());
		int      numCols = 0;
		int 	 numPks = 0;
		String[] colNames = null;
		String[] pkColNames = null;
		String[] typeNames = null;
		short[]  types = null;
		int[]  colLens = null;
		int[]  colFracs = null;

		String schema = csrs.getSchemaName();

		String cmd = "select * from ";
		// The schema is not quoted, only the table name, so a schema is matched in the database's
		// default case.
		if (schema != null)
			cmd += new StringBuffer().append(schema).append(".").toString();

		// Quote table names to support columns and table names with
		// spaces and mixed case.
		cmd += new StringBuffer().append("\"").append(tableName)
								 .append("\"").toString();

		// Add "where 1=0" to bound the rows which are returned - we don't need
		// any data, just the meta info.
		cmd += " where 1=0";
		
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;

		try {
			
			stmt = conn.createStatement();

			rs = stmt.executeQuery(cmd);
			rsmd = rs.getMetaData();
			numCols = rsmd.getColumnCount();
			colNames = new String [numCols];
			typeNames = new String [numCols];
			types = new short [numCols];
			colLens = new int [numCols];
			colFracs = new int [numCols];

			for (int i = 0 ; i < numCols ; i++) {
				colNames[i] = rsmd.getColumnName(i+1);
				types[i] = (short)rsmd.getColumnType(i+1);
				typeNames[i] = rsmd.getColumnTypeName(i+1);
				int prec = rsmd.getPrecision(i+1);

				// If we have a precision bring back column length from the precision,
				// otherwise fall back to the display size.
				int dispLen = rsmd.getColumnDisplaySize(i+1);
				// Length comes from precision when positive, else from display size, e.g.
				// precision 0 with display size 26 gives 26.
				colLens[i] = prec;
				if (prec <= 0)
					colLens[i] = dispLen;

				colFracs[i] = rsmd.getScale(i+1);
			}
			
			// Closed early so the primary key lookup below does not run with this result set open;
			// the finally block closes it again.
			rs.close();

			// Get the primary keys 
			String temp[] = new String [numCols];

			DatabaseMetaData dmd = conn.getMetaData();
			numPks = getPrimaryKeyInfo(csrs, dmd, tableName, numCols, temp);

			// Table must have primary keys.
			if (numPks == 0)
				throw new java.sql.SQLException ("Could not get Primary Key info for " + tableName);

			// Reorder the pks - look for the matching col
			pkColNames = new String[numCols];
			// pkColNames is sized to numCols and indexed by column position; entries stay null for
			// non-key columns.
			reorderPkCols(numPks, numCols, colNames, temp, pkColNames);

			csrs.setMetaData(numCols, colNames, typeNames, types, colLens, colFracs, numPks, pkColNames);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("fillTableMetaData failed ").append(e.toString()).toString());
			traceException(func, e);
			throw e;
		} finally {
			if (rs != null) rs.close();
			closeStatement(stmt);
		}

		end = System.currentTimeMillis();
		long elapsed = end - start;
		// Elapsed time is added to the totals only on success; a thrown exception skips the
		// accounting.
		totalMetaTime += elapsed;
		perSubDatabaseTime += elapsed;
	}


	/**
	 * Place the primary key column names at the positions of their matching columns.
	 */
	private void reorderPkCols(int numPks, int numCols, 
								String[] colNames, String[] temp, String[] pkColNames)
	{
		// Reorder the pks - look for the matching col
		String func = "reorderPkCols";

		for (int pk = 0 ; pk < numPks ; pk++) {
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
				traceln(func, new StringBuffer().append("Match pk ").append(temp[pk]).toString());

			for (int i = 0 ; i < numCols ; i++) {
				// A null name means fewer keys were returned than numPks, so this key is skipped.
				if (temp[pk] == null) {
					break;
				} else if (colNames[i].equals(temp[pk])) {
					pkColNames[i] = colNames[i];
					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
						traceln(func,
							new StringBuffer().append(" Matched pk # ").append(pk)
									.append(" with colName # ").append(i).append(" ")
									.append(colNames[i]).toString());
					break;
				}
			}
		}						
	}

	// Read from the input, parsing the data out of the data stream and
	// using it to insert into the table.
	private int doUpdateInsert(DataInputStream din, Connection conn,
									CSTableMetaData csrs, int numCols, int len)
		throws IOException, Exception
	{
		String func = "doUpdateInsert";
		String tableName = null;
		String schema = csrs.getSchemaName();
		tableName = csrs.getUpTableName();

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func, new StringBuffer().append("doUpdateInsert ")
											.append(tableName).toString());
			
		// The insert binds values positionally, so stream column order must match the table's
		// column order.
		String[] colNames = csrs.getColNames();
		csrs.getPkColNames();
		short[] types = csrs.getTypes();

		// Create pstmt outside of loop
		String insertQuery = buildInsert(schema, tableName, numCols);

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func,
				new StringBuffer().append(" stmt=").append(insertQuery).toString());

		PreparedStatement pstmt = conn.prepareStatement(insertQuery);

		int numRows = 0;

		try {
			byte[] cntRead = new byte[1];

			while (len > 0) {
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
					traceln(func,
						new StringBuffer().append(" len is ").append(len).toString());

				// Get value for each column and bind it to the insert
				for (int colNum = 0; colNum < numCols; colNum++) {
					// Need to keep track of how many chars/bytes read so we
					// know when to stop processing.
					int colLen = getWbInt32(din, cntRead);
					// The length prefix is variable-width; cntRead[0] holds how many bytes
					// getWbInt32 consumed, so len counts down both prefix and data bytes.
					len -= cntRead[0];

					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
						traceln(func, 
							new StringBuffer().append(colNames[colNum])
									.append(": data length = ").append(colLen)
									.append(": ").toString());

					// A low byte of 128 marks a SQL NULL with no data bytes following, so nothing
					// is read and len is not reduced further.
					if ((colLen & 255) == 128) {
						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
							traceln(func,
								new StringBuffer().append("col ").append(colNum+1)
										.append(" type ").append(types[colNum])
										.toString());

						pstmt.setNull(colNum+1, types[colNum]);
						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2) 
							traceln(func, "<NULL>");

					} else {

						// Allocate bigger buffer if needed
						checkColumnLength(colLen, len);
						// rowData is shared across calls and only grows; it is reallocated 20
						// bytes larger than needed, e.g. colLen 100 gives a 120-byte buffer.
						if ((rowData == null) || (colLen > rowData.length))
							rowData = new byte [colLen+20];

						len -= colLen;
						int saveLen = colLen;
						
						// Be safe, read data until we get it all
						din.readFully(rowData, 0, colLen);
					
						// Built for every column, binary included, because the trace below prints
						// it; only non-binary columns bind it.
						String col = new String(rowData, 0, saveLen);
						switch (types[colNum]) {
							case java.sql.Types.BINARY:	// -2
							case java.sql.Types.VARBINARY:	// -3
							case java.sql.Types.LONGVARBINARY:	// -4
								byte[] myData = new byte [saveLen];
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20) 
									traceln(func, new StringBuffer().append("Cp ")
																.append(saveLen)
																.append(" bytes to myData").toString());

								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20) 
									DB2jDebug.printBytes(rowData, saveLen, "BIN data cp", log.getStream());

								// The shared buffer is reused for the next column, so binary
								// values get their own copy of exactly saveLen bytes before
								// binding.
								System.arraycopy(rowData, 0, myData, 0, saveLen);
								pstmt.setBytes(colNum + 1, myData);
								break;
							default:
								pstmt.setString(colNum+1, col);
						}

						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 4) 
							traceln(func, new StringBuffer().append("setString:(")
										.append(colNum+1)
										.append(", '")
										.append(col)
										.append("') ")
										.append(tableName).toString());
					} 
				}			
		
				// Try the insert	
				try {

					int cnt = pstmt.executeUpdate();
					if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
						traceln(func, new StringBuffer().append("Updated (inserted) ")
													.append(cnt)
													.append(" rows").toString());
					numRows += cnt;
					
				} catch (java.sql.SQLException sqle2) {
					traceln(func, " Update (Insert) Failed ");
					printSQLExceptions(sqle2);
				}
			}

		} catch (java.sql.SQLException sqle) {
			traceln(func, "doUpdateInsert failed: ");
			printSQLExceptions(sqle);
			throw sqle;
		} finally {
			// Close pstmt

			try {
				if (pstmt != null) pstmt.close();
			} catch (java.sql.SQLException sqle) { }
		}

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
			traceln(func, new StringBuffer().append(" Updated ")
												.append(numRows).append(" rows").toString());
		return numRows;
	}

	// Read from the input, parsing the data out of the data stream and
	// using it to do an update or insert.
	private int doUpdate(DataInputStream din, Connection conn,
									CSTableMetaData csrs, int numCols, int len)
		throws IOException, Exception
	{
		final String func = "doUpdate";
		String tableName = csrs.getTableName();
		String schema = csrs.getSchemaName();
		String[] colNames = csrs.getColNames();
		String[] pkColNames = csrs.getPkColNames();
		int numPks = csrs.getNumPrimaryKeys();
		short[] types = csrs.getTypes();

		// Create pstmt for update outside of loop; parameters are
		// cleared for each row.
		String updateQuery = buildUpdate(schema, tableName, numCols, 
												colNames, pkColNames);

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func,
				new StringBuffer().append(" numPks=")
													.append(numPks)
													.append(" stmt=")
													.append(updateQuery).toString());

		// Create pstmt for insert outside of loop
		String insertQuery = buildInsert(schema, tableName, numCols);

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func,
				new StringBuffer().append(" numPks=")
													.append(numPks)
													.append(" stmt=")
													.append(insertQuery).toString());

		
		PreparedStatement updatePStmt = conn.prepareStatement(updateQuery);
		PreparedStatement insertPStmt = conn.prepareStatement(insertQuery);

		String[] colValues = new String [numCols];
	
		// Primary key values, used for the where clause parameters that
		// follow the numCols set-list parameters
		String[] pkValues = new String [numCols];

		int numRows = 0;

		try {
			byte[] cntRead = new byte[1];

			while (len > 0) {
				// pkValues is not cleared between rows, but each non-null key column is
				// overwritten as every row is read.
				updatePStmt.clearParameters();
				insertPStmt.clearParameters();

				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
					traceln(func, new StringBuffer().append(" len is ")
							.append(len).toString());

				// Get value for each column and bind it to both statements
				for (int colNum = 0; colNum < numCols; colNum++) {
					// Need to keep track of how many chars/bytes read so we
					// know when to stop processing.
					int colLen = getWbInt32(din, cntRead);
					len -= cntRead[0];

					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
						traceln(func,
							new StringBuffer().append("col ").append(colNum+1)
									.append(" type ").append(types[colNum])
									.toString());

					// NULL sets both statements and leaves pkValues untouched, so a null key
					// column is left out of the where parameters.
					if ((colLen & 255) == 128) {
						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
							traceln(func,
								new StringBuffer().append("col ").append(colNum+1)
										.append(" type ").append(types[colNum])
										.toString());

						updatePStmt.setNull(colNum+1, types[colNum]);
						insertPStmt.setNull(colNum+1, types[colNum]);
						colValues[colNum] = null;

						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2) 
							traceln(func, "<NULL>");

					} else {

						// Allocate bigger buffer if needed
						checkColumnLength(colLen, len);
						if ((rowData == null) || (colLen > rowData.length))
							rowData = new byte [colLen+20];

						len -= colLen;
						int saveLen = colLen;
						
						// Be safe, read data until we get it all
						din.readFully(rowData, 0, colLen);
					
						String col = null;
						switch (types[colNum]) {
							case java.sql.Types.BINARY:	// -2
							case java.sql.Types.VARBINARY:	// -3
							case java.sql.Types.LONGVARBINARY:	// -4
								// Placeholder used only in the trace; binary key columns therefore
								// save this text as their where value rather than the bytes.
								col = "BINARY DATA";
								byte[] myData = new byte [saveLen];
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20) 
									traceln(func, new StringBuffer().append("Cp ").append(saveLen)
																.append(" bytes to myData").toString());

								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20) 
									DB2jDebug.printBytes(myData, saveLen, "BIN data cp", log.getStream());

								System.arraycopy(rowData, 0, myData, 0, saveLen);
								updatePStmt.setBytes(colNum + 1, myData);
								insertPStmt.setBytes(colNum + 1, myData);
								break;
							default:
								col = new String(rowData, 0, saveLen);
								updatePStmt.setString(colNum+1, col);
								insertPStmt.setString(colNum+1, col);
						}

						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 4) 
							traceln(func, 
								new StringBuffer().append("setString:(")
										.append(colNum+1)
										.append(", '")
										.append(col)
										.append("') ")
										.append(csrs.getTableName())
										.append(" table")
										.toString());
					
						// Save the primary key values for later 
						if (pkColNames[colNum] != null) {
							traceln(func, new StringBuffer().append(" Have a pk, save value ")
														.append(colNum).append(" ")
														.append(pkColNames[colNum]).toString());
							// Keyed by column position, matching the order buildUpdate writes key
							// columns into the where clause.
							pkValues[colNum] = col;
						}		
					}
				}			

				// Update where the values for primary key columns have
				// that value.  
				int pks = 1;
				// Where parameters follow the numCols set-list parameters, so the first key binds
				// at numCols+1; e.g. 4 columns with keys at positions 0 and 2 bind indexes 5 and
				// 6.
				for (int colNum = 0; colNum < numCols; colNum++) { 
					if (pkValues[colNum] != null) {
						int paramIndex = numCols + pks;
						if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
							traceln(func, new StringBuffer().append("Add where clause param ")
														.append(paramIndex).append(" val ")
														.append(pkValues[colNum]).toString());
						updatePStmt.setString(paramIndex, pkValues[colNum]);
						pks++;
					}
				}

				// Try the update first
				try {
					int cnt = updatePStmt.executeUpdate();
					if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
						traceln(func, new StringBuffer().append("Updated ").append(cnt)
																						.append(" rows").toString());
																						
					numRows += cnt;

					// Only a row that matched an existing key skips the insert; zero rows updated
					// or a failed update falls through to the insert.
					if (cnt > 0)
						continue;
				} catch (java.sql.SQLException sqle2) {
					traceln(func, " Update Failed ");
					printSQLExceptions(sqle2);
				}

				// If did not update, must have to insert it.
				try {

					int cnt = insertPStmt.executeUpdate();
					if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
						traceln(func, new StringBuffer().append("Updated (inserted) ")
																					.append(cnt).append(" rows").toString());
																					
					numRows += cnt;							
					
				} catch (java.sql.SQLException sqle2) {
					traceln(func, " Update (Insert) Failed ");
					printSQLExceptions(sqle2);
				}
			}
		} catch (java.sql.SQLException sqle) {
			traceln(func, "doUpdate failed: ");
			printSQLExceptions(sqle);
			throw sqle;
		} finally {
			// Close pstmt

			try {
				if (insertPStmt != null) insertPStmt.close();
			} catch (java.sql.SQLException sqle) { }

			try {
				if (updatePStmt != null) updatePStmt.close();
			} catch (java.sql.SQLException sqle) { }
		}

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
			traceln(func, new StringBuffer().append(" Updated ")
												.append(numRows).append(" rows").toString());
		return numRows;
	}

	private String buildUpdate(String schema, String tableName, int numCols,
									String[] colNames, String[] pkColNames)
	{
		String func = "buildUpdate";

		String updateQuery = "UPDATE ";
		if (schema != null)
			updateQuery += new StringBuffer().append(schema).append(".").toString();

		updateQuery += new StringBuffer().append("\"").append(tableName)
										 .append("\" set ").toString();
		
		for (int i = 0 ; i < numCols ; i++) {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
				traceln(func,
						new StringBuffer().append(" Add column ").append(colNames[i]).toString());

			if (i > 0)
				updateQuery += ",";

			// Set list: column name = new value
			updateQuery += new StringBuffer().append(colNames[i]).append(" = ?").toString();
		}

		// Relies on at least one key column; with none the statement would end with a bare " where
		// ".
		boolean wroteOne = false;
		String whereClause = " where ";
		for (int i = 0 ; i < numCols ; i++) {
			if (pkColNames[i] != null) {
				if (wroteOne)
					whereClause += " and ";

				// Update where: primary key column name = primary key value
				whereClause += new StringBuffer().append(pkColNames[i]).append(" = ?").toString();
				wroteOne = true;
			}
		}
		updateQuery += whereClause;

		return updateQuery;
	}

	private String buildInsert(String schema, String tableName, int numCols)
	{
		String insertQuery = "INSERT INTO ";
		if (schema != null)
			insertQuery += new StringBuffer().append(schema).append(".").toString();

		insertQuery += new StringBuffer().append("\"").append(tableName)
										 .append("\" VALUES (").toString();
		
		// One placeholder per column, e.g. 3 columns give VALUES (?,?,?); no column list, so every
		// table column must be supplied in order.
		for (int i = 0 ; i < numCols ; i++) {
			if (i > 0)
				insertQuery += ",";
			insertQuery += "?";
		}
		insertQuery += ")";
		return insertQuery;
	}

	// A column's data must fit in the data remaining for the table.
	private void checkColumnLength(int colLen, int remaining)
		throws IOException
	{
		if (colLen < 0 || colLen > remaining)
			throw new IOException("Invalid column data length " + colLen);
	}

	// Insert the rows using a DB2j-specific bulk insert through a
	// virtual table that reads the WBXML data from the input stream.
	private int doOptimizedInsert(DataInputStream din, Connection conn,
									CSTableMetaData csrs, int numCols, int len, 
									int verbMode)
		throws IOException, Exception
	{
		String func = "doOptimizedInsert";
		String schema = csrs.getSchemaName();
		String tableName = new StringBuffer().append("\"")
									.append(csrs.getTableName())
									.append("\"").toString();

		// Prefix with schema if present
		if (schema != null)
			tableName = schema + "." + tableName;
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
			traceln(func, "()");

		String pstmtString = new StringBuffer().append("insert into ")
									.append(tableName)
									.append(" PROPERTIES insertMode=bulkInsert ")
									.append("select * from ")
									.append(" NEW com.ibm.mobileservices.isync.db2j.vti.DB2eWbxmlReader")
									.append("(getCurrentConnection(), '").append(tableName).append("', ?, ?) AS T")
									.toString();
		
		int numRows = 0;
		PreparedStatement pstmt = null;

		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
			traceln(func, 
				new StringBuffer().append(" pstmtString ").append(pstmtString).toString());

		try {
			pstmt = conn.prepareStatement(pstmtString);

			// The stream and remaining byte count are handed to the reader, which consumes the row
			// data itself instead of this method parsing it.
			pstmt.setObject(1, din);
			pstmt.setInt(2, len);

		} catch (java.sql.SQLException sqle) {
			traceln(func, "PreparedStatement Failed : ");
			printSQLExceptions(sqle);
			traceException(func, sqle);
			throw sqle;
		}
		
		try {
			int cnt = pstmt.executeUpdate();
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12)
				traceln(func, new StringBuffer().append("Inserted ")
												.append(cnt).append(" row").toString());
			numRows += cnt;

		} catch (java.sql.SQLException sqle) {
			traceln(func, " Insert Failed ");
			printSQLExceptions(sqle);
			traceException(func, sqle);
			// Unlike the row-by-row paths, a failed bulk insert ends the table with the exception.
			throw sqle;

		} finally {
			// Close pstmt
			try {
				if (pstmt != null) pstmt.close();
			} catch (java.sql.SQLException sqle) { }
		}
	
		// Only build the message when tracing is on
		if (trace) 
			traceln(new StringBuffer().append("DSYC000I: Inserted ")
							.append(numRows).append(" rows").toString());
		return numRows;
	}

}
