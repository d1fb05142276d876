package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ConflictReader;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.java.ISSSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver {
	protected Connection conn;
	private Connection pconn;
	private SyncService service;

	protected boolean sendModifiedRows(ISyncSubscription subscription, DataOutputStream dout) throws IOException {
		final String func = "sendModifiedRows";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
			traceln(func, subscription.getName());

		Vector tables = subscription.getTableMetaDataVector();
		boolean wroteModified = false;
		if (tables == null) {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) //Debug
				traceln(func, "\tno tables in subscription, return " + wroteModified);
			return false;
		}
		for (int t = 0; t < tables.size(); t++) {
			CSTableMetaData csrs = (CSTableMetaData) tables.elementAt(t);
			String tableName = csrs.getTableName();
			boolean readOnlyTable = csrs.isReadOnlyTable();
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) //Debug
				traceln(func, "> > sendModifiedRows: " + tableName + " ReadOnly " + readOnlyTable);
			try {
				String schema = csrs.getSchemaName();
				boolean sent = sendTableRows(subscription, schema, tableName, readOnlyTable, dout, wroteModified);
				// Builds a comma-separated list of per-table counts, for example "3,0,5" for three
				// tables. A table that throws adds no count but can still add its comma.
				if (t != (tables.size() - 1)) // Not last table
					perSubSentRowCount += ","; // add seperators
				csrs.setModified(sent);
				if (sent)
					wroteModified = true;
			} catch (Exception e) {
				// a failing table is skipped
			}
		}
		if (wroteModified) {
			// end marker after the modified tables
			dout.writeByte(1);
			return true;
		}
		return wroteModified;
	}

	private String createMasterTableName(String schema, String tableName) {
		String mn = "MH" + tableName;
		// The change table name is "MH" plus the table name, cut to 18 characters. For example,
		// CUSTOMERADDRESSES (17 characters) gives MHCUSTOMERADDRESSE, dropping its last letter.
		// Two long table names that share a prefix therefore map to the same change table.
		if(mn.length()> 18) {
			mn = mn.substring(0, 18);
		}
		if (schema != null ) {
			mn = schema + "." + mn;
		}
		return mn;
	}
	private final boolean sendTableRows(ISyncSubscription subscription,
		String schema, String tableName, boolean readOnlyTable, DataOutputStream dout, boolean wroteOneAlready)
		throws IOException, SQLException {
		final String func = "sendTableRows";
		DataOutputStream ldout = dout;
		DataOutputStream tmpDout = null;
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
			traceln(func, tableName);

		// The connection is opened lazily on the first table and then reused for every later table
		// and for the apply phase.
		if (conn == null) {
			pconn = conn = openJDBCDatabase();
		}
		Statement stmt = conn.createStatement();
		String masterTableName = createMasterTableName(schema, tableName);
		// Rows are flagged with mark = 1 before sending, so rows changed while the sync runs stay
		// unmarked and wait for the next sync. When resuming, the rows marked by the earlier
		// attempt are sent again and nothing is re-marked.
		if (!resuming) {
			int c = stmt.executeUpdate("update " + masterTableName + " set mark = 1");
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) //Debug
				traceln(func, " updated mark=1 " + c + " rows in " +masterTableName );

			if (c <= 0) {
				if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) //Debug
					traceln(func, " no changes to send");
				if (trace)
					traceln("DSYC000I: no dirty records for " + tableName);
				perSubSentRowCount += "0";
				return false;
			}
			// The marks are committed before reading, so they persist if the send fails later and
			// a resumed sync can find the same rows.
			commitWork(conn, false);
		}
		ResultSet rs;
		String cmd = "select count(*) from " + masterTableName + " where mark = 1";
		if (trace)
			traceln("DSYC000I: " + cmd);
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
			traceln(func, "Select:  " + cmd);
		rs = stmt.executeQuery(cmd);
		int numChanges = 0;
		try {
			if (rs.next()) {
				numChanges = rs.getInt(1);
			}
		} finally {
			if (rs != null)
				rs.close();
			rs = null;
		}
		perSubSentRowCount +=""+numChanges;
		if (numChanges <= 0) {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
				traceln(func, " no changes to send");
			if (trace)
				traceln("DSYC000I: no dirty records for " + tableName);
			return false;
		}

		try {
			// The refresh element is written only once per subscription, before the first table
			// that has changes.
			if (!wroteOneAlready) {
				writeSyncRefreshElement(subscription, true, ldout);
			}
			ByteArrayOutputStream tmpBout = new ByteArrayOutputStream();

			tmpDout = new DataOutputStream(tmpBout);

			// send delete records from change table
			int subType = subscription.getSubscriptionType();
			cmd =  "select * from " + masterTableName+
			" where chgtype = 'D'"+
			" and mark = 1"; 
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) //Debug
				traceln(func, "Select:  " + cmd);
			rs = stmt.executeQuery(cmd);
			int changed;
			// for download just notify callback
			if (readOnlyTable || subType == 1) {
				notifyCallbackOfConflicts(subscription, schema, tableName, rs, 4, readOnlyTable);
			} else {
				changed = writeDeleteRowsToTemp(tableName, rs, 4, tmpDout);
				if (changed > 0)
					writeCData(ldout, tableName, "remove", tmpBout);
			}
			// send insert records from change table (next piece)
			cmd = "select * from " + masterTableName+
			" where chgtype = 'I'"+
			" and mark = 1";
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) //Debug
				traceln(func, "Select:  " + cmd);
			rs = stmt.executeQuery(cmd);
			// Inserts go to the listener only for read-only tables. A type 1 subscription still
			// uploads them.
			if (readOnlyTable) {
				notifyCallbackOfConflicts(subscription, schema, tableName, rs, 1, readOnlyTable);
			} else {
				changed = writeRowsToTemp(rs, masterTableName, schema, tableName, 1, tmpDout);
				if (changed > 0)
					writeCData(ldout, tableName, "insert", tmpBout);
			}
			// send update records from change table (next piece)
			cmd = "select * from " + masterTableName+
			" where chgtype = 'U'"+
			" and mark = 1";
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) //Debug
				traceln(func, "Select:  " + cmd);
			rs = stmt.executeQuery(cmd);
			// for download just notify callback
			if (readOnlyTable || subType == 1) {
				notifyCallbackOfConflicts(subscription, schema, tableName, rs, 2, readOnlyTable);
			}
			else {
				changed = writeRowsToTemp(rs, masterTableName, schema, tableName, 2, tmpDout);
				if (changed > 0)
					writeCData(ldout, tableName, "update", tmpBout);
			}
		} catch (Exception e) {
			traceln(func, "sendModified failed " + e.toString());
			traceException(func, e);
			// Returning true here means a table that failed partway is still recorded as modified.
			return true; // lets try next table
		} finally {
			if (tmpDout != null)
				tmpDout.close();
		}
		return true;
	}

	// hands the rows to the listener as a ConflictReader
	private void notifyCallbackOfConflicts(ISyncSubscription sub,
		String schema, String tableName, ResultSet rs, int rowOp, boolean readOnlyTable) {
		// Maps the row verb to the listener's operation code: delete (4) becomes 1, insert (1)
		// becomes 2, and update (2) becomes 3.
		int op = 2;
		if (rowOp == 4)
			op = 1;
		else if (rowOp == 2)
			op = 3;
		String what ="Upload Conflicts";
		if (readOnlyTable)
			what = "ReadOnly Table";
		ConflictReader cr = new ConflictReaderImpl(service, schema, tableName, rs, op, what);
		notifyListener(2000, sub.getName(), 2, cr);
	}

	private int writeDeleteRowsToTemp(String tableName, ResultSet rs, int verb, DataOutputStream tmpDout)
		throws SQLException, IOException {
		final String func = "writeDeleteRowsToTemp";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
			traceln(func, "verb " + verb);

		ResultSetMetaData rsmd = rs.getMetaData();
		int numCols = rsmd.getColumnCount(), numRows = 0;
		try {
			while (rs.next()) {
				numRows++;
				// Every master-table column except the last two is treated as a key column. With 5
				// columns, only columns 1 to 3 are written.
				for (int i = 1; i < numCols - 1; i++) { // key columns only
					String key = rs.getString(i);
					byte[] b = key.getBytes();
					int len = b.length;
					if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 7)
						traceln(func, "\tadd col " + key + " len " + len);
					writeWbInt32(len, tmpDout);
					tmpDout.write(b, 0, len); // end of col
				} // end for all keys
			} // end for all records
		} finally {
			if (rs != null)
				rs.close();
		}
		if (trace) {
			traceln("DSYC000I: Sent to server " + numRows + " records for " + tableName);
		}
		return numRows;
	}

	private int writeRowsToTemp(ResultSet rs, String masterTableName, String schema, String tableName, int verb, DataOutputStream tmpDout)
		throws SQLException, IOException {
		String cmd;
		final String func = "writeRowsToTemp";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
			traceln(func, verb + " master "+masterTableName+" schema " + schema + " tablename " + tableName);
		
		// This next() call only checks for an empty result. The row it consumes is not lost,
		// because the rows are read again through the join below.
		if(rs.next() == false) {
			// empty result set
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)
				traceln(func, " Empty ResultSet");
			rs.close();
			return 0;
		}

		ResultSetMetaData rsmd = rs.getMetaData();
		int numCols = rsmd.getColumnCount(), numRows = 0;
		String pkColNames;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();

			if (schema != null)
				tableName = schema + "." + tableName;
			// base table and master change table
			cmd = "select t.* from \"" + tableName+"\" t, "+masterTableName + " m where chgtype = ";
			if (verb == 2)
				cmd += "'U'";
			else
				cmd += "'I'";
			cmd += " and ";
			// Uses the same key-column rule as the delete path to build the join. With 5 master
			// columns the condition becomes "t.A= m.A and t.B= m.B and t.C= m.C".
			for (int i = 1; i < numCols - 1; i++) { // key columns only
				pkColNames = rsmd.getColumnName(i);
				if (i > 1)
					cmd += " and ";
				cmd += "t."+pkColNames + "= m."+pkColNames;
			} // end for all keys
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func, " Cmd " + cmd);
			// The master result set is closed before the join query is run on the second
			// statement, and rs is reused for the join result.
			rs.close();
			rs = null;
			rs = stmt.executeQuery(cmd);
			rsmd = rs.getMetaData();
			numCols = rsmd.getColumnCount();
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func, "numCols " + numCols);

			// write every column of each row
			while (rs.next()) {
				numRows++;
				for (int i = 1; i <= numCols; i++) {
					byte[] b;
					int len;
					int type = rsmd.getColumnType(i);
					switch (type) {
					case Types.LONGVARBINARY :
					case Types.VARBINARY :
					case Types.BINARY :
						byte[] ba = rs.getBytes(i);
						if (rs.wasNull()) {
							// A NULL column is written as the single byte 0x80. Any other value is
							// written as a 32-bit length followed by that many bytes.
							tmpDout.writeByte(0x80);
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 7) //Debug
								traceln(func, "\tNULL col");
						} else {
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20) //Debug
								DB2jDebug.printBytes(ba, ba.length, "BIN data cp", log.getStream());
							len = ba.length;
							writeWbInt32(len, tmpDout);
							tmpDout.write(ba, 0, len); // end of col
						}
						break;
					default :
						String val = rs.getString(i);
						if (rs.wasNull()) {
							tmpDout.writeByte(0x80);
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 7) //Debug
								traceln(func, "\tadd NULL col");
						} else {
							// getBytes() uses the platform default charset, so the byte lengths
							// depend on the JVM's encoding.
							b = val.getBytes();
							len = b.length;
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 7) //Debug
								traceln(func, "\tadd col " + val + " len " + len);
							writeWbInt32(len, tmpDout);
							tmpDout.write(b, 0, len); // end of col
						}
						break;

					} // end switch by row type
				} // end for all columns
			} //end for all rows
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();

		}
		if (trace) {
			traceln("DSYC000I: Sent to server " + numRows + " records for " + tableName);
		}
		return numRows;
	}
	
	protected void applyUpdatesToDatabase(Vector subSets) throws ISyncException {
		final String func = "applyUpdatesToDatabase";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) //Debug
			traceln(func, subSets.toString());
		if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) //Debug
			traceln(func, "set autocommit false");
		try {
			// Autocommit is turned off so that all subsets are applied in one unit of work and
			// committed together at the end. A failure here is only traced.
			conn.setAutoCommit(false);
		} catch (SQLException sqle) {
			traceln(func, "Cannot autocommit false");
			printSQLExceptions(sqle);
		}
		int cnt = 0;

		for (int ss = 0; ss < subSets.size(); ss++) {
			ISSSet ss1 = (ISSSet) subSets.elementAt(ss);
			String subSetName = ss1.getName();
			if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) //Debug
				traceln(func, "subSet name " + subSetName);
			if (!ss1.isEnabled()) {
				if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) //Debug
					traceln(func, "Not enabled");
			} else {
				// The original mode is read before the subset and its subscriptions are set to 1,
				// because the copy below still depends on the old value.
				int mode = ss1.getSyncMode();
				updateConfigDBSubSetMode(subSetName, 1);
				ss1.setSyncMode(1);
				if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 10) //Debug
					traceln(func, "\tsubSet original mode is " + mode);

				Vector subs = ss1.getSubscriptions();
				if (subs == null) {
					if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 10) //Debug
						traceln(func, "No subs");
					continue;
				}

				int subSize = subs.size();
				for (int s = 0; s < subSize; s++) {
					ISyncSubscription sub = (ISyncSubscription) subs.elementAt(s);
					if (sub != null) {
						String subName = sub.getName();
						sub.setSyncMode(1);
						if (subName != null) {
							int subType = sub.getSubscriptionType();
							if (subType == 0
								|| subType == 1) {
								try {
									cnt += copyTableToBaseTables(mode, sub, subType);
								} catch (Exception e) {
									traceln(func, "copyTableToBaseTables failed ");
									// The first failing subscription stops the whole apply. The
									// rows applied before it are not committed by this method.
									throw new ISyncException(e.toString());
								}
							}
							if(atomicSync && mode == 2) {
							}
						} // end for active subscriptions
					}
				} // end for active subsets
			}
		} // end for all subsets
		try {
			commitWork(conn, true);
		} catch (SQLException sqle) {
			traceln(func, "Cannot commit/autocommit true");
			printSQLExceptions(sqle);
		}
		if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) //Debug
			traceln(func, "applyUpdatesToDatabase: " + cnt + " rows processed");
	}
	private int copyTableToBaseTables(int mode, ISyncSubscription sub, int subType)
		throws ISyncException, Exception {
		final String func = "copyTableToBaseTables";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) //Debug
			traceln(func, "");
		Vector tabs = sub.getTableMetaDataVector();
		// A subscription without tables contributes zero rows and is not treated as an error.
		if (tabs == null)
			return 0; // benign

		String tableName = null;
		Statement stmt = null;
		int numRowsProcessed = 0;
		try {
			stmt = conn.createStatement();
			for (int t = 0; t < tabs.size(); t++) {
				CSTableMetaData csrs = (CSTableMetaData) tabs.elementAt(t);
				if (csrs == null) {
					traceln(func, "BUG XXX: csrs in copyTableToBaseTables null: all " + tabs);
					continue;
				}
				tableName = csrs.getTableName();

				// In mode 2, a type 1 subscription gets its upload table and triggers rebuilt
				// instead of copying data. Other types insert into the base table.
				if (mode == 2)
				{
					if(subType == 1)	{
						try {
							createUploadTable(csrs, sub);
							createTriggers(csrs, tableName, 7);
						} catch (SQLException sqle) {
							// A failure to create triggers is only traced, and the loop continues
							// with the next table.
							traceln(func, "Create UPLOAD triggers failed " + sqle.toString());
						}
					}
					else {
						numRowsProcessed += insTableToBaseTable(stmt, csrs, tableName, sub);
					}
				}
				else if (subType != 1) {
					csrs.getSchemaName();
					try {
						numRowsProcessed += copyTableData(stmt, csrs, tableName);
					} catch (SQLException sqle) {
						traceln(func, "Copy tables to Base tables failed");
						printSQLExceptions(sqle);
					}
				}
			} // end for all tables
			return numRowsProcessed;
		} catch (SQLException sqle) {
			traceln(func, "copyTableToBaseTables failed ABORT???");
			printSQLExceptions(sqle);
			traceException(func, sqle);
			throw new ISyncException(
				"Could not copy changes to table " + tableName);
		} finally {
			closeStatement(stmt);
		}

	}

}
