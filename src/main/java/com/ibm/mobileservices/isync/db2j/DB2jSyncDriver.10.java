package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver {

	private long openDbTime=0;    // time to open the database
    private boolean db2=false;

    private String dbUserName="db2admin";
    private String dbPassword="db2admin";

	private String jdbcDriver="com.ibm.db2j.jdbc.DB2jDriver";
	private String jdbcUrl = "jdbc:db2j:syncDB;create=true";
	protected String syncStateFile="syncstate";
	protected String sessInfoFile="sessinfo";
    private DataSource ds;
    protected Properties connectionProperties;

	private int tryUpdateTable(PreparedStatement pstmt, String tableName, int numCols, String[] colValues,
							   String pkColNames[])
		throws SQLException {

        String func = "tryUpdateTable";
        int cnt = 0;

		if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
			traceln(func, tableName+" numCols "+numCols);
		}
		try {

			int pks = 1;
			// primary key values are bound after the column values
			for ( int colNum= 0; colNum < numCols; colNum++) {
				if ( pkColNames[colNum] != null) {
					// Primary-key placeholders come after the numCols SET placeholders, so the Nth
					// key column is bound at index numCols+N; with 4 columns and 2 keys they take
					// 5 and 6. pkColNames must be at least numCols long, with null marking a
					// non-key column.
					int paramIndex = numCols+pks;
					if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
						traceln(func, "Add where clause param "+paramIndex
								   +" val "+colValues[colNum]);
					}
					pstmt.setString(paramIndex, colValues[colNum]);
					pks++;
				}

			}

			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
				traceln(func, "exec update");
			}
			cnt = pstmt.executeUpdate();
			if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
				traceln(func, "\tupdated #rows "+cnt);
			}
			
			return cnt;
		  } catch ( SQLException sqle) {
			if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
				traceln(func, "tryUpdate failed ");
				printSQLExceptions(sqle);
			}
		}
		// Only reached after an SQLException has been swallowed.
		return 0;
	}

	private int tryInsert(PreparedStatement pstmt, String tableName, int numCols, String[] colValues)
		throws SQLException {

		String func = "tryInsert";

		if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
				traceln(func, tableName);
			}

		if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
			traceln(func, "exec insert");
		}
		// The statement must already have all of its parameters bound, since this method binds
		// nothing.
		int cnt = pstmt.executeUpdate();
		if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
			traceln(func, "\tgot "+cnt);

		}
		return cnt;
	}

	/* Returns the number of rows in the given table, or 0 if the
	   query fails.
	*/
	private int checkModified(Statement stmt, String schema, String tableName) {
		String func = "checkModified";
		int modified = 0;
        ResultSet rs = null;
        try {
			// A null schema leaves the table name unqualified, so it resolves against the
			// connection's default schema.
			if ( schema != null) {
				tableName = schema+"."+tableName;
			}

			String cmd = "select count(*) from "+tableName;
			if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2) {
				traceln(func, "Select:  "+cmd);
		    }
    		rs = stmt.executeQuery(cmd);
			if ( rs.next() ) {
				modified = rs.getInt(1);
			}
		} catch ( SQLException sqle) {
		} finally {
            try {
                if ( rs != null) rs.close();
            } catch ( SQLException sqle) {}
        }
		return modified;
	}


    private boolean jdbcDriverLoaded=false;

	private Connection openJDBCDatabase() throws SQLException {

		Connection conn=null;
		String func = "openJDBCDatabase";

		long start = System.currentTimeMillis();

		/* Load the JDBC driver */
		if ( ! jdbcDriverLoaded) {
			try {
				Class.forName(jdbcDriver).newInstance();
				jdbcDriverLoaded=true;
			} catch (Exception e) {
				System.err.println("Could not load driver - please check your CLASSPATH");
				throw (new SQLException(e.toString()));
			}
		}

		try {
			/* Device "12" or a DB2 connection URL means a DB2 database */
			if ( deviceName.equals("12") || jdbcUrl.startsWith("jdbc:db2:") )
			{
				db2=true;
			}

			/* if USERID has been supplied, then use it */
			if ( dbUserName != null) {
                if ( ds != null) {
                    conn = ds.getConnection(dbUserName, dbPassword);
                } else {
				    conn = DriverManager.getConnection(jdbcUrl, dbUserName, dbPassword);
                }
			} else {
                if ( ds != null) {
                    conn = ds.getConnection();
                } else {
				    conn = DriverManager.getConnection(jdbcUrl, connectionProperties);
                }
			}
		} catch ( SQLException e) {
			// Every chained SQLException is traced, but only the first one is rethrown.
			SQLException sqle = (SQLException)e, save=sqle;
			do {
				traceln(func, "failed "+sqle.toString());
				sqle = sqle.getNextException();
			} while (sqle != null);

			throw(save);
		}
		long end = System.currentTimeMillis();
		long elapsed = (end - start);

		if ( DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3 && log != null) {
			traceln(func, "PERF: Time to open Database (millis) "+elapsed);
		}
		// Both running totals grow with each open and are never reset here.
		openDbTime += elapsed;
		perSubDatabaseTime += elapsed;
		return ( conn);
	}

	protected int readSessionNumber() {
		String func = "readSessionNumber";
		// If the driver cannot load or the file cannot be read, session number 1 is returned. In
		// that case deviceId and nonce keep whatever values they held before.
		int sessionNumber = 1;

        try {
            loadDriver();
        } catch ( ISyncException ie) {
            return sessionNumber;
        }

		FileInputStream fin=null;
		try {
			fin = new FileInputStream(sessInfoFile);
			DataInputStream din = new DataInputStream(fin);
			sessionNumber=din.readInt();
			deviceId=din.readUTF();
			// An empty string is how a null value was written to the file, so it is turned back
			// into null.
			if ( deviceId.equals("")) {
				deviceId = null;
			}
			nonce=din.readUTF();
			if ( nonce.equals("")) {
				nonce = null;
			}

			if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
				traceln(func, " Read Session Number: "+sessionNumber
							  +" deviceId "+deviceId
							  +" nonce "+nonce);
			}
		} catch (java.io.IOException ioe) {
			if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 10) {
				traceln(func, "Failed to read session number "+ioe.toString());
			}
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (java.io.IOException ioe) {}
		}
		return(sessionNumber);
	}

	protected void persistSessionNumber(int sessNoSE, String deviceId, String nonce) throws ISyncException {
		String func = "persistSessionNumber";

		if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
			traceln(func, ""+sessNoSE);
		}
		try {
			// The record is written to a ".tmp" file first and then renamed over the real one, so
			// that a crash part-way through leaves the old file intact. The field order must match
			// readSessionNumber: int, then two UTF strings.
			FileOutputStream fout = new FileOutputStream(sessInfoFile+".tmp");
			DataOutputStream dout = new DataOutputStream(fout);
			dout.writeInt(sessNoSE);
			if ( deviceId != null) {
				dout.writeUTF(deviceId);
			} else {
				dout.writeUTF("");
			}
			if ( nonce != null) {
				dout.writeUTF(nonce);
			} else {
				dout.writeUTF("");
			}
			dout.flush();
			fout.close();
			if ( !renameFile(sessInfoFile)) {
				// A failed rename is only printed, so the old session data stays in place without
				// any error being raised.
				System.out.println(" RENAME FILE FAILED ");
			}
		} catch (IOException ioe) {
			traceln(func, "Failed to persist session number");
			throw new ISyncException(ioe.toString());
		}

	}


	protected final boolean isResumeable() {
		String func = "isResumeable";
		// Cleared first, so that when no state file exists lastSubscription is left as null.
		lastSubscription = null;
		boolean ret = false;
		try {
			ret = readPersistentSyncInfo();
			if ( log != null && DB2jDebug.DB2j_DEBUG&& DB2jDebug.DB2j_LEVEL > 10) {
				traceln(func, "lastSubscription "+lastSubscription+" isresumeable "+ret);
			}
		} catch (IOException ioe) {}
		return ret;
	}

	protected void persistSyncInfo(String subscriptionName, int phase,
								   int mode, int msgNO, int sessNoSE) throws Exception {
		String func = "persistSyncInfo";

		if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
			traceln(func, subscriptionName+" phase "+phase+" mode "+mode+" msgNo "+msgNO+" SE "+sessNoSE);
		}

		// Uses the same write-then-rename pattern as persistSessionNumber. The field order must
		// match readPersistentSyncInfo: UTF, then four ints.
		FileOutputStream fout = new FileOutputStream(syncStateFile+".tmp");
		DataOutputStream dout = new DataOutputStream(fout);
		// Null is stored as "" because writeUTF needs a non-null string; the reader maps "" back
		// to null.
		if ( subscriptionName == null) {
			subscriptionName = "";
		}
		dout.writeUTF(subscriptionName);
		dout.writeInt(phase);
		dout.writeInt(mode);
		dout.writeInt(msgNO);
		dout.writeInt(sessNoSE);
		dout.flush();
		fout.close();
		if ( !renameFile(syncStateFile)) {
			System.out.println(" RENAME FILE FAILED ");
		}
	}

	protected boolean readPersistentSyncInfo() throws IOException {

		String func = "readPersistentSyncInfo";

		if ( log != null && DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
			traceln(func, "");
		}

		lastSubscription = null;
		FileInputStream fin=null;
		try {
			fin = new FileInputStream(syncStateFile);
			DataInputStream din = new DataInputStream(fin);
			lastSubscription = din.readUTF();
			if ( lastSubscription.equals("")) {
				lastSubscription = null;
			}
			lastPhase = din.readInt();
			lastMode = din.readInt();
			lastMsgNO = din.readInt();
			lastSessNoSE = din.readInt();
			din.close();
			if ( log != null && DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
				traceln(func, "Got "+lastSubscription+" p "+lastPhase+" mode "+lastMode+" msg "+lastMsgNO+" se "+lastSessNoSE);
			}
			// Returns true only when the whole record was read. A missing file, or a read error
			// such as a truncated file, returns false.
			return(true);
		} catch (FileNotFoundException fnf) {
			return(false);
		} catch (java.io.IOException ioe) {
			System.out.println("ioe "+ioe.toString());
		} finally {
			if (fin != null) {
				fin.close();
			}
		}
		return false;
	}

	protected void clearPersistentSyncInfo() {
		String func = "clearPersisentSyncInfo";

		if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
			traceln(func, "");
		}

		File psi = new File(syncStateFile);
		// A failed delete is ignored, which can leave a stale state file behind.
		if ( !psi.delete()) {}
	}

	protected final void postError(String error) throws IOException {
		String func = "postError";

		if ( DB2jDebug.DB2j_DEBUG) {
			traceln(func, error);
		}
		// Passing 0 matches none of the HTTP codes, so the listener always receives the default
		// error 418.
		writeError(0, error);
	}



	/* In subset sync mode 1 the config db is updated before it is written.
	*/
	protected final void sendConfigDB(Vector subSets, int subSetSyncMode) throws IOException {

		String func = "sendConfigDB";

		if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 2) {
			traceln(func, "SS mode "+subSetSyncMode);
		}

		// Mode 1 refreshes the config DB before it is written; every other mode writes it as it
		// is.
		if ( subSetSyncMode == 1) {
			updateConfigDB();
		}
		writeConfigDB();
	}

	// no-op in this driver
	protected void writeCmd(byte cmd)
			throws IOException {
	}


	protected void writeCmd(byte cmd,String val)
			throws IOException
	{
	}

	protected void writeCmd(byte cmd,int val)
			throws IOException
	{
	}

	/** Map an HTTP result code to a listener error code and notify the listener.
	@param httpres HTTP result code
	@param msg Error message
	@exception IOException IO error
	*/
	protected void writeError(int httpres, String msg)
			throws IOException
	{
		// 418 is the fallback for any HTTP code not listed below. Each code matches at most one
		// branch, so the order of the branches does not matter.
		int err = 418;

		if ( httpres == 492) {
			err = 314;
		}

		if ( httpres == 491 ||
			 httpres == 490) {
			err = 315;
		}

		if ( httpres == 401) {
			err = 423;
		}

		if ( httpres == 499){
			err = 412;
		}

		if ( httpres == 495) {
			err = 612;
		}
		if ( httpres == 493) {
			err = 312;
		}
		if ( httpres == 497){
			err = 312;
		}

		if ( httpres == 408){
			err = 604;
		}

		if ( httpres == 489){
			err = 316;
		}

		// The HTTP code is added to the message so the original status is kept even when it has
		// been remapped.
		notifyListener(err, msg+": http result "+httpres, 5, (Exception)null);


	}


	public void traceln(String method, String msg) {
		if ( log != null) {
			log.log("DB2jISyncProvider."+method+": "+msg);
		} else {
			System.out.println(method+": "+msg);
		}
	}

    public void traceln(String msg) {
		if ( log != null) {
			log.trace(msg);
		} else {
			System.out.println(msg);
		}
    }
}
