package com.ibm.mobileservices.isync.db2j;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver {
	protected Connection conn;
	private long totalOpenTableTime = 0;
	private Connection pconn;
	private byte[] rowData;

	private int doInsert(DataInputStream din, Connection conn,
			CSTableMetaData csrs, int numCols, int len, int verbMode)
			throws IOException, Exception {
		final String func = "doInsert";
		String tableName = null;

		/**
		 * Input user data from sync server
		 */
		String schema = csrs.getSchemaName(); // may be null
		boolean conflict = csrs.isConflictTable();
		// With atomic sync, regular inserts go to the copy table for inserts; conflict tables and
		// non-atomic sync write straight to the base table.
		if (conflict || !atomicSync) {
			tableName = csrs.getTableName();
		} else {
			tableName = csrs.getInsTableName();
		}
		String pstmtString = null;
		int numRows = 0;

		/** *** Create prepared statements ********************* */
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
			traceln(func, " Get column types ");
		short types[] = csrs.getTypes();
		String typeNames[] = csrs.getTypeNames();

		PreparedStatement pstmt = null;
		if (conflict) {
			String conType = null;
			if (verbMode == 1)
				conType = "I";
			else if (verbMode == 2)
				conType = "U";
			else {
				conType = "D";
				// Delete conflicts carry only primary key values, so they are decoded separately
				// and this method returns that count.
				return doDeleteConflicts(din, conn, csrs, numCols, len,
						verbMode, conType);
			}
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
				traceln(func, "Conflict type is " + conType);
		} else {
			pstmtString = buildInsert(schema, tableName, numCols);
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func, " stmt " + pstmtString);
			pstmt = conn.prepareStatement(pstmtString);
		}
		try {
			byte[] cntRead = new byte[1];
			int trueNumCols = numCols;
			Object[] columnValues = null;
			if (conflict) {
				columnValues = new Object[trueNumCols];
			}
			if (conflict) {
				// Widen the loop to read the two leading conflict fields as well; trueNumCols
				// keeps the real column count used to size columnValues.
				numCols += 2;
			}
			String conflictType = null;
			String conflictReason = null;

			// len counts the bytes left for this table; every length prefix (cntRead[0] bytes) and
			// every data field is subtracted, and the loop ends once all rows are consumed.
			while (len > 0) {
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
					traceln(func, " len is " + len);
				for (int colNum = 0; colNum < numCols; colNum++) {
					// get the length of this input column
					int colLen = getWbInt32(din, cntRead);
					len -= cntRead[0];

					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
						traceln(func, "Column Length = " + colLen + ": ");

					int tableColNum = colNum;
					if (conflict) {
						// Conflict rows carry two leading fields (conflict type, then reason)
						// before the table columns, so wire field 2 maps to table column 0; the
						// leading fields give negative indexes.
						tableColNum = tableColNum - 2;
					}
					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12 && tableColNum >= 0)
						traceln(func, "col " + (tableColNum + 1) + " type "
								+ types[tableColNum] + " typeName "
								+ typeNames[tableColNum]);

					// check for SQL NULL indicator, it is a negative 1 byte int
					if ((colLen & 0xff) == 0x80) {
						if (conflict && colNum < 2) {
							if (colNum == 0) {
								conflictType = null;
							} else {
								conflictReason = null;
							}
							if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
								traceln(func, "Conflict 1st 2 cols <NULL> "
										+ conflictType + ": " + conflictReason);
						} else {
							if (tableColNum >= 0) {
								if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
									traceln(func, "### setNull types is "
											+ types + " tableColNum "
											+ tableColNum + " types len "
											+ types.length + " conflict "
											+ conflict);
								if (conflict) {
									columnValues[tableColNum] = null;
								} else {
									pstmt.setNull(tableColNum + 1,
											types[tableColNum]);
								}
							}
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
								traceln(func, "<NULL>");
						}
					} else {
						// The length must fit in what remains of the message; a negative or
						// oversized value would underflow len or read past this table's data.
						if (colLen < 0 || colLen > len)
							throw new IOException("Invalid column length " + colLen);
						// rowData is reused across fields and calls and only grows, with 256 bytes
						// of slack so slightly longer values do not force a new array each time.
						if (rowData == null || colLen > rowData.length)
							rowData = new byte[colLen + 256];

						// read in a column length of data
						len = len - colLen;
						int saveLen = colLen;
						din.readFully(rowData, 0, colLen);
						if (conflict && colNum < 2) {
							String v = new String(rowData, 0, saveLen);
							if (colNum == 0) {
								conflictType = v;
							} else {
								conflictReason = v;
							}
							if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
								traceln(func, "Conflict 1st 2 cols "
										+ conflictType + ": " + conflictReason);
						} else {
							String col = null;
							switch (types[tableColNum]) {
							case Types.LONGVARBINARY:
							case Types.VARBINARY:
							case Types.BINARY: {
								// Copy only the bytes of this field, because rowData is shared and
								// will be overwritten by the next field.
								byte[] myData = new byte[saveLen];
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
									traceln(func, "Cp " + saveLen
											+ " bytes to myData");
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 50) {
									int tlen = saveLen;
									if (tlen > 20)
										tlen = 20;
									DB2jDebug.printBytes(rowData, tlen, "BIN data cp",
											log.getStream());
								}
								System.arraycopy(rowData, 0, myData, 0, saveLen);
								if (conflict) {
									columnValues[tableColNum] = myData;
								} else {
									// Binary and string values are bound at colNum + 1, while
									// setNull uses tableColNum + 1; the two agree only because
									// conflict rows never reach this statement.
									pstmt.setBytes(colNum + 1, myData);
								}
							}
								break;
							default:
								col = new String(rowData, 0, saveLen);
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 30)
									traceln(func, "val '" + col + "'");
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12)
									traceln(func, "data for col# "
											+ (tableColNum) + " in " + tableName);
								if (conflict) {
									columnValues[tableColNum] = col;
								} else {
									pstmt.setString(colNum + 1, col);
								}
							}
						}
					}
				} // for each column in the row
				// A failed row is traced and skipped, so the remaining rows are still read and the
				// stream stays aligned; numRows counts only rows that were inserted.
				try {
					if (!conflict) {
						int cnt = pstmt.executeUpdate();
						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12)
							traceln(func, "Inserted " + cnt + " row");
						numRows += cnt;
					} else {
						// Conflict rows are not written to the database; each one goes to the
						// listener through the table's conflict reader.
						ConflictReaderImpl cr = (ConflictReaderImpl) csrs
								.getConflictReader();
						cr.setColumnData(conflictType, conflictReason, columnValues);
						notifyListener(2000, null, null,
								2, cr, progress);
					}
				} catch (SQLException sqle2) {
					traceln(func, " Insert Failed ");
					printSQLExceptions(sqle2);
				}

			} // while there are still rows
		} catch (SQLException sqle) {
			traceln(func, "PreparedStatement Failed : ");
			printSQLExceptions(sqle);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqle) {
			}
		}
		if (trace) {
			traceln("DSYC000I: Inserted " + numRows + " rows");
		}
		return numRows;
	}

	private int doDeleteConflicts(DataInputStream din, Connection conn,
			CSTableMetaData csrs, int numCols, int len, int verbMode,
			String conType) throws IOException, Exception {
		final String func = "doDeleteConflicts";
		String tableName = null;

		/**
		 * Input user data from sync server
		 */
		csrs.getSchemaName();
		boolean conflict = csrs.isConflictTable();
		tableName = csrs.getTableName();
		int numRows = 0;

		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
			traceln(func, " Get column types ");
		short types[] = csrs.getTypes();
		String typeNames[] = csrs.getTypeNames();
		String pkColNames[] = csrs.getPkColNames();
		int numPks = csrs.getNumPrimaryKeys();

		try {
			byte[] cntRead = new byte[1];
			int trueNumCols = numCols;
			Object[] columnValues = null;
			if (conflict) {
				columnValues = new Object[trueNumCols];
			}
			int trueNumPks = numPks;
			// Each delete-conflict row holds the two leading conflict fields followed by one field
			// per primary key.
			numPks += 2;
			String conflictType = null;
			String conflictReason = null;
			int curPk = 0;
			while (len > 0) {
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
					traceln(func, " len is " + len);
				for (int colNum = 0; colNum < numPks; colNum++) {
					// get the length of this input column
					int colLen = getWbInt32(din, cntRead);
					len -= cntRead[0];

					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
						traceln(func, "Column Length = " + colLen + ": ");

					int tableColNum = colNum;
					if (conflict) {
						tableColNum = tableColNum - 2;
					}
					if (tableColNum >= 0) {
						// Skip columns with no primary key name so that curPk lands on the next
						// key column; curPk is not reset between rows.
						for (; curPk < trueNumCols
								&& pkColNames[curPk] == null; curPk++)
							;
						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
							traceln(func, "Positioned on pk # " + curPk);
						if (curPk >= trueNumCols) {
							traceln(func, "COULD NOT FIND PK");
						}
					}
					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12) {
						traceln(func, "colNum " + colNum + " tableColNum "
								+ tableColNum + " curPk " + curPk);
						if (tableColNum >= 0)
							traceln(func, "col " + curPk + " type "
									+ types[curPk] + " typeName "
									+ typeNames[curPk] + " pkColName "
									+ pkColNames[curPk]);
					}
					// check for SQL NULL indicator, it is a negative 1 byte int
					if ((colLen & 0xff) == 0x80) {
						if (colNum < 2) {
							if (colNum == 0) {
								conflictType = null;
							} else {
								conflictReason = null;
							}
							if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
								traceln(func, "Conflict 1st 2 cols <NULL> "
										+ conflictType + ": " + conflictReason);
						} else {
							if (tableColNum >= 0) {
								if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
									traceln(func, "### setNull  curPk " + curPk
											+ " types len " + types.length);
								// Values are stored by the table column index of the key, so
								// columnValues has the full column width and non-key entries stay
								// null.
								columnValues[curPk] = null;
							}
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
								traceln(func, "<NULL>");
						}
					} else {
						if (colLen < 0 || colLen > len)
							throw new IOException("Invalid column length " + colLen);
						if (rowData == null || colLen > rowData.length)
							rowData = new byte[colLen + 256];

						// read in a column length of data
						len = len - colLen;
						int saveLen = colLen;
						din.readFully(rowData, 0, colLen);
						if (conflict && colNum < 2) {
							String v = new String(rowData, 0, saveLen);
							if (colNum == 0) {
								conflictType = v;
							} else {
								conflictReason = v;
							}
							if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
								traceln(func, "Conflict 1st 2 cols "
										+ conflictType + ": " + conflictReason);
						} else {
							String col = null;
							switch (types[curPk]) {
							case Types.LONGVARBINARY:
							case Types.VARBINARY:
							case Types.BINARY: {
								byte[] myData = new byte[saveLen];
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
									traceln(func, "Cp " + saveLen
											+ " bytes to myData");
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 50) {
									int tlen = saveLen;
									if (tlen > 20)
										tlen = 20;
									DB2jDebug.printBytes(rowData, tlen, "BIN data cp",
											log.getStream());
								}
								System.arraycopy(rowData, 0, myData, 0, saveLen);
								columnValues[curPk] = myData;
							}
								break;
							default:
								col = new String(rowData, 0, saveLen);
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 30)
									traceln(func, "val '" + col + "'");
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12)
									traceln(func, "data for col# " + (curPk)
											+ " in " + tableName);
								columnValues[curPk] = col;
							}
							// Advance past the key column just filled so the next field looks for
							// the following key.
							curPk++;
						}
					}
				} // for each column in the row
				ConflictReaderImpl cr = (ConflictReaderImpl) csrs
						.getConflictReader();
				cr.setColumnData(conflictType, conflictReason, columnValues);
				notifyListener(2000, null, null,
						2, cr, progress);
				// Every decoded row counts as one conflict once it has been handed to the
				// listener.
				numRows++;

			} // while there are still rows
		} catch (Exception e) {
			traceln(func, "Failed : " + e.toString());
		}
		if (trace) {
			traceln("DSYC000I: CONFLICTED " + numRows + " rows");
		}
		return numRows;
	}

	protected TableMetaData openTable(ISyncSubscription sub, String tableName,
			boolean conflictRows, int verbMode, int msgNO, int resultMode)
			throws IOException, Exception {
		final String func = "openTable";
		long start = System.currentTimeMillis();
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
			traceln(func, tableName);

		/*
		 * see if the mode needs to be overridden by result
		 */
		if (sub.getSyncMode() != resultMode && resultMode > 0) {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
				traceln(func, sub.getName() + " overwrite mode "
						+ sub.getSyncMode() + " with result mode " + resultMode);
			sub.setSyncMode(resultMode);
		}

		CSTableMetaData csrs = (CSTableMetaData) sub
				.getTableMetaDataByName(tableName);
		// The table is not in the subscription's metadata; listener event 1013 is raised and null
		// tells the caller to skip it.
		if (csrs == null) {
			// Cannot find the table in ConfigDB
			notifyListener(1013, "ConfigDB",
					1, null, progress);
			return null;
		}
		// First time connecting to DB2jDatabase, open database
		if (conn == null)
			pconn = conn = openJDBCDatabase();

		String schema = csrs.getSchemaName();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
		} catch (SQLException sqle) {
			traceln(func, "Can't conn.createStatement " + sqle.getMessage());
			printSQLExceptions(sqle);
			throw sqle;
		}
		// The schema is created once per table metadata; execute is called with true, which
		// appears to allow the statement to fail, for example when the schema already exists.
		if (schema != null && !csrs.isSchemaCreated()) {
			execute(stmt, "create schema " + schema, true);
			csrs.setSchemaCreated();
		}

		// Conflict rows only need metadata for reporting, so no copy tables, triggers or table
		// creation happen on this path.
		if (conflictRows) { // create Conflict Row TMD and return
			closeStatement(stmt);
			long elapsed = System.currentTimeMillis() - start;
			totalOpenTableTime += elapsed;
			perSubDatabaseTime += elapsed;
			return createConflictTMD(csrs, tableName, verbMode, sub);
		}

		// Copy tables for the current verb (1 insert, 2 update, 4 delete) are built only once per
		// table during atomic sync.
		if (atomicSync) {
			if ((verbMode == 1 && !csrs
					.wasCopyInsTableCreated())
					|| (verbMode == 2 && !csrs
							.wasCopyUpTableCreated())
					|| (verbMode == 4 && !csrs
							.wasCopyDelTableCreated())) {
				recreateCopyTables(csrs, sub.getSyncMode(), verbMode);
			}
		}

		// Verb modes map to trigger flags: insert 1 to 2, update 2 to 4, delete 4 to 1; any other
		// mode leaves 0.
		int trigFlags = 0;
		if (verbMode == 1) {
			trigFlags = 2;
		} else if (verbMode == 2) {
			trigFlags = 4;
		} else if (verbMode == 4) {
			trigFlags = 1;
		}
		csrs.setTriggersAffected(trigFlags);

		// Flag 1 means the table must be created, which also builds its indexes; otherwise only
		// the triggers for this verb are set.
		if (csrs.flagIsSet(1)) {
			createTableAndIndexes(stmt, csrs);
		} else {
			setTriggers(schema, tableName, 1, csrs, trigFlags);
		}
		closeStatement(stmt);

		long elapsed = System.currentTimeMillis() - start;
		totalOpenTableTime += elapsed;
		perSubDatabaseTime += elapsed;

		return csrs;
	}

	protected void createTableAndIndexes(Statement stmt, CSTableMetaData csrs)
			throws SQLException {
		final String func = "createTableAndIndexes";
		String createStmt = csrs.getTableInfo();
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
			traceln(func, "Table create statement: " + createStmt);
		/**
		 * Create table
		 */
		try {
			String schema = csrs.getSchemaName();
			// Prefix table name with schema
			if (schema != null) {
				createStmt = prefixTableName(csrs, createStmt, "",
						-1);
			}
			if (trace)
				traceln("DSYC000I: create table '" + createStmt + "'");
			stmt.execute(createStmt);

		} catch (SQLException sqle1) {
			/**
			 * Create failed Try to drop, then recreate the tables
			 */
			try {
				dropAndCreateBaseTables(stmt, csrs, createStmt);
			} catch (SQLException sqle) {
				throw sqle;
			}

		}

		/**
		 * Build indexes
		 */
		createIndexes(stmt, csrs);

		// The table is marked created only after the table and its indexes both exist.
		csrs.setCreated();
	}

}
