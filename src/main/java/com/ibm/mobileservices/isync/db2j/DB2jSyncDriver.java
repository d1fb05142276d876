package com.ibm.mobileservices.isync.db2j;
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
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sql.DataSource;

class DB2jSyncDriver extends JavaCommonISync implements ISyncDriver {
    protected long totalTriggerTime = 0;
    protected long configTime       = 0;

    private long totalMetaTime = 0;
    private long openDbTime = 0;
    private long totalDataTime = 0;
    private long totalOpenTableTime = 0;
    private long totalCommitTime = 0;
    
    private boolean db2 = false;
    private String dbUserName = "db2admin";
    private String dbPassword = "db2admin";

    private String uri;
    private String jdbcDriver = "com.ibm.db2j.jdbc.DB2jDriver";
    private String jdbcUrl = "jdbc:db2j:syncDB;create=true";
    private String origJdbcUrl = jdbcUrl;
    
    private static final String MASTER_HISTORY_PREFIX = "MH";
    protected static final String INS_PREFIX          = "IN";
    protected static final String UP_PREFIX           = "UP";
    protected static final String DELETE_PREFIX       = "DL";

    /* Trigger types */
    protected static final int TRIG_DELETE = 0x01;
    protected static final int TRIG_INSERT = 0x02;
    protected static final int TRIG_UPDATE = 0x04;
    protected static final int TRIG_ALL	   = 0x07;

    protected static final int DISABLE_TRIG = 0x01;
    protected static final int ENABLE_TRIG  = 0x02;


    protected static final String FILE_CONFIG = "config";
    protected static final String FILE_SYNCSTATE = "syncstate";
    protected static final String FILE_SESSINFO = "sessinfo";

    protected String configFile = FILE_CONFIG;
    protected String syncStateFile = FILE_SYNCSTATE;
    protected String sessInfoFile = FILE_SESSINFO;


    private HttpURLConnection httpConn;

    private DataSource ds;

    protected Connection conn;
    private Connection pconn;
    private Properties connCache = new Properties();

    protected Properties connectionProperties;


    protected String targetDir;      // local target directory used to read Subscriptions

    protected String subsTargetUrl;
    
    private byte[] rowData;
    private int numRows;
    private ISyncEvent syncEvent;

    private String host;
    private String port;
    private String user;
    private String password;

    private SyncService service;
    private ConfigStore config;
    private boolean dsySchemaCreated;

    static final String CONFIG_NAME = "CONFIG";

    private ISyncSubscriptionSet[] ssArray;

    
    /*
     * open specified config file
     */
    public void openConfigStore(String targetDir) throws ISyncException {

        String func = "openConfigStore";
        long   configStart = System.currentTimeMillis();
        
        this.targetDir = targetDir;
        configFile     = FILE_CONFIG;

        if(targetDir != null) {
            File dir = new File(targetDir);
            // The directory is created when it does not exist. Files that already exist must be
            // both readable and writable. A missing file is accepted, because it can be created
            // later.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new ISyncException("mkdir " + targetDir +
                                         " failed");
            }

            configFile = targetDir + "/" + configFile;
            dir = new File(configFile);

            if (dir.exists() && (!dir.canRead() || !dir.canWrite())) {
                throw new ISyncException("config " + configFile +
                                         " can't read or write");
            }
            
            // These names are joined onto the current field values. A second call with a directory
            // would therefore stack prefixes, which configFile avoids by being reset first.
            syncStateFile = targetDir + "/" + syncStateFile;
            dir = new File(syncStateFile);

            if (dir.exists() && (!dir.canRead() || !dir.canWrite())) {
                throw new ISyncException("sync state " + syncStateFile +
                                         " can't read or write");
            }

            sessInfoFile = targetDir + "/" + sessInfoFile;
            dir = new File(sessInfoFile);

