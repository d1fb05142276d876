package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ConflictReader;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Sync driver helpers that build copy tables for inserted, updated and deleted rows, recreate base
 * tables and indexes, drop triggers by naming convention, and build conflict readers. All SQL goes
 * through the shared connection conn.
 */
class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver {
    protected long totalTriggerTime;
    private boolean db2;
    protected Connection conn;

    private SyncService service;

    // verbMode: 1 = insert, 2 = update, 4 = delete
    private void recreateCopyTables(CSTableMetaData csrs, int subSyncMode, int verbMode) throws SQLException, Exception {
        String func = "recreateCopyTables";
        String insTableName = null;
        Statement stmt = conn.createStatement();

        String schema = csrs.getSchemaName();
        String createStmt = csrs.getTableInfo();

        // Insert and update copy tables reuse the base table's create statement with an "IN" or
        // "UP" prefix. The delete table is built from column metadata instead and is dropped
        // before it is created.
        if (verbMode == 1) {
            insTableName = csrs.getInsTableName();
            // prefixTableName stores the prefixed insert table name in csrs, which is why the name
            // is read again after the call.
            createStmt = prefixTableName(csrs, createStmt, "IN", verbMode);
            insTableName = csrs.getInsTableName();

            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2) {
                traceln(func, "Insert table " + insTableName + " create statement: "
                              + createStmt);
            }
            try {
                stmt.execute(createStmt);
                csrs.setCopyInsTableCreated(true);
            } catch (SQLException sqle) {
                traceln(func, "Create table failed ");
                try {
                    if (schema != null) {
                        insTableName = schema + "." + insTableName;
                    }
                    stmt.execute("delete from " + insTableName);
                    csrs.setCopyInsTableCreated(true);
                } catch (SQLException sqle2) {
                    traceln(func, "Delete from table " + insTableName
                                  + " failed ");
                    printSQLExceptions(sqle2);
                    closeStatement(stmt);
                    throw sqle2;
                }
            }
            closeStatement(stmt);
            return;
        } else if (verbMode == 2) {
            createStmt = prefixTableName(csrs, createStmt, "UP", verbMode);
            String upTableName = csrs.getUpTableName();

            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2) {
                traceln(func, "Update table " + upTableName + " create statement: "
                              + createStmt);
            }
            try {
                stmt.execute(createStmt);
                csrs.setCopyUpTableCreated(true);
            } catch (SQLException sqle) {
                traceln(func, "Create table failed ");
                try {
                    if (schema != null) {
                        upTableName = schema + "." + upTableName;
                    }
                    stmt.execute("delete from " + upTableName);
                    csrs.setCopyUpTableCreated(true);
                } catch (SQLException sqle2) {
                    traceln(func, "Delete from table " + upTableName
                                  + " failed ");
                    printSQLExceptions(sqle2);
                    closeStatement(stmt);
                    throw sqle2;
                }
            }

