/*
 * Keeps a local JDBC database in step with a sync server, with subscription sets in a serialized
 * config file and session and resume state in data files beside it. Triggers it creates log each
 * local change's key, change type and mark into a history table, which sendTableRows marks and
 * sends and markRowsSent clears of sent rows. readRowData parses incoming length-prefixed rows and
 * applies them directly, or parks them in IN, UP and DL copy tables for applyUpdatesToDatabase.
 * conn is the connection in use, pconn the first one opened and connCache per-directory
 * connections keyed by JDBC URL; endSync saves the config and closes them.
 */
package com.ibm.mobileservices.isync.db2j;
import com.ibm.mobileservices.isync.ConflictReader;
import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;
import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.event.ISyncEvent;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.sql.DataSource;


/**
 * Integrated Sync JDBC driver.
 */
class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver {
    /**
     * totalTriggerTime sums the milliseconds spent in setTriggers, dropTriggers and
     * createTriggers, and configTime sums the time spent reading and writing the configuration
     * file. Both are added into the total that endSync computes and traces.
     */
    protected long totalTriggerTime = 0;
    protected long configTime       = 0;

    /**
     * Per-activity timers in milliseconds for metadata lookups, opening the database, applying row
     * data, preparing tables and committing. They are only traced; openDbTime and
     * totalOpenTableTime are printed by endSync but left out of its totalSyncTime.
     */
    private long totalMetaTime = 0;
    private long openDbTime = 0;
    private long totalDataTime = 0;
    private long totalOpenTableTime = 0;
    private long totalCommitTime = 0;
    
    /**
     * True for a DB2 target instead of DB2j. It comes from the constructor argument, from the
     * PE_CLIENT device name or from a URL starting with jdbc:db2:, and is only ever set to true
     * here. It keeps the target directory out of the JDBC URL, skips the shutdown request on
     * close, lowers the number of triggers dropped and sends inserts to doInsert instead of
     * doOptimizedInsert.
     */
    private boolean db2 = false;
    /**
     * Defaults replaced in doConstructor by the service's database user and password. While
     * dbUserName is non-null, openJDBCDatabase connects with the user and password form rather
     * than with connectionProperties.
     */
    private String dbUserName = "db2admin";
    private String dbPassword = "db2admin";

    private String uri;
    /**
     * Driver class loaded by Class.forName in loadDriver, readConfigDB and openJDBCDatabase before
     * any connection is made.
     */
    private String jdbcDriver = "com.ibm.db2j.jdbc.DB2jDriver";
    /**
     * URL that openJDBCDatabase connects to and that db2jCheckPoint derives its shutdown URL from;
     * addPathToJdbcUrl rewrites it to put the database under a directory.
     */
    private String jdbcUrl = "jdbc:db2j:syncDB;create=true";
    /**
     * The URL as configured, without any directory added. addPathToJdbcUrl always starts from it
     * when no other URL is given, so calling it again with another directory does not nest one
     * directory inside the other.
     */
    private String origJdbcUrl = jdbcUrl;
    
    /**
     * MH names the per-table history tables built by createMasterTableName; IN, UP and DL name the
     * atomic-sync copy tables that hold received inserts, updates and delete keys until
     * copyTableData or insTableToBaseTable moves them into the real table.
     */
    private static final String MASTER_HISTORY_PREFIX = "MH";
    protected static final String INS_PREFIX          = "IN";
    protected static final String UP_PREFIX           = "UP";
    protected static final String DELETE_PREFIX       = "DL";

    /* Trigger types */
    protected static final int TRIG_DELETE = 0x01;
    protected static final int TRIG_INSERT = 0x02;
    protected static final int TRIG_UPDATE = 0x04;
    /**
     * Bit flags that can be combined: TRIG_ALL is 1 + 2 + 4, all three kinds. dropTriggers and
     * createTriggers test each bit, so TRIG_DELETE | TRIG_INSERT, value 3, handles delete and
     * insert triggers and leaves the update triggers alone.
     */
    protected static final int TRIG_ALL	   = 0x07;

    /**
     * Mode values for setTriggers; only ENABLE_TRIG produces the enabled command, any other value
     * disables.
     */
    protected static final int DISABLE_TRIG = 0x01;
    protected static final int ENABLE_TRIG  = 0x02;


    /**
     * Plain file names; openConfigStore joins them to the target directory. Writers first write
     * name.tmp and then renameFile moves it over the real file.
     */
    protected static final String FILE_CONFIG = "config";
    protected static final String FILE_SYNCSTATE = "syncstate";
    protected static final String FILE_SESSINFO = "sessinfo";

    protected String configFile = FILE_CONFIG;
    protected String syncStateFile = FILE_SYNCSTATE;
    protected String sessInfoFile = FILE_SESSINFO;


    private HttpURLConnection httpConn;

    private DataSource ds;

    /**
     * Connection for current work. It starts as the primary connection and is switched to a cached
     * per-subscription connection by notifyListenerQuery, createEmptyOrUploadTables and
     * createUploadTable; notifyListenerQuery and endSubscriptionSetSync in phase 3 set it back to
     * pconn.
     */
    protected Connection conn;
    /**
     * First connection opened while conn was null; every opener in this class assigns both fields
     * together. endSync closes it apart from the cached connections.
     */
    private Connection pconn;
    /**
     * Used as a map from a subscription's JDBC URL to its open Connection. notifyListenerQuery
     * fills it, createEmptyOrUploadTables and createUploadTable read it, and endSync closes every
     * entry and empties it.
     */
    private Properties connCache = new Properties();

    /**
     * Passed to DriverManager only when dbUserName is null and no DataSource is set.
     */
    protected Properties connectionProperties;


    protected String targetDir;      // local target directory used to read Subscriptions

    /**
     * Directory string the listener returned for the current subscription in notifyListenerQuery;
     * set back to null when the listener answers 0.
     */
    protected String subsTargetUrl;
    
    /**
     * Read buffer shared by every row parser. It grows when a column is longer than the buffer and
     * never shrinks; for example a 100-byte column into a 50-byte buffer makes a new one of 120
     * bytes, or 356 in doInsert and doDeleteConflicts.
     */
    private byte[] rowData;
    /**
     * Row count of the last readRowData call, kept as a field because each apply path assigns it.
     */
    private int numRows;
    /**
     * One event object reused by notifyListener for every notification; a listener that keeps the
     * reference sees it overwritten by the next event.
     */
    private ISyncEvent syncEvent;

    private String host;
    private String port;
    private String user;
    private String password;

    /**
     * Set once in doConstructor by casting the interfaces passed in to this package's
     * implementations.
     */
    private SyncService service;
    private ConfigStore config;
    /**
     * Set after the dsy schema statement ran on a connection; createSchema only skips its work
     * while that connection is still the primary one.
     */
    private boolean dsySchemaCreated;

    /**
     * Name of the set that purge puts first in allSubSets; getSubscriptionSets leaves element 0
     * out of its result.
     */
    static final String CONFIG_NAME = "CONFIG";

    /**
     * Array returned by getSubscriptionSets, kept so calls with an unchanged set count reuse it.
     */
    private ISyncSubscriptionSet[] ssArray;

    
    /*
     * open specified config file
     */
    public void openConfigStore(String targetDir) throws ISyncException {

        // Sets the file paths under targetDir, decides the db2 flag and JDBC URL, reads the
        // session number and then loads the configuration, falling back to purge when loading
        // fails. With a null targetDir the plain file names stay, so the files are looked up
        // relative to the process's working directory.
        String func = "openConfigStore";
        long   configStart = System.currentTimeMillis();
        
        this.targetDir = targetDir;
        configFile     = FILE_CONFIG;

        if(targetDir != null) {
            File dir = new File(targetDir);
            // mkdirs also creates missing parent directories; the exists check comes first because
            // mkdirs returns false for a directory that is already there.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new ISyncException("mkdir " + targetDir +
                                         " failed");
            }

            configFile = targetDir + "/" + configFile;
            dir = new File(configFile);

            // A missing file passes, since it is created on the first write; only an existing file
            // that can't be read or written stops the open.
            if (dir.exists() && (!dir.canRead() || !dir.canWrite())) {
                throw new ISyncException("config " + configFile +
                                         " can't read or write");
            }
            
            // These names are built from the plain file names, like configFile, so a second call
            // with a directory does not stack prefixes.
            syncStateFile = targetDir + "/" + FILE_SYNCSTATE;
            dir = new File(syncStateFile);

            if (dir.exists() && (!dir.canRead() || !dir.canWrite())) {
                throw new ISyncException("sync state " + syncStateFile +
                                         " can't read or write");
            }

            sessInfoFile = targetDir + "/" + FILE_SESSINFO;
            dir = new File(sessInfoFile);

