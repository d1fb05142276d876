package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.debug.DB2jDebug;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Sync driver for data.
 */

class DB2PeSyncDriver extends DB2jSyncDriver {

    private ISyncService   service;

    DB2PeSyncDriver(ISyncService service,
				ISyncConfigStore config,
				String deviceName,
                String protoVersion, 
                String xferMax) {
        // Passes true as the last argument to the base driver; what that flag selects is defined
        // there.
        super(service, config, deviceName, protoVersion, xferMax, true);
    }


    /**
     * Builds up to two update triggers that record row changes in masterHistory; a null entry in
     * pkColNames marks a non-key column, so pkColNames and colNames must both hold numCols
     * entries.
     */
    protected void createUpdateTriggers( String schema, String tableName, int   numCols,
                                        String[] pkColNames,
                                        String[] colNames, 
                                        Statement stmt, String masterHistory) throws SQLException {
    
        String func = "createUpdateTriggers";

        
        
        if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5 )
            traceln(func, "" + schema + "." + tableName);


        // Without a schema the table name is used unqualified in the trigger text.
        String schemaTableName = tableName;
        if ( schema != null )
            schemaTableName = schema + "." + tableName;
        
        String   cmd;
        
        /*
         * create first trigger
         *   on update when primary key changes
         * delete from history table where PK in (select old pk)
         * insert into history (list of pk) 'D'
         * insert into history (list of pk) 'I'
         */  
        cmd = "create trigger " + triggerName("u", schema, tableName, "1") + " after update of ";
        cmd = writeCommaCols( cmd, numCols, null, pkColNames );
        cmd = cmd + " on " + schemaTableName + " referencing old as o new as n";
        cmd = cmd + " for each row MODE DB2SQL BEGIN ATOMIC";
        // Clears any pending 'U' row for the old key first, so a key change leaves only the 'D'
        // and 'I' rows for the old and new keys.
        cmd = cmd + " delete from " + masterHistory +
                                          " where chgtype='U' and ";
        cmd = writeQualification( cmd, numCols, "o.", pkColNames );
        cmd = cmd + "; ";
    
        cmd = cmd + "insert into " + masterHistory + " values (";
        cmd = writeCommaCols( cmd, numCols, "o.", pkColNames );
        // A key change is logged as a delete of the old key followed by an insert of the new key,
        // both with a trailing 0.
        cmd = cmd + ", 'D', 0); ";
        
        cmd = cmd + " insert into " + masterHistory + " values (";
        cmd = writeCommaCols( cmd, numCols, "n.", pkColNames );
        cmd = cmd + ", 'I', 0); ";
        cmd = cmd + "END";
        