            if (dir.exists() && (!dir.canRead() || !dir.canWrite())) {
                throw new ISyncException("Session Info " + sessInfoFile +
                                         " can't read or write");
            }
        }

        if (trace) {
            traceln("DSYC000I: openConfigStore targetDir " + targetDir);
        }

        // This is decided before addPathToJdbcUrl below, because a DB2 url must not have the
        // directory put into it.
        if (deviceName.equals("12") || (jdbcUrl != null && jdbcUrl.startsWith("jdbc:db2:"))) {
            db2 = true;
        }

        // Only a non-DB2 jdbc url gets the target directory added
        if(!db2 && targetDir != null) 
        	addPathToJdbcUrl(null, targetDir);

        // The session number is read before the configuration. Any failure in readConfigDB throws
        // away all subscription sets and writes a fresh configuration in their place.
        sessNoSE = readSessionNumber();
        if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 )
        	traceln(func, " set sessNoSE to " + sessNoSE);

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

    	// Times add up over every call. endSync adds them into totalSyncTime.
    	configTime += (end - configStart);

    } // openConfigStore

    protected String getTargetDir() {
    	return targetDir;
    }

    private void createSchema(Statement stmt)
    {
    	// The schema is only created once, on the primary connection. Creating it on another
    	// connection is still attempted, and the SQLException raised when it already exists is
    	// ignored.
    	if (conn == pconn && dsySchemaCreated) return;

        // Catch SQLExceptions and ignore them. Exceptions in creating the schema are
        // to be expected, since there is only one schema per database.

        boolean createdStmt = false;

        try {
			try {
				// A statement made here is closed here. A statement passed in by the caller is
				// left open for the caller.
				if (stmt == null) {
					createdStmt = true;
					if( conn == null ) {
						conn = openJDBCDatabase();
						pconn = conn;
					}
					stmt = conn.createStatement();
				}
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

        // Element 0 is always the CONFIG entry put there by purge, so it is left out. A vector of
        // size 1 or less gives an empty array.
        if( allSubSets == null || vecSize <= 1 )
        	return new ISyncSubscriptionSet[0];

        // The array is reused between calls and only grows. When it is larger than vecSize - 1,
        // the slots past the count keep stale entries from an earlier call.
        if( ssArray == null || ssArray.length < (vecSize - 1) )
        	ssArray = new ISyncSubscriptionSet[vecSize - 1];

        for (int ss = 1; ss < vecSize; ss++) {
        	ssArray[ss-1] = (ISyncSubscriptionSet)allSubSets.elementAt(ss);
            if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2 )
            	traceln(func, "\tssArray[" + (ss-1) +"] = " + ssArray[ss - 1]);
        }

        return ssArray;
    }

  	/*
  	 * remove all subscriptionsets and related tables
  	 */
  	final void purge() {

  		if (trace) {
            traceln( "purge", "()");
        }

  		// The vector is reset to hold only the CONFIG set at index 0. getSubscriptionSets depends
  		// on that slot being first.
  		allSubSets.removeAllElements();
  		ISyncSubscriptionSet subSet = new ISSSet(DB2jSyncDriver.CONFIG_NAME, null, 1, 2);
  		ISyncSubscription subscription =
            new ISyncSubscriptionImpl(
                null, "configentry");
  		((ISSSet)subSet).addSubscription(subscription);
  		allSubSets.addElement(subSet);
  		if ( DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 )
  			dumpSubSets(allSubSets, "purge");
        // Stored sync information is cleared before the configuration is rewritten, so the two do
        // not disagree.
        clearPersistentSyncInfo();

  		/*
  		 * Force the configuration to be rewritten.
  		 */
		writeConfigDB();

    }
  	

    private byte status = 1;
    private PreparedStatement upSubModeStmt;
  	
	public byte getStatus() {
		return status;
	}

    /*
     * constructor
     */
    DB2jSyncDriver(ISyncService m,
                   ISyncConfigStore config,
                   String deviceName,
                   String protoVersion,                                   
                   String transferMax,
                   boolean db2jDriver) {

    	super(null, ((SyncService)m).getTrace());

        // This is set before doConstructor, because addPathToJdbcUrl reads db2 to decide whether
        // to rewrite the url.
        db2 = db2jDriver;
        doConstructor( m, config, deviceName, protoVersion, transferMax);

    }

    DB2jSyncDriver(ISyncService m,
                ISyncConfigStore config,
                String deviceName,
                String protoVersion,
                String transferMax) {
    	super(null, ((SyncService)m).getTrace());
        doConstructor( m, config, deviceName, protoVersion, transferMax);
    }

    private void doConstructor(ISyncService m,
                ISyncConfigStore config,
                String deviceName,
                String protoVersion,
                String transferMax) {

        this.service = (SyncService)m;
        this.config = (ConfigStore)config;
        setDeviceName(deviceName);						// used in super classe
        setClientVersion(protoVersion);

        /*
         * Get important things from service
         */
        uri             = service.getUri();
        user            = service.getUser();
        password        = service.getPassword();
        dbUserName     = service.getDbUserName();
        dbPassword     = service.getDbPassword();
        targetDir       = this.config.getTargetDir();

        setJdbcDriver(service.getJdbcDriver());
        // This also stores origJdbcUrl, which addPathToJdbcUrl uses as its base for every later
        // rewrite.
        setJdbcUrl(service.getJdbcUrl());
    	//
    	// Add the targetDir to "jdbcUrl"
    	//
        addPathToJdbcUrl(null, targetDir);
        String codepage = service.getCharEncoding();
        // call the setService() of JavaCommonISync
        super.setService(uri, user, password, trace, transferMax, codepage);
    }


    /*
     * write config file to disk if anything changed
     */
    private void writeConfigIfNeeded() {
       	boolean write = false;
    	// The configuration is written once if any set is marked modified. When nothing has
    	// changed, nothing is written.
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
            if (upSubModeStmt != null) {
                upSubModeStmt.close();
                upSubModeStmt = null;
            }
        } catch (SQLException sqle) {
        }

        // Every cached connection is closed, then the primary connection. Each close on a db2j url
        // also sends a shutdown request for the database.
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
        // closeConn sets only its own parameter to null, so the fields pconn and conn still refer
        // to the closed connection.
        closeConn(pconn);

        // openDbTime and totalOpenTableTime are not part of this sum. They are only traced.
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
        	// The shutdown url is only built for the db2j form. A DB2 connection is simply closed.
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
			// Only the part before the first ';' is kept, so attributes such as create=true are
			// dropped before ";shutdown=true" is added. For "jdbc:db2j:data/syncDB;create=true"
			// the result is "jdbc:db2j:data/syncDB;shutdown=true". Any SQLException from this call
			// is ignored.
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

		if( targetDir == null )
			return;
    	// The url is always rebuilt from origJdbcUrl, not from the current jdbcUrl. This stops a
    	// change of targetDir from stacking one directory prefix on top of another.
    	if( origJdbcUrl == null && useUrl == null ) {
    		if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 2  && log != null)
                traceln(func, "no jdbcUrl");
    		return;
    	}

    	if( useUrl == null )
    		useUrl = origJdbcUrl;

        // DB2 urls are used as given. Only the db2j form gets a directory put in front of the
        // database name.
        if (db2) {
            jdbcUrl = useUrl;
            return;
        }
		

    	// Splitting on ':' and ';' with the delimiters returned as tokens makes
    	// "jdbc:db2j:syncDB;create=true" yield jdbc, :, db2j, :, syncDB, ;, create=true. So token
    	// 5 is the database name, and only tokens from there on are checked for the target
    	// directory.
    	StringTokenizer tok = new StringTokenizer(useUrl, ":;", true);
    	String val = null;
    	boolean hasTargetDir = false;
    	// The trimmed value is used both for the check and for the prefix, so stray spaces from
    	// configuration do not end up inside the url.
    	targetDir = targetDir.trim();   // in case there are spaces
    	String baseTargetDir = stripDotSlash(targetDir);
    	int tokNum = 1;
    	while( tok.hasMoreElements() ) {
    		val = tok.nextToken();
    		if( tokNum > 4 ) {
    			// see if we already have the targetDir in the jdbc url
    			val = stripDotSlash(val);
    			// Both the raw and the "./"-stripped directory are compared so that "./data" and
    			// "data" count as the same path. This stops a second copy of the prefix on
    			// repeated calls.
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
    		// The directory goes in front of token 5, the database name. With targetDir "data",
    		// "jdbc:db2j:syncDB;create=true" becomes "jdbc:db2j:data/syncDB;create=true". Every
    		// later token is copied unchanged.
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
    	// Values shorter than two characters cannot start with "./" or ".\", and are returned as
    	// they are.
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
            // The driver class has to be loaded before DriverManager can resolve the url. A
            // failure is turned into an ISyncException.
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
        return new ISSSet(filename, subName, 1, syncMode);
    } // getNewSSS

    /*
     * get Vector containing the subscriptions, may be empty
     */
    protected final Vector SSS_getSubscriptions(ISyncSubscriptionSet sss) {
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
    	// A subscription with no name is skipped before any database connection is opened.
    	if (subName == null) {
    		return;
    	}

    	if( conn == null ) {
    		conn = openJDBCDatabase();
    		pconn = conn;
    	}

    	int ssMode = sub.getSyncMode();
    	if( phase == 1 ) {
    		Vector tables = sub.getTableMetaDataVector();
    		CSTableMetaData csrs = null;
    		for( int t = 0; (tables != null && t < tables.size() ); t++ ) {
    			csrs = (CSTableMetaData) tables.elementAt(t);
    			if( DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5 )
    				traceln(func, "Check for diff Config table " + csrs.getTableName());
    			csrs.clearRowCount();
    			// In sync mode 2, the first pass sets flag 1 and every later pass sets flag 2.
    			if (ssMode == 2) {
    				int flags = csrs.getFlags();
    				// set flag 1 if it is not set yet, otherwise set flag 2
    				if( (flags & 1) == 0 )
    					csrs.setFlag(1);
    				else
    					csrs.setFlag(2);
    			}

                if (gotDifferentialConfig && csrs.operation != null) {
                    // differential config: create the entities for this table
                	createDiffConfigEntities(csrs);
                } // gotDifferentialConfig
    		} // every table in vector
    	}
    	if( DB2jDebug.JDBC_DEBUG && DB2jDebug.JDBC_LEVEL > 5 )
    		traceln(func, "set autocommit off");
    	// Autocommit is turned off for every phase, so changes made after this point wait for an
    	// explicit commit.
    	conn.setAutoCommit(false);
    } // beginSubscriptionSetSync

  } // class DB2jSyncDriver