            if (dir.exists() && (!dir.canRead() || !dir.canWrite())) {
                throw new ISyncException("Session Info " + sessInfoFile +
                                         " can't read or write");
            }
        }

        if (trace) {
            traceln("DSYC000I: openConfigStore targetDir " + targetDir);
        }

        // Checked on every open, so a URL starting with jdbc:db2: switches to DB2 handling even
        // when the constructor flag was false.
        if (deviceName.equals(PE_CLIENT) || (jdbcUrl != null && jdbcUrl.startsWith("jdbc:db2:"))) {
            db2 = true;
        }

        // Only a non-DB2 jdbc url gets the target directory added
        if(!db2 && targetDir != null) 
        	addPathToJdbcUrl(null, targetDir);

        // readSessionNumber also restores deviceId and nonce from the same file; without a
        // readable file the session number is 1.
        sessNoSE = readSessionNumber();
        if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 )
        	traceln(func, " set sessNoSE to " + sessNoSE);

    	// Any failure, including a missing config file on first use, leads to purge: the set list
    	// shrinks to the CONFIG set, the resume file is deleted and a new config file is written.
    	try {
    		readConfigDB();
    	} catch (Exception e) {
    		purge();
    	}

    	if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5 )
    		dumpSubSets(allSubSets, "getConfigStore");


    	long end = System.currentTimeMillis();
        if ( DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3 )
        	traceln(func, "PERF: Time to readConfig or purge/createSchema (millis) " + (end - configStart));

    	configTime += (end - configStart);

    } // openConfigStore

    protected String getTargetDir() {
    	return targetDir;
    }

    private void createSchema(Statement stmt)
    {
    	// Returns early only when the schema was made on the primary connection; while conn is a
    	// per-subscription connection the statement runs again.
    	if (conn == pconn && dsySchemaCreated) return;

        // Catch SQLExceptions and ignore them. Exceptions in creating the schema are
        // to be expected, since there is only one schema per database.

        boolean createdStmt = false;

        try {
			try {
				// A statement created here, along with the database opened when conn is null, is
				// closed in finally; a statement passed in stays open for its caller.
				if (stmt == null) {
					createdStmt = true;
					if( conn == null ) {
						conn = openJDBCDatabase();
						pconn = conn;
					}
					stmt = conn.createStatement();
				}
				// execute is called with ignore set, so it never reports a failure and
				// dsySchemaCreated becomes true even when the schema already existed; the catch
				// below only sees errors from opening the database or creating the statement.
				execute( stmt, "create schema dsy", true );
                dsySchemaCreated = true;
			}
			catch ( SQLException sqle ) {
				if( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10 ) {
					traceln("createSchema", "Failed to create schema");
					printSQLExceptions(sqle);
				}
			}
            finally {
                if (createdStmt && stmt != null)
                    stmt.close();
            }
        }
		catch (SQLException s) {
		}
    }

    /*
     * return all subscription sets in the config file
     */
  	ISyncSubscriptionSet[] getSubscriptionSets() {
  		String func = "getSubScriptionSets";
  		int vecSize = 0;
  		
        if( allSubSets != null )
        	vecSize = allSubSets.size();

        if (trace) {
            traceln("DSYC000I: getSubScriptionSets");
        }

        // With zero or one stored set there is only the first element, so an empty array is
        // returned. Example: four stored sets give an array of three holding elements 1, 2 and 3.
        if( allSubSets == null || vecSize <= 1 )
        	return new ISyncSubscriptionSet[0];

        // The array is reused between calls while the number of sets stays the same; a new one is
        // made when it changes, so no slot holds a set of an earlier call.
        if( ssArray == null || ssArray.length != (vecSize - 1) )
        	ssArray = new ISyncSubscriptionSet[vecSize - 1];

        for (int ss = 1; ss < vecSize; ss++) {
        	ssArray[ss-1] = (ISyncSubscriptionSet)allSubSets.elementAt(ss);
            if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2 )
            	traceln(func, "\tssArray[" + (ss-1) +"] = " + ssArray[ss - 1]);
        }

        // The result is the ssArray field itself, so a later call with the same count refills the
        // array a caller may still hold.
        return ssArray;
    }

  	/*
  	 * remove all subscriptionsets and related tables
  	 */
  	final void purge() {

  		if (trace) {
            traceln( "purge", "()");
        }

  		// The list is emptied in place and refilled with one set named CONFIG holding a single
  		// subscription named configentry.
  		allSubSets.removeAllElements();
  		ISyncSubscriptionSet subSet = new ISSSet(DB2jSyncDriver.CONFIG_NAME, null, 1, 2);
  		ISyncSubscription subscription =
            new ISyncSubscriptionImpl(
                null, "configentry");
  		((ISSSet)subSet).addSubscription(subscription);
  		allSubSets.addElement(subSet);
  		if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 )
  			dumpSubSets(allSubSets, "purge");
        // Deleting the sync state file makes isResumeable report false after a purge.
        clearPersistentSyncInfo();

  		/*
  		 * Force the configuration to be rewritten.
  		 */
		writeConfigDB();

    }
  	

    /**
     * Value reported by getStatus; it starts at 1.
     */
    private byte status = 1;
    /**
     * Statement field that endSync closes and clears when it is set.
     */
    private PreparedStatement upSubModeStmt;
  	
	public byte getStatus() {
		return status;
	}

    /*
     * constructor
     */
    DB2jSyncDriver(ISyncService iservice,
                   ISyncConfigStore config,
                   String deviceName,
                   String protoVersion,                                   
                   String transferMax,
                   boolean db2Driver) {

    	// The base class gets the service's trace setting; its first argument is null.
    	super(null, ((SyncService)iservice).getTrace());

        // The flag is stored before doConstructor, which can only turn db2 on, so a true argument
        // always survives.
        db2 = db2Driver;
        doConstructor( iservice, config, deviceName, protoVersion, transferMax);

    }

    DB2jSyncDriver(ISyncService iservice,
                ISyncConfigStore config,
                String deviceName,
                String protoVersion,
                String transferMax) {
    	// Without the flag, db2 starts false and is decided by the device name and URL in
    	// doConstructor.
    	super(null, ((SyncService)iservice).getTrace());
        doConstructor( iservice, config, deviceName, protoVersion, transferMax);
    }

    private void doConstructor(ISyncService iservice,
                ISyncConfigStore config,
                String deviceName,
                String protoVersion,
                String transferMax) {

        // The casts require this package's SyncService and ConfigStore; other implementations fail
        // with ClassCastException here.
        this.service = (SyncService)iservice;
        this.config = (ConfigStore)config;
        setDeviceName(deviceName);						// used in super classe
        setClientVersion(protoVersion);

        /*
         * Get important things from service
         */
        uri             = service.getUri();
        // Server credentials and database login come from the service; a null dbUserName makes
        // openJDBCDatabase use connectionProperties instead.
        user            = service.getUser();
        password        = service.getPassword();
        dbUserName     = service.getDbUserName();
        dbPassword     = service.getDbPassword();
        // targetDir comes from the config store and is folded into the JDBC URL a few steps below.
        targetDir       = this.config.getTargetDir();

        // Without target.db.driver / target.db.url the built-in defaults stay.
        if (service.getJdbcDriver() != null)
            setJdbcDriver(service.getJdbcDriver());
        if (service.getJdbcUrl() != null)
            setJdbcUrl(service.getJdbcUrl());
        // As in openConfigStore: a DB2 url is used as given, so db2 is decided before the
        // directory would be put into it.
        if (deviceName.equals(PE_CLIENT) || jdbcUrl.startsWith("jdbc:db2:")) {
            db2 = true;
        }
    	//
    	// Add the targetDir to "jdbcUrl"
    	//
        addPathToJdbcUrl(null, targetDir);
        // jdbcUrl now carries the target directory unless db2 is set or targetDir is null; for
        // example targetDir data turns jdbc:db2j:syncDB;create=true into
        // jdbc:db2j:data/syncDB;create=true. The base class is configured last with the server
        // URI, credentials, trace flag, transfer limit and character encoding.
        String codepage = service.getCharEncoding();
        // call the setService() of JavaCommonISync
        super.setService(uri, user, password, trace, transferMax, codepage);
    }


    /*
     * write config file to disk if anything changed
     */
    private void writeConfigIfNeeded() {
       	// Writes the whole configuration once if any set has its modified flag on; the flags are
       	// not cleared here.
       	boolean write = false;
    	for (int ss = 0; ss < allSubSets.size(); ss++) {
            ISSSet subSet = (ISSSet) allSubSets.elementAt(ss);
            if (subSet.modified) {
                write = true;
                break;
            }
    	}	

    	if (!write) return;
    	writeConfigDB();
    } // writeConfigIfNeeded

    protected void endSync() {
    	String func = "endSync";
    	/*
    	 * Make sure the configuration is written to disk when a sync
    	 * finishes.
    	 */
    	writeConfigIfNeeded();

        /* clean up statements */
        try {
            // A close failure is ignored; the field is nulled only when close succeeds.
            if (upSubModeStmt != null) {
                upSubModeStmt.close();
                upSubModeStmt = null;
            }
        } catch (SQLException sqle) {
        }

        // Every cached per-subscription connection is closed, including one that conn may point
        // at; after clear, the next directory lookup opens a new connection.
        Enumeration enumeration = connCache.keys();
        while(enumeration.hasMoreElements()) {
        	String key = (String)enumeration.nextElement();
        	if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2 )
        		traceln(func, " Close jdbcUrl " + key);
        	Connection c = (Connection)connCache.get(key);
        	if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2 )
        		traceln(func, "\t conn " + c);
            closeConn(c);
        }
        connCache.clear();
        // closeConn sets only its own parameter to null, so the fields are cleared here and the
        // next sync opens the database again.
        closeConn(pconn);
        pconn = conn = null;

        // Sum of the phase timers and the server wait time; openDbTime and totalOpenTableTime stay
        // out. Example: config 40, triggers 10, metadata 5, data 200, server wait 300 and commit
        // 15 give 570 ms.
        totalSyncTime = configTime
        	+ totalTriggerTime
        	+ totalMetaTime
        	+ totalDataTime
        	+ totalWaitTimeOnServer
        	+ totalCommitTime;
        if ( DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3 ) {
    		traceln(func, "PERF_TOTAL: Total time to read/write Config: " + configTime);
    		traceln(func, "PERF_TOTAL: Total time to manipulate triggers: " + totalTriggerTime);
    		traceln(func, "PERF_TOTAL: Time doing getMetaData "+  totalMetaTime);
    		traceln(func, "PERF_TOTAL: Time to insert/update/delete "+  totalDataTime);
    		traceln(func, "PERF_TOTAL: Time to open Tables "+  totalOpenTableTime);
    		traceln(func, "PERF_TOTAL: Time to commit changes "+  totalCommitTime);
    		traceln(func, "PERF_TOTAL: Time to open database " + openDbTime);
    		traceln(func, "PERF_TOTAL: sum totals w/o openDbTime " + totalSyncTime);
        }

    } // endSync

    private void closeConn(Connection conn) {
        if( conn != null ) {
        	// DB2j databases get the shutdown request before the close; a DB2 connection is only
        	// closed. Close errors are ignored.
        	if (!db2 ) {
        		db2jCheckPoint();
        	}
        	try {
        		conn.close();
        	} catch (SQLException sqle) {
        	} finally {
            	conn = null;
            }
        }
    } // closeConn

    private void db2jCheckPoint() {
    	Statement stmt = null;
		try {
			// Only the part before the first semicolon is kept, so attributes such as create=true
			// are dropped: jdbc:db2j:data/syncDB;create=true becomes
			// jdbc:db2j:data/syncDB;shutdown=true. The database comes from the jdbcUrl field, not
			// from the connection being closed, and any SQLException from the request is ignored.
			StringTokenizer tok = new StringTokenizer(jdbcUrl, ";");
			String tmpJdbcUrl = jdbcUrl;
			if( tok.hasMoreElements() ) {
				tmpJdbcUrl = tok.nextToken();
			}
			tmpJdbcUrl += ";shutdown=true";
			DriverManager.getConnection(tmpJdbcUrl);
		} catch ( SQLException sqle ) {
		}
    } // db2jCheckPoint

    private void setJdbcDriver(String driver) {
        jdbcDriver = driver;
    } // setJdbcDriver

    private void setJdbcUrl(String url) {
        jdbcUrl = url;
        // We need to have access to the orginal jdbcUrl incase targetDir changes
        origJdbcUrl = url;
    } // setJdbcUrl

    /*
     * Append the "targetDir" to the configure "jdbcUrl" to make sure
     * the config dir is the one used.
     */
    protected void addPathToJdbcUrl(String useUrl, String targetDir) {
    	String func = "addPathToJdbcUrl";
		if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2 && log != null  )
			traceln(func, useUrl + " dbp "+ targetDir);

		// A null targetDir leaves jdbcUrl as it is. A non-null useUrl replaces origJdbcUrl as the
		// starting point, which is how notifyListenerQuery aims at a subscription directory.
		if( targetDir == null )
			return;
    	if( origJdbcUrl == null && useUrl == null ) {
    		if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2  && log != null)
                traceln(func, "no jdbcUrl");
    		return;
    	}

    	if( useUrl == null )
    		useUrl = origJdbcUrl;

        // DB2 URLs are used as given, without any directory.
        if (db2) {
            jdbcUrl = useUrl;
            return;
        }
		

    	// Delimiters come back as tokens, so jdbc:db2j:syncDB;create=true splits into jdbc, :,
    	// db2j, :, syncDB, ;, create=true. Tokens 1 to 4 are the protocol part; only tokens from
    	// the fifth on are checked for the directory.
    	StringTokenizer tok = new StringTokenizer(useUrl, ":;", true);
    	String val = null;
    	boolean hasTargetDir = false;
    	// baseTargetDir is the directory without a leading ./ so that both ./data and data are
    	// recognised in the URL.
    	targetDir = targetDir.trim();   // in case there are spaces
    	String baseTargetDir = stripDotSlash(targetDir);
    	int tokNum = 1;
    	while( tok.hasMoreElements() ) {
    		val = tok.nextToken();
    		if( tokNum > 4 ) {
    			// see if we already have the targetDir in the jdbc url
    			val = stripDotSlash(val);
    			// Example: with targetDir ./data the URL jdbc:db2j:data/syncDB matches through the
    			// stripped form and is kept unchanged.
    			if( val.startsWith(targetDir) || val.startsWith(baseTargetDir) ) {
    				hasTargetDir = true; // we have already appended the targetDir
    				break;
    			}
    		}
    		tokNum++;
    	}
    	if( hasTargetDir ) {
    		jdbcUrl = useUrl;
    		return; // Nothing to do for this config store
    	}
    	String newUrl = "";
    	// We need to set the targetDir in the original url
    	tok = new StringTokenizer(useUrl, ":;", true);
    	boolean addedTarget = false;
    	int tokNum1 = 1;
    	while( tok.hasMoreElements() ) {
    		val = tok.nextToken();
    		// The directory and a slash go in front of the fifth token, the database name:
    		// targetDir data turns jdbc:db2j:syncDB;create=true into
    		// jdbc:db2j:data/syncDB;create=true. A URL of four tokens or fewer comes out without a
    		// directory.
    		if( !addedTarget && tokNum1 >= 5 ) {
    			newUrl += targetDir + "/";
    			addedTarget = true;
    		}
    		newUrl += val;
    		tokNum1++;
    	}

		jdbcUrl = newUrl;
		if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2  && log != null)
			traceln(func, " new url is '" + jdbcUrl + "'");
    } // addPathToJdbcUrl

    private String stripDotSlash(String val) {
    	// Only one leading ./ or .\ is removed: ./a/b gives a/b, ../a stays unchanged, and strings
    	// shorter than two characters pass through.
    	if( val.length() < 2 )
    		return val;
    	char c = val.charAt(0);
    	char c2 = val.charAt(1);
    	if( c == '.' && (c2 == '/' || c2 == '\\') ) {
    		return val.substring(2);
    	}

    	return val;
    } // stripDotSlash

    /*
     * load the jdbc driver
     */
    private void loadDriver() throws ISyncException {
        try {
            // Any failure, such as a class missing from the classpath, is printed to stderr and
            // rethrown as ISyncException; readSessionNumber treats that as having no session to
            // read.
            Class.forName(jdbcDriver).newInstance();
        } catch (Exception e) {
        	System.err.println("Could not load driver - please check your CLASSPATH " + jdbcDriver + " " + e.getMessage());
            throw new ISyncException(e.toString());
        }
    } // loadDriver

    /*
     * return subscription Set object for mode
     */
    protected final ISyncSubscriptionSet getNewSSS(String filename,
                                                   String subName,
                                                   int syncMode) {
        // The third ISSSet argument is always 1 here; the fourth carries the requested sync mode.
        return new ISSSet(filename, subName, 1, syncMode);
    } // getNewSSS

    /*
     * get Vector containing the subscriptions, may be empty
     */
    protected final Vector SSS_getSubscriptions(ISyncSubscriptionSet sss) {
        // These SSS_ helpers cast to ISSSet, so a set of another class fails with
        // ClassCastException.
        return ((ISSSet)sss).getSubscriptions();
    } // SSS_getSubscriptions

    /*
     * add a new subscription to subscription set
     */
    protected final void SSS_addSubscription(ISyncSubscription sub,
                                          ISyncSubscriptionSet sss) {
        ((ISSSet)sss).addSubscription(sub);
    } // SSS_addSubscription

    /*
     * set Sync State for subscription set
     */
    protected final void SSS_setSyncState(ISyncSubscriptionSet sss,
                                              boolean busy, int state) {
        ((ISSSet)sss).setSyncState(busy, state);
    } // SSS_setSyncState

    /*
     * Open connection to URL
     */
    protected final Object openUrlConnection(String url) throws IOException,
                                                              MalformedURLException
    {
        // openConnection does not contact the server yet; the request goes out once the caller
        // reads the response or the streams. Output and input are both enabled because the body is
        // posted and the reply read on the same connection.
        HttpURLConnection httpConn = null;
        URL myURL = new URL( url );
        httpConn = (HttpURLConnection)myURL.openConnection();
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-type",
                                    "application/vnd.mdsp+wbxml");
        httpConn.setDoInput(true);
        httpConn.setDoOutput(true);

        return httpConn;
    } // openUrlConnection

    /*
     * get Content Length for connection
     */
    protected final int getContentLength(Object httpConn)
        throws IOException {
        // Returns -1 when the response has no Content-Length header, as HttpURLConnection does.
        return ((HttpURLConnection)httpConn).getContentLength();
    } // getContentLength

    /*
     * get input and output streams for URL connection mode
     */
    protected final DataInputStream getConnectionInputStream(Object httpConn)
        throws IOException {
        return new DataInputStream(((HttpURLConnection)httpConn).getInputStream());
    } // getConnectionInputStream

    protected final DataOutputStream getConnectionOutputStream(Object httpConn)
        throws IOException {
        return new DataOutputStream(((HttpURLConnection)httpConn).getOutputStream());
    } // getConnectionOutputStream

    /*
     * get HTTP Response code from HTTPURLConnection
     */
    protected final int getResponseCode(Object httpConn)
        throws IOException {
        int response = 0;
        try {
        	// When reading the status throws, the error stream is fetched and dropped before the
        	// exception goes on, so the caller still sees the IOException.
        	response = ((HttpURLConnection)httpConn).getResponseCode();
        } catch (IOException ioe) {
        	((HttpURLConnection)httpConn).getErrorStream();
        	throw ioe;
        }
        return response;
    } // getResponseCode

    /*
     * get header information from HTTP URL Connection
     */
    protected final String getHeaderField(Object httpConn, String key)
        throws IOException {
        return ((HttpURLConnection)httpConn).getHeaderField(key);
    } // getHeaderField

    /**
     * Index form of the header lookup; HttpURLConnection returns null past the last header.
     */
    protected final String getHeaderField(Object httpConn, int n)
        throws IOException {
        return ((HttpURLConnection)httpConn).getHeaderField(n);
    } // getHeaderField

    /*
     * set property for HTTP Url Connection
     */
    protected final void setRequestProperty(Object httpConn, String key,
                                         String value)
        throws IOException {
        ((HttpURLConnection)httpConn).setRequestProperty(key, value);
    } // setRequestProperty

    /*
     * close HTTP URL Connection
     */
    protected final void closeConnection(Object httpConn)
        throws IOException {
        ((HttpURLConnection)httpConn).disconnect();
    } // closeConnection

    /*
     * inform ISync that synchronization of a subscriptionset is beginning
     */
    protected final void beginSubscriptionSetSync(ISyncSubscription sub,
                                 int phase) throws SQLException {
    	
    	String func = "beginSubscriptionSetSync";
		String subName = sub.getName();
		if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5 )
			traceln(func, subName);
    	// A subscription without a name returns before any database work, so autocommit is left as
    	// it was.
    	if (subName == null) {
    		return;
    	}

    	// The first call of a sync opens the database; conn and pconn then name the same
    	// connection.
    	if( conn == null ) {
    		conn = openJDBCDatabase();
    		pconn = conn;
    	}

    	int ssMode = sub.getSyncMode();
    	// Phase 1 prepares each table: its row counter restarts and, in sync mode 2, one of the
    	// creation flags is raised so that openTable and createEmptyOrUploadTables rebuild the
    	// table or its triggers.
    	if( phase == 1 ) {
    		Vector tables = sub.getTableMetaDataVector();
    		CSTableMetaData csrs = null;
    		for( int t = 0; (tables != null && t < tables.size() ); t++ ) {
    			csrs = (CSTableMetaData) tables.elementAt(t);
    			if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5 )
    				traceln(func, "Check for diff Config table " + csrs.getTableName());
    			csrs.clearRowCount();
    			if (ssMode == 2) {
    				int flags = csrs.getFlags();
    				// set flag 1 if it is not set yet, otherwise set flag 2
    				if( (flags & CSTableMetaData.FLG_CREATE_TABLE) == 0 )
    					csrs.setFlag(CSTableMetaData.FLG_CREATE_TABLE);
    				else
    					csrs.setFlag(CSTableMetaData.FLG_CREATE_TRIGGERS);
    			}

                // Differential configuration is applied only to tables that carry an operation
                // code.
                if (gotDifferentialConfig && csrs.operation != null) {
                    // differential config: create the entities for this table
                	createDiffConfigEntities(csrs);
                } // gotDifferentialConfig
    		} // every table in vector
    	}
    	if( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5 )
    		traceln(func, "set autocommit off");
    	// From here until commitWork or abortSubscriptionSetSync the changes on conn form one
    	// transaction.
    	conn.setAutoCommit(false);
    } // beginSubscriptionSetSync

  

    protected Statement lockTable(Statement stmt, CSTableMetaData csrs) throws SQLException {


	try {
	    // A statement is created when none is passed and returned either way, so the caller reuses
	    // and closes it. A failure is printed and rethrown.
	    if (stmt == null) stmt = conn.createStatement();

	    String tableName = csrs.getTableName();

	    stmt.execute("lock table \"" + tableName + "\" in exclusive mode");
	    System.out.println("Locked table " + tableName);

	}catch (SQLException sqle) {
	    printSQLExceptions(sqle);
	    throw sqle;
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

	// Phase 3 puts the subscription back into mode 1 and saves the configuration first, even for
	// an unnamed subscription.
	if (phase == 3) {
	    sub.setSyncMode(1);
	    writeConfigDB();
	}

	if (subName == null) return rc;

	// Table and trigger setup runs only after phase 2 with res other than 1, and never for
	// FileSubscription objects. Its -1 becomes this method's result but does not stop the commit
	// below.
	if (phase == 2 && res != 1 && !(sub instanceof FileSubscription))
	    rc = createEmptyOrUploadTables(sub);

	// Commits the current connection and turns autocommit on; the primary connection is committed
	// as well when a subscription connection is in use.
	commitWork(conn, true);


	if (pconn != null && pconn != conn) {
	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) traceln(func, "Commit pconn");
	    commitWork(pconn, true);
	}

	// Phase 3 is done at end of successful sync
	//   restore pconn to conn.
	if (pconn != null && phase == 3) {
	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) traceln(func,  " **** Restore to pconn conn=pconn " + (conn == pconn));
	    // After the final phase, later work goes back to the primary connection.
	    conn = pconn;
	}
	// The configuration is saved on every call, after the commit.
	writeConfigDB();

	return rc;
	}

    private void commitWork(Connection c, boolean autoOn)
    	throws SQLException
    {
	// No connection means nothing to commit.
	if (c == null) return;
	String func = "commitWork";
	// commit only runs while autocommit is off, since with autocommit on every statement was
	// committed already; only the commit time is added to totalCommitTime.
	if (!c.getAutoCommit()) {
	    if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5) traceln(func, "commit");
	    long start = System.currentTimeMillis();
	    c.commit();
	    long elapsed = System.currentTimeMillis() - start;
	    if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3) traceln(func, "PERF: Time to commit (millis) " + elapsed);
	    totalCommitTime += elapsed;
	}

	// sendTableRows passes false so later statements of the same sync stay in one transaction; the
	// end-of-subscription and apply paths pass true.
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

	// Rolls back only when autocommit is off, then switches it on; a separate primary connection
	// is not rolled back.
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
	// Returns 0 for subscriptions without tables and whenever atomicSync is on.
	if (tables == null || atomicSync) return rc;

	String subJdbcUrl = sub.getSubsDirJdbcUrl();
	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "subs jdbcurl " + subJdbcUrl);
	// A subscription with its own database makes its cached connection the current one, and conn
	// stays switched after this method returns.
	if (subJdbcUrl != null) {
	    Connection c = (Connection)connCache.get(subJdbcUrl);
	    if (c != null) {
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "switch to subjdbc conn " + c);
		conn = c;
	    }
	}

	int syncmode = sub.getSyncMode();

	Statement stmt = null;
	for (int t = 0; t < tables.size(); t++) {
	    CSTableMetaData csrs = (CSTableMetaData)tables.elementAt(t);
	    String tableName = csrs.getTableName();
	    if (tableName == null) continue;

	    // Upload subscriptions get their table from createUploadTable, which drops and recreates
	    // it; a failure sets rc to -1 and skips that table's trigger step.
	    if (sub.getSubscriptionType() == ISyncSubscription.SUB_UPLOAD) {
		if (!csrs.wasCreated()) {
		    try { createUploadTable(csrs, sub); }
		    catch (SQLException sqle) { rc = -1; continue; }
		}
	    }
	    else if (!atomicSync) {
		// Other subscriptions create missing tables with their indexes on one shared statement;
		// failures set rc to -1 but still reach the trigger step.
		if (!csrs.wasCreated()) {
		    try {
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) traceln(func, csrs.getTableName());
			if (stmt == null) stmt = conn.createStatement();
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
	    // Three cases. In mode 1 with no pending rebuild, triggers that openTable disabled are
	    // enabled again, or nothing happens when no kind was touched. A pending rebuild or a table
	    // created in this call gets all triggers. Any other table is skipped and keeps its
	    // affected flags. Example: a mode 1 sync that received updates has trigFlags 4, so
	    // setTriggers enables the table's triggers.
	    boolean createTriggers = csrs.flagIsSet(CSTableMetaData.FLG_CREATE_TRIGGERS);

	    if (!createTriggers && syncmode == 1) { 
		if (trigFlags == 0) continue;  // Nothing to do
		setTriggers(csrs.getSchemaName(), tableName, ENABLE_TRIG, csrs, trigFlags);
	    }
	    else if (createTriggers || csrs.wasCreated()) {
		// new table
		try {
		    // Trigger creation failure is fatal for the whole call, unlike table creation failure.
		    // The shared statement is closed before the error is passed on.
		    createTriggers(csrs, tableName, TRIG_ALL);
		} catch (Exception e) {
		    traceln(func, "createTriggers failed " + e.toString());
		    closeStatement(stmt);
		    throw new SQLException(e.toString());
		}
	    }
	    else {
		// existing table.
		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "wasCreated or has triggers " + tableName);
		continue;
	    }
	    // Cleared only after enabling or creating, so a table skipped above still reports its
	    // affected kinds.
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

	// Table creation errors are only traced, so the index changes below are still tried.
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
		// The statement is closed and cleared after each index, so each index change gets a fresh
		// one.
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
	// Only conn is closed here; pconn and the cached subscription connections are closed by
	// endSync.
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
	    // With ignore set, errors are dropped and null returned; each call in this class passes
	    // true, so none of them sees an error.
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

	// conn must already be open. A failing update is dropped by execute, so only a failure to
	// create the statement is traced.
	Statement stmt = null;
	try {
	    stmt = conn.createStatement();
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
	// The existing file is removed first; a failed delete is printed and the rename is still
	// tried. The rename result goes back to the caller.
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
	    FileOutputStream ostream = null;
	    try {
		// The whole set list is serialized to config.tmp and only then moved over the config file,
		// so an error while serializing leaves the previous file in place. Errors are printed, not
		// thrown.
		ostream = new FileOutputStream(configFile + ".tmp");
		ObjectOutputStream p = new ObjectOutputStream(ostream);
		p.writeObject(allSubSets);
		p.flush();
		ostream.close();
		if (!renameFile(configFile)) System.out.println(" RENAME FILE FAILED ");
	    } catch (Exception e) {
		System.out.println("Failed to write config " + e.toString());
		e.printStackTrace();
	    }
	    finally {
		try {
		    if (ostream != null) ostream.close();
		}
		catch (IOException x) {}
	    }
	}
	long elapsed = System.currentTimeMillis() - configStart;
	if (DB2jDebug.PERF_DEBUG && DB2jDebug.PERF_LEVEL > 3) traceln(func, "PERF: Time to writeConfig (millis) " + elapsed);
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
	// A subscription with its own database switches conn to its cached connection, and conn stays
	// switched afterwards.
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
	// Schema creation runs once per table object; the flag is set even when the statement failed,
	// since execute drops errors.
	if (schema != null && !csrs.isSchemaCreated()) {
	    execute(stmt, "create schema " + schema, true);
	    csrs.setSchemaCreated();
	}

	tableName = "\"" + csrs.getTableName() + "\"";

	// The table is dropped first, so an upload table always starts empty and in the shape of
	// getTableInfo's statement.
	dropTable(stmt, schema, tableName);

	// An empty prefix and verb -1 only add the schema to the table name; no copy-table name is
	// recorded.
	createStmt = prefixTableName(csrs, createStmt, "", -1);
	if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "createUploadTable " + createStmt);
	try {
	    stmt.execute(createStmt);
	    csrs.setCreated();
	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) traceln(func, "\tSUCCEEDED");
	}
	catch (SQLException sqle) {
	    // Any create failure is rethrown; the statement is closed in finally either way.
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
    /**
     * Named values 0 to 5 for the parser states that prefixTableName steps through with literal
     * numbers.
     */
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

	// The driver is loaded once per driver object here; openJDBCDatabase keeps its own flag for
	// the same load.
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
		    // The file holds one serialized Vector as written by writeConfigDB, and reading it
		    // replaces allSubSets as a whole. A missing file is passed up without a message and
		    // other failures are printed first; openConfigStore answers both with purge.
		    fin = new FileInputStream(configFile);
		    ObjectInputStream in = new ObjectInputStream(fin);
		    allSubSets = (Vector) in.readObject();
		    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) dumpSubSets(allSubSets, "read Serialized ConfigDB");
		} catch (FileNotFoundException fnf) {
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
	// No tables means nothing can have changed.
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
	    // Rows with mark 0 are changes the triggers logged and sendTableRows has not yet marked
	    // for sending.
	    String cmd = "select count(*) from " + masterHistory + " where mark = 0";

	    if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) traceln(func, "cmd '" + cmd + "'");
	    
	    try {
		if (stmt == null) stmt = conn.createStatement();
		rs = stmt.executeQuery(cmd);
		while (rs.next()) {
		    int cnt = rs.getInt(1);
		    // Each table's modified flag follows its own count and the total decides the result;
		    // counts 0, 3 and 0 flag only the second table and return true.
		    csrs.setModified(cnt > 0);
		    rowsChanged += cnt;
		}
		rs.close(); rs = null;
	    }
	    catch (SQLException sqle) {
		// A failing query, for example when no history table exists yet, leaves that table's flag
		// as it was and adds nothing to the total.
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

	protected void markRowsSent(ISyncSubscription currentSub) {
		// delete the rows from the base table that are marked
		String func = "markRowsSent";
		if ((DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2)){
			traceln(func, "markRowsSent: sub name: " + currentSub.getName() + " mode " + currentSub.getSyncMode());
		}
		// Mode 2 subscriptions keep their history rows.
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
			// The modified flag comes from sendModifiedRows and tells whether rows of this table
			// were sent.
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
			// Opens the database on first use and makes it the primary connection.
			if (conn == null) {
				pconn = conn = openJDBCDatabase();
			}
			stmt = conn.createStatement();
		} catch (SQLException sqle) {
			traceln(func, "Create Statment failed ");
			printSQLExceptions(sqle);
			throw sqle;
		}
		// The schema is created once per table object; execute drops an error for an existing
		// schema.
		if (schema != null && !csrs.isSchemaCreated()) {
			execute(stmt, "create schema " + schema, true);
			csrs.setSchemaCreated();
		}
		//
		// Create the empty tables
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
				traceln(func,"createTable: Create empty non-existent base table " + tableName);
			
			String createStmt = csrs.getTableInfo();
			// With an empty prefix and verb -1 the table name only gains the schema.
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
				// For a table whose differential operation is A, a failed create is taken to mean
				// the table exists: it is marked created and no error goes on. Any other failure
				// is printed and rethrown.
				if (csrs.operation == null || !csrs.operation.equals("A") ){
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
			// Checks the modified flag again, so direct calls for unchanged tables do nothing.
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
				// Only rows marked 1 by sendTableRows are deleted; rows the triggers logged after
				// the marking keep mark 0 and wait for the next sync.
				String cmd = "delete from " +  masterTableName + " where mark = 1";
				int cnt = stmt.executeUpdate(cmd);
				if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5)
					traceln(func," Deleted " + cnt + " rows from " + masterTableName);
			}
		} catch (SQLException sqle) {
			// Errors are traced only at debug level and not passed on; rows that could not be
			// deleted keep mark 1 and are sent again next time.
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

		// A null table aborts the whole read with an exception.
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
			// Opens the database on first use and makes it the primary connection.
			pconn = conn = openJDBCDatabase();
		}

		// Column names, types and key positions must be known before any row can be parsed;
		// fillTableMetaData reads them once and caches them in csrs.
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

		// Non-conflict updates and deletes always take the paths below; non-conflict inserts do so
		// only for DB2j tables without binary or large-object columns. Example: an insert into a
		// DB2j table with a BLOB column falls through to doInsert, as do all conflict rows.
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
			// Verb 4 means delete and any other verb here means update; in an atomic sync both go
			// to copy tables, otherwise straight to the table.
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
			// The received row count is recorded on these paths; the doInsert path below returns
			// its count without recording it.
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
		// Uses the types cached by fillTableMetaData and stops at the first binary or large-object
		// column; CLOB counts as well.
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
			// getPrimaryKeys returns one row per key column with COLUMN_NAME in column 4 and the
			// 1-based KEY_SEQ in column 5, so names land in key order: key (CODE, ID) gives CODE,
			// ID. A null catalog means the catalog does not narrow the search.
			keyRs = dmd.getPrimaryKeys(null,schema, tableName);
	
			if (keyRs == null)
				throw new SQLException("IMPOSSIBLE: no primary keys in "  + tableName);
		
			String pkName;
			short seq;
			int pkColNum = pkColNames.length;
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func,"got primary key info " + keyRs + " pkColName len " + pkColNum);

			for(numPks=0; keyRs.next(); numPks++)
			{
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
					traceln(func,"PK loop");
		
				pkName = keyRs.getString(4);
				seq = keyRs.getShort(5);
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
					traceln(func,">>> PK " + pkName + " seq " + seq);
				if ((seq - 1 < 0) || (seq -1  > pkColNum))
				{
					traceln(func,"   getPrimKey index out of range " + seq + " (seq -1 ) array size " + pkColNum + 
						" pkName " + pkName + " tableName " + tableName);
				}
				pkColNames[seq - 1] = pkName;
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
					traceln(func," set pk into " + (seq-1));
			}
			// A table without a primary key can't be synced; callers get an SQLException.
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

		// Builds DELETE FROM schema."table" where K1 = ? and K2 = ? with key columns in table
		// column order; key names are not quoted while the table name is. Example: columns ID,
		// NAME, CODE with key ID and CODE give DELETE FROM "ORDERS" where ID = ? and CODE = ?.
		String pstmtString="DELETE FROM ";
		if (schema != null)
			pstmtString += schema + ".";

		pstmtString += "\"" + tableName + "\" where ";

		boolean wroteOne = false;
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
			
			// Each incoming row carries numPks values, bound in order to the placeholders.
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
		int numRows = 0;
		byte[] cntRead = new byte[1];
		String col;
		byte[] myData;
		// len counts the bytes left for this table; each column costs its length prefix,
		// cntRead[0] bytes, plus its data, and rows are read until len reaches 0. Example: two key
		// values of 3 and 5 bytes with one-byte prefixes use 10 bytes.
		while (len > 0) {
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func, " len is " + len);
			for (int colNum = 0; colNum < numCols; colNum++) {
				colLen = getWbInt32(din, cntRead);
				len -= cntRead[0];
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20)
					traceln(func, "Column Length = " + colLen + ": ");
				// A lone 0x80 byte for the length marks a null column; key columns may not be
				// null, so the whole table read stops here.
				if (colLen == LENGTH_NULL && cntRead[0] == 1) {
					throw new Exception("Bad data, can't have nulls for PK");
				} else
					if (colLen < 0 || colLen > len) {
						throw new Exception("Bad data, column length " + colLen + " out of range");
					}
					// The shared buffer grows to the column length plus 20 when it is too small.
					if (rowData == null || colLen > rowData.length) {
						rowData = new byte[colLen + 20];
					}
					
					len -= colLen;
					int saveLen = colLen;
					int offset = 0;
					int tlen = 0;
					// read may return fewer bytes than asked, so it is repeated until the column
					// is complete; end of stream is an error.
					do {
						tlen = din.read(rowData, offset, colLen);
						if (tlen < 0) {
							throw new EOFException("Unexpected end of row data");
						}
						offset += tlen;
						colLen -= tlen;
					} while (colLen > 0);
				
					// Binary columns are bound as a copy of exactly saveLen bytes; other columns
					// are decoded with the platform default charset and bound as strings.
					switch (types[colNum]) {
						case Types.LONGVARBINARY :
						case Types.VARBINARY :
						case Types.BINARY :
							myData = new byte[saveLen];
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20){
								traceln(func, "Cp " + saveLen + " bytes to myData");
								DB2jDebug.printBytes(rowData, saveLen,"BIN data cp" , log.getStream());
							}
							System.arraycopy(rowData, 0, myData, 0, saveLen);
							pstmt.setBytes(colNum + 1, myData);
							break;
					
				
					default:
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
			// A failing row is traced and skipped; only rows the statement affected are counted.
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
		// Conflict tables carry two more leading values per row, so two more placeholders are
		// added.
		if (csrs.isConflictTable())
			numPks = numPks + 2;
		String deleteTableName = csrs.getDelTableName();
	
		//Insert into table Parameterized
		String pstmtString="INSERT INTO ";
		if (schema != null)
			pstmtString += schema + ".";
	
		// Example: a two-column key gives INSERT INTO S."DLORDERS" VALUES (?, ?) for schema S and
		// delete table DLORDERS.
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

	/**
	 * Get and save the metadata for a table.
	 */
	private void fillTableMetaData(CSTableMetaData csrs)
		throws java.sql.SQLException, Exception
	{
		// short circuit if have already set the metadata.
		String func = "fillTableMetaData";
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
				colLens[i] = prec;
				if (prec <= 0)
					colLens[i] = dispLen;

				colFracs[i] = rsmd.getScale(i+1);
			}
			
			rs.close();

			// Get the primary keys 
			String temp[] = new String [numCols];

			// temp receives the key names in key order; it is sized numCols because a key can't
			// have more columns than the table.
			DatabaseMetaData dmd = conn.getMetaData();
			numPks = getPrimaryKeyInfo(csrs, dmd, tableName, numCols, temp);

			// Table must have primary keys.
			if (numPks == 0)
				throw new java.sql.SQLException ("Could not get Primary Key info for " + tableName);

			// Reorder the pks - look for the matching col
			pkColNames = new String[numCols];
			// pkColNames ends up with a key name at each key column's position and null elsewhere;
			// later SQL builders rely on that layout.
			reorderPkCols(numPks, numCols, colNames, temp, pkColNames);

			// Once stored, isMetaSet makes later calls return at once.
			csrs.setMetaData(numCols, colNames, typeNames, types, colLens, colFracs, numPks, pkColNames);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("fillTableMetaData failed ").append(e.toString()).toString());
			traceException(func, e);
			throw e;
		} finally {
			// Result set and statement are closed in finally, also after a failure.
			if (rs != null) rs.close();
			closeStatement(stmt);
		}

		end = System.currentTimeMillis();
		long elapsed = end - start;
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

		// Example: columns ID, NAME, CODE and key order CODE, ID give pkColNames ID, null, CODE.
		// Names are compared exactly, so case must match the result set metadata.
		for (int pk = 0 ; pk < numPks ; pk++) {
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
				traceln(func, new StringBuffer().append("Match pk ").append(temp[pk]).toString());

			for (int i = 0 ; i < numCols ; i++) {
				// A null key name ends the search for that key and leaves no entry.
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
		// Atomic-sync update path: every received row is inserted into the UP copy table, which
		// copyTableData later applies to the real table.
		tableName = csrs.getUpTableName();

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func, new StringBuffer().append("doUpdateInsert ")
											.append(tableName).toString());
			
		String[] colNames = csrs.getColNames();
		csrs.getPkColNames();
		short[] types = csrs.getTypes();

		// Create pstmt outside of loop
		String insertQuery = buildInsert(schema, tableName, numCols);

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
			traceln(func,
				new StringBuffer().append(" stmt=").append(insertQuery).toString());

		// Prepared once; each executeUpdate uses the values bound for the current row.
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
					len -= cntRead[0];

					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) 
						traceln(func, 
							new StringBuffer().append(colNames[colNum])
									.append(": data length = ").append(colLen)
									.append(": ").toString());

					// A lone byte 128 marks a SQL NULL with no data bytes following, so nothing
					// is read and len is not reduced further.
					if (colLen == LENGTH_NULL && cntRead[0] == 1) {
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
						if ((rowData == null) || (colLen > rowData.length))
							rowData = new byte [colLen+20];

						// len drops by the data length after the prefix was already counted.
						len -= colLen;
						int saveLen = colLen;
						
						// Be safe, read data until we get it all
						din.readFully(rowData, 0, colLen);
					
						// Decoded for every column; for binary columns the string only goes into
						// the trace.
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

					// A failing row is traced and the next one read.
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
		Object[] pkValues = new Object [numCols];

		int numRows = 0;

		try {
			byte[] cntRead = new byte[1];

			while (len > 0) {
				// Parameters of the previous row are cleared before this row's values are bound.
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

					// NULL (a lone byte 128) sets both statements and leaves pkValues untouched,
					// so a null key column is left out of the where parameters.
					if (colLen == LENGTH_NULL && cntRead[0] == 1) {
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
						byte[] myData = null;
						switch (types[colNum]) {
							case java.sql.Types.BINARY:	// -2
							case java.sql.Types.VARBINARY:	// -3
							case java.sql.Types.LONGVARBINARY:	// -4
								// Placeholder used only in the trace; binary key columns save the
								// bytes as their where value.
								col = "BINARY DATA";
								myData = new byte [saveLen];
								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20) 
									traceln(func, new StringBuffer().append("Cp ").append(saveLen)
																.append(" bytes to myData").toString());

								if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 20) 
									DB2jDebug.printBytes(rowData, saveLen, "BIN data cp", log.getStream());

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
							// Binary keys keep the byte array and other keys the decoded string;
							// both are bound later with setObject.
							pkValues[colNum] = myData != null ? myData : col;
						}		
					}
				}			

				// Update where the values for primary key columns have
				// that value.  
				int pks = 1;
				// Key values follow the numCols set-list parameters in column order. Example:
				// columns ID, NAME with key ID give parameters 1 = ID, 2 = NAME and 3 = ID for the
				// where clause.
				for (int colNum = 0; colNum < numCols; colNum++) { 
					if (pkValues[colNum] != null) {
						int paramIndex = numCols + pks;
						if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) 
							traceln(func, new StringBuffer().append("Add where clause param ")
														.append(paramIndex).append(" val ")
														.append(pkValues[colNum]).toString());
						updatePStmt.setObject(paramIndex, pkValues[colNum]);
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

					// An update that changed a row finishes this row; zero rows or an update error
					// fall through to the insert.
					if (cnt > 0)
						continue;
				} catch (java.sql.SQLException sqle2) {
					traceln(func, " Update Failed ");
					printSQLExceptions(sqle2);
				}

				// If did not update, must have to insert it.
				try {

					// Insert errors, such as a duplicate key, are traced and the next row is read.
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

		// Example: schema S, table ORDERS, columns ID and NAME with key ID give UPDATE S."ORDERS"
		// set "ID" = ?,"NAME" = ? where "ID" = ?.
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

			// Set list: column name = new value; names are quoted to keep their case and spaces
			updateQuery += new StringBuffer().append("\"").append(colNames[i]).append("\" = ?").toString();
		}

		boolean wroteOne = false;
		String whereClause = " where ";
		for (int i = 0 ; i < numCols ; i++) {
			if (pkColNames[i] != null) {
				if (wroteOne)
					whereClause += " and ";

				// Update where: primary key column name = primary key value
				whereClause += new StringBuffer().append("\"").append(pkColNames[i]).append("\" = ?").toString();
				wroteOne = true;
			}
		}
		updateQuery += whereClause;

		return updateQuery;
	}

	private String buildInsert(String schema, String tableName, int numCols)
	{
		// Example: three columns give INSERT INTO S."ORDERS" VALUES (?,?,?); values must come in
		// table column order.
		String insertQuery = "INSERT INTO ";
		if (schema != null)
			insertQuery += new StringBuffer().append(schema).append(".").toString();

		insertQuery += new StringBuffer().append("\"").append(tableName)
										 .append("\" VALUES (").toString();
		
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

		// Example for schema S and table ORDERS: insert into S."ORDERS" PROPERTIES
		// insertMode=bulkInsert select * from NEW ...DB2eWbxmlReader(getCurrentConnection(),
		// 'S."ORDERS"', ?, ?) AS T. The rows are parsed by that reader class from the stream bound
		// to parameter 1, with len as parameter 2, not by this method.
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

			pstmt.setObject(1, din);
			pstmt.setInt(2, len);

		} catch (java.sql.SQLException sqle) {
			traceln(func, "PreparedStatement Failed : ");
			printSQLExceptions(sqle);
			traceException(func, sqle);
			throw sqle;
		}
		
		try {
			// A failure of the bulk statement is traced and rethrown, unlike the row-by-row paths.
			int cnt = pstmt.executeUpdate();
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12)
				traceln(func, new StringBuffer().append("Inserted ")
												.append(cnt).append(" row").toString());
			numRows += cnt;

		} catch (java.sql.SQLException sqle) {
			traceln(func, " Insert Failed ");
			printSQLExceptions(sqle);
			traceException(func, sqle);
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
		// Conflict tables and non-atomic syncs use the table's own name; an atomic sync inserts
		// into the IN copy table.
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
		// Conflict inserts and updates are reported here; conflict deletes carry only key values
		// and go to doDeleteConflicts.
		if (conflict) {
			String conType = null;
			if (verbMode == 1)
				conType = "I";
			else if (verbMode == 2)
				conType = "U";
			else {
				conType = "D";
				// Delete conflicts have a key-only row layout, so they take a separate parser.
				return doDeleteConflicts(din, conn, csrs, numCols, len,
						verbMode, conType);
			}
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10)
				traceln(func, "Conflict type is " + conType);
		} else {
			// Only real inserts get a statement; conflict rows are never written to the table.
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
			// Conflict rows start with two extra values, the conflict type and reason, so each row
			// has numCols + 2 values and tableColNum is colNum - 2. Example: three table columns
			// give five values per row, the last three going to columnValues 0 to 2.
			if (conflict) {
				numCols += 2;
			}
			String conflictType = null;
			String conflictReason = null;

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
						tableColNum = tableColNum - 2;
					}
					if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12 && tableColNum >= 0)
						traceln(func, "col " + (tableColNum + 1) + " type "
								+ types[tableColNum] + " typeName "
								+ typeNames[tableColNum]);

					// check for SQL NULL indicator, it is a negative 1 byte int
					if (colLen == LENGTH_NULL && cntRead[0] == 1) {
						// The two leading conflict values may be null; they just clear the type or
						// reason.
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
							// A null table column becomes a null entry for conflicts or a typed
							// NULL parameter for inserts.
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
						// A length outside 0 to the bytes left aborts the whole read with an
						// IOException.
						if (colLen < 0 || colLen > len)
							throw new IOException("Invalid column length " + colLen);
						// This path grows the shared buffer to the column length plus 256.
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
									// Reached only for non-conflict rows, where colNum equals
									// tableColNum, so parameter colNum + 1 is the column's
									// position.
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
				try {
					// Non-conflict rows are inserted one at a time. A conflict row is handed to
					// the table's ConflictReader and announced with EVT_CFT_REJECT; the same
					// reader receives each row's data in turn, and conflict rows are not counted.
					if (!conflict) {
						int cnt = pstmt.executeUpdate();
						if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 12)
							traceln(func, "Inserted " + cnt + " row");
						numRows += cnt;
					} else {
						ConflictReaderImpl cr = (ConflictReaderImpl) csrs
								.getConflictReader();
						cr.setColumnData(conflictType, conflictReason, columnValues);
						notifyListener(ISync.EVT_CFT_REJECT, null, null,
								ISync.EVTTYPE_CONFLICT, cr, progress);
					}
				} catch (SQLException sqle2) {
					traceln(func, " Insert Failed ");
					printSQLExceptions(sqle2);
				}

			} // while there are still rows
		} catch (SQLException sqle) {
			traceln(func, "PreparedStatement Failed : ");
			printSQLExceptions(sqle);
			throw sqle;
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
			// Each delete-conflict row has the two conflict values followed by one value per key
			// column.
			int trueNumPks = numPks;
			numPks += 2;
			String conflictType = null;
			String conflictReason = null;
			int curPk = 0;
			while (len > 0) {
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
					traceln(func, " len is " + len);
				// curPk restarts for each row so the first key value lands on the first key
				// column.
				curPk = 0;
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
						// key column; curPk starts again at 0 for each row.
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
					if (colLen == LENGTH_NULL && cntRead[0] == 1) {
						// The leading conflict values may be null and only clear the type or
						// reason.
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
							// Moving on after each key value lets the skip loop find the next key
							// column. Example: columns ID, NAME, CODE with key ID, CODE and a row
							// type, reason, 7, X put 7 in columnValues[0] and X in
							// columnValues[2], leaving NAME null.
							curPk++;
						}
					}
				} // for each column in the row
				// The listener is told once per row with the reused reader.
				ConflictReaderImpl cr = (ConflictReaderImpl) csrs
						.getConflictReader();
				cr.setColumnData(conflictType, conflictReason, columnValues);
				notifyListener(ISync.EVT_CFT_REJECT, null, null,
						ISync.EVTTYPE_CONFLICT, cr, progress);
				// Every reported row is counted.
				numRows++;

			} // while there are still rows
		} catch (Exception e) {
			traceln(func, "Failed : " + e.toString());
			throw e;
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
		// A table not in the configuration is reported to the listener and null returned, without
		// opening the database.
		if (csrs == null) {
			// Cannot find the table in ConfigDB
			notifyListener(ISync.EVT_INF_SYNC_FAILED, "ConfigDB",
					ISync.EVTTYPE_INFO, null, progress);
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
		// The schema is created once per table object; execute drops an error for an existing
		// schema.
		if (schema != null && !csrs.isSchemaCreated()) {
			execute(stmt, "create schema " + schema, true);
			csrs.setSchemaCreated();
		}

		// Conflict rows never touch the table; a separate conflict description is returned
		// instead.
		if (conflictRows) { // create Conflict Row TMD and return
			closeStatement(stmt);
			long elapsed = System.currentTimeMillis() - start;
			totalOpenTableTime += elapsed;
			perSubDatabaseTime += elapsed;
			return createConflictTMD(csrs, tableName, verbMode, sub);
		}

		try {
			// In an atomic sync the copy table for this verb is created or emptied once; its
			// created flag stops the work on later calls.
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

			// The verb is recorded as the trigger kind it affects, so createEmptyOrUploadTables
			// knows which triggers to enable again: 1 insert, 2 update, 4 delete.
			int trigFlags = 0;
			if (verbMode == 1) {
				trigFlags = TRIG_INSERT;
			} else if (verbMode == 2) {
				trigFlags = TRIG_UPDATE;
			} else if (verbMode == 4) {
				trigFlags = TRIG_DELETE;
			}
			csrs.setTriggersAffected(trigFlags);

			// A table flagged for creation is built with its indexes; otherwise its triggers are
			// disabled while the server's rows are applied, so those rows are not logged into the
			// history table as local changes.
			if (csrs.flagIsSet(CSTableMetaData.FLG_CREATE_TABLE)) {
				createTableAndIndexes(stmt, csrs);
			} else {
				setTriggers(schema, tableName, DISABLE_TRIG, csrs, trigFlags);
			}
		} finally {
			closeStatement(stmt);
		}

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
				// On any create failure the table and its triggers are dropped and the create
				// tried once more, so rows already in the table are gone.
				dropAndCreateBaseTables(stmt, csrs, createStmt);
			} catch (SQLException sqle) {
				throw sqle;
			}

		}

		/**
		 * Build indexes
		 */
		createIndexes(stmt, csrs);

		// Marked created after the create and index step; index failures don't prevent it.
		csrs.setCreated();
	}

    // verbMode: 1 = insert, 2 = update, 4 = delete
    private void recreateCopyTables(CSTableMetaData csrs, int subSyncMode, int verbMode) throws SQLException, Exception {
        String func = "recreateCopyTables";
        String insTableName = null;
        Statement stmt = conn.createStatement();

        String schema = csrs.getSchemaName();
        String createStmt = csrs.getTableInfo();

        // The insert copy table is named IN plus the table name, given the schema by
        // prefixTableName.
        if (verbMode == 1) {
            insTableName = csrs.getInsTableName();
            createStmt = prefixTableName(csrs, createStmt, INS_PREFIX, verbMode);
            // Read again because prefixTableName has just stored the prefixed name.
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
            // The update copy table follows the same rules with the UP prefix.
            createStmt = prefixTableName(csrs, createStmt, UP_PREFIX, verbMode);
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
            // The delete copy table is built from the key metadata, so fillTableMetaData must
            // succeed first.
            String tableName = csrs.getTableName();

            try {
                fillTableMetaData(csrs);
            } catch (Exception e) {
                closeStatement(stmt);
                throw e;
            }

            int numCols = csrs.getNumCols();
            String[] colNames = csrs.getColNames();
            String[] pkColNames = csrs.getPkColNames();

            short[] types = csrs.getTypes();
            int[] colLens = csrs.getColLens();
            int[] colFracs = csrs.getColFracs();
            String[] typeNames = csrs.getTypeNames();
            int numPrimaryKeys = csrs.getNumPrimaryKeys();

            //reset table name in csrs
            String deleteTable = DELETE_PREFIX + tableName;

            // Named DL plus the table name, such as DLORDERS, and stored directly rather than
            // through prefixTableName.
            csrs.setDelTableName(deleteTable);

            String schemaDeleteTable = deleteTable;
            if (schema != null) {
                schemaDeleteTable = schema + "." + deleteTable;
            }

            // pkColNames is passed as the column list, so only key columns appear, and a null
            // pkInfo leaves out the primary key clause. Example: ORDERS with an INTEGER ID and a
            // CHAR CODE of length 4 as key gives create table DLORDERS (ID INTEGER, CODE CHAR(4)).
            String cmd = createTableStatement(schemaDeleteTable, numCols, pkColNames, types, typeNames, colLens, colFracs, null, null, false);

            // Dropped before creating, unlike the IN and UP tables, so the delete table always
            // matches the current key columns.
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

    private void dropTable( Statement stmt, String schema, String tableName ) {
        String func = "dropTable";

                    // Failures such as a missing table are ignored; callers pass the name quoted
                    // or plain, as it was created.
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
        // The table is dropped under its quoted name, while the triggers are dropped under the
        // plain name that triggerName builds.
        String delimTableName = "\"" + tableName + "\"";
        String schema = csrs.getSchemaName();

        //first, drop the table if it exists
        dropTable( stmt, schema, delimTableName );
        
        //Now create
        try {
            //first, drop all the triggers (7 = delete, insert and update); failures are ignored
            dropTriggers(schema, tableName, stmt, TRIG_ALL);

            if (trace)
            traceln(
                    "DSYC000I: create table '" + createStmt + "'" );
            else
            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
                traceln(func, "CREATE TABLE " + delimTableName);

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

        // A table without indexes needs no index work.
        if (indexes == null || indexes.size() <= 0) return;
        for (int i = 0; i < indexes.size(); i++) {
            CSIndex index = (CSIndex) indexes.elementAt(i);
            String createIndex = index.getCreateStatement();
            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
                traceln(func, "Create createIndex " + createIndex);
            createIndex(stmt, csrs, createIndex, schema);
        }
    }

    private void createIndex(Statement stmt,
        CSTableMetaData csrs,
        String createIndex,
        String schema) {
        String func = "createIndex";

        //prefix table name
        createIndex = prefixTableName(csrs, createIndex, "", -1);
        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
            traceln(func, "prefixed name " + createIndex);

        // A statement is created only when none was passed, and only that one is closed.
        boolean closeStmt = false;
        try {
            if (stmt == null) {
                stmt = conn.createStatement();
                closeStmt = true;
            }
            // Index failures are traced and dropped; the caller moves on to the next index.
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

    private void dropIndex(Statement stmt, CSIndex index, String schema) {
        String func = "dropIndex";
        String cmd = null;
        try {
            String indexName = index.getIndexName();
            if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
                traceln(func, "Drop index " + indexName);

            // Example: index IX1 in schema S gives drop index S.IX1.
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

        // Rebuilds the statement token by token with spaces and tabs copied through; only the
        // token after TABLE, or after INDEX name ON, changes. Example with schema S, prefix IN and
        // verb 1: create table ORDERS (ID int) becomes create table S.INORDERS (ID int), and
        // INORDERS is stored as the insert table name.
        String newCreateStmt = "";
        String val = null;

        String tableName = null;
        String schema = csrs.getSchemaName();

        // parser states: 0 = expect "create", 1 = expect "table" or "index",
        // 2 = table name, 3 = index name, 4 = "on", 5 = done
        StringTokenizer tok = new StringTokenizer(createStmt, " \t(", true);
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
                // Words between create and table or index, such as unique, leave the state at 1,
                // so create unique index is handled too.
                if (val.equalsIgnoreCase("table")) {
                    f = 2;
                    break;
                } else if (val.equalsIgnoreCase("index"))
                    f = 3;
                break;
            case 2:
                val = prefix + val;

                // The stored copy-table name has the prefix but no schema; callers add the schema
                // themselves.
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
                // State 5 copies everything after the table name unchanged.
                f = 5;
                break;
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
        // conn must be open. The statement is closed in finally, also when the command fails.
        Statement stmt = conn.createStatement();
        String cmd = "set triggers for ";
        if (schema != null)
            cmd += schema + ".";

        // Example: schema S, table ORDERS and ENABLE_TRIG give set triggers for S."ORDERS"
        // enabled. trigFlags and csrs don't change the command.
        cmd += "\"" + tableName + "\" ";

        if (mode == ENABLE_TRIG)
            cmd += "enabled";
        else
            cmd += "disabled";

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5)
            traceln(func, cmd);

        try {
            stmt.execute(cmd);

        } catch (SQLException sqle) {
            throw sqle;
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

            // Update triggers go first; if one of them can't be dropped the delete and insert
            // triggers are not tried, and the elapsed time is still counted.
            if ((trigFlags & TRIG_UPDATE) != 0) {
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
            if ((trigFlags & TRIG_DELETE) != 0) {
                dropDeleteTriggers(schema, tableName, stmt);
            }
            if ((trigFlags & TRIG_INSERT) != 0) {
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

        // Names are u plus the table name plus 1 to 5, or 1 to 2 on DB2, the same pattern
        // createUpdateTriggers uses.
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

    protected void dropDeleteTriggers(String schema, String tableName, Statement stmt) {
        String func = "dropDeleteTriggers";

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
            traceln(func, "");

        // Names are d plus the table name plus 1 to 2, or only 1 on DB2; failures are ignored.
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

    protected void dropInsertTriggers(String schema, String tableName, Statement stmt) {
        String func = "dropInsertTriggers";

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
            traceln(func, "");

        // The insert trigger name has no number, such as iORDERS.
        String trigName = "i" + tableName;
        if (schema != null) trigName = schema + "." + trigName;
        execute(stmt, "drop trigger " + trigName, true);

        if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
            traceln(func, "dropped trigger " + trigName);
    }

    private CSTableMetaData createConflictTMD(CSTableMetaData csrs,
        String tableName,
        int verbMode,
        ISyncSubscription sub) throws SQLException, Exception {

        String func = "createConflictTMD";

        // Fills the cached metadata first, since the reader needs the column description.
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
            operation = ISync.OP_INSERT;
        } else if (verbMode == 2) {
            operation = ISync.OP_UPDATE;
        } else {
            operation = ISync.OP_DELETE;
        }

        // The reader gets the table's full column description so the listener can read conflict
        // rows by column.
        ConflictReader cr = new ConflictReaderImpl( service, schema, conflictTableName, operation, numCols, colNames,
                                                    types, typeNames, colLens, pkColNames);

        //CSTableMetaData is read only, so clone it with the reader and keep the cloned instance
        clone = new CSTableMetaData(tableName, csrs.getNumCols(), schema, log, cr);
        clone.setConflictTable(); // mark it as a conflict table
        return clone;

    }

	private String createTableStatement(String tableName, int numCols,
			String[] colNames, short[] types, String[] typeNames, int[] len1,
			int[] len2, String lastCol, String[] pkInfo, boolean isConflictTable) throws SQLException {
		String func = "createTableStatement";
		String cmd = "create table " + tableName + " (";
		// Conflict tables start with the conflict type, message and change type columns before the
		// table's own columns.
		if (isConflictTable) {
			// Need to add the conflict fields to the table definition.
			cmd = cmd + "conflictType varchar(30), conflictMsg varchar(512), ";

			// Need to add the 'type' column used by the triggers.
			cmd = cmd + "type char(1), ";
		}
		// Columns with a null name are skipped, which lets callers pass pkColNames to get a
		// key-only table.
		boolean wroteOne = false;
		for (int i = 0; i < numCols; i++) {
			if (colNames[i] != null) {
				if (wroteOne) {
					cmd = cmd + ", ";
				} else
					wroteOne = true;
				cmd = cmd + colNames[i] + " " + typeNames[i];
				// Only character, binary and exact-numeric types get a length; for example NUMERIC
				// with len1 10 and len2 2 gives "(10, 2)", and a scale of 0 gives "(10)". A binary
				// type is named like "CHAR () FOR BIT DATA", so its length goes between the
				// parentheses.
				switch (types[i]) {
				case Types.BINARY:
				case Types.VARBINARY:
					cmd = cmd.substring(0, cmd.length() - typeNames[i].length())
							+ typeNames[i].replace("()", "(" + len1[i] + ")");
					break;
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
		// lastCol is appended as given, so it must start with its own comma; createTriggers passes
		// ", chgtype CHAR(1), mark int".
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
		csrs.getNumPrimaryKeys();
		String schema = csrs.getSchemaName();
		Statement stmt = conn.createStatement();
		String masterHistory = createMasterTableName(schema, tableName);
		// An existing history table is emptied, so creating triggers discards changes logged so
		// far. Only when that delete fails is the table created from the key columns plus chgtype
		// and mark; ORDERS with an INTEGER key ID gives create table MHORDERS (ID INTEGER, chgtype
		// CHAR(1), mark int).
		try {
			stmt.executeUpdate("delete from " + masterHistory);
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10) {
				traceln(func, "deleted from history table");
			}
		} catch (SQLException sqle) {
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
		// Update, delete and insert triggers are created in that order; executeUpdate drops each
		// creation error.
		if ((trigFlags & TRIG_UPDATE) != 0) {		// Create UPDATE trigger
			createUpdateTriggers(schema, tableName, numCols, pkColNames,
								colNames, stmt, masterHistory);
		}
		if ((trigFlags & TRIG_DELETE) != 0) {		// Create DELETE trigger
			createDeleteTriggers(schema, tableName, numCols, pkColNames,
								colNames, stmt, masterHistory);
		}
		if ((trigFlags & TRIG_INSERT) != 0) {		// Create INSERT trigger
			createInsertTrigger(schema, tableName, numCols, pkColNames,
								colNames, stmt, masterHistory);
		}
		// The create-triggers flag is cleared after this point even if some creations failed.
		closeStatement(stmt);
		// Triggers now exist for this table
		csrs.clearFlag(CSTableMetaData.FLG_CREATE_TRIGGERS);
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

		// Trigger 1 fires on a change of a key column and deletes the 'U' history rows of the old
		// key.
		cmd = "create trigger " + triggerName("u", schema, tableName, "1")
					+ " after update of ";
		cmd = writeCommaCols(cmd, numCols, null, pkColNames);
		cmd = referencingClause(cmd, schemaTableName, "old", "o");
		cmd = cmd + " delete from " + masterHistory + " where chgtype='U' and ";
		cmd = writeQualification(cmd, numCols, "o.", pkColNames);
		boolean wroteNonPkCol = false;
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
			traceln(func, "Update1: " + cmd);
		}
		executeUpdate(cmd, "UPDATE 1", stmt);

		// Trigger 2 logs the old key as deleted, with mark 0.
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

		// Trigger 3 logs the new key as inserted, so a key change reaches the server as a delete
		// of the old row and an insert of the new one.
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

		// Triggers 4 and 5 fire on non-key columns only: 4 removes an earlier 'U' row for the key
		// and 5 adds a new one, so when they fire in creation order repeated updates leave one 'U'
		// row per key. Updating NAME of ID 7 twice leaves (7, 'U', 0). A table with key columns
		// only gets neither trigger.
		cmd = "create trigger " + triggerName("u", schema, tableName, "4")
				+ " after update of ";
		wroteNonPkCol = false;
		for (int i = 0; i < numCols; i++) {
			if (pkColNames[i] == null) {
				if (wroteNonPkCol) {
					cmd = cmd + ", ";
				}
				cmd = cmd + colNames[i];
				wroteNonPkCol = true;
			}
		}
		if (wroteNonPkCol) {
			cmd = referencingClause(cmd, schemaTableName, "old", "o");
			cmd = cmd + " delete from " + masterHistory
					+ " where chgtype = 'U' AND ";
			cmd = writeQualification(cmd, numCols, "o.", pkColNames);
			if (wroteNonPkCol) {
				if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 15) {
					traceln(func, "Update NPK 4: " + cmd);
				}
				executeUpdate(cmd, "UPDATE NPK 4", stmt);
			}
		}

		cmd = "create trigger " + triggerName("u", schema, tableName, "5")
				+ " after update of ";
		wroteNonPkCol = false;
		for (int i = 0; i < numCols; i++) {
			if (pkColNames[i] == null) {
				if (wroteNonPkCol) {
					cmd = cmd + ", ";
				}
				cmd = cmd + colNames[i];
				wroteNonPkCol = true;
			}
		}
		if (wroteNonPkCol) {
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

		// Trigger 1 removes every history row of the deleted key, whatever its change type, and
		// trigger 2 then logs one 'D'. Example: inserting ID 9 logs (9, 'I', 0); deleting it
		// before a sync leaves only (9, 'D', 0).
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

	protected void executeUpdate(String cmd, String which, Statement stmt) {
		String func = "executeUpdate";
		try {
			// Any failure is traced as an existing trigger, details are printed only above debug
			// level 90, and nothing is thrown.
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

	protected String triggerName(String prefix, String schema,
						String tableName, String suffix) {
		// Example: prefix u, schema S, table ORDERS and suffix 1 give S.uORDERS1, the name
		// dropUpdateTriggers builds for the first update trigger.
		if (schema == null) {
			return prefix + tableName + suffix;
		}
		return schema + "." + prefix + tableName + suffix;
	}

	protected String referencingClause(String cmd, String schemaTableName,
						String oldNew, String refVar) {
		// Example: on S.ORDERS referencing old as o for each row.
		cmd = cmd + " on " + schemaTableName + " referencing " + oldNew;
		cmd = cmd + " as " + refVar + " for each row ";
		return cmd;
	}

	protected String writeCommaCols(String cmd, int numCols, String refVar,
						String[] pkColNames) {
		// Example for key columns ID and CODE: with refVar o. it appends o.ID, o.CODE, and with a
		// null refVar ID, CODE.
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

	protected String writeQualification(String cmd, int numCols, String refVar,
						String[] pkColNames) {
		// Example: with refVar o. and keys ID and CODE it appends o.ID = ID and o.CODE = CODE,
		// where the bare names refer to the history table's columns.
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

	/**
	 * Copied into every event as the retry count; it starts at 0.
	 */
	int numRetries = 0;

	protected final int notifyListener(int eventCode, String subSetName,
			int eventType, Exception e, int progressPercent) {
		// The exception travels as the event's info object, and no subscription is attached.
		return notifyListener(eventCode, subSetName, null,
				eventType, e, progressPercent);
	}

	protected final int notifyListener(int eventCode, String subSetName,
			int eventType, ConflictReader listInfo) {
		return notifyListener(eventCode, subSetName, null,
				eventType, listInfo, progress);
	}

	protected final int notifyListener(int eventCode, String subSetName,
			ISyncSubscription sub, int eventType, Object listInfo,
			int progressPercent) {
		// Without a listener nothing is sent and 0 is returned.
		if (listener == null) {
			return 0;
		}
		String subsName = null;
		int subsType = 0;
		if (sub != null) {
			subsName = sub.getName();
			subsType = sub.getSubsType();
		}
		// The first event object is created once and updated for every later call.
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

	protected int notifyListenerQuery(int eventCode, String subSetName,
			ISyncSubscription subscription, int eventType)
			throws ISyncException {
		String func = "notifyListenerQuery";
		// args is a one-element array the listener may fill with a directory. A return of 0 means
		// no directory, and work goes back to the primary connection.
		String[] args = new String[1];
		int ret = notifyListener(eventCode, subSetName, subscription,
				eventType, args, progress);
		if (ret == 0) {
			subsTargetUrl = null;
			if (pconn != null)
				conn = pconn;
			return ret;
		}
		// A non-zero answer is taken as having filled args[0].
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
		if (subType == ISync.SUBSTYPE_FILE)
			return ret;
		// Builds the subscription's URL from the listener's directory plus targetDir and leaves
		// jdbcUrl set to it, so later openJDBCDatabase calls use this database until the URL is
		// built again.
		addPathToJdbcUrl(subsTargetUrl, targetDir);

		subscription.setSubsDirJdbcUrl(jdbcUrl);

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) {
			traceln(func, " New URL " + jdbcUrl);
		}
		// Connections are cached by URL, so subscriptions sharing a directory share one
		// connection; a new one is opened only on a cache miss and is closed by endSync.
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
			connCache.put(jdbcUrl, subConn);
		}
		conn = subConn;
		return ret;
	}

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
				// wroteModified tells sendTableRows whether the sync refresh element was already
				// written, so it appears once, before the first table with changes.
				boolean sent = sendTableRows(subscription, schema, tableName, readOnlyTable, dout, wroteModified);
				// Counts are joined with commas across tables: three tables sending 2, 0 and 5
				// rows give 2,0,5.
				if (t != (tables.size() - 1)) // Not last table
					perSubSentRowCount += ","; // add seperators
				// The flag records whether rows went out; markRowsSent deletes sent history rows
				// only for flagged tables.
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
		// The history name is MH plus the table name cut to 18 characters: ORDERLINEITEMSHIST
		// gives MHORDERLINEITEMSHI. The schema is put in front after the cut.
		String mn = MASTER_HISTORY_PREFIX + tableName;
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

		if (conn == null) {
			pconn = conn = openJDBCDatabase();
		}
		Statement stmt = conn.createStatement();
		String masterTableName = createMasterTableName(schema, tableName);
		// A new sync marks every logged row with 1, which fixes the set of rows to send; a resumed
		// sync keeps the marks of the interrupted attempt and sends those rows again.
		if (!resuming) {
			int c = stmt.executeUpdate("update " + masterTableName + " set mark = 1");
			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) //Debug
				traceln(func, " updated mark=1 " + c + " rows in " +masterTableName );

			// Nothing marked means nothing to send; 0 is recorded for this table.
			if (c <= 0) {
				if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2) //Debug
					traceln(func, " no changes to send");
				if (trace)
					traceln("DSYC000I: no dirty records for " + tableName);
				perSubSentRowCount += "0";
				closeStatement(stmt);
				return false;
			}
			// The marks are committed with autocommit left off, so they stay in the database even
			// if sending fails later.
			commitWork(conn, false);
		}
		ResultSet rs;
		String cmd = "select count(*) from " + masterTableName + " where mark = 1";
		if (trace)
			traceln("DSYC000I: " + cmd);
		if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2)
			traceln(func, "Select:  " + cmd);
		// The marked count decides whether anything follows; zero also returns false.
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
			closeStatement(stmt);
			return false;
		}

		try {
			// The sync refresh element is written only before the first table that has changes.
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
			// Deletes from read-only tables and upload subscriptions are only reported to the
			// listener as conflicts; otherwise the keys go into the buffer and out as one remove
			// element.
			int changed;
			// for download just notify callback
			if (readOnlyTable || subType == ISyncSubscription.SUB_UPLOAD) {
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
			// Inserts are reported to the listener only for read-only tables; upload subscriptions
			// send them like any other.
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
			// Updates follow the delete rule: reported for read-only tables and upload
			// subscriptions, sent for the rest.
			rs = stmt.executeQuery(cmd);
			// for download just notify callback
			if (readOnlyTable || subType == ISyncSubscription.SUB_UPLOAD) {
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
			return true; // lets try next table
		} finally {
			if (tmpDout != null)
				tmpDout.close();
			closeStatement(stmt);
		}
		return true;
	}

	// hands the rows to the listener as a ConflictReader
	private void notifyCallbackOfConflicts(ISyncSubscription sub,
		String schema, String tableName, ResultSet rs, int rowOp, boolean readOnlyTable) {
		// rowOp uses the verb codes: 4 delete, 2 update, anything else insert. The open result set
		// goes to the reader and is not closed here.
		int op = ISync.OP_INSERT;
		if (rowOp == 4)
			op = ISync.OP_DELETE;
		else if (rowOp == 2)
			op = ISync.OP_UPDATE;
		String what ="Upload Conflicts";
		if (readOnlyTable)
			what = "ReadOnly Table";
		ConflictReader cr = new ConflictReaderImpl(service, schema, tableName, rs, op, what);
		notifyListener(ISync.EVT_CFT_REJECT, sub.getName(), ISync.EVTTYPE_CONFLICT, cr);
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
				// History rows hold the key columns followed by chgtype and mark, so columns 1 to
				// numCols - 2 are the key; ID, CODE, CHGTYPE, MARK gives columns 1 and 2.
				for (int i = 1; i < numCols - 1; i++) { // key columns only
					String key = rs.getString(i);
					// a binary key goes as its bytes, as writeRowsToTemp sends binary columns
					int type = rsmd.getColumnType(i);
					byte[] b = type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY
							? rs.getBytes(i) : key.getBytes();
					int len = b.length;
					if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 7)
						traceln(func, "\tadd col " + key + " len " + len);
					// Each value goes out as a writeWbInt32 length followed by the bytes.
					writeWbInt32(len, tmpDout);
					tmpDout.write(b, 0, len); // end of col
				} // end for all keys
			} // end for all records
		} finally {
			// The result set is closed here, so the caller must not read it again.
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
		
		// The first next() only tests for rows; the result set is replaced by a join below, so no
		// row is lost.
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

			// only the table name is quoted, so a schema stays a name of its own
			tableName = "\"" + tableName + "\"";
			if (schema != null)
				tableName = schema + "." + tableName;
			// base table and master change table
			cmd = "select t.* from " + tableName+" t, "+masterTableName + " m where chgtype = ";
			// Example for updates: select t.* from S."ORDERS" t, S.MHORDERS m where chgtype = 'U'
			// and m.mark = 1 and t.ID= m.ID.
			if (verb == 2)
				cmd += "'U'";
			else
				cmd += "'I'";
			// only the change rows marked for this sync; rows changed since wait for the next one
			cmd += " and m.mark = 1 and ";
			// Key column names come from the history query's metadata; a logged key whose row was
			// since deleted from the table finds no match and is not sent here.
			for (int i = 1; i < numCols - 1; i++) { // key columns only
				pkColNames = rsmd.getColumnName(i);
				if (i > 1)
					cmd += " and ";
				cmd += "t."+pkColNames + "= m."+pkColNames;
			} // end for all keys
			if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 10)
				traceln(func, " Cmd " + cmd);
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
				// Every column of the joined row is written in table order.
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
							// A null column is written as the single LENGTH_NULL byte with no
							// data, the form the row readers test for.
							tmpDout.writeByte(LENGTH_NULL);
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
							tmpDout.writeByte(LENGTH_NULL);
							if (DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 7) //Debug
								traceln(func, "\tadd NULL col");
						} else {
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
			// All copying runs in one transaction; a failure to switch autocommit off is only
			// traced.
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
			// Disabled sets are left untouched.
			if (!ss1.isEnabled()) {
				if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) //Debug
					traceln(func, "Not enabled");
			} else {
				// The set's mode before the reset decides how its tables are copied; the set and
				// each subscription are then put into mode 1, in the database and in memory.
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
							// Only normal and upload subscriptions have tables to copy.
							if (subType == ISyncSubscription.SUB_NORMAL
								|| subType == ISyncSubscription.SUB_UPLOAD) {
								try {
									cnt += copyTableToBaseTables(mode, sub, subType);
								} catch (Exception e) {
									traceln(func, "copyTableToBaseTables failed ");
									// The first failing subscription ends the loop with an
									// ISyncException; nothing is committed or rolled back here.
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
			// Commits the copies and turns autocommit back on.
			commitWork(conn, true);
		} catch (SQLException sqle) {
			traceln(func, "Cannot commit/autocommit true");
			printSQLExceptions(sqle);
			throw new ISyncException(sqle.toString());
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
		if (tabs == null)
			return 0; // benign

		String tableName = null;
		Statement stmt = null;
		int numRowsProcessed = 0;
		try {
			stmt = conn.createStatement();
			for (int t = 0; t < tabs.size(); t++) {
				CSTableMetaData csrs = (CSTableMetaData) tabs.elementAt(t);
				// A missing table entry is traced and skipped.
				if (csrs == null) {
					traceln(func, "BUG XXX: csrs in copyTableToBaseTables null: all " + tabs);
					continue;
				}
				tableName = csrs.getTableName();

				// Mode 2 replaces tables: upload tables are dropped, recreated and given new
				// triggers, other tables take the IN copy table's rows. Any other mode merges the
				// copy tables through copyTableData and skips upload subscriptions.
				if (mode == 2)
				{
					if(subType == ISyncSubscription.SUB_UPLOAD)	{
						try {
							createUploadTable(csrs, sub);
							createTriggers(csrs, tableName, TRIG_ALL);
						} catch (SQLException sqle) {
							traceln(func, "Create UPLOAD triggers failed " + sqle.toString());
						}
					}
					else {
						numRowsProcessed += insTableToBaseTable(stmt, csrs, tableName, sub);
					}
				}
				else if (subType != ISyncSubscription.SUB_UPLOAD) {
					csrs.getSchemaName();
					try {
						numRowsProcessed += copyTableData(stmt, csrs, tableName);
					} catch (SQLException sqle) {
						traceln(func, "Copy tables to Base tables failed");
						printSQLExceptions(sqle);
						throw sqle;
					}
				}
			} // end for all tables
			return numRowsProcessed;
		} catch (SQLException sqle) {
			traceln(func, "copyTableToBaseTables failed ABORT???");
			printSQLExceptions(sqle);
			traceException(func, sqle);
			// Every SQLException becomes an ISyncException naming the table reached last.
			throw new ISyncException(
				"Could not copy changes to table " + tableName);
		} finally {
			closeStatement(stmt);
		}

	}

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

		// The schema is created once per table object; execute drops errors.
		if (schema != null && !csrs.isSchemaCreated())
		{
			execute(stmt,"create schema " + schema,true);
			csrs.setSchemaCreated();
		}


		boolean inTableExists = false;
		// First check if there is anything to do at all
		ResultSet rs = null;  // Prepare for result sets ...
		// The count query is only an existence test for the IN table; its result is not read.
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

			// The same test for the base table decides between replacing and creating.
			String cmd = "select count(*) from " + baseSchemaTableName;
			if ( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 2 )
				traceln(func, "Select:  " + cmd);
			rs = stmt.executeQuery(cmd);
			// Base table present but no IN table: nothing was received, so 0 is returned.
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
				// A missing base table is created; with no IN table either, triggers go on the
				// empty table and 0 is returned. Otherwise the copy below goes on with tableExists
				// false.
				createTable(csrs);
				if (!inTableExists)
					// No rows to insert and base table didn't exist
				{
				 createTriggers(csrs,tableName,TRIG_ALL);  // Create fresh triggers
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
			// Delete and insert triggers are switched off so that emptying and refilling the table
			// is not logged as local changes.
			setTriggers(schema,tableName,DISABLE_TRIG,csrs,TRIG_DELETE|TRIG_INSERT);  // Turn off logging on base table ...
		}
		try {
			if (tableExists)
			{
				// Every row is removed, so the table ends up holding exactly the received rows.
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
			// Example: an IN table of 3 rows leaves the base table with those 3 rows and returns
			// 3; the IN table is then dropped and marked not created.
			cnt = stmt.executeUpdate("insert into " + baseSchemaTableName +
						" select * from " + insSchemaTableName);

			if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
				traceln(func, "Inserted " + cnt + " rows from " + insSchemaTableName + " to " + tableName);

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
			// An existing table gets its triggers enabled again; a table created here gets new
			// triggers, which also empties its history table.
			if (tableExists)
			{
				setTriggers(schema,tableName,ENABLE_TRIG,csrs,TRIG_DELETE|TRIG_INSERT);
			}
			else
				createTriggers(csrs,tableName,TRIG_ALL);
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
	// Each copy table is counted; a missing one counts 0.
	int numDeleted=checkModified(stmt,schema,deleteTableName);
	
	String insTableName = csrs.getInsTableName();
	int numInserted=checkModified(stmt,schema,insTableName);
	
	String upTableName = csrs.getUpTableName();
	int numUpdated=checkModified(stmt,schema,upTableName);
	
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	traceln(func, "numDeleted " + numDeleted + " numInserted " + numInserted + " numUpdated " + numUpdated);
	
	// With nothing in any copy table the triggers are not touched.
	if (numDeleted <=0 && numInserted <=0 && numUpdated<=0)
	{
	 return 0;  // Nothing to do
	}

	// Turn off the triggers on this table for the change kinds being copied.

	int trigFlags=0;
	// Only the kinds with copied changes are named, such as deletes and updates giving 1 | 4 = 5;
	// setTriggers issues one statement for the table whatever the flags.
	if (numDeleted>0) trigFlags |= TRIG_DELETE;
	if (numInserted>0) trigFlags |= TRIG_INSERT;
	if (numUpdated>0) trigFlags |= TRIG_UPDATE;
	setTriggers(schema,tableName,DISABLE_TRIG,csrs,trigFlags);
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

	  String schemaTableName="\"" + tableName + "\"";
	  if (schema!=null) schemaTableName=schema + "." + schemaTableName;
	  String pstmtString = "delete from " + schemaTableName + " where ";
	  boolean wroteOne=false;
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
	  // Delete-table rows supply key values by position, bound as strings.
	  rs = stmt.executeQuery("select * from " + delSchemaTableName);
	  while (rs.next() ) 
	  {
	numRowsProcessed++;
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
	pstmt.close();

	// The delete table is dropped once all its rows are applied.
	dropTable(stmt, schema, deleteTableName);
	csrs.setCopyDelTableCreated(false);
		}catch (SQLException sqlex) {
		  traceln(func, "Could not process deletes");
		  printSQLExceptions(sqlex);
		  // A failure returns at once without applying inserts or updates; the outer finally still
		  // enables the triggers.
		  return numRowsProcessed;
		}
	} // If numDeletes > 0
	if (rs!=null) rs.close(); rs=null;
	
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	traceln(func, "numInserted " + numInserted);
	
	if (numInserted > 0)
	{
	  // Process inserts
	  try {
	String schemaTableName = "\"" + tableName + "\"";
	if (schema!=null) schemaTableName = schema + "." + schemaTableName;
	String insSchemaTableName = insTableName;  // Add the schema if there is one
	if (schema!=null) insSchemaTableName = schema + "." + insTableName;
	// Inserts are copied in one statement and the IN table dropped afterwards.
	int cnt = stmt.executeUpdate("insert into " + schemaTableName + " select * from " + insSchemaTableName);
	
	if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10 )
	  traceln(func, "Inserted " + cnt + " rows");
	dropTable(stmt, schema, insTableName);
	csrs.setCopyInsTableCreated(false);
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
	  // Parameters of the previous row are cleared before binding this one.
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
		// Binary values are bound as bytes; their string form only goes into colValues, which
		// tryUpdateTable binds for key parameters.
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

	  // The update is tried first and the insert only when it changed no row.
	  int cnt=tryUpdateTable(updatePStmt,tableName,numCols,colValues,pkColNames);
	  if (cnt<=0) cnt=tryInsert(insertPStmt,tableName,numCols,colValues);
	  
	  numRowsProcessed += cnt;
	} // while next
	updatePStmt.close();
	insertPStmt.close();
	// The UP table is dropped after all rows are applied.
	dropTable(stmt, schema, upTableName);
	csrs.setCopyUpTableCreated(false);
	  } catch (SQLException sqlex) {
	// A failure ends update processing and leaves the UP table in place.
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
	setTriggers(schema,tableName,ENABLE_TRIG,csrs,trigFlags);
	}
	return numRowsProcessed;
	}
	 

	 

	private int tryUpdateTable(PreparedStatement pstmt, String tableName, int numCols, String[] colValues,
							   String pkColNames[])
		throws SQLException {

        String func = "tryUpdateTable";
        int cnt = 0;

		if ( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
			traceln(func, tableName+" numCols "+numCols);
		}
		try {

			// Example: columns ID, NAME with key ID; parameters 1 and 2 were set by the caller and
			// ID's value goes to parameter 3.
			int pks = 1;
			// primary key values are bound after the column values
			for ( int colNum= 0; colNum < numCols; colNum++) {
				if ( pkColNames[colNum] != null) {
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
		// A failed update counts as 0 rows, so copyTableData goes on to the insert.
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
		// Errors are not caught here; they end the update pass in copyTableData.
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
			// Example: schema S and table DLORDERS give select count(*) from S.DLORDERS; a missing
			// table gives 0.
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

		// Returns a new connection; callers decide whether it becomes conn, pconn or a cache
		// entry.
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
			if ( deviceName.equals(PE_CLIENT) || jdbcUrl.startsWith("jdbc:db2:") )
			{
				db2=true;
			}

			/* if USERID has been supplied, then use it */
			if ( dbUserName != null) {
                // A DataSource, when set, is used instead of the URL; a non-null dbUserName
                // selects the user and password form, otherwise connectionProperties go with the
                // URL.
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
			// Every exception in the chain is traced and the first one rethrown.
			SQLException sqle = e, save=sqle;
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
		openDbTime += elapsed;
		perSubDatabaseTime += elapsed;
		return ( conn);
	}

	protected int readSessionNumber() {
		String func = "readSessionNumber";
		// 1 is the answer whenever no session data can be read.
		int sessionNumber = 1;

        try {
            // Without a usable JDBC driver the file is not read at all.
            loadDriver();
        } catch ( ISyncException ie) {
            return sessionNumber;
        }

		FileInputStream fin=null;
		try {
			// Layout: an int session number, then deviceId and nonce as UTF strings, empty meaning
			// null, as persistSessionNumber writes them. A short file keeps whatever was read
			// before the failure: a file with only the int sets the number and leaves deviceId and
			// nonce unchanged.
			fin = new FileInputStream(sessInfoFile);
			DataInputStream din = new DataInputStream(fin);
			sessionNumber=din.readInt();
			deviceId=din.readUTF();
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
			// Written to sessInfoFile.tmp and renamed over the real file; null ids are stored as
			// empty strings, which readSessionNumber turns back into null.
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
				// The session data did not reach its file: an error, as a failed write is.
				System.out.println(" RENAME FILE FAILED ");
				throw new ISyncException("rename " + sessInfoFile + ".tmp failed");
			}
		} catch (IOException ioe) {
			traceln(func, "Failed to persist session number");
			throw new ISyncException(ioe.toString());
		}

	}


	protected final boolean isResumeable() {
		String func = "isResumeable";
		// Reports whether a sync state file could be read; its values fill lastSubscription,
		// lastPhase and the other last fields.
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

		// Layout: the subscription name as UTF, empty for null, then phase, mode, message number
		// and session number as ints, read back in this order by readPersistentSyncInfo.
		FileOutputStream fout = new FileOutputStream(syncStateFile+".tmp");
		DataOutputStream dout = new DataOutputStream(fout);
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
			throw new ISyncException("rename " + syncStateFile + ".tmp failed");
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
			return(true);
		} catch (FileNotFoundException fnf) {
			// No state file means no sync to resume.
			return(false);
		} catch (java.io.IOException ioe) {
			// Other read errors are printed and false returned; fields read before the error keep
			// their new values.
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

		// The delete result is ignored, so a missing file is no error.
		File psi = new File(syncStateFile);
		if ( !psi.delete()) {}
	}

	protected final void postError(String error) throws IOException {
		String func = "postError";

		if ( DB2jDebug.DB2j_DEBUG) {
			traceln(func, error);
		}
		// The listener is told through writeError with HTTP code 0.
		writeError(0, error);
	}



	/* In subset sync mode 1 the config db is updated before it is written.
	*/
	protected final void sendConfigDB(Vector subSets, int subSetSyncMode) throws IOException {

		String func = "sendConfigDB";

		if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 2) {
			traceln(func, "SS mode "+subSetSyncMode);
		}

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
		// Each check overwrites err, so the last matching code wins and an unlisted code reports
		// EVT_ERR_SERVER_EXCEPTION. Two protocol codes both map to EVT_ERR_SUBS_NOT_AVAIL.
		int err = ISync.EVT_ERR_SERVER_EXCEPTION;

		if ( httpres == HTTP_SERVICE_MDSS_ERROR) {
			err = ISync.EVT_ERR_SYNC_GROUP;
		}

		if ( httpres == HTTP_ERROR_USER_ALREADY_REG ||
			 httpres == HTTP_ERROR_UNKNOWN_USER) {
			err = ISync.EVT_ERR_REGISTER_DEVICE;
		}

		if ( httpres == HTTP_UNAUTHORIZED) {
			err = ISync.EVT_ERR_UNAUTHORIZED;
		}

		if ( httpres == HTTP_PROTO_PARSE_ERROR){
			err = ISync.EVT_ERR_MSG_FORMAT;
		}

		if ( httpres == HTTP_PROTO_SERVER_BLOCKED) {
			err = ISync.EVT_ERR_SERVER_NOT_FOUND;
		}
		if ( httpres == HTTP_PROTO_SUB_BLOCKED) {
			err = ISync.EVT_ERR_SUBS_NOT_AVAIL;
		}
		if ( httpres == HTTP_PROTO_INVALID_SUBSID){
			err = ISync.EVT_ERR_SUBS_NOT_AVAIL;
		}

		if ( httpres == HTTP_CLIENT_TIMEOUT){
			err = ISync.EVT_ERR_RECV_TIMEOUT;
		}

		if ( httpres == HTTP_SUBSCRIPTION_ALTERED){
			err = ISync.EVT_ERR_SUBSCRIPTION_ALTERED;
		}

		// The message gets the HTTP code appended, and the listener receives it as an error event
		// without an exception.
		notifyListener(err, msg+": http result "+httpres, ISync.EVTTYPE_ERROR, (Exception)null);


	}


	public void traceln(String method, String msg) {
		// With a log, the line tagged with the class prefix and method goes to log.log; without
		// one it is printed to stdout.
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
  } // class DB2jSyncDriver