        if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 15 )
         traceln(func, "Update1: " + cmd);
        executeUpdate( cmd,  "UPDATE 1", stmt );
                

        // END first trigger

        
        /*
         * create second trigger
         *  on update (not of the pk)
         * delete from history table where PK in (select old pk)
         * insert into history table (list and old) 'U'
         */ 
        cmd = "create trigger " + triggerName("u", schema,  tableName, "2") + " after update of ";
        int j;
        // This flag becomes true once the first non-key column has been written;
        // it then drives the comma and decides whether the second trigger is created.
        boolean wroteNonPkCol = false;
        for (j = 0; j < numCols; j++) {

            if (pkColNames[j] == null) {  // not a PK col

                if (wroteNonPkCol)  cmd = cmd + ", ";    // not the first column added

                cmd = cmd + colNames[j];

                wroteNonPkCol = true;

            }
        } // END for loop
        
        
        // With every column in the key, "after update of" would have no columns, so the second
        // trigger is skipped.
        if (wroteNonPkCol) { // only when there is at least one non-PK column
            cmd = referencingClause (cmd, schemaTableName, "old", "o");
            
            cmd = cmd + " MODE DB2SQL BEGIN ATOMIC";
        
            // Deleting an earlier 'U' row for the same key keeps at most one pending update row
            // per key.
            cmd = cmd + " delete from " + masterHistory +
                                              " where chgtype = 'U' AND ";

            // The old key values are used; this trigger fires only on non-key columns, so old and
            // new keys match.
            cmd = writeQualification( cmd, numCols, "o.", pkColNames );
            cmd = cmd + "; ";
            
        
            cmd = cmd + " insert into " + masterHistory + " values (";
            cmd = writeCommaCols( cmd, numCols, "o.", pkColNames );
        
            cmd = cmd + ", 'U', 0); ";
        
            cmd = cmd + "END";
        
            if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 15 )
             traceln(func, "Update NPK: " + cmd);
            executeUpdate( cmd,  "UPDATE NPK", stmt );
        
        }
        

        // END second update trigger
    }



    /**
     * Creates one delete trigger that replaces every history row for the old key with a single 'D'
     * row.
     */
    protected void  createDeleteTriggers(  String schema, String tableName,
                                    int   numCols,
                                    String[] pkColNames,
                                    String[] colNames,
                                    Statement stmt, String masterHistory) throws SQLException {
    
        String func = "createDeleteTriggers";
        


        if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5 )
            traceln(func, "" + schema + "." + tableName);


        String schemaTableName = tableName;
        if ( schema != null )
            schemaTableName = schema + "." + tableName;


        /*
         *  on delete
         * delete from history where pk = pk (old)
         * insert into history table select pk
         */
        
        String cmd = "create trigger " +  triggerName("d", schema, tableName, "1") + " after delete ";
        cmd = referencingClause (cmd, schemaTableName, "old", "o");
        cmd = cmd + " MODE DB2SQL BEGIN ATOMIC";
        // Unlike the update triggers, this delete has no chgtype filter, so pending 'I', 'U' and
        // 'D' rows for the key are all removed.
        cmd = cmd + " delete from " + masterHistory + " where ";
        
       
        // pull out the PK cols.. and the use the PK cols for where clause.
        boolean leadingAND = false;
        // Joins key columns with " and ", e.g. keys A and B give "A = o.A and B = o.B"; with no
        // key column the where clause would be empty.
        for (int j = 0; j < numCols; j++) {
            
            if (pkColNames[j] != null) { // PK 
                if (leadingAND)  cmd = cmd + " and ";    // not the first column added
                
                cmd = cmd + pkColNames[j] + " = o." + pkColNames[j]; // where
                
                leadingAND = true;
            }

        }

        cmd = cmd + "; ";

        
        cmd = cmd + " insert into " + masterHistory + " values (";
        cmd = writeCommaCols( cmd, numCols, "o.", pkColNames );
        
        cmd = cmd + ", 'D', 0); END" ;
        
        if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 15 )
            traceln(func, "DELETE: " + cmd);
        executeUpdate( cmd,  "DELETE", stmt );

    }
    
    
    /**
     * Creates the insert trigger, which logs the new key with chgtype 'I'; the empty suffix gives
     * it a name apart from the numbered update and delete triggers.
     */
    protected void createInsertTrigger (String schema, String tableName,
                                  int numCols,
                                  String[] pkColNames,
                                  String[] colNames,
                                  Statement stmt, String masterHistory) throws SQLException {
        
        String schemaTableName = tableName;
        if ( schema != null )
            schemaTableName = schema + "." + tableName;
        
        String cmd = "create trigger " + triggerName("i", schema, tableName, "") +  " after insert ";
        cmd = referencingClause (cmd, schemaTableName, "new", "n");
        cmd = cmd + " MODE DB2SQL BEGIN ATOMIC";
        cmd = cmd + " insert into " + masterHistory + " values (";
        cmd = writeCommaCols( cmd, numCols, "n.", pkColNames ); 
        cmd = cmd + ", 'I', 0); END";
        
        if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 15 )
            traceln("createInsertTrigger", "INSERT: " + cmd);
        executeUpdate( cmd,  "INSERT", stmt );
    }
    
    
    /**
     * Mode 1 drops the triggers chosen by trigFlags; any other mode creates them through
     * createTriggers.
     */
    protected void setTriggers( String schema, String tableName, int mode, CSTableMetaData csrs, int trigFlags
        ) throws SQLException {
    
        String func = "setTriggers";
        long trigStart = System.currentTimeMillis();
        // This statement is only handed to the drop calls; the create path does not use it. It
        // is closed on every path.
        Statement stmt = conn.createStatement();
        try {
    
        traceln(func, tableName + " mode " + mode + " flg " + trigFlags);
        if (mode == DISABLE_TRIG) {
            // flags: 4 = update, 2 = insert, 1 = delete
            if ((trigFlags & TRIG_UPDATE) != 0)
                dropUpdateTriggers(schema, tableName, stmt);
            if ((trigFlags & TRIG_INSERT) != 0)
                dropInsertTriggers(schema, tableName, stmt);
            if ((trigFlags & TRIG_DELETE) != 0)
                dropDeleteTriggers(schema, tableName, stmt);
        }
        else {
            try {
                // Any failure, checked or not, is rethrown as SQLException carrying only the
                // message text, so the original stack trace is lost.
                createTriggers(csrs, tableName, trigFlags);
            } catch (Exception e) {
                traceln(func, " failed " + e.toString());
                throw new SQLException(e.toString());
				}
	    }
        } finally {
            stmt.close();
        }

        if ( DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3 ) {
            long end = System.currentTimeMillis();
            traceln( func, " Time to setTriggers() (millis) " + (end - trigStart) );
            // Set only when performance tracing is on; otherwise totalTriggerTime keeps its
            // earlier value.
            totalTriggerTime = end - trigStart;
        }
    
    }

}