            closeStatement(stmt);
            return;
        } else if (verbMode == 4) {
            String tableName = csrs.getTableName();

            fillTableMetaData(csrs);

            int numCols = csrs.getNumCols();
            String[] colNames = csrs.getColNames();
            String[] pkColNames = csrs.getPkColNames();

            short[] types = csrs.getTypes();
            int[] colLens = csrs.getColLens();
            int[] colFracs = csrs.getColFracs();
            String[] typeNames = csrs.getTypeNames();
            int numPrimaryKeys = csrs.getNumPrimaryKeys();

            //reset table name in csrs
            String deleteTable = "DL" + tableName;

            csrs.setDelTableName(deleteTable);

            String schemaDeleteTable = deleteTable;
            if (schema != null) {
                schemaDeleteTable = schema + "." + deleteTable;
            }

            String cmd = createTableStatement(schemaDeleteTable, numCols, pkColNames, types, typeNames, colLens, colFracs, null, null, false);

            // Drop failures are ignored inside dropTable, so a missing table does not stop the
            // create.
            dropTable(stmt, schema, deleteTable);

            try {
                if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
                    traceln(func, "Create DELETE table " + cmd);
                }

                stmt.execute(cmd);
                csrs.setCopyDelTableCreated(true);

            } catch (SQLException sqle) {
                traceln(func, "Create table failed ");
                try {
                    stmt.execute("delete from " + schemaDeleteTable);
                    csrs.setCopyDelTableCreated(true);
                } catch (SQLException sqle2) {
                    traceln(func, "Delete from table " + schemaDeleteTable
                                  + " failed ");
                    printSQLExceptions(sqle2);
                    closeStatement(stmt);
                    throw sqle2;
                }
            } finally {
                closeStatement(stmt);
            }
            return;
        }
    }

    /**
     * Drops are best effort: any SQLException is swallowed, so callers cannot tell whether the
     * table existed. The schema is prepended to the name as given.
     */
    private void dropTable( Statement stmt, String schema, String tableName ) {
        String func = "dropTable";

                    try
                    {
		        if ( schema != null ) { tableName = schema + "." + tableName; }
                        
                        if( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                            traceln(func, "Drop table " + tableName );

                        if (trace)
                           traceln("DSYC000I: drop table " + tableName );
                        
                        stmt.execute("drop table " + tableName);

                        if( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                            traceln(func, "Dropped table " + tableName );
                    
                    } catch (SQLException sqle) 
                    {
                        if( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                            traceln(func, "\tTable doesn't exist" ); 

                    }

    }

    private void dropAndCreateBaseTables(Statement stmt,
        CSTableMetaData csrs,
        String createStmt)
                                   throws SQLException {

        String func = "dropAndCreateBaseTables";
        String tableName = csrs.getTableName();
        String delimTableName = "\"" + tableName + "\"";
        String schema = csrs.getSchemaName();

        //first, drop the table if it exists
        dropTable( stmt, schema, delimTableName );
        
        //Now create
        try {
            //first, drop all the triggers (7 = delete, insert and update); failures are ignored
            dropTriggers(schema, tableName, stmt, 7);

            if (trace)
            traceln(
                    "DSYC000I: create table '" + createStmt + "'" );
            else
            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                traceln(func, "CREATE TABLE " + delimTableName);

            // Only the create can raise from this block, because dropTable and dropTriggers
            // swallow their own errors. The error is logged and rethrown.
            stmt.execute(createStmt);

        } catch (SQLException sqle) {
            traceln(func, "Failed to drop/create the table ");
            printSQLExceptions(sqle);
            throw sqle;
        }
    }


    private void createIndexes(Statement stmt, CSTableMetaData csrs) {
        String func = "createIndexes";
        Vector indexes = csrs.getIndexes();

        String schema = csrs.getSchemaName();

        if (indexes == null || indexes.size() <= 0) return;
        for (int i = 0; i < indexes.size(); i++) {
            CSIndex index = (CSIndex) indexes.elementAt(i);
            String createIndex = index.getCreateStatement();
            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
                traceln(func, "Create createIndex " + createIndex);
            createIndex(stmt, csrs, createIndex, schema);
        }
    }

    /**
     * When stmt is null, a statement is opened here and closed in finally. A caller's statement is
     * left open. A failed create is logged and does not propagate.
     */
    private void createIndex(Statement stmt,
        CSTableMetaData csrs,
        String createIndex,
        String schema) {
        String func = "createIndex";

        //prefix table name
        createIndex = prefixTableName(csrs, createIndex, "", -1);
        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
            traceln(func, "prefixed name " + createIndex);

        boolean closeStmt = false;
        try {
            if (stmt == null) {
                stmt = conn.createStatement();
                closeStmt = true;
            }
            stmt.execute(createIndex);
        } catch (SQLException sqle) {
            //chuck it
            traceln(func, "Failed to create index " + createIndex);
            printSQLExceptions(sqle);
            return;
        } finally {
            if (closeStmt) {
                closeStatement(stmt);
            }
        }
    }

    private void dropIndexes(Statement stmt, CSTableMetaData csrs) {
        String func = "dropIndexes";

        Vector indexes = csrs.getIndexes();
        String schema = csrs.getSchemaName();
        if (indexes == null || indexes.size() <= 0) return;
        for (int i = 0; i < indexes.size(); i++) {
            CSIndex index = (CSIndex) indexes.elementAt(i);
            dropIndex(stmt, index, schema);
        }
    }

    /**
     * Drop errors are logged per index, so one missing index does not stop the rest.
     */
    private void dropIndex(Statement stmt, CSIndex index, String schema) {
        String func = "dropIndex";
        String cmd = null;
        try {
            String indexName = index.getIndexName();
            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
                traceln(func, "Drop index " + indexName);

            if (schema != null) {
                indexName = schema + "." + indexName;
            }

            cmd = "drop index " + indexName;
            stmt.execute(cmd);
        } catch (SQLException sqle) {
            //print and go away
            traceln(func, "Failed to drop index " + cmd);
            printSQLExceptions(sqle);
        }
    }

    private String prefixTableName(CSTableMetaData csrs,
        String createStmt,
        String prefix,
        int verb) {
        String func = "prefixTableName";

        // If no "create" token is found, every token is appended unchanged and the statement comes
        // back as it went in.
        String newCreateStmt = "";
        String val = null;

        String tableName = null;
        String schema = csrs.getSchemaName();

        // parser states: 0 = expect "create", 1 = expect "table" or "index",
        // 2 = table name, 3 = index name, 4 = "on", 5 = done
        StringTokenizer tok = new StringTokenizer(createStmt, " \t(", true);
        // Spaces and tabs are copied through unchanged, and "(" comes back as its own token, so a
        // name written as "T(" still yields "T" alone. Only one table name is rewritten, because
        // the state goes to 5 and stays there.
        for (byte f = 0; tok.hasMoreElements(); ) {
            val = tok.nextToken();
            if (val.equals(" ") || val.equals("\t")) {
                newCreateStmt += val;
                continue;
            }

            switch (f) {
            case 0:
                if (val.equalsIgnoreCase("create"))
                    f = 1;
                break;
            case 1:
                if (val.equalsIgnoreCase("table")) {
                    f = 2;
                    break;
                } else if (val.equalsIgnoreCase("index"))
                    f = 3;
                break;
            // The prefix is applied before the schema, so with prefix "IN", table T and schema S
            // the output holds S.INT. The bare prefixed name is what gets stored in csrs for the
            // verb.
            case 2:
                val = prefix + val;

                if (verb == 1) {
                    csrs.setInsTableName(val);
                } else if (verb == 2) {
                    csrs.setUpTableName(val);
                } else if (verb == 4) {
                    csrs.setDelTableName(val);
                }

                if (schema != null) {
                    val = schema + "." + val;
                }

                if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                    traceln(func, "tablename " + val);
                f = 5;
                break;
            // Skips the index name itself and the following "on" token, so for "create index X on
            // T (...)" only T is prefixed. Index names are left as written.
            case 3:
                f = 4;
                break;
            case 4:
                f = 2;
                break;
            default:
            }
            newCreateStmt += val;
        }


        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
        traceln(func, "'" + newCreateStmt + "'");

        return newCreateStmt;
    }

    // mode =2 enables. mode<>2 disables
    protected void setTriggers(String schema, String tableName, int mode, CSTableMetaData csrs, int trigFlags) throws SQLException {
        String func = "setTriggers";
        long trigStart = System.currentTimeMillis();
        Statement stmt = conn.createStatement();
        String cmd = "set triggers for ";
        if (schema != null)
            cmd += schema + ".";

        cmd += "\"" + tableName + "\" ";

        if (mode == 2)
            cmd += "enabled";
        else
            cmd += "disabled";

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5)
            traceln(func, cmd);

        try {
            stmt.execute(cmd);

        } catch (SQLException sqle) {
            ;
        } finally {
            closeStatement(stmt);
        }

        long end = System.currentTimeMillis();
        long elapsed = end - trigStart;

        if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3)
            traceln(func, "PERF: Time to setTriggers() (millis) " + elapsed);

        totalTriggerTime += elapsed;
        perSubDatabaseTime += elapsed;
    }

    // trigFlags: 1 = delete, 2 = insert, 4 = update
    protected void dropTriggers(String schema, String tableName, Statement stmt, int trigFlags) {

        String func = "dropTriggers";
        long trigStart = System.currentTimeMillis();

        long end = 0;
        long elapsed = 0;

        {

            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                traceln(func, schema + "." + tableName);

            if ((trigFlags & 4) != 0) {
                boolean failed = dropUpdateTriggers(schema, tableName, stmt);
                if (failed) {
                    end = System.currentTimeMillis();
                    elapsed = end - trigStart;
                    if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3)
                        traceln(func, "PERF: Time to dropTriggers failed (millis) " + elapsed);
                    totalTriggerTime += elapsed;
                    perSubDatabaseTime += elapsed;
                    return;
                }
            }
            if ((trigFlags & 1) != 0) {
                dropDeleteTriggers(schema, tableName, stmt);
            }
            if ((trigFlags & 2) != 0) {
                dropInsertTriggers(schema, tableName, stmt);
            }
            end = System.currentTimeMillis();
            elapsed = end - trigStart;

            if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3)
                traceln(func, "PERF: Time to drop Triggers (millis) " + elapsed);

            totalTriggerTime += elapsed;
            perSubDatabaseTime += elapsed;

        }
    }

    //returns true when a drop fails; the remaining triggers are then assumed not to exist
    protected boolean dropUpdateTriggers(String schema, String tableName, Statement stmt) {
        String func = "dropUpdateTriggers";

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
            traceln(func, "");

        int numTriggers = 5;
        if (db2) numTriggers = 2;

        for (int i = 1; i <= numTriggers; i++) {
            String trigName = "u" + tableName + i;
            if (schema != null) trigName = schema + "." + trigName;
            String cmd = "drop trigger " + trigName;

            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                traceln(func, cmd);

            try {
                stmt.execute(cmd);
                if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                    traceln(func, "dropped trigger " + trigName);
            } catch (SQLException sqle) {
                if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                    traceln(func, "drop trigger failed " + sqle.getMessage());
                if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
                    traceln(func, "dropTrig: EARLY RETURN: assuming no other triggers");
                return true;
            }
        }

        return false;
    }

    /**
     * Delete triggers are named "d" plus the table name plus 1..n, with 2 triggers, or 1 when db2
     * is set.
     */
    protected void dropDeleteTriggers(String schema, String tableName, Statement stmt) {
        String func = "dropDeleteTriggers";

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
            traceln(func, "");

        int numTriggers = 2;
        if (db2) numTriggers = 1;

        for (int i = 1; i <= numTriggers; i++) {
            String trigName = "d" + tableName + i;
            if (schema != null) trigName = schema + "." + trigName;
            execute(stmt, "drop trigger " + trigName, true);
            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                traceln(func, "dropped trigger " + trigName);
        }
    }

    /**
     * There is only one insert trigger, named "i" plus the table name, with no number.
     */
    protected void dropInsertTriggers(String schema, String tableName, Statement stmt) {
        String func = "dropInsertTriggers";

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
            traceln(func, "");

        String trigName = "i" + tableName;
        if (schema != null) trigName = schema + "." + trigName;
        execute(stmt, "drop trigger " + trigName, true);

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
            traceln(func, "dropped trigger " + trigName);
    }

    /**
     * Builds a conflict-table metadata object for the given verb. The original csrs is filled with
     * metadata but is not changed otherwise. The returned clone carries the reader.
     */
    private CSTableMetaData createConflictTMD(CSTableMetaData csrs,
        String tableName,
        int verbMode,
        ISyncSubscription sub) throws SQLException, Exception {

        String func = "createConflictTMD";

        fillTableMetaData(csrs);

        int numCols = csrs.getNumCols();
        String[] colNames = csrs.getColNames();
        String[] pkColNames = csrs.getPkColNames();

        short[] types = csrs.getTypes();
        int[] colLens = csrs.getColLens();
        int[] colFracs = csrs.getColFracs();
        String[] typeNames = csrs.getTypeNames();
        int numPrimaryKeys = csrs.getNumPrimaryKeys();
        if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 1)
        traceln(func, "numCols " + numCols);

        int operation;
        CSTableMetaData clone;

        String schema = csrs.getSchemaName();
        String conflictTableName = tableName;

        // verb 1 (insert) -> operation 2, verb 2 (update) -> 3, otherwise (delete) -> 1
        if (verbMode == 1) {
            operation = 2;
        } else if (verbMode == 2) {
            operation = 3;
        } else {
            operation = 1;
        }

        ConflictReader cr = new ConflictReaderImpl( service, schema, conflictTableName, operation, numCols, colNames,
                                                    types, typeNames, colLens, pkColNames);

        //CSTableMetaData is read only, so clone it with the reader and keep the cloned instance
        clone = new CSTableMetaData(tableName, csrs.getNumCols(), schema, log, cr);
        clone.setConflictTable(); // mark it as a conflict table
        return clone;

    }


}
