package com.ibm.mobileservices.isync.db2j;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

class DB2jSyncDriver extends JavaCommonISync
	implements ISyncDriver
{
    protected long configTime = 0;
    private long totalCommitTime = 0;
    
    private String jdbcDriver = "com.ibm.db2j.jdbc.DB2jDriver";

    protected String configFile = "config"; // the name of the file with the config file

    protected Connection conn;

    private Connection pconn;

    private Properties connCache = new Properties();



    protected Statement lockTable(Statement stmt, CSTableMetaData csrs) {


	try {
	    if (stmt == null) stmt = conn.createStatement();

	    String tableName = csrs.getTableName();

	    stmt.execute("lock table \"" + tableName + "\" in exclusive mode");
	    System.out.println("Locked table " + tableName);

	}catch (SQLException sqle) {
	    printSQLExceptions(sqle);
	    }

	return stmt;
    }

    /** End a transaction (for this subscription).
	Will manage the sub's syncMode state & persist this.

	@param sub object that represents the subscription.
	@param res result of the sync.
	@param phase sync phase that has ended.

	@exception SQLException
    */
    protected final int
    endSubscriptionSetSync(ISyncSubscription sub, int res, int phase)
    throws SQLException
    {
	String func = "endSubscriptionSetSync";
	String	subName = sub.getName();

	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, "res " + res + " phase " + phase);
	
	int rc = 0;

	if (phase == 3) {
	    sub.setSyncMode(1);
	    // Phase 3 marks the end of a successful sync: the subscription goes to sync mode 1 and the
	    // config file is rewritten at once, before the commits below. The config is written again
	    // at the end, so a failing commit still leaves the new mode on disk.
	    writeConfigDB();
	}

	// A subscription with no name skips the table setup and the commits, but a phase 3 mode change
	// has already been persisted above.
	if (subName == null) return rc;

	// Tables are created only after phase 2 when the result is not 1, and never for file
	// subscriptions.
	if (phase == 2 && res != 1 && !(sub instanceof FileSubscription))
	    rc = createEmptyOrUploadTables(sub);

	commitWork(conn, true);


	// The primary connection is committed separately only when createEmptyOrUploadTables switched
	// conn to a per-subscription connection from connCache. When both refer to the same connection
	// it was committed just above.
	if (pconn != null && pconn != conn) {
	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) traceln(func, "Commit pconn");
	    commitWork(pconn, true);
	}

	// Phase 3 is done at end of successful sync
	//   restore pconn to conn.
	if (pconn != null && phase == 3) {
	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) traceln(func,  " **** Restore to pconn conn=pconn " + (conn == pconn));
	    // conn may have been replaced by a cached per-subscription connection. After phase 3 it is
	    // pointed back at pconn so later work runs on the primary connection.
	    conn = pconn;
	}
	writeConfigDB();

	return rc;
	}

    private void commitWork(Connection c, boolean autoOn)
    	throws SQLException
    {
	if (c == null) return;
	String func = "commitWork";
	// Commit only when autocommit is off. With autocommit on there is no open transaction, and
	// commit() would be pointless or rejected by the driver.
	if (!c.getAutoCommit()) {
	    if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5) traceln(func, "commit");
	    long start = System.currentTimeMillis();
	    c.commit();
	    long elapsed = System.currentTimeMillis() - start;
	    if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3) traceln(func, "PERF: Time to commit (millis) " + elapsed);
	    totalCommitTime += elapsed;
	}

	// With autoOn false the connection stays in manual-commit mode for the caller's next unit of
	// work.
	if (!autoOn) return;

	if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5) traceln(func, "set autocommit on");
	c.setAutoCommit(true);
    }

    /**
	Abort a transaction (for this subscription).
	Rolls back uncommitted work and turns autocommit back on.

	@exception	SQLException
    */

    protected final void
    abortSubscriptionSetSync()
    	throws SQLException
    {
	if (conn == null) return;

	String func = "abortSubscriptionSetSync";

	if (trace) traceln("DSYC000I: abortSubscriptionSetSync");

	// rollback() is only valid with autocommit off. Either way the connection always ends up back
	// in autocommit mode.
	if (!conn.getAutoCommit()) {
	    if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5) traceln(func, "rollback work");
	    conn.rollback();
	}
	if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5) traceln(func, "set autocommit on");
	conn.setAutoCommit(true);
    }



    /**
     * Called by endSubscriptionSetSync
     *  for each table of the subscription
     *    if not created then
     *      create it (an upload table for upload subscriptions)
     *    endif
     *    create or reset its triggers (maybe)
     *  endfor
     */
 
    protected final int
    createEmptyOrUploadTables(ISyncSubscription sub) throws SQLException
    {
	String func = "createEmptyOrUploadTables";
	int rc = 0;

	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, "" + sub);

	Vector tables = sub.getTableMetaDataVector();
	// With atomic sync enabled, no tables are created or triggers touched here; rc stays 0.
	if (tables == null || atomicSync) return rc;

	String subJdbcUrl = sub.getSubsDirJdbcUrl();
	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "subs jdbcurl " + subJdbcUrl);
	if (subJdbcUrl != null) {
	    Connection c = (Connection)connCache.get(subJdbcUrl);
	    if (c != null) {
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "switch to subjdbc conn " + c);
		// From this point conn is the per-subscription connection. It stays switched after this
		// method returns, until endSubscriptionSetSync restores pconn at phase 3.
		conn = c;
	    }
	}

	int syncmode = sub.getSyncMode();

	Statement stmt = null;
	for (int t = 0; t < tables.size(); t++) {
	    CSTableMetaData csrs = (CSTableMetaData)tables.elementAt(t);
	    String tableName = csrs.getTableName();
	    if (tableName == null) continue;

	    // Type 1 subscriptions get upload tables. A failed create sets rc to -1 and skips that
	    // table's trigger handling through the continue.
	    if (sub.getSubscriptionType() == 1) {
		if (!csrs.wasCreated()) {
		    try { createUploadTable(csrs, sub); }
		    catch (SQLException sqle) { rc = -1; continue; }
		}
	    }
	    else if (!atomicSync) {
		if (!csrs.wasCreated()) {
		    try {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, csrs.getTableName());
			if (stmt == null) stmt = conn.createStatement();
			// A failed create for one table sets rc to -1 but does not stop the loop; the
			// remaining tables are still processed.
			createTableAndIndexes(stmt, csrs); 
		    }
		    catch (SQLException sqle) {
			traceln(func, "Create failed ");
			printSQLExceptions(sqle);
			rc = -1;
		    }
		    catch (Exception e) {
			traceln(func, "Create failed ");
			rc = -1;
		    }
		}
	    }

	    // Now deal with triggers for this table.
	    // If triggers have been affected by a change
	    //    then they are dropped and created.

	    int trigFlags = csrs.getTriggersAffected();
	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, "table " + tableName + " trigFlags " + trigFlags);
	    boolean createTriggers = csrs.flagIsSet(2);

	    // In sync mode 1, without flag 2, only the triggers named in trigFlags are reset. A
	    // trigFlags of 0 means nothing changed, and the affected flags are left untouched.
	    if (!createTriggers && syncmode == 1) { 
		if (trigFlags == 0) continue;  // Nothing to do
		setTriggers(csrs.getSchemaName(), tableName, 2, csrs, trigFlags);
	    }
	    else if (createTriggers || csrs.wasCreated()) {
		// new table
		try {
		    // Trigger creation failure is fatal for the whole call, unlike table creation failure.
		    // The shared statement is not closed on this path.
		    createTriggers(csrs, tableName, 7);
		} catch (Exception e) {
		    traceln(func, "createTriggers failed " + e.toString());
		    throw new SQLException(e.toString());
		}
	    }
	    else {
		// existing table.
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "wasCreated or has triggers " + tableName);
		// Skipping here also leaves the triggers-affected flags set for a later sync.
		continue;
	    }
	    csrs.clearTriggersAffected();
	}
	if (stmt != null) closeStatement(stmt);
	
	return rc;
	}


    /**
	Create the table if not yet created, then apply its index changes.

	For each index with an operation
	   - U drop & create, D drop, A create
    */
    private void createDiffConfigEntities(CSTableMetaData csrs)
    {
	String func = "createDiffConfigEntities";

	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) traceln(func, "" + csrs);

	if (!csrs.wasCreated()) {
	     try {
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, "createDiffConfigEntities: " + csrs.getTableName());
		createTable(csrs);
	     }
	     catch (SQLException sqle) {
		traceln(func, "createDiffConfigEntities: Create failed ");
		printSQLExceptions(sqle);
	     }
	     catch (Exception e) {
		traceln(func, "createDiffConfigEntities: Create failed ");
	     }
	}

	Vector indexes = csrs.getIndexes();

	Statement stmt = null;
	for (int i = 0; indexes != null && i < indexes.size(); i++) {
	    CSIndex index = (CSIndex)indexes.elementAt(i);
	    String operation = index.getOperation();

	    if (operation == null) continue;

	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, "createDiffConfigEntities Create index " + index.toString());
	    String createIndex = index.getCreateStatement();
	    try {
		if (stmt == null) stmt = conn.createStatement();
		// Operation U performs both steps: drop the old index, then create the new one. The checks
		// are ordered so the drop always comes first.
		if (operation.equals("D") || operation.equals("U")) {
		    dropIndex(stmt, index, csrs.getSchemaName());
		}
		if (operation.equals("A") || operation.equals("U")) {
		    createIndex(stmt, csrs, createIndex, csrs.getSchemaName());
		}
	    }
	    catch (SQLException sqle) {
		traceln(func, "createDiffConfigEntities failed to create " + createIndex);
	    }
	    finally {
		// The statement is closed and reset after every index, so each iteration creates a fresh
		// one. A failure on one index therefore does not affect the next.
		if (stmt != null) {
		    try { stmt.close(); }
		    catch (SQLException x) {}
		    stmt = null;
		}
	    }
	}
    }




    /**
	Closes driver.
    */
    public final void
    close()
    {

	if (trace) traceln("DSYC000I: close");
	super.close();
	if (conn != null) {
	    try { conn.close(); }
	    catch (SQLException sqle) {}
	    conn = null;
	}
    }


    private SQLException execute(Statement stmt, String cmd, boolean ignore) {
	String func = "execute";
	if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5) traceln(func, cmd);
	try {
	    stmt.execute(cmd);
	    return null;
	} catch (SQLException sqle) {
	    if (ignore) return null;
	    return sqle;
	}
    }

    private void printSQLExceptions(SQLException sqle) {

	while (sqle != null) {
	    traceln("", "Error: " + sqle.toString());
	    sqle = sqle.getNextException();
	}
    }


    protected void
    updateConfigDBSubSetMode(String subSetName, int mode) {
	String func = "updateConfigDBSubSetMode";
	// quotes in the name are doubled so it stays a single SQL literal
	String cmd = "update dsy.db2subsets set mode = " + mode + " where name = '"
	    + (subSetName == null ? null : subSetName.replace("'", "''")) + "'";

	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, " : set mode for " + subSetName + "=" + mode);

	Statement stmt = null;
	try {
	    stmt = conn.createStatement();
	    // Errors from the update itself are ignored (ignore is true). Only a failure to create or
	    // close the statement is traced.
	    execute(stmt, cmd, true);
	    stmt.close();
	}
	catch (SQLException sqle) {
	    traceln(func, "cmd " + cmd + " failed " + sqle.toString());
	}
	finally {
	    try {
		if (stmt != null) stmt.close();
	    }
	    catch (SQLException x) {}
	}
    }


    private boolean
    renameFile(String fileName)
    {
	File src = new File(fileName + ".tmp");
	File dest = new File(fileName);
	// File.renameTo may fail if the destination exists on some platforms, so the old file is
	// deleted first. If the rename then fails, no config file exists under the real name, only the
	// .tmp copy.
	if (dest.exists()) if (!dest.delete()) System.out.println("Can't delete " + fileName);

	return src.renameTo(dest);
    }

    protected final void
    writeConfigDB()
    {

	String func = "writeConfigDB";
	long configStart = 0;

	{
	    configStart = System.currentTimeMillis();
	    try {
		// The config is written to a .tmp file and then renamed. A failed write leaves the
		// previous config intact rather than a truncated one.
		FileOutputStream ostream = new FileOutputStream(configFile + ".tmp");
		ObjectOutputStream p = new ObjectOutputStream(ostream);
		// Only the configuration file is written here; failures are printed and swallowed, so
		// callers cannot detect a lost write.
		p.writeObject(allSubSets);
		p.flush();
		ostream.close();
		if (!renameFile(configFile)) System.out.println(" RENAME FILE FAILED ");
	    } catch (Exception e) {
		System.out.println("Failed to write config " + e.toString());
		e.printStackTrace();
	    }
	}
	long elapsed = System.currentTimeMillis() - configStart;
	if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3) traceln(func, "PERF: Time to writeConfig (millis) " + elapsed);
	// configTime accumulates across all reads and writes. The elapsed time is counted even when
	// the write failed.
	configTime += elapsed;
    }

    private void
    setVarChar(PreparedStatement pstmt, int col, String val)
	throws SQLException
    {

	if (val == null) pstmt.setNull(col, Types.VARCHAR);
	else pstmt.setString(col,val);
    }






    private void
    updateConfigDBTableColNums(ISyncSubscription sub)
    {

    }

    // Creating an upload table means that a single sub
    //     may have more than one table that needs to be maintained
    private void
    createUploadTable(CSTableMetaData csrs, ISyncSubscription sub)
	throws SQLException
    {
	String func = "createUploadTable";
	Statement stmt = null;
	String createStmt = csrs.getTableInfo();

	// get a conn for this subset
	String subJdbcUrl = sub.getSubsDirJdbcUrl();
	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "createUploadTable: subs jdbcurl " + subJdbcUrl);
	if (subJdbcUrl != null) {
	    Connection c = (Connection)connCache.get(subJdbcUrl);
	    if (c != null) {
		traceln(func, "conn " + c);
		conn = c;
	    }
	}

	try {
	    stmt = conn.createStatement();
	}
	catch (SQLException sqle) {
	    traceln(func, "Failed to createStatement: " + sqle.getMessage());
	    printSQLExceptions(sqle);
	    throw sqle;
	}

	String tableName, schema;
	schema = csrs.getSchemaName();
	// The schema is created at most once per table metadata. Errors are ignored, so an existing
	// schema is harmless.
	if (schema != null && !csrs.isSchemaCreated()) {
	    execute(stmt, "create schema " + schema, true);
	    csrs.setSchemaCreated();
	}

	tableName = "\"" + csrs.getTableName() + "\"";

	// Any existing upload table is dropped before recreating it, so the table starts empty.
	dropTable(stmt, schema, tableName);

	createStmt = prefixTableName(csrs, createStmt, "", -1);
	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "createUploadTable " + createStmt);
	try {
	    stmt.execute(createStmt);
	    // The table is marked created only after the create succeeds. A failure rethrows, and the
	    // caller records rc = -1.
	    csrs.setCreated();
	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "\tSUCCEEDED");
	}
	catch (SQLException sqle) {
	    traceln(func, "\tTable already exists: " + sqle.toString() + " state " + sqle.getSQLState());
	    throw sqle;
	}
	finally {
	    closeStatement(stmt);
	}
    }



    // * READ CODE

    private boolean LoadedDriver = false;

    private static final int CONFLICT_META_NUM_COLS = 2;
    private static final byte ST_START = 0;
    private static final byte ST_CREATE = 1;
    private static final byte ST_TABLE = 2;
    private static final byte ST_INDEX_NAME = 3;
    private static final byte ST_INDEX_ON = 4;
    private static final byte ST_COPYREST = 5;


    /**
	Read in the serialized configuration information
	(the subscription sets), loading the JDBC driver first if needed.
    */
    protected void
    readConfigDB()
    	throws IOException, Exception
    {

	String func = "readConfigDB";

	if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 1) traceln(func, "");

	// The driver class is loaded once per instance. A failure is rethrown as ISyncException, and
	// the flag stays false so the next call retries.
	if (!LoadedDriver) {
	    try {
		Class.forName(jdbcDriver).newInstance();
		LoadedDriver = true;
	    } catch (Exception e) {
		System.err.println("Could not load driver - please check your CLASSPATH");
		throw new ISyncException(e.toString());
	    }
	}

	
	    long configStart = 0;

	    {
		configStart = System.currentTimeMillis();
		FileInputStream fin = null;
		try {
		    fin = new FileInputStream(configFile);
		    ObjectInputStream in = new ObjectInputStream(fin);
		    allSubSets = (Vector) in.readObject();
		    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) dumpSubSets(allSubSets, "read Serialized ConfigDB");
		} catch (FileNotFoundException fnf) {
		    // A missing config file is passed up unchanged and without the stack trace, so callers
		    // can tell "no config yet" apart from a corrupt file.
		    throw fnf;
		} catch (Exception e) {
		    System.out.println("Failed to read config " + e.toString());
		    e.printStackTrace();
		    throw e;
		}
		finally {
		    if (fin != null) fin.close();
		}
		long elapsed = System.currentTimeMillis() - configStart;
		if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3) traceln(func, "PERF: Time to writeConfig (millis) " + elapsed);
		configTime += elapsed;
	    }

	    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 1) traceln(func, "readConfigDB done");

	}
    protected boolean
    subscriptionTablesHaveChanges(ISyncSubscription sub)
    {

	String func = "subscriptionTablesHasChanges";
	Vector tables = sub.getTableMetaDataVector();
	if (tables == null || tables.size() <= 0) return false;
	Statement stmt = null;
	ResultSet rs = null;
	ResultSetMetaData rsmd = null;

	if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) traceln(func, "Check for changes");
	int rowsChanged = 0;

	for (int t = 0; t < tables.size(); t++) {
	    CSTableMetaData csrs = (CSTableMetaData)tables.elementAt(t);
	    String tableName = csrs.getTableName();
	    String schema = csrs.getSchemaName();
	    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 10) traceln(func, "\ttable " + tableName);

	    String masterHistory = createMasterTableName(schema, tableName);
	    // Rows with mark = 0 in the master history table count as unsynced changes. For example,
	    // counts of 3 and 0 across two tables mark the first as modified and return true.
	    String cmd = "select count(*) from " + masterHistory + " where mark = 0";

	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) traceln(func, "cmd '" + cmd + "'");
	    
	    try {
		if (stmt == null) stmt = conn.createStatement();
		rs = stmt.executeQuery(cmd);
		while (rs.next()) {
		    int cnt = rs.getInt(1);
		    csrs.setModified(cnt > 0);
		    rowsChanged += cnt;
		}
		rs.close(); rs = null;
	    }
	    catch (SQLException sqle) {
		// A failing query for one table is traced and skipped. That table's modified flag keeps
		// its previous value.
		traceln(func, "Failed " + cmd);
		printSQLExceptions(sqle);
	    }
	}
	try {
	    if (rs != null) rs.close();
	} catch (SQLException sqle) {}
	closeStatement(stmt);

	if (rowsChanged > 0) return true;
	return false;
    }


}
