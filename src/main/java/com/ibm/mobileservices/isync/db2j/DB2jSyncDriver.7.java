package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ConflictReader;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.event.ISyncEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver {

	protected long totalTriggerTime = 0;
	private String jdbcUrl = "jdbc:db2j:syncDB;create=true"; // jdbc:db2j:<subs name>;create=true
	protected Connection conn;
	private Connection pconn;		// The primary connection
	private Properties connCache = new Properties();
	protected String targetDir;
	protected String subsTargetUrl;
	private ISyncEvent syncEvent;

	private String createTableStatement(String tableName, int numCols,
			String[] colNames, short[] types, String[] typeNames, int[] len1,
			int[] len2, String lastCol, String[] pkInfo, boolean isConflictTable) throws SQLException {
		String func = "createTableStatement";
		String cmd = "create table " + tableName + " (";
		if (isConflictTable) {
			// Need to add the conflict fields to the table definition.
			cmd = cmd + "conflictType varchar(30), conflictMsg varchar(512), ";

			// Need to add the 'type' column used by the triggers.
			cmd = cmd + "type char(1), ";
		}
		boolean wroteOne = false;
		for (int i = 0; i < numCols; i++) {
			// Null entries are skipped, so a null-sparse name array such as the key column list
			// yields only the named columns.
			if (colNames[i] != null) {
				if (wroteOne) {
					cmd = cmd + ", ";
				} else
					wroteOne = true;
				cmd = cmd + colNames[i] + " " + typeNames[i];
				// Only character and exact-numeric types get a length suffix; for example NUMERIC
				// with len1 10 and len2 2 gives "(10, 2)", and a scale of 0 gives "(10)".
				switch (types[i]) {
				case Types.CHAR:
				case Types.VARCHAR:
					cmd = cmd + "(" + len1[i] + ")";
					break;
				case Types.NUMERIC:		// FALL THROUGH
				case Types.DECIMAL:
					cmd = cmd + "(" + len1[i];
					if (len2 != null && len2[i] != 0) {
						cmd = cmd + ", " + len2[i];
					}
					cmd = cmd + ")";
				}
				// Conflict tables never get a primary key, so several conflict rows for the same
				// key can be stored.
				if (!isConflictTable && pkInfo != null && pkInfo[i] != null) {
					if (!pkInfo[i].equals(colNames[i]) && DB2jDebug.JDBC_DEBUG
							&& DB2jDebug.JDBC_LEVEL > 10) {
						traceln(func, " pkColName != colName for " + i
								+ " pk " + pkInfo[i] + " col " + colNames[i]);
					}
					cmd = cmd + " primary key";
				}
			}
		}
		// lastCol is appended with no separator, so it must begin with its own comma, as in ",
		// chgtype CHAR(1), mark int".
		if (lastCol != null) {
			cmd = cmd + lastCol;
		}
		cmd = cmd + ")";
		return cmd;
	}

	protected void createTriggers(CSTableMetaData csrs, String tableName,
			int trigFlags) throws SQLException, Exception {
		String func = "createTriggers";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
			traceln(func, "");
		}
		long trigStart = System.currentTimeMillis();
		fillTableMetaData(csrs);
		int numCols = csrs.getNumCols();
		String[] colNames = csrs.getColNames();
		String[] pkColNames = csrs.getPkColNames();
		short[] types = csrs.getTypes();
		int[] colLens = csrs.getColLens();
		int[] colFracs = csrs.getColFracs();
		String[] typeNames = csrs.getTypeNames();
		// The returned count is not used.
		csrs.getNumPrimaryKeys();
		String schema = csrs.getSchemaName();
		Statement stmt = conn.createStatement();
		String masterHistory = createMasterTableName(schema, tableName);
		try {
			// An existing history table is emptied rather than recreated; the delete failing is
			// taken to mean the table does not exist, so any other SQL error here also leads to a
			// create attempt.
			stmt.executeUpdate("delete from " + masterHistory);
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
				traceln(func, "deleted from history table");
			}
		} catch (SQLException sqle) {
			// Passing pkColNames as the column names makes the history table hold only the key
			// columns, followed by chgtype and mark; all inserts into it list values in the same
			// column order with a trailing change type and 0.
			String cmd = createTableStatement(masterHistory, numCols,
					pkColNames, types, typeNames, colLens, colFracs,
					", chgtype CHAR(1), mark int", null, false);
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
				traceln(func, "NoMH, create '" + cmd + "'");
			}
			try {
				stmt.executeUpdate(cmd);
			} catch (SQLException sqle2) {
				closeStatement(stmt);
				traceln(func, " Create MasterHistory table failed "
						+ sqle2.toString());
				traceException(func, sqle2);
				throw sqle2;
			}
		}
		// The update triggers fire only on changes to key columns (u1 to u3) or only on non-key
		// columns (u4, u5), so each row in the history table carries one change type per key: 'I',
		// 'D' or 'U'.
		if ((trigFlags & 4) != 0) {		// Create UPDATE trigger
			createUpdateTriggers(schema, tableName, numCols, pkColNames,
								colNames, stmt, masterHistory);
		}
		if ((trigFlags & 1) != 0) {		// Create DELETE trigger
			createDeleteTriggers(schema, tableName, numCols, pkColNames,
								colNames, stmt, masterHistory);
		}
		if ((trigFlags & 2) != 0) {		// Create INSERT trigger
			createInsertTrigger(schema, tableName, numCols, pkColNames,
								colNames, stmt, masterHistory);
		}
		// Triggers now exist for this table
		csrs.clearFlag(2);
		long end = System.currentTimeMillis();
		long elapsed = end - trigStart;
		if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3) {
			traceln(func, "PERF: Time to create Triggers (millis) " + elapsed);
		}
		totalTriggerTime += elapsed;

		perSubDatabaseTime += elapsed;
	}

	protected void createUpdateTriggers(String schema, String tableName,
				int numCols, String[] pkColNames, String[] colNames,
				Statement stmt, String masterHistory) throws SQLException {
		String func = "createUpdateTriggers";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
			traceln(func, "");
		}
		String cmd;
		String schemaTableName = tableName;
		if (schema != null) {
			schemaTableName = schema + "." + tableName;
		}

		cmd = "create trigger " + triggerName("u", schema, tableName, "1")
					+ " after update of ";
		cmd = writeCommaCols(cmd, numCols, null, pkColNames);
		cmd = referencingClause(cmd, schemaTableName, "old", "o");
		// A key update is recorded as a delete of the old key plus an insert of the new one, so
		// any pending 'U' row for the old key is dropped first and cannot survive alongside the
		// 'D'.
		cmd = cmd + " delete from " + masterHistory + " where chgtype='U' and ";
		cmd = writeQualification(cmd, numCols, "o.", pkColNames);
		boolean wrotePk = false;
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
			traceln(func, "Update1: " + cmd);
		}
		executeUpdate(cmd, "UPDATE 1", stmt);

		cmd = "create trigger " + triggerName("u", schema, tableName, "2")
				+ " after update of ";
		cmd = writeCommaCols(cmd, numCols, null, pkColNames);
		cmd = referencingClause(cmd, schemaTableName, "old", "o");
		cmd = cmd + " insert into " + masterHistory + " values (";
		cmd = writeCommaCols(cmd, numCols, "o.", pkColNames);
		cmd = cmd + ", 'D', 0)";
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
			traceln(func, "Update2: " + cmd);
		}
		executeUpdate(cmd, "UPDATE 2", stmt);

		cmd = "create trigger " + triggerName("u", schema, tableName, "3")
					+ " after update of ";
		cmd = writeCommaCols(cmd, numCols, null, pkColNames);
		cmd = referencingClause(cmd, schemaTableName, "new", "n");
		cmd = cmd + " insert into " + masterHistory + " values (";
		cmd = writeCommaCols(cmd, numCols, "n.", pkColNames);
		cmd = cmd + ", 'I', 0)";
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
			traceln(func, "Update3: " + cmd);
		}
		executeUpdate(cmd, "UPDATE 3", stmt);

		cmd = "create trigger " + triggerName("u", schema, tableName, "4")
				+ " after update of ";
		// Trigger u4 names only the non-key columns; when every column is a key, nothing is
		// written and neither u4 nor u5 is created, since an empty "update of" list would be
		// invalid.
		wrotePk = false;
		for (int i = 0; i < numCols; i++) {
			if (pkColNames[i] == null) {
				if (wrotePk) {
					cmd = cmd + ", ";
				}
				cmd = cmd + colNames[i];
				wrotePk = true;
			}
		}
		if (wrotePk) {
			cmd = referencingClause(cmd, schemaTableName, "old", "o");
			cmd = cmd + " delete from " + masterHistory
					+ " where chgtype = 'U' AND ";
			cmd = writeQualification(cmd, numCols, "o.", pkColNames);
			// This repeats the enclosing check and is always true here.
			if (wrotePk) {
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
					traceln(func, "Update NPK 4: " + cmd);
				}
				executeUpdate(cmd, "UPDATE NPK 4", stmt);
			}
		}

		cmd = "create trigger " + triggerName("u", schema, tableName, "5")
				+ " after update of ";
		wrotePk = false;
		for (int i = 0; i < numCols; i++) {
			if (pkColNames[i] == null) {
				if (wrotePk) {
					cmd = cmd + ", ";
				}
				cmd = cmd + colNames[i];
				wrotePk = true;
			}
		}
		if (wrotePk) {
			cmd = referencingClause(cmd, schemaTableName, "old", "o");
			cmd = cmd + " insert into " + masterHistory + " values (";
			cmd = writeCommaCols(cmd, numCols, "o.", pkColNames);
			cmd = cmd + ", 'U', 0)";
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
				traceln(func, "Update NPK 5: " + cmd);
			}
			executeUpdate(cmd, "UPDATE NPK 5", stmt);
		}
	}

	protected void createDeleteTriggers(String schema, String tableName,
				int numCols, String[] pkColNames, String[] colNames,
				Statement stmt, String masterHistory) throws SQLException
	{
		String func = "createDeleteTriggers";
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
			traceln(func, "");
		}
		String cmd;
		String schemaTableName = tableName;
		if (schema != null) {
			schemaTableName = schema + "." + tableName;
		}

		cmd = "create trigger " + triggerName("d", schema, tableName, "1")
							+ " after delete ";
		cmd = referencingClause(cmd, schemaTableName, "old", "o");
		cmd = cmd + " delete from " + masterHistory + " where ";
		boolean wrotePk = false;
		for (int i = 0; i < numCols; i++) {
			if (pkColNames[i] != null) {
				if (wrotePk) {
					cmd = cmd + " and ";
				}
				cmd = cmd + pkColNames[i] + " = o." + pkColNames[i];
				wrotePk = true;
			}
		}
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
			traceln(func, "DELETE 1: " + cmd);
		}
		executeUpdate(cmd, "DELETE 1", stmt);

		cmd = "create trigger " + triggerName("d", schema, tableName, "2")
							+ " after delete ";
		cmd = referencingClause(cmd, schemaTableName, "old", "o");
		cmd = cmd + " insert into " + masterHistory + " values (";
		cmd = writeCommaCols(cmd, numCols, "o.", pkColNames);
		cmd = cmd + ", 'D', 0)";
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
			traceln(func, "DELETE 2: " + cmd);
		}
		executeUpdate(cmd, "DELETE 2", stmt);
	}

	protected void createInsertTrigger(String schema, String tableName,
				int numCols, String[] pkColNames, String[] colNames,
				Statement stmt, String masterHistory) throws SQLException {
		String func = "createInsertTriggers";
		String cmd;
		String schemaTableName = tableName;
		if (schema != null) {
			schemaTableName = schema + "." + tableName;
		}

		cmd = "create trigger " + triggerName("i", schema, tableName, "")
						+ " after insert ";
		cmd = referencingClause(cmd, schemaTableName, "new", "n");
		cmd = cmd + " insert into " + masterHistory + " values (";
		cmd = writeCommaCols(cmd, numCols, "n.", pkColNames);
		cmd = cmd + ", 'I', 0)";
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
			traceln(func, "INSERT: " + cmd);
		}
		executeUpdate(cmd, "INSERT", stmt);
	}

	/**
	 * Any SQLException is swallowed and logged as an existing trigger, so rerunning trigger
	 * creation on a table is harmless, but a genuinely bad statement also fails silently.
	 */
	protected void executeUpdate(String cmd, String which, Statement stmt) {
		String func = "executeUpdate";
		try {
			stmt.executeUpdate(cmd);
		} catch (SQLException sqle) {
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
				traceln(func, " Trigger " + which + " already exists");
			}
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 90) {
				traceln(func, " Create " + which + " trigger failed ");
				printSQLExceptions(sqle);
			}
		}
	}
	
	private void closeStatement(Statement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		} catch (SQLException sqle) {
			// Ignore
		}
	}

	/**
	 * With schema S, prefix "u", table T and suffix "2" this yields "S.uT2"; the insert trigger
	 * uses an empty suffix.
	 */
	protected String triggerName(String prefix, String schema,
						String tableName, String suffix) {
		if (schema == null) {
			return prefix + tableName + suffix;
		}
		return schema + "." + prefix + tableName + suffix;
	}

	protected String referencingClause(String cmd, String schemaTableName,
						String oldNew, String refVar) {
		cmd = cmd + " on " + schemaTableName + " referencing " + oldNew;
		cmd = cmd + " as " + refVar + " for each row ";
		return cmd;
	}

	/**
	 * Joins the non-null key column names with commas, each prefixed by refVar when it is not
	 * null, for example "o.ID, o.CODE". The result is empty if no key is named.
	 */
	protected String writeCommaCols(String cmd, int numCols, String refVar,
						String[] pkColNames) {
		boolean wrotePk = false;
		for (int i = 0; i < numCols; i++) {
			if (pkColNames[i] != null) {
				if (wrotePk) {
					cmd = cmd + ", ";
				}
				if (refVar != null) {
					cmd = cmd + refVar;
				}
				cmd = cmd + pkColNames[i];
				wrotePk = true;
			}
		}
		return cmd;
	}

	/**
	 * Builds "o.ID = ID and o.CODE = CODE", matching the history rows to the triggering row's key.
	 */
	protected String writeQualification(String cmd, int numCols, String refVar,
						String[] pkColNames) {
		boolean wrotePk = false;
		for (int i = 0; i < numCols; i++) {
			if (pkColNames[i] != null) {
				if (wrotePk) {
					cmd = cmd + " and ";
				}
				cmd = cmd + refVar + pkColNames[i] + " = " + pkColNames[i];
				wrotePk = true;
			}
		}
		return cmd;
	}

	protected void closeTable(ISyncSubscription subscription) throws Exception
	{
		// Nothing needs to be done
	}

	int numRetries = 0;

	protected final int notifyListener(int eventCode, String subSetName,
			int eventType, Exception e, int progressPercent) {
		return notifyListener(eventCode, subSetName, (ISyncSubscription) null,
				eventType, e, progressPercent);
	}

	protected final int notifyListener(int eventCode, String subSetName,
			int eventType, ConflictReader listInfo) {
		return notifyListener(eventCode, subSetName, (ISyncSubscription) null,
				eventType, listInfo, progress);
	}

	/**
	 * A single event object is reused across calls, so a listener must not keep the event after
	 * eventIssued returns. With no listener the result is always 0.
	 */
	protected final int notifyListener(int eventCode, String subSetName,
			ISyncSubscription sub, int eventType, Object listInfo,
			int progressPercent) {
		if (listener == null) {
			return 0;
		}
		String subsName = null;
		int subsType = 0;
		if (sub != null) {
			subsName = sub.getName();
			subsType = sub.getSubsType();
		}
		if (syncEvent == null) {
			syncEvent = new ISyncEvent(this, eventType, eventCode, subSetName,
					subsName, subsType, numRetries, progressPercent, listInfo);
		}
		else {
			syncEvent.setEventValues(this, eventType, eventCode, subSetName,
					subsName, subsType, numRetries, progressPercent, listInfo);
		}
		return listener.eventIssued(syncEvent);
	}

	/**
	 * The listener puts the target directory into args[0]. A result of 0 means no target was
	 * supplied; then the primary connection, if one is set, becomes current again.
	 */
	protected int notifyListenerQuery(int eventCode, String subSetName,
			ISyncSubscription subscription, int eventType)
			throws ISyncException {
		String func = "notifyListenerQuery";
		String[] args = new String[1];
		int ret = notifyListener(eventCode, subSetName, subscription,
				eventType, args, progress);
		if (ret == 0) {
			subsTargetUrl = null;
			if (pconn != null)
				conn = pconn;
			return ret;
		}
		subsTargetUrl = args[0];
		subscription.setSubscriptionDir(subsTargetUrl);
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) {
			traceln(func, " Got subsTargDir " + subsTargetUrl);
		}
		if (trace)
			traceln("DSYC000I: Application Subscription Target Directory "
					+ subsTargetUrl);

		// Subscriptions of type 101 keep the current connection.
		int subType = subscription.getSubsType();
		// Type 101 subscriptions record the directory but keep the current connection and JDBC URL
		// unchanged.
		if (subType == 101)
			return ret;
		// This is expected to rewrite jdbcUrl for the target directory, since the URL stored on
		// the subscription and used as the cache key is read right after.
		addPathToJdbcUrl(subsTargetUrl, targetDir);

		subscription.setSubsDirJdbcUrl(jdbcUrl);

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) {
			traceln(func, " New URL " + jdbcUrl);
		}
		// Connections are cached per URL, so subscriptions sharing a target directory reuse one
		// open connection instead of opening the database again.
		Connection subConn = (Connection) connCache.get(jdbcUrl);
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) {
			traceln(func, "Cache returned " + subConn);
		}
		if (subConn == null) {
			try {
				subConn = openJDBCDatabase();
			} catch (SQLException sqle) {
				traceln(func, "Failed to connect to " + jdbcUrl);
				printSQLExceptions(sqle);
				throw new ISyncException(sqle.toString());
			}
			// Only a successful open is cached; a failure is raised as ISyncException and leaves
			// conn unchanged.
			connCache.put(jdbcUrl, subConn);
		}
		conn = subConn;
		return ret;
	}
}
