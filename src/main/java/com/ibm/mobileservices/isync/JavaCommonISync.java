/*
 * Drives a phased exchange of WBXML messages with a sync servlet over HTTP, and leaves storage,
 * connections, persistence and listener delivery to abstract hooks that a subclass provides.
 * sync() and syncConfig() pass subscription sets to syncSubSets and then to syncSubscriptions. For
 * each subscription that method may first probe readiness (phase 5) and register the device (phase
 * 7), then runs phases 1 to 3. Each phase is one or more POSTs built by makePostRequest and
 * checked by checkResponseCode through syncRequest. Phase-2 replies are parsed either as
 * configuration, by readConfig and processProperties into sets, subscriptions, tables and indexes,
 * or as data, by readSubscriptions into the row and file hooks. Session number, message number,
 * nonce, cookie, device id and the open connection are fields shared by these methods, so each
 * request depends on what the previous reply stored.
 */
package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.db2j.CSIndex;
import com.ibm.mobileservices.isync.db2j.CSTableMetaData;
import com.ibm.mobileservices.isync.db2j.FileSubscription;
import com.ibm.mobileservices.isync.db2j.ISyncSubscriptionImpl;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.debug.MDSPSymDebug;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.event.ISyncListener;
import com.ibm.mobileservices.isync.filterISync.FISyncSubscription;
import com.ibm.mobileservices.isync.filterISync.FilterSSSet;
import com.ibm.mobileservices.isync.filterISync.FilterTableMetaData;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;
import com.ibm.mobileservices.util.WBXMLProtoDump;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**  This is the ISync synchronization engine.  It exchanges WBXML sync
 *   messages with a sync servlet over HTTP.
 */
public abstract class JavaCommonISync
{
  /**
   * Percentage reported to listeners. syncSubscriptions sets it from the share of subscriptions
   * already begun, the CONFIG subscription sets fixed values after each phase, and sync(Vector)
   * sets 100 when the run ends either way.
   */
  protected int progress;
  protected boolean trace = false;
  /**
   * Sync-wide statistics, reset by beginSync and published by endPerformanceCallbacks.
   * totalSyncTime is filled only after a sync returns normally. timeoutCount and timeoutTime count
   * the waits on a server that answered 403 during the readiness probe.
   */
  protected long totalSyncTime;
  protected int totalMessages;
  protected int timeoutCount;
  protected long timeoutTime;
  protected long totalBytesReceived;
  protected long totalBytesSent;
  protected int totalTables;
  protected int totalFiles;
  /**
   * Per-subscription figures, zeroed when each subscription starts in syncSubscriptions and
   * written as performance properties when it ends. Sent bytes are added by makePostRequest and
   * received bytes by checkResponseCode from the content length.
   */
  protected int perSubscriptionSent;
  protected int perSubscriptionReceived;
  protected long perSubDatabaseTime;
  /**
   * Bracketed lists built per subscription with one entry per table. For example, two tables in a
   * mode-2 set give a sent list of "[0,0]", while a mode-1 set gives "[]".
   */
  protected String perSubSentRowCount;
  protected String perSubReceivedRowCount;

  /**
   * Switched by setPref with preference id 255 and read back by getPref as "Y" or "N". While it is
   * on, extra automation events are sent at each phase start, after each message is sent, and for
   * each table or file received.
   */
  private boolean automationEvents = false;
  /**
   * When true, syncSubSets skips the per-set state change and writeConfigDB. For clients other
   * than JAVA_CLIENT it then calls applyUpdatesToDatabase once for all sets, and resume() does the
   * same.
   */
  protected boolean atomicSync = false;
  /**
   * Outcome marker. It is 0 after a normal return, and the canceled or failed event code when
   * sync() or syncConfig() leaves early.
   */
  private int syncState = 0;

  /**
   * Return value meaning the server has more messages in the current phase. readConfig and
   * readSubscriptions produce it, and the phase loop in syncSubscriptions then raises msgNO and
   * posts again.
   */
  protected static final int MORE_DATA = 0x01;
  //--------------------------------------------------------------------
  // HTTP Error codes returned from server
  //--------------------------------------------------------------------
  private static final int HTTP_OK = 200;
  private static final int HTTP_NO_CONTENT = 204;
  protected static final int HTTP_UNAUTHORIZED = 401;
  private static final int HTTP_NOT_QUITE_READY = 403;
  private static final int HTTP_NOT_FOUND = 404;
  protected static final int HTTP_CLIENT_TIMEOUT = 408;

  /**
   * Codes 489 to 499 are server-specific results beside the standard HTTP ones. syncRequest and
   * syncSubscriptions turn each into a listener event, a writeError call, a skip to the next set,
   * a -1 return or an exception.
   */
  protected static final int HTTP_SUBSCRIPTION_ALTERED = 489;
  protected static final int HTTP_PROTO_PARSE_ERROR = 499;
  protected static final int HTTP_INVALID_VERSION  = 498;
  protected static final int HTTP_PROTO_INVALID_SUBSID = 497;
  protected static final int HTTP_PROTO_DUP_REQUEST_SE = 496;
  protected static final int HTTP_PROTO_SERVER_BLOCKED = 495;
  protected static final int HTTP_PROTO_ALL_SERVER_BLKED = 494;
  protected static final int HTTP_PROTO_SUB_BLOCKED = 493;
  protected static final int HTTP_SERVICE_MDSS_ERROR = 492;
  protected static final int HTTP_ERROR_USER_ALREADY_REG = 491;
  protected static final int HTTP_ERROR_UNKNOWN_USER = 490;
  protected static final int HTTP_ERROR_SERVER_ERROR = 500;
 
/**
 * Sentinel returned by syncSubscriptions for codes 493 and 497. syncSubSets then marks the set
 * FAILED, traces a skip, and leaves the set's sync state and the config database untouched.
 */
private static final int GOTO_NEXT_SUBSCRIPTIONSET = -858;
  //--------------------------------------------------------------------
  // Message Strings for Exceptions
  //--------------------------------------------------------------------
  private static final String ISCSTR_FatIncompVersion = "DSYC310E: Incompatible SyncClient version";
  /**
   * Message texts used in traces, writeError calls and exceptions. The subscription name is
   * appended to the texts that end in a space.
   */
  private static final String ISCSTR_ErrSubsNotFound = "DSYC311E: Subscription not found ";
  private static final String ISCSTR_FatInvalidSession = "DSYC313E: Invalid synchronization session ID";
  private static final String ISCSTR_FatServerNotAvail = "DSYC614E: Server not responding";
  private static final String ISCSTR_FatSyncGroup = "DSYC314E: User not assigned to any group with synchronization capability";
  private static final String ISCSTR_ErrSubsNotAvail = "DSYC312E: Subscription not available ";
  private static final String ISCSTR_FatRegisterDevice = "DSYC315E: Failed to register the device";
  private static final String ISCSTR_ErrSubsDefAltered = "DSYC316E: Definition of subscription altered ";

  /**
   * Result getWbInt32 gives for a lone 0x80 byte. A real length of 128 arrives as the two bytes
   * 0x81 0x00, so only the count of bytes read tells the two apart: 1 for the null marker and 2
   * for the length.
   */
  protected static final int LENGTH_NULL = 128;
  protected String configDbName = "Configdb";
  protected Vector diffConfigSubSets; // copy of subSets with differences for the CONFIG sync only

  /**
   * Cached by buildUrl from buildBaseUrl. checkResponseCode clears it when the server sends a new
   * device id, so the next URL is rebuilt with the DI parameter.
   */
  private String baseUrl;
  private String host;
  private String port;
  /**
   * Cookie value saved by checkResponseCode and sent back as the Cookie header by
   * encodeUserAuthValues on each later request.
   */
  private String sessionId;
  /**
   * Appended by buildBaseUrl only when userSpecifiedServlet finds no path after the host and port
   * in uri.
   */
  private String servletPath = "db2e/db2erdb";
  private String password;
  /*
   * The device identifier for this device.
   */
  protected String deviceId = null;

  /*
   * This indicates the device type (Palm, MIDP, DB2j,...).
   */
  protected String deviceName;

  /**
   * Device type codes, sent as the DN URL parameter and as the device name in each phase-1 header.
   * The full constructor always sets JAVA_CLIENT. Many branches compare deviceName with
   * JAVA_CLIENT to choose between writeError and listener events or exceptions.
   */
  public static final String PALM_CLIENT = "1";
  public static final String JAVA_CLIENT = "10";
  public static final String DB2J_CLIENT = "11";
  public static final String PE_CLIENT = "12";
  /**
   * Sent as the EN URL parameter. Nothing in this class changes it from 0.
   */
  private int encodingNumber = 0;

  //----------------------------------------------------------------------------
  // Following ivars are used when parsing config data from the server
  //----------------------------------------------------------------------------
  private ISyncSubscriptionSet cfgLastSubSet;
  /**
   * When a reply says more messages follow, readConfig keeps its property map and current
   * subscription set here. A configuration split across messages is then parsed as one stream, and
   * both fields are cleared after the last message.
   */
  private Hashtable cfgLastHashTable;

  //----------------------------------------------------------------------------
  // Following ivars are used when sending/receiving data to/from the Server
  //----------------------------------------------------------------------------
    private int timeOut;
  private int timesRetried; 
  //--------------------------------------------------------------------
  // Buffer for GUIDs and subscription names
  //--------------------------------------------------------------------
  private byte data[] = new byte[60];
  /**
   * Sum of the time from opening each POST to reading its response code. syncRequest adds to it
   * only when tracing or performance debug is on, and close() traces it.
   */
  protected long totalWaitTimeOnServer = 0;
 
  /**
   * Base64 form of the digest response for the current nonce. checkResponseCode clears it whenever
   * a new nonce arrives, so encodeUserAuthValues recomputes it once per nonce.
   */
  private String md5base64Key;
  private String base64UserName;
  private String base64UserNamePassword;
  protected boolean cancelSync;
  protected ISyncListener listener;
  /**
   * Set by checkResponseCode from the WWW-Authenticate header of a 401 reply when hostIsWEA is
   * true. It selects Basic credentials and the two-cookie session handling.
   */
  private boolean basicAuth;
  /**
   * Maximum transfer size, sent as text in each phase-1 header. setService replaces the default
   * when given a non-null value.
   */
  protected String transferMax = "250000";
  /**
   * Connection for the current request. makePostRequest opens a new one for each POST, and
   * closeConn closes it before the next request or after an error reply.
   */
  private Object httpConn;
  /**
   * Streams of httpConn. din is taken only after a 200 reply and is read only in phase 2.
   */
  private DataOutputStream dout;
  private DataInputStream din;
  private String subSetName;
  private Hashtable subscripParams;
  private String tableName;
  private String clientVersion;
  /**
   * Subscription sets handed to the full constructor. When present, sync() uses them in place of
   * allSubSets. When absent, the constructor rebuilds the CONFIG set and this field stays null.
   */
  private Vector filterServletSubSets;
  /**
   * Performance property maps passed to the listener. fileHashtable holds file-subscription
   * figures, tableHashtable holds table-subscription figures, and endHashtable holds the sync-wide
   * summary.
   */
  protected Hashtable fileHashtable = new Hashtable();
  protected Hashtable endHashtable = new Hashtable();

  /**
   * Automation event codes, sent only while automationEvents is on.
   */
  protected static final int EVT_AUTO_START_PHASE1 = 0x1F41;
  protected static final int EVT_AUTO_START_PHASE2 = 0x1F42;
  protected static final int EVT_AUTO_START_PHASE3 = 0x1F43;
  protected static final int EVT_AUTO_START_PHASE5 = 0x1F45;
  protected static final int EVT_AUTO_START_PHASE7 = 0x1F46;
  protected static final int EVT_AUTO_START_PHASE6 = 0x1F47;
  protected static final int EVT_AUTO_TABLE_SUMMARY = 0x1F4B;
  protected static final int EVT_AUTO_FILE_SUMMARY = 0x1F4C;
  protected static final int EVT_AUTO_SYNC_SUMMARY = 0x1F4D;
  protected static final int EVT_AUTO_MSG_SENT = 1018;
  
  /**
   * Resource bundle read by resumeTest for fault injection. Its keys subscription, phase and
   * prerequest choose where syncSubscriptions cancels or throws.
   */
  private static final String PROP_FILE = "testProp"; // name without .properties
  private PropertyResourceBundle testProps;
  private int dieOnPhase;
  private boolean dieBeforeRequest;


  /**
   * Resource bundle read by readServerPropFile. Its SyncServer key decides hostIsWEA.
   */
  private static final String SRV_PROP_FILE = "server"; // name without .properties
  private PropertyResourceBundle serverProps;

  /**
   * Resource bundle read by readDebugPropFile. Each key=value pair sets a debug flag level.
   */
  private static final String DEBUG_FILE = "debug"; // name without .properties
  
  /**
   * Replaces log. With no stream it writes to a file named trace-isyn, placed in getTargetDir()
   * when that is non-null (creating the directory if needed) and in the working directory
   * otherwise. With a stream it logs to that stream instead.
   */
  private void setStream(PrintStream stream){
		if(stream ==null){
			 String trcfile = "trace-isyn";
			 String targetDir = getTargetDir();
			 if (targetDir != null)
			 {
					File dir = new File(targetDir);
					if (!dir.exists()) {
						if (!dir.mkdirs())
							System.out.println("mkdirs " + targetDir + " failed");
					}

					trcfile = targetDir + "/" + trcfile;

			 }
			 log = new Log(trcfile, isResumeable());
		}else if(stream !=null){
			log = new Log(stream);
		}
  }
  /**
   * Constructor that only sets up tracing. "detailed" or "debug" (any case) loads debug levels
   * from the debug bundle and turns tracing on. "default" (exact case) turns tracing on alone. Any
   * other value, or null, leaves tracing off.
   */
  protected JavaCommonISync(PrintStream stream, String trc)
  { 
    if (trc != null)
    { 
        if (trc.equalsIgnoreCase("detailed") || trc.equalsIgnoreCase("debug"))
        {    
         readDebugPropFile();
         trace = true;
        }
        else if (trc.equals("default"))
            trace = true;
     
    }
  }

  /**
   * Loads the fault-injection settings from the testProp bundle. A missing bundle or key ends the
   * load silently and leaves the fields set so far. With prerequest true, syncSubscriptions calls
   * cancelSync before the matching phase's request; with false it throws a fake failure after that
   * phase.
   */
  private void resumeTest()
  {
    String func = "JCom(strm)";
    try
    {
      testProps = (PropertyResourceBundle) ResourceBundle.getBundle(PROP_FILE);
      traceln(func, "Loaded properties " + testProps);
      dieOnSubscription = testProps.getString("subscription");
      if (dieOnSubscription != null)
        dieOnSubscription = dieOnSubscription.trim();
      traceln(func, "DIE: subscription " + dieOnSubscription);

      String phase = testProps.getString("phase");
      if (phase != null)
      {
        phase = phase.trim();
        dieOnPhase = Integer.parseInt(phase);
        traceln(func, "DIE: phase " + dieOnPhase);
      }

      String preRequest = testProps.getString("prerequest").trim();
      dieBeforeRequest = Boolean.valueOf(preRequest).booleanValue();
      traceln(func, "DIE: pre " + dieBeforeRequest);
    }
    catch (MissingResourceException mre)
    {
      // if no test property file, ignore!
    }
  }

  /**
   * Sets hostIsWEA when the SyncServer value starts with WEA: a value "WEA5" gives true and
   * "plain" gives false. A missing bundle or key gives false. The flag later skips the readiness
   * probe and enables Basic authentication and cookie handling.
   */
  private void readServerPropFile()
  {
    String func = "readServerPropFile";
    try
    {
      serverProps = (PropertyResourceBundle) ResourceBundle.getBundle(SRV_PROP_FILE);
      String server = serverProps.getString("SyncServer");
      if (server != null)
        server = server.trim();
      if (server.startsWith("WEA"))
        hostIsWEA = true;
      else
        hostIsWEA = false;
    }
    catch (MissingResourceException mre)
    {
      // if no property file, assume not WEA
      hostIsWEA = false;
    }
  }

  /**
   * Each key in the debug bundle is set on both debug classes with its integer value, and a
   * non-numeric value prints a warning and sets level 0. Without the bundle, a fixed list of
   * categories is set to level 50 on both classes.
   */
  private void readDebugPropFile()
  {
    String func = "readDebugPropFile";
    try
    {
      PropertyResourceBundle debugProps = (PropertyResourceBundle) ResourceBundle.getBundle(DEBUG_FILE);

      if (log != null && ServletDebug.DEBUG && ServletDebug.LEVEL > 5)
        traceln(func, "Loaded properties " + debugProps);

      Enumeration keys = debugProps.getKeys();
      while (keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        String value = debugProps.getString(key);
        int iVal = 0;
        try
        {
          iVal = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
          System.out.println("Bad value in debug key=value of "+ key + "=" + value);
        };
        DB2jDebug.setFlag(key, iVal);
        ServletDebug.setFlag(key, iVal);
      }
    }    
    catch (MissingResourceException mre)
    {
      // missing property file, default to level 50
      DB2jDebug.setFlag("DEBUG", 50);
      ServletDebug.setFlag("DEBUG", 50);

      //These enable the protocol debug messages
      DB2jDebug.setFlag("PROTO", 50);
      ServletDebug.setFlag("PROTO", 50);

      //These enable the Jdbc debug messages
      DB2jDebug.setFlag("JDBC", 50);
      ServletDebug.setFlag("JDBC", 50);

      // These enable the configuration debug messages
      DB2jDebug.setFlag("CONFIG", 50);
      ServletDebug.setFlag("CONFIG", 50);

      // These enable the performance debug messages
      DB2jDebug.setFlag("PERF", 50);
      ServletDebug.setFlag("PERF", 50);

      // These enable the DB2j debug messages
      DB2jDebug.setFlag("DB2J", 50);
      ServletDebug.setFlag("DB2J", 50);

      // These enable the test debug messages
      DB2jDebug.setFlag("TEST", 50);
      ServletDebug.setFlag("TEST", 50);

      // These enable the Servlet debug messages
      DB2jDebug.setFlag("SERVLET", 50);
      ServletDebug.setFlag("SERVLET", 50);

      // These enable the resume  debug messages
      DB2jDebug.setFlag("RESUME", 50);
      ServletDebug.setFlag("RESUME", 50);

    }
  }

 /**
  * If we want to set the service to a different baseUrl (uri) after instantiation of the isync.
  * Also sync server auth vars get set here - user and password.
  * <p>Example values for the incoming args: 
  * <ul><li>baseUrl value for the uri is: "http://<host>:<port>/db2e/<dbName>"
  * <li>user is: "mds"
  * <li>pw is either the Basic or Digest password associated with mds (we don't know here)
  * <li>trc is true (for traces) or false for no traces
  * </ul>
  */
  protected void setService(String uri, String user, String pw, boolean trc, String xferMax, String cp)
  {
    if (uri != null)
    { // make sure the uri ends with "/"
       int len = uri.length();
       if (len > 1 && uri.charAt(len-1) != '/')
       {
         uri = uri + "/";
       }
    }
    this.uri = uri;
    this.user = user;
    this.password = pw;
    this.trace = trc;
    if ( xferMax != null )
    	transferMax = xferMax;
    // The code page string is parsed as an integer, so a non-numeric value throws
    // NumberFormatException. 1013 selects the UnicodeBigUnmarked charset for strings and any other
    // number selects Cp1252. The text form is kept in codepage for the MibEnum header and the
    // MibEnum trace.
    if ( cp != null && cp.trim().length() > 0 )
    {
    	cp = cp.trim();
    	this.intCodePage = Integer.parseInt(cp);
       	if ( intCodePage == 1013 )
    	  cp_CodePage = "UnicodeBigUnmarked";
    	else
    	  cp_CodePage = "Cp1252";
        this.codepage = cp; 
    }
    // Called on every setService, so each call replaces log with a new file-based Log, after
    // closing the one set earlier.
    if (log != null)
      log.close();
    setStream(null);
    if (ServletDebug.DEBUG && ServletDebug.LEVEL > 1)
      traceln("setService", " setService uri " + uri + "' user '" + user + "' pw '****'");
  }

 /**
  * Alternate way to set the service using db2e server host and port and User and pw.
  * Also sync server auth vars get set here - user and password.
  * <p>Example values for the incoming args: 
  * <ul><li>"http://<host>:<port>/db2e/Test"
  * <li>user is: "mds"
  * <li>pw is the Basic or Digest password - associated with mds 
  * </ul>
  */
  protected void setService(String host, String port, String user, String pw)
  {
  	this.host = host;
  	this.port = port;
    buildUri(host, port);
	   	  
    this.user = user;
    this.password = pw;
    if (ServletDebug.DEBUG && ServletDebug.LEVEL > 1)
      traceln("setService", " setService host "+ host + " port '" + port + "' user '" + user + "' pw '****'" + " uri " + uri);
  }

  protected void setDeviceName(String devName)
  {
     this.deviceName = devName;
  }
  
  protected void setClientVersion(String ver)
  {
    this.clientVersion = ver;
  }

  protected abstract void updateConfigDBSubSetMode(String subSetName, int mode);

  protected abstract void readConfigDB() throws IOException, Exception;

  protected abstract int readSessionNumber() throws ISyncException;

  /**
   * Session-number persistence hooks. syncConfig and sync call persistSessionNumber in finally
   * blocks, so it runs after success, cancel and failure alike. syncSubscriptions also calls it
   * after device registration and after a 408 reply.
   */
  protected abstract void persistSessionNumber(int sessionNumber, String deviceId, String nonce)
    throws ISyncException;

  /**
   * Base directory for the trace file, for file subscription targets and for the tdir trace field.
   * Null here means the working directory; subclasses can override it.
   */
  protected String getTargetDir()
  {
    return null;
  }

  /**
   * Creates the sync client from the server, user, session and subscription set information.
   * When no subscription sets are given, the CONFIG subscription set is rebuilt.
   */
  protected JavaCommonISync(String host, String port, String user, String password,
                            String clientVersion,
                            Vector filterServletSubSets, int sessionNumber,
                            String deviceId, String cp, Log log)
  {
    String func = null;
    if (ServletDebug.PROTO_DEBUG)
      func = "init(SSSSViSSSLog)";

    // The session number starts from the caller's value. It is raised after each finished
    // subscription and on some errors, and sync() and syncConfig() persist it when they end.
    this.sessNoSE = sessionNumber;

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
      traceln(func, "sessNoSE is " + this.sessNoSE + " codepage " + cp);

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
      traceln(func, " Client Version " + clientVersion);

    this.clientVersion = clientVersion;

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
      trace = true;

    uri =	buildUri(host, port);
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
    this.deviceId = deviceId;
    this.log = log;

    // Unlike setService, only 1013 and 2252 change cp_CodePage here. Any other number keeps the
    // current charset, while codepage and intCodePage still take the new value.
    if ( cp != null && cp.trim().length() > 0 )
    {
    	cp = cp.trim();
    	this.intCodePage = Integer.parseInt(cp);
       	if ( intCodePage == 1013 )
    	  cp_CodePage = "UnicodeBigUnmarked"; // used by UTF-16
    	else if ( intCodePage == 2252 )
    		cp_CodePage = "Cp1252";
        this.codepage = cp;
    }     

    // always report the Java (MIDP) client device name
    this.deviceName = JAVA_CLIENT;
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
      traceln(func, " JavaCommon: Device id " + deviceId + " deviceName " + this.deviceName);
    // A null or empty list means no sets are known yet. resetConfig then rebuilds allSubSets with
    // only the CONFIG set, and filterServletSubSets stays null so that sync() keeps using
    // allSubSets.
    if (filterServletSubSets == null || filterServletSubSets.size() == 0)
    {  
      filterServletSubSets = null;
      resetConfig();
    }  
    this.filterServletSubSets = filterServletSubSets;

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3 && log != null)
      dumpSubSets(filterServletSubSets, "Client set");

    // Runs last, so hostIsWEA is known before the first subscription decides whether to probe the
    // server's readiness.
    readServerPropFile();
  }

  /**
   * Clears every set and rebuilds the single CONFIG set in mode 2, holding one subscription whose
   * name argument is null. syncSubscriptions treats a null subscription name as the configuration
   * subscription: readConfig is switched on, and errors and stats are reported under the name
   * CONFIG.
   */
  public void resetConfig()
  {
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
    	traceln("resetConfig", "");
    allSubSets.removeAllElements();
    // rebuild the CONFIG subscription set
    ISyncSubscriptionSet subSet = getNewSSS("CONFIG", null, 2);
    ISyncSubscription theSubscription = new FISyncSubscription(null, "configentry", log);
    SSS_addSubscription(theSubscription, subSet);
    allSubSets.addElement(subSet);
  }

  protected abstract ISyncSubscriptionSet getNewSSS(String name, String id, int mode) ;
 
  protected abstract Vector SSS_getSubscriptions(ISyncSubscriptionSet subSet);
 
  protected abstract void SSS_addSubscription(ISyncSubscription theSub, ISyncSubscriptionSet subSet);
  
  /**
   * Storage hooks for subscription sets. SSS_setSyncState receives mode -1 from enable and
   * disable, 2 from the reset methods, and 1 after a set has synced in syncSubSets.
   */
  protected abstract void SSS_setSyncState(ISyncSubscriptionSet subSet, boolean enabled, int mode);

  /**
  * Called when sync is finished or canceled. It closes the network connection
  * and the trace log.
  */
  public void close()
  {
  	// The connection is closed before endSync and the log is closed last, so the performance
  	// totals traced here still reach the log.
  	String func = "close";
  	closeConn();
  	endSync();
  	if (ServletDebug.PERF_DEBUG && ServletDebug.PERF_LEVEL > 3)
  	{
  	    traceln(func, "PERF_TOTAL: Total time waiting on sync server: " + totalWaitTimeOnServer);
  	    traceln(func, "PERF_TOTAL: Bytes written : " + totalBytesSent);
  	    traceln(func, "PERF_TOTAL: Bytes received : " + totalBytesReceived);
  	}
  	if (log != null)
  	{
  	  if (ServletDebug.DEBUG)
  	    traceln(func, " CLOSE TRACE LOG ");
  	  log.close();
  	}
   }
  /**
   * Each stream and the connection are closed in their own try, so one failure does not keep the
   * others open. Every field is set to null whatever happens, so closeConn can be called again
   * safely after an earlier call.
   */
  void closeConn()
  {
    try
    {
        if(din != null)
            din.close();
        din = null;
    }
    catch (IOException ioe) { din = null; }
    try
    {
        if(dout != null)
            dout.close();
        dout = null;
    }
    catch (IOException ioe) { dout = null; }

    try
    {
        if(httpConn != null)
          closeConnection(httpConn);
        httpConn = null;
    }
    catch (IOException ioe) { httpConn = null; }
  }


 /**
  * Called at the beginning of every sync stage
  * - it resets the listener/callback counters and timers.
  */
  protected void beginSync()
  {
    // Byte totals and totalWaitTimeOnServer are left untouched here; only the counters listed are
    // cleared. syncConfig calls this once and sync() calls it again before a full run that follows
    // a resume.
    endHashtable.clear();
    progress = 0;
    totalTables = 0;
    totalFiles = 0;
    totalSyncTime = 0;
    totalSubscriptions = 0;
    totalMessages = 0;
    timeoutCount = 0;
    timeoutTime = 0;
  }

  /**
  * Called when sync ends; does nothing by default.
  */
  protected void endSync()
  {
  }

  /**
   * enable and disable pass mode -1, and reset passes mode 2 with enabled true, to the
   * SSS_setSyncState hook for one set.
   */
  public void enable(ISyncSubscriptionSet subscriptionSet)
    throws ISyncException
  {
    SSS_setSyncState(subscriptionSet, true, -1);
  }

  public void disable(ISyncSubscriptionSet subscriptionSet)
    throws ISyncException
  {
    SSS_setSyncState(subscriptionSet, false, -1);
  }

  public void reset(ISyncSubscriptionSet subscriptionSet)
  {
    SSS_setSyncState(subscriptionSet, true, 2);
  }

  /**
  * Wrapper methods for enable/disable/reset of all SubscriptionSets
  */
  public void enable()
  {
    changeSubSetState(true, -1);
  }

  public void disable()
  {
    changeSubSetState(false, -1);
  }

  public void reset() throws ISyncException
  {
    changeSubSetState(true, 2);
  }
  
  protected abstract boolean isResumeable();
  
  /**
   * Applies the state to every set in allSubSets in list order. A null or empty list does nothing.
   */
  private void changeSubSetState(boolean enable, int mode)
  {
    if (allSubSets == null || allSubSets.isEmpty())
      return;
    for (int ss = 0; ss < allSubSets.size(); ss++)
    {
      ISyncSubscriptionSet subSet = (ISyncSubscriptionSet) allSubSets.elementAt(ss);
      SSS_setSyncState(subSet, enable, mode);
    }
  }

  /**
   * Reused one-element list that holds the CONFIG set for syncConfig.
   */
  private Vector oneSubSet = new Vector(1);
  /**
   * Resume point read by resume(). It finds the subscription named lastSubscription and restarts
   * it at lastPhase and lastMsgNO, in lastMode, under session lastSessNoSE.
   */
  protected String lastSubscription;
  protected int lastPhase;
  protected int lastMode;
  protected int lastMsgNO;
  protected int lastSessNoSE;
  // count of messages sent on each sync connection to Enterprise.
  // this is a counter as part of each request.
  int numberOfMessages;
  /**
   * True until buildUrl adds F1=Y to the first phase-1 URL of a syncSubSets run.
   */
  boolean isFirstSubscription;
  /**
   * Id of the last subscription expected in this run. buildUrl adds L3=Y to the phase-3 URL of
   * that subscription and then clears the field.
   */
  String lastSubscriptionSB;
  
  /**
   * This is set to true when we are doing a differential sync on the
   * configuration subscription set.
   */
  protected boolean gotDifferentialConfig;
  /**
   * Most recent table built by processProperties; later index properties attach to it. It is
   * cleared when a configuration reply ends without more messages.
   */
  TableMetaData lastTableMD;
  /**
   * Last opaque data block read by readConfig. The next table that processProperties builds for
   * JAVA_CLIENT takes it as its schema.
   */
  private byte[] binarySchema;
  
  
  /**
  * --------------------------------------------------------
  * Shared methods (CONFIG with real data subset)
  * --------------------------------------------------------
  **/

 /**
  * Perform a configuration synchronization of the CONFIG subscription set.
  * <p>
  * Invoking this method can have the following effects:
  * <ul><li>Sync with the corporate data server
  * <li>Call ISyncListener methods, if a listener was defined
  * </ul>
  */
  public final int syncConfig() throws ISyncException
  {
    String func = null;
    if (trace || ServletDebug.DEBUG)
      func = "syncConfig";

    int ret = 0;

    // Only the first set in allSubSets is synced. resetConfig builds it as the CONFIG set, and a
    // full configuration reply trims the list back to it.
    long start = System.currentTimeMillis();
    beginSync();

    if (trace)
    {
      traceln("DSYC000I: DB2 Everyplace V" + clientVersion + " BUILD " + BuildDate.buildDate);
      traceln("DSYC330I: Synchronization started");
      traceln("DSYC000I: Codepage: "+	 cp_CodePage );		  
      traceln("DSYC000I: User: "+ user);
	
      if (deviceName.equals(JAVA_CLIENT))
      {
        traceln("DSYC000I: Device type: MIDP");
      }
      else if (deviceName.equals(DB2J_CLIENT))
      {
        traceln("DSYC000I: Device type: DB2j");
      }
      else if (deviceName.equals(PE_CLIENT))
      {
        traceln("DSYC000I: Device type: DB2 PE");
      }

    }
    if (allSubSets == null)
    {
      return -1;
    }

    ISyncSubscriptionSet configSubSet = (ISyncSubscriptionSet) allSubSets.elementAt(0);
    oneSubSet.removeAllElements();
    oneSubSet.addElement(configSubSet);
    notifyListener( ISync.EVT_INF_SYNC_STARTED, null, ISync.EVTTYPE_INFO, null);
    try
    {
      // Any exception becomes an ISyncException after the failure is traced. The session number
      // and nonce are persisted in finally either way.
      ret = sync(oneSubSet);
    }
    catch (Exception e)
    {
    	
      if (ServletDebug.DEBUG)
        traceln(func, "failed " + e.toString());

      syncState = ISync.EVT_INF_SUBSSET_FAILED;
      if (trace)
        traceln("DSYC354I: Synchronization of  CONFIG failed");
      throw new ISyncException(e.toString());
    
    }finally{
    	persistSessionNumber(sessNoSE, deviceId, nonce);
    }
     
     // A cancel returns before the success event, the timing and the performance summary.
     if (ret == ISync.RTN_CANCELED)
     {
        syncState = ISync.EVT_INF_SYNC_CANCELED;
        if (trace)
          traceln("DSYC332I: Synchronization canceled");
        return ISync.RTN_CANCELED;
     }
     notifyListener(ISync.EVT_INF_SYNC_SUCCEEDED, null, ISync.EVTTYPE_INFO, null); 
    
    syncState = 0;
    totalSyncTime = System.currentTimeMillis() - start;
    endPerformanceCallbacks();
    //-----------------------------------------------------------------------
    // Notify successful or failed Sync for configuration Subscription Set
    //-----------------------------------------------------------------------
      if (trace)
      {
    	// The trace reports success only when the return value is 0 and the CONFIG set's status is
    	// COMPLETED.
    	int subSetStatus = ((ISSSet) configSubSet).getStatus();
        if ((ret == 0) && (subSetStatus == ISync.STATUS_COMPLETED))
          traceln("DSYC331I: Synchronization succeeded");
        else
          traceln("DSYC1013I: Synchronization failed");
      }   

    return ret;
  }  
  

	protected boolean resuming = false;		// did we start this sync in this Java instance, or resume from "cancel"

	/**
	 * Full sync of every set. When isResumeable() reports a stopped sync, resume() runs first. A
	 * resume result of RTN_NOT_FOUND raises the session number before a full sync(allSubSets) run,
	 * 0 starts that run directly, and any other non-cancel result is returned without one. Without
	 * a resumable state the full run starts at once.
	 */
	public int sync() throws ISyncException
	{
		String func = "sync";
		int ret = 0;

		resuming = false;
		// Any differential config left from an earlier run is discarded, so updateConfigDB sees
		// only this run's changes.
		diffConfigSubSets = null;
		long start = System.currentTimeMillis();

		beginSync();

		// Sets given to the constructor replace allSubSets before each run. The loop below only
		// traces them.
		if (filterServletSubSets != null)
		{
			allSubSets = filterServletSubSets;
			if (ServletDebug.PROTO_DEBUG && 
			    ServletDebug.PROTO_LEVEL > 3)
			{
				traceln(func, 
					" === have subsets " + allSubSets.size());
        	}

 			for (int ss = 0; ss < filterServletSubSets.size(); ++ss)
    		{
        		ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)
									filterServletSubSets.elementAt(ss);
        		int mode = ((ISSSet)subSet).getSyncMode();
        		String ssName = subSet.getName();
				String ssId = subSet.getId();
				if (ServletDebug.PROTO_DEBUG && 
	        		ServletDebug.PROTO_LEVEL > 3)
				{
					traceln(func, " > > > sync(): " + ssName + " id " + ssId + " mode " + mode);
            	}

        		Vector subs = ((ISSSet)subSet).getSubscriptions();
        		if (subs != null)
        		{
            		if (ServletDebug.PROTO_DEBUG && 
			               ServletDebug.PROTO_LEVEL > 7)
					{
						for (int s = 0; s < subs.size(); ++s)
						{ 
     						traceln(func, 
								"sub : " + 
									((ISyncSubscription)subs.elementAt(s))); 
                		}
            		}

        		}
    		}
		}

		if (trace)
		{
			traceln("DSYC000I: DB2 Everyplace V" + clientVersion + " BUILD " + BuildDate.buildDate);
			traceln("DSYC330I: Synchronization started");
			traceln("DSYC000I: Codepage: " + codepage);
			traceln("DSYC000I: User: " + user);
			if (deviceName.equals(JAVA_CLIENT))
			{
				traceln("DSYC000I: Device type: MIDP");
			}
			else if (deviceName.equals(DB2J_CLIENT))
			{
				traceln("DSYC000I: Device type: DB2j");
			}
			else if (deviceName.equals(PE_CLIENT))
			{
				traceln("DSYC000I: Device type: DB2 PE");
			}
		}

		try
		{
			if (ServletDebug.PROTO_DEBUG && 
			    ServletDebug.PROTO_LEVEL > 2)
			{
				traceln(func, " === sync allsubsets " + allSubSets);
			}

			if (isResumeable())
			{
				ret = resume();
                if (ret == ISync.RTN_CANCELED)
                {
					syncState = ISync.EVT_INF_SYNC_CANCELED;

					if (trace)
					{
						traceln("DSYC332I: Synchronization canceled");
					}

					return ISync.RTN_CANCELED;
                }
				else if (ret == ISync.RTN_NOT_FOUND || ret == 0)
				{
					// A resume that found no last subscription moves on to a new session.
					if (ret == ISync.RTN_NOT_FOUND)
						sessNoSE++;
					if (ServletDebug.DEBUG && 
				    	ServletDebug.LEVEL > 8)
					{
						if (ret == ISync.RTN_NOT_FOUND)
						{
							traceln(func, "Didn't find lastsubscription");
						}
						traceln(func, "Continue on to full SYNC");
					}
					// Counters are reset again so that the resumed subscription does not count
					// toward the full run's statistics.
					beginSync();
					ret = sync(allSubSets);
				}
			}
			else
			{
				ret = sync(allSubSets);
			}

			if (ret == ISync.RTN_CANCELED)
			{
				syncState = ISync.EVT_INF_SYNC_CANCELED;

				if (trace)
				{
					traceln("DSYC332I: Synchronization canceled");
				}

				return ISync.RTN_CANCELED;
			}
		}
		catch (ISyncException se)
		{
			if (trace)
			{
				traceln("DSYC354I: Synchronization of " + lastSubSetName + " subscription " + lastSubscriptionName + " failed");
			}
			if (ServletDebug.DEBUG && 
			    ServletDebug.LEVEL > 8)
			{
				traceException(func, se);
			}
			throw se;
		}
		catch (Exception e)
		{
			if (trace)
			{
				traceln("DSYC354I: Synchronization of " + lastSubSetName + " subscription " + lastSubscriptionName + " failed");
			}
			traceException(func, e);
			throw new ISyncException(e.toString());
		}
		finally
		{
			// Persisting in finally keeps the stored session number in step with the increments
			// made during the run, even when it throws.
			persistSessionNumber(sessNoSE, deviceId, nonce);
		}

		syncState = 0;

		totalSyncTime = System.currentTimeMillis() - start;

		endPerformanceCallbacks();
		if (trace)
		{
			if (ret == 0)
			{
				traceln("DSYC331I: Synchronization succeeded");
			}
			else
			{
				traceln("DSYC1013I: Synchronization failed");
			}
		}

		return ret;
	}

	/**
	 * Clears a pending cancel. resume() and syncSubSets call it at their start, so a cancelSync
	 * from an earlier run does not stop the new one.
	 */
	private void setup()
	{
		cancelSync = false;
	}


	/**
	 * Restarts the subscription named lastSubscription: the first match in set order is synced
	 * alone from lastPhase and lastMsgNO, with its set switched to lastMode. Returns -1 when
	 * allSubSets is empty, RTN_NOT_FOUND when nothing matches, RTN_CANCELED on cancel, and 0
	 * otherwise. A null lastSubscription matches the null-named CONFIG subscription.
	 */
	public int resume() throws ISyncException
	{
		String func = "resume";
		diffConfigSubSets = null;
		int ret;

		if (ServletDebug.PROTO_DEBUG && 
		    ServletDebug.PROTO_LEVEL > 2)
		{
			traceln(func, "resume() lastSubscription " + lastSubscription);
		}

		setup();

		if (trace)
		{
			traceln("DSYC350I: Synchronization resumed");
		}

		// Raises the session number to the stored one before the search. A match below then sets
		// it to lastSessNoSE exactly.
		if (lastSessNoSE > sessNoSE)
			sessNoSE = lastSessNoSE;

		if (allSubSets.isEmpty())
		{
			if (ServletDebug.PROTO_DEBUG && 
			    ServletDebug.PROTO_LEVEL > 2)
			{
				traceln(func, "\t\tNothing to do");
			}

			return -1;
		}

		boolean matched = false;

		traceln(func, " # subsets " + allSubSets.size());

		for (int ss = 0; ss < allSubSets.size(); ++ss)
		{
			ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)allSubSets.elementAt(ss);
			String subSetName = subSet.getName();
			traceln(func, "RESUME SUBSET " + subSetName);

			Vector subscriptions = SSS_getSubscriptions(subSet);
			if (subscriptions != null)
			{
				for (int s = 0; !matched && s < subscriptions.size(); ++s)
				{
					ISyncSubscription sub = (ISyncSubscription)subscriptions.elementAt(s);
					String subName = sub.getName();
					traceln(func, "RESUME SUB " + subName);

					if ((subName == null && lastSubscription == null) || (subName != null && subName.equals(lastSubscription)))
					{
						matched = true;
						traceln("DSYC000I: resume on " + subName);

						try
						{
							((ISSSet)subSet).setSyncMode(lastMode);
							Vector copy = new Vector(1);
							copy.addElement(sub);

							sessNoSE = lastSessNoSE;
							notifyListener(ISync.EVT_INF_SYNC_STARTED, null, ISync.EVTTYPE_INFO, null);
							boolean tablesChanged = false;

							// Only a mode-1 resume in phase 2 asks the listener for the
							// subscription's target, and the answer only decides whether the
							// directory is traced.
							if ((lastMode == 1) && (lastPhase == 2))
							{
								int status = notifyListenerQuery(ISync.EVT_QUE_SUBSCRIPTION_TARGET, subSetName, sub, ISync.EVTTYPE_QUERY);

								if (status == 1)
								{
									if (ServletDebug.DEBUG && 
				    					ServletDebug.LEVEL > 3)
									{	
										traceln(func, "JavaCommon subsTarg " + sub.getSubscriptionDir());
                					}
								}
							}

							// resuming is true only while the restarted subscription runs. The
							// finally block clears it even when an exception is thrown.
							resuming = true;
							// tablesChanged is always false here, so the restarted phases pass no
							// new-client-changes flag to readRowData.
							if ((ret = syncSubscriptions(subSet, copy, lastMode, lastPhase, lastMsgNO, tablesChanged)) == GOTO_NEXT_SUBSCRIPTIONSET)
							{
								traceln(func, "Skip to next subscription set");
							}
							else if (ret == ISync.RTN_CANCELED)
							{
								return ISync.RTN_CANCELED;
							}
						}
						catch (ISyncException se)
						{
							throw se;
						}
						catch (Exception e)
						{
							throw new ISyncException(e.getMessage());
						}
						finally
						{
							resuming = false;
						}

						// Only one subscription is restarted. The remaining subscriptions and sets
						// are left for the full sync that sync() runs after a 0 return.
						break;
					}
				}
			}
			else
			{
				traceln(func, "No subscriptions");
			}

			if (matched) break;
		}

		if (!matched)
		{
			traceln(func, "resume returns NOT_FOUND");
			return ISync.RTN_NOT_FOUND;
		}

		// The atomic apply step mirrors the end of syncSubSets, so a resumed run commits the same
		// way as a full run.
		if (atomicSync && !deviceName.equals(JAVA_CLIENT))
			applyUpdatesToDatabase(allSubSets);

		notifyListener(ISync.EVT_INF_SYNC_SUCCEEDED, null, ISync.EVTTYPE_INFO, null);
		return 0;
	}


	/**
	 * Runs syncSubSets and turns the outcome into the final event. Any set in allSubSets, not only
	 * those passed in, whose status is not COMPLETED makes the result -1 and sends SYNC_FAILED;
	 * otherwise SYNC_SUCCEEDED is sent with progress 100. Throwables other than ISyncException,
	 * errors included, are wrapped in ISyncException.
	 */
	private int sync(Vector subSets) throws ISyncException, Exception
	{

		long syncStart = System.currentTimeMillis();

		notifyListener(ISync.EVT_INF_SYNC_STARTED, null, ISync.EVTTYPE_INFO, null, 0);

		int ret = -1;

		try
		{
			ret = syncSubSets(subSets);
 		}
		catch (ISyncException se)
		{
			throw se;
		}
		catch (Throwable t)
		{
			traceln("sync", " Throwable in sync Vector " + t.toString());

			traceException("sync", t);
			throw new ISyncException(t.toString());
		}
		if (ServletDebug.PERF_DEBUG && 
	            ServletDebug.PERF_LEVEL > 3)
  		{
			long end = System.currentTimeMillis();
			traceln("sync", "PERF_TOTAL: Time to sync() (millis) " + (end - syncStart));
		}


		if (ret == ISync.RTN_CANCELED)
			return ISync.RTN_CANCELED;


		// The status check covers every known set, so a set that failed or was skipped in this run
		// makes the whole sync report -1.
		for (int i1=0; i1<allSubSets.size(); ++i1)
		{
			ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)allSubSets.elementAt(i1);
			int subSetStatus = ((ISSSet)subSet).getStatus();
			if (subSetStatus != ISync.STATUS_COMPLETED)
        	{
				ret = -1;
			}
		}
  		if (ret == 0)
		{
			progress = 100;
      		notifyListener(ISync.EVT_INF_SYNC_SUCCEEDED, null, ISync.EVTTYPE_INFO, null, 100);
		}
		else
		{
			progress = 100;
			notifyListener(ISync.EVT_INF_SYNC_FAILED, null, ISync.EVTTYPE_INFO, null, 100);
		}

		if (ServletDebug.DEBUG && 
                    ServletDebug.LEVEL > 3)
		{
    		traceln("sync", "sync(Vector subs) done");
		}
		return ret;
	}

	/**
	 * Counts the subscriptions of enabled sets. For example, enabled sets holding 3 and 2 plus a
	 * disabled set holding 4 give 5. A set whose isEnabled throws is counted.
	 */
	private int countSubscriptions(Vector subSets)
	{
		int t = 0;

        for (int ss = 0; subSets != null && ss < subSets.size(); ++ss)
        {
			ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)subSets.elementAt(ss);

			try
			{
				if (!subSet.isEnabled())
					continue;
			}
			catch (ISyncException se)
			{
			}
    
            Vector subs = SSS_getSubscriptions(subSet);
			if (subs != null)
			{
				t += subs.size();
			}
		}
		return t;
	}

	/**
	 * Runs each enabled set in order and maps the result of syncSubscriptions to a set status and
	 * event. After the loop it writes the session number and device id commands. A cancel stops
	 * the loop and returns RTN_CANCELED; an exception from a set propagates and skips the closing
	 * commands.
	 */
	private int syncSubSets(Vector subSets) throws ISyncException, Exception
	{
		String func = "syncSubSets";

		if (ServletDebug.PROTO_DEBUG && 
		    ServletDebug.PROTO_LEVEL > 7)
		{
			traceln(func, " ==== size " + subSets.size());
		}

		numberOfMessages = 0;

		setup();

		int ret = 0;
		isFirstSubscription = true;
		int lastSubSetIndex = 0;
		progress = 0;

		// The total is counted over the sets passed in here. syncSubscriptions recounts it over
		// allSubSets for each non-config subscription, so sets added by a configuration reply are
		// included.
		maxSubscriptions = countSubscriptions(subSets);

		for (int ss = 0; subSets != null && ss < subSets.size(); ++ss)
        {
			ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)subSets.elementAt(ss);

			if (!subSet.isEnabled())
			{
				if (ServletDebug.DEBUG && 
			    	    ServletDebug.LEVEL > 3)
				{
					traceln(func, "\tDISABLED subscription set " + subSet.getName());
				}
				continue;
			}

			String subSetName = subSet.getName();
			lastSubSetName = subSetName;
			((ISSSet)subSet).setStatus(ISync.STATUS_READY);

			notifyListener(ISync.EVT_INF_SUBSSET_STARTED, subSetName, ISync.EVTTYPE_INFO, null);

			// Opens the set in the command stream under its name. An exception from
			// syncSubscriptions leaves the set without a closing command.
			writeCmd(CSuProtocol.CMD_SUBSET_START, subSetName);

			Vector subs = SSS_getSubscriptions(subSet);

			int subSetSyncMode = ((ISSSet)subSet).getSyncMode();

		
			if (trace)
			{
				traceln("DSYC353I: Synchronizing " + subSetName);
				String x = "DSYC000I: ss_id=";
				String ss_id = ((ISSSet)subSet).getId();
				if (ss_id == null)
					x += "configjob";
				else
					x += ss_id;
				x += ";";
				x += ((ISSSet)subSet).getName();
				x += ";";
				if (subSetSyncMode == 2)
					x += "mode=R";
				else
					x += "mode=S";
				traceln(x);
			}

			// For the first mode-1 set, the id of the last subscription that will run is found, so
			// that its phase-3 URL can carry L3=Y. The id stays set until buildUrl uses it.
			if ((subSetSyncMode == 1) && (lastSubscriptionSB == null))
			{
				lastSubscriptionSB = findLastSubscription(subSets);
            } 

			ret = syncSubscriptions(subSet, subs, subSetSyncMode);
			if (ret == ISync.RTN_CANCELED)
			{
				((ISSSet)subSet).setStatus(ISync.STATUS_CANCELED);

				notifyListener(ISync.EVT_INF_SUBSSET_CANCELED, subSetName, ISync.EVTTYPE_INFO, null, progress);
            	break;
			}

            int subSetStatus = ((ISSSet)subSet).getStatus();

			// A set is COMPLETED only if syncSubscriptions returned 0 and nothing marked it FAILED
			// on the way, such as a non-zero result from endSubscriptionSetSync.
			if ((ret == 0) && (subSetStatus == ISync.STATUS_READY))
			{
				((ISSSet)subSet).setStatus(ISync.STATUS_COMPLETED);
            	notifyListener(ISync.EVT_INF_SUBSSET_SUCCEEDED, subSetName, ISync.EVTTYPE_INFO, null, progress);
			}
			else
			{
				if (trace)
				{
					traceln("DSYC354I: Synchronization of " + subSetName + " failed");
				}
				notifyListener(ISync.EVT_INF_SUBSSET_FAILED, subSetName, ISync.EVTTYPE_INFO, null);
				((ISSSet)subSet).setStatus(ISync.STATUS_FAILED);
			}

			// Closes the subscription set opened by CMD_SUBSET_START above; on cancel the loop
			// breaks first, so it is not written.
			writeCmd(CSuProtocol.CMD_SUBSET_END);

			// A CONFIG refresh can change the list of sets, so the last subscription id is looked
			// up again over subSets after it.
			if ((subSetSyncMode == 2) && (((ISSSet)subSet).getName()).equals("CONFIG"))
			{
				lastSubscriptionSB = findLastSubscription(subSets);
			}

			// A FilterSSSet flagged SS_CONFIG_ONLY ends the loop after itself. Its own state
			// update and config write below are skipped as well.
			if (subSet instanceof FilterSSSet)
			{
				if ((((FilterSSSet)subSet).getFlags() & CSuProtocol.SS_CONFIG_ONLY) != 0)
				{
					if (ServletDebug.DEBUG && 
			    	    ServletDebug.LEVEL > 3)
					{
						traceln(func, " +===== CONFIG_ONLY, done");
					}
					break;
				}
			}

			// A skipped set keeps its state. Otherwise, outside atomic mode, each set is switched
			// to mode 1 and the config database is written after every set, so a later failure
			// does not undo the sets already done.
			if (ret == GOTO_NEXT_SUBSCRIPTIONSET)
			{
				traceln(func, "Skip to next subscription set");
			}
			else if (!atomicSync)
			{
				SSS_setSyncState(subSet, true, 1);
				writeConfigDB();
			}
		}
		try
		{
			// Written after all sets, so the session number carries every subscription's increment
			// from this run.
			writeCmd(CSuProtocol.CMD_SESSION_NUMBER, sessNoSE);
			if (deviceId != null)
			{
				writeCmd(CSuProtocol.CMD_DEVICE_ID, deviceId);
			}
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		if (ret == ISync.RTN_CANCELED)
			return ISync.RTN_CANCELED;

		if (atomicSync && !deviceName.equals(JAVA_CLIENT))
			applyUpdatesToDatabase(subSets);

		return 0;
	}

	protected abstract void applyUpdatesToDatabase(Vector subSets) throws ISyncException;


	/* 
	   return the id of the last subscription in the last enabled subscription set that has one.
	*/

	private String findLastSubscription(Vector subSets)
	{
		String lastSubSB = null;
		ISSSet subSet = null;

		// Walks the sets from last to first, and within a set the last non-null subscription's id
		// wins. For example, sets A {a1, a2} and a disabled B {b1} give a2. A set whose ids are
		// all null falls through to the set before it.
		for (int ss = subSets.size() - 1; subSets != null && ss >= 0; --ss)
        {
            subSet = (ISSSet)subSets.elementAt(ss);
            
			if (subSet.isEnabled())
            {
				Vector subscriptions = subSet.getSubscriptions();
                if (subscriptions != null)
				{
                    for (int s = 0; s < subscriptions.size(); ++s)
					{
                        ISyncSubscription sb = (ISyncSubscription)subscriptions.elementAt(s);
						if (sb != null)
                        {
                            lastSubSB = sb.getId();
						}
					}
					if (lastSubSB != null)
					{
                        return lastSubSB;
					}
        		}
        	}
		}
		return lastSubSB;
	}


	private int syncSubscriptions(ISyncSubscriptionSet _subSet, Vector subs, int subSetSyncMode) throws ISyncException, Exception
	{
		// Starts each subscription at phase 1 and message 1, with no new client changes.
		return syncSubscriptions(_subSet, subs, subSetSyncMode, 1, 1, false);
	}

    /** Messages are optionally written to/read from a Log object */

    protected Log log = null;

    /**
    * these are used by the perfProperty stuff
    */
    protected int totalSubscriptions = 0;
    
    /**
    * the subscription sets we are currently working on
    */
    protected Vector allSubSets = new Vector();

    /**
    * are we about to read the config db
    */
    private boolean readConfig;

    /**
    * the server URI, reported when it is malformed
    */
    private String uri;

    /**
     * Codepage of the device
     */
    protected String codepage = "2252";

    /**
    * message count within the current phase
    */
    private int msgNO;

    /**
    * the SE number; a new device starts at 8
    */
    protected int sessNoSE = 8;

    //to collect performance data
    protected Hashtable tableHashtable = new Hashtable();

    /** for fault injection */
    private String dieOnSubscription;
    /** is the server a WebSphere Everyplace Access server;
    * if not, the server is first asked whether it is ready
    */
    private boolean hostIsWEA;

    /**
     * Set by syncSubSets when each set starts. Failure traces and the per-subscription stats event
     * report it.
     */
    String lastSubSetName;          // last completed subscription set name
    // used for the perfProperties stuff
    String lastSubscriptionName; // name of the subscription being synced
    
    // the number of subscriptions in all subscription sets
    int  maxSubscriptions;
    
    // the flags to track we are getting the MASTER database table and/or the
    // differential database results
    boolean gotConfig;

    /**
     * Synchronizes each subscription of the set through its phases and
     * records the performance figures of each one.
     */

    private int syncSubscriptions(ISyncSubscriptionSet _subSet,
                                  Vector subs,
                                  int subSetSyncMode,
                                  int resumePhase,
                                  int resumeMsgNO,
                                  boolean hasNewClientChanges)
        throws ISyncException, Exception
    {
      String func = "syncSubscriptions";
      ISSSet subSet = (ISSSet)_subSet;
      String subSetName = subSet.getName(); 

      // beginNewSync is an empty hook here; subclasses can reset their own per-run state in it.
      beginNewSync();

      ISyncSubscription subscription;
      String subName;
      int subSyncMode;
      int subType;
      String errName;
      int endSubRc;
      long subscriptionStart;
      String perPhaseMsgs;


      if ( (ServletDebug.DEBUG) && (ServletDebug.LEVEL > 3) )
      {
        traceln(func,
          "syncSubscriptions phase " +
          resumePhase + " msgNO " + resumeMsgNO);


        for (int s = 0; s < subs.size(); s++)
        {
          subscription = (ISyncSubscription)subs.elementAt(s);
          if (subscription != null)
          {
            traceln(func,
              "sub # " + s + " " + subscription.getName());
          }
        }
      }

      // start with empty performance tables
      tableHashtable.clear();
      // The performance maps are shared by all subscriptions in this call. A value from one
      // subscription stays until a later one writes the same key.
      fileHashtable.clear();

      // Subscriptions run in list order. Each one resets its per-subscription figures, the
      // gotConfig and gotDifferentialConfig flags, and its start time.
      for (int s = 0; s < subs.size(); s++)
      {
        subscriptionStart = 0;
        perSubscriptionReceived = 0;
        perSubscriptionSent = 0;
        perSubDatabaseTime  = 0;
        perPhaseMsgs = "[";
        perSubSentRowCount = "[";
        perSubReceivedRowCount = null;

        subscriptionStart = System.currentTimeMillis();

        // we haven't gotten any config tables yet.
        gotConfig = false;
        gotDifferentialConfig = false;

        subscription = (ISyncSubscription)subs.elementAt(s);

        subSyncMode = subscription.getSyncMode();
        // file subscriptions in sync mode 1 are skipped
        if ( (subSyncMode == 1)
              && (subscription instanceof FileSubscription) )
          continue;

        subName = subscription.getName();
        subType = subscription.getSubsType();

        // Only non-config subscriptions ask the listener for a target and move the progress
        // figure. With 4 subscriptions over all enabled sets and 1 already begun, progress becomes
        // 25. The figure is computed before totalSubscriptions is raised, so the first
        // subscription reports 0.
        if ( subType != ISync.SUBSTYPE_CONFIG )
        {
          int rc = notifyListenerQuery(ISync.EVT_QUE_SUBSCRIPTION_TARGET,
                                       subSetName, subscription,
                                       ISync.EVTTYPE_QUERY);

          if ( (rc == 1) &&
               ( ServletDebug.DEBUG && ServletDebug.LEVEL > 3) )
          {
            traceln(func, "JavaCommon subsTarg " +
                          subscription.getSubscriptionDir());
          }

          // progress over the subscriptions of all sets
          maxSubscriptions = countSubscriptions(allSubSets);
          if ( maxSubscriptions > 0 )
          {
            progress = (totalSubscriptions * 100) / maxSubscriptions;
          }

        }
        totalSubscriptions++;

        if (trace)
        {
          String x = "DSYC000I: id="+subscription.getId() + ";subs="+
                                                         subName + ";";
          if (subSyncMode == 2)
          {
            x += "mode=R;";
          }
          else
          {
            x += "mode=S;";
          }

          if (subscription instanceof FileSubscription)
          {
            x += "st=F;";
          }
          else
          {
            x += "st=J;";
          }

          x += "op=" +
               subscription.getSubscriptionType() +
               ";tdir=" +
               getTargetDir() + ";MibEnum=" + codepage;

          String subsTarg = subscription.getSubscriptionDir();
          if (subsTarg != null)
          {
            x += ";SubsTargetDir=" + subsTarg;
          }
          traceln(x);
        }

        if ( (ServletDebug.DEBUG) && (ServletDebug.LEVEL > 3) )
        {
          traceln(func,
            "\t\t\t>>> adap " + subscription.getAdapterName() + " targ " + subscription.getTarget() + " id " +  subscription.getId());
        }


        // errName stands in for the null name of the configuration subscription in messages and
        // stats, so that subscription is reported as CONFIG.
        errName = subName;
        if (subName == null)
        {
          errName = "CONFIG";
        }

        lastSubscriptionName = errName;

        setPerfProperty(subscription, "isync.subscription.name", lastSubscriptionName);

        if (trace)
        {
          if (subName == null)
          {
            traceln("DSYC356I: Syncing subscription...");
          }
          else
          {
            traceln("DSYC356I: Syncing subscription... "+ subName );
          }
        }

        String subsSB   = subscription.getId();
        String targetName = subscription.getTarget();
        String adapterAD  = subscription.getAdapterName();

        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>1)
        {
          traceln(func,
          "\t\tsubsSB " + subsSB + " name " + subName);
        }


        // httpRes_More carries the last result between the readiness probe, the device request and
        // the phase loop; the phase loop checks it for 204 at the start of each phase.
        int httpRes_More=0;

        // WEA hosts need no readiness check
        if (!hostIsWEA)
        {
          /* Start off with phase 5 to see if server is ready */
          try
          {
            // The probe runs only while no nonce is known. Once a reply supplies one through the
            // mdss header, later subscriptions skip it.
            msgNO = 1;

            if ( nonce == null )
            {
              // Sends up to 11 probe requests. After a 403 the loop sleeps 3250 ms before the
              // second request, 3500 ms before the third, and so on up to 5500 ms before the
              // eleventh, counting each wait in timeoutCount.
              int readyRetry = 0;
              if (automationEvents)
              {
                notifyListener(EVT_AUTO_START_PHASE5,
                                                       subSetName, subscription,
                                                       ISync.EVTTYPE_INFO,
                                                       null, progress);
              }

              long timeoutStart = System.currentTimeMillis();
              do
              {
                if (httpRes_More == HTTP_NOT_QUITE_READY )
                {
                  // server not ready
                  timeoutCount++;
                  notifyListener( ISync.EVT_ERR_SERVER_FORBIDDEN
                                  , "Not Ready"
                                  , ISync.EVTTYPE_ERROR
                                  , null );
                  if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>1)
                  {
                    traceln(func, " Sleeping on a 403 SS not ready");
                  }
                  Thread.sleep( 3000 + (250 * readyRetry) );
                }
                httpRes_More = syncRequest(adapterAD,
                                      targetName,
                                      subsSB,
                                      null,
                                      5,
                                      false);
              } while ( (readyRetry++ < 10) && (httpRes_More == HTTP_NOT_QUITE_READY) );

              if ( timeoutCount > 0 )
                timeoutTime = System.currentTimeMillis() - timeoutStart;


              // Result mapping after the probe. 404 becomes SERVER_NOT_FOUND and a 403 that is
              // still there becomes SERVER_FORBIDDEN. Any other code above 200, 204 included,
              // becomes AUTH_FAILED, and a cancel returns at once.
              if ( httpRes_More == HTTP_NOT_FOUND )
              {
                String msg = "DSYC612E: Server not found";
                if (trace)
                {
                  traceln("DSYC418E: "+msg);
                }
                notifyListener(ISync.EVT_ERR_SERVER_NOT_FOUND,
                  msg, ISync.EVTTYPE_ERROR, null);
                throw new ISyncException(ISync.EXC_SERVER_NOT_FOUND);
              }
              else if ( httpRes_More == HTTP_NOT_QUITE_READY )
              {
                String msg = "DSYC611E: Forbidden to sync to the server";
                traceln(msg);
                throw new ISyncException(ISync.EXC_SERVER_FORBIDDEN, msg);
              }
              // if not ready or not accepted
              else if ( httpRes_More > HTTP_OK )
              {
                throw new ISyncException(ISync.EXC_AUTH_FAILED);
              }
              else if (httpRes_More == ISync.RTN_CANCELED)
              {
                return ISync.RTN_CANCELED;
              }
            }
          }
          catch (MalformedURLException mue)
          {

            // A malformed URL is reported with the URI text and turned into a host-resolution
            // error.
            if (trace)
            {
              traceln("DSYC354I: Synchronization of "+subSetName+" failed " + mue.toString() );
            }
            if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3)
            {
              traceln(func,"JavaComISync.sync() phase 5 Exception " + mue.toString());
              traceException(func, mue);
            }
            notifyListener(ISync.EVT_ERR_RESOLVE_HOST, uri,
                           ISync.EVTTYPE_ERROR, mue);
            throw new ISyncException(ISync.EXC_NET_RESOLVE_HOST);
          }

          catch (Exception e) // most likely connection exception
          {
            if (trace)
            {
              traceln("DSYC354I: Synchronization of "+subSetName+" failed "+ e.toString());
            }
            if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3)
            {
              traceln(func,"JavaComISync.sync() phase 5 Exception " + e.toString());
              traceException(func, e);
            }

            if (e instanceof ConnectException)
            {
              // communication problem
              notifyListener(ISync.EVT_ERR_SERVER_NOT_AVAIL,
                "CONFIG", ISync.EVTTYPE_ERROR, e);
              // A ConnectException is reported as a communication problem. The readiness check's
              // own errors (server not found, forbidden) pass unchanged; every other exception is
              // treated as an authentication failure.
              throw new ISyncException(ISync.EXC_SERVER_NOT_AVAIL);
            }
            if (e instanceof ISyncException && ((ISyncException) e).getCode() != ISync.EXC_AUTH_FAILED)
              throw (ISyncException) e;

            // define other exceptions to be authentication  exceptions
            notifyListener(ISync.EVT_INF_SYNC_FAILED,
              "AUTHENTICATION", ISync.EVTTYPE_ERROR, e);
            throw new ISyncException(ISync.EXC_AUTH_FAILED);
          }
        }



        // A null subscription name marks the configuration subscription, so readInputStream parses
        // its phase-2 replies with readConfig instead of readSubscriptions.
        if (subName == null)
        {
          readConfig = true;
        }
        else
        {
          readConfig = false;
        }

        /* Send the Device block ONLY if it hasn't been sent for this session */
        if (this.deviceId == null)
        {
          /* Now send first message(s) with device block */
          httpRes_More = syncRequest(adapterAD,
                                targetName,
                                subsSB,
                                null,
                                7,
                                false);
          // The device request (phase 7) runs only while no device id is known. checkResponseCode
          // stores the id the server sends in its reply, so later subscriptions skip this block.
          // Codes 492, 491 and 490 end the call with -1 after writeError, 404 throws, and other
          // codes are traced and ignored.
          switch (httpRes_More)
          {
            case 0:
              break;

            // MDSS error handling
            case HTTP_SERVICE_MDSS_ERROR:
                writeError(httpRes_More, "Service MDSS Error");
                return -1;
            case HTTP_ERROR_USER_ALREADY_REG:
                writeError(httpRes_More, "Error: User already registered");
                return -1;
            case HTTP_ERROR_UNKNOWN_USER:
                writeError(httpRes_More, "Error: Unknown user");
                return -1;
            case HTTP_NOT_FOUND:
              String msg = "404: Servlet Not Found";
              if (trace)
              {
                traceln("DSYC418E: "+msg);
              }
              notifyListener(ISync.EVT_ERR_SERVER_NOT_FOUND,
                msg, ISync.EVTTYPE_ERROR, null);
              throw new ISyncException(ISync.EXC_SERVER_NOT_FOUND);

            default:
              traceln(func, "Unknown device Rescode " + httpRes_More);
              break;
          }

          // persist the session number
          this.persistSessionNumber( this.sessNoSE, this.deviceId, this.nonce);

        }

        // A resumed subscription continues from the stored message number of the stored phase; a
        // fresh one starts at 1.
        msgNO = resumeMsgNO;
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
          traceln(func, " Start with phase " + resumePhase + " msgNO " + msgNO);

        if ( trace ) traceln("DSYC000I: subscription:begin");

        int phase = resumePhase;
        // Phases run from resumePhase up to 3. Phase 1 posts the client's changes, phase 2 reads
        // the server's reply, and phase 3 is the step traced as confirm.
        while (phase <=3)
        {
          endSubRc = 0;
          if (httpRes_More == HTTP_NO_CONTENT)
          {
            // no further phases needed
            if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 1)
              traceln(func, "@@@@@@@@@@@@@@  no need for phase2,3");

            break;
          }

          try
          {
            // The phase and message number are stored before each request so that resume() can
            // restart from this exact point after a cancel or failure.
            persistSyncInfo(subName,   // null if config
                            phase,
                            subSyncMode,
                            msgNO,
                            sessNoSE);

            // fault injection before the request
            if (  (subName != null) &&
                  (dieOnSubscription != null && dieOnSubscription.equals(subName)) &&
                  phase == dieOnPhase &&
                  dieBeforeRequest )
            {
              traceln(func, "die SE  " + sessNoSE);
              cancelSync();
            }

            // File subscriptions bypass the begin hook, but endSubscriptionSetSync is still called
            // for them after each phase.
            if ( !(subscription instanceof FileSubscription) )
            {
              beginSubscriptionSetSync(subscription, phase);
            }

            notifyListener(ISync.EVT_INF_SYNCING_SUBS, subSetName,
                           subscription, ISync.EVTTYPE_INFO, null, progress);

            if ( automationEvents )
            {
              int event;
              if (phase == 1)
              {
                event = EVT_AUTO_START_PHASE1;
              }
              else if (phase == 2)
              {
                event = EVT_AUTO_START_PHASE2;
              }
              else
              {
                event = EVT_AUTO_START_PHASE3;
              }
              notifyListener(event,
                             subSetName, subscription,
                             ISync.EVTTYPE_INFO, null, progress);
            }

            // Inner request loop. MORE_DATA raises msgNO, stores it and posts again, with no limit
            // while retryCnt stays below 2. Codes 401, 495, 408 and 493 raise retryCnt, so two
            // such replies in a row end the loop. A 403 sleeps three seconds and leaves the loop.
            httpRes_More=0;
            int retryCnt=0;
            do
            {
              if (httpRes_More==MORE_DATA) // more messages in this phase
              {
                msgNO++;
                persistSyncInfo(subName,   // null if config
                                phase,
                                subSyncMode,
                                msgNO,
                                sessNoSE);
              }

              httpRes_More = syncRequest(adapterAD,
                                          targetName,
                                          subsSB,
                                          subscription,
                                          phase,
                                          hasNewClientChanges);

              // In phase 2 each message followed by more is closed with endSubscriptionSetSync
              // here, and the last one is closed after the loop. The hook therefore runs once per
              // received message.
              if ( phase == 2 && (httpRes_More == MORE_DATA) )
              {
                endSubRc=endSubscriptionSetSync(subscription,
                                                  httpRes_More,
                                                  phase);
                if (endSubRc != 0)  // there was an error or an exception
                  subSet.setStatus(ISync.STATUS_FAILED);
              }

              if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
                traceln(func, "\t\t##### syncReq ret " + httpRes_More);

              // if not ready
              if (httpRes_More == HTTP_NOT_QUITE_READY)
              {
                Thread.sleep(3000);// sleep 3 seconds
              }
              else if ( (httpRes_More == HTTP_UNAUTHORIZED)
                         || (httpRes_More == HTTP_PROTO_SERVER_BLOCKED)
                         || (httpRes_More == HTTP_CLIENT_TIMEOUT)
                         || (httpRes_More == HTTP_PROTO_SUB_BLOCKED) ) // subscription not available
              {
                // it could be a fatal error but just continue on in case its not fatal.
                retryCnt++;
              }

            } while ( (retryCnt<2) && ((httpRes_More == HTTP_UNAUTHORIZED) || (httpRes_More == HTTP_PROTO_SERVER_BLOCKED) || (httpRes_More == HTTP_PROTO_SUB_BLOCKED) || (httpRes_More == HTTP_CLIENT_TIMEOUT) || (httpRes_More==MORE_DATA)) );


            // Error mapping after the phase. 401 throws AUTH_FAILED. 489 and 499 return -1 after
            // writeError. 493 and 497 skip to the next set. 408 returns -1. Other codes from 494
            // to 498 return -1. Anything else above 200 except 204 throws a generic exception.
            if (httpRes_More > HTTP_OK && httpRes_More != HTTP_NO_CONTENT)
            {
              abortSubscriptionSetSync();

              if (httpRes_More == HTTP_UNAUTHORIZED)
              {
                String msg = "DSYC304E: Authentication failed - synchronization aborted.";
                writeError(httpRes_More, msg);
                throw new ISyncException(ISync.EXC_AUTH_FAILED);
              }
              else if (httpRes_More == HTTP_SUBSCRIPTION_ALTERED)
              {
                traceln(ISCSTR_ErrSubsDefAltered+subName);

                writeError(httpRes_More, ISCSTR_ErrSubsDefAltered+subName );
                return -1;    // continue on 
              }
              else if (httpRes_More == HTTP_PROTO_PARSE_ERROR)
              {
                // Unexpected protocol error
                writeError(httpRes_More, "DSYI412E: Unexpected message format");
                return -1;    // continue on 
              }
              else if (httpRes_More == HTTP_PROTO_SUB_BLOCKED)
              {
                traceln(ISCSTR_ErrSubsNotAvail+subName );
                writeError(httpRes_More, "DSYC312E: Subscription not available  "+subName );
                return GOTO_NEXT_SUBSCRIPTIONSET; // used as error to stop sync of given subscription set
              }
              else if (httpRes_More == HTTP_PROTO_INVALID_SUBSID)
              {
                return GOTO_NEXT_SUBSCRIPTIONSET;
              }
              else if (httpRes_More == HTTP_CLIENT_TIMEOUT)
              {
                // The session number is raised and saved before returning, so the next attempt
                // posts under a new session number.
                sessNoSE++;
                persistSessionNumber( this.sessNoSE, this.deviceId, this.nonce);
                writeError(httpRes_More, "Client timed out");
                return -1 ;   // continue on / return somewhere for sync again
              }
              else if (httpRes_More > 492 && httpRes_More < 500)
              {
                return -1;
              }

              Exception e = new Exception("Communication failed");
              if ( trace )
                traceln("DSYC354I: Synchronization of "+ subSetName +" failed");
              notifyListener(ISync.EVT_INF_SUBSSET_FAILED,
                subName, ISync.EVTTYPE_INFO, e);
              throw e;
            }
            else if (httpRes_More == ISync.RTN_CANCELED)    // application defined protocol error
            {
              abortSubscriptionSetSync();
              return ISync.RTN_CANCELED;
            }


            // the phase has been processed successfully, end it
            endSubRc = endSubscriptionSetSync(subscription,
                                              httpRes_More,
                                              phase);


            if (endSubRc != 0)  // there was an error or an exception
              subSet.setStatus(ISync.STATUS_FAILED);



          }
          catch (IOException ioe)
          {
            // The set's phase state is aborted and an ISyncException naming the subscription is
            // thrown, which ends the caller's set loop.
            if ( ServletDebug.DEBUG )
            {
              traceln(func, "JavaComISync.sync() IOException " + ioe.toString());
            }
            traceException(func, ioe);

            notifyListener(ISync.EVT_INF_SYNC_FAILED,
                           subSetName,
                           subscription,
                           ISync.EVTTYPE_INFO,
                           ioe, progress);

            abortSubscriptionSetSync();
            throw new ISyncException("IO failure : " + errName +
                                     ": " + ioe.getMessage());
          }
          catch (ISyncException se)
          {
            traceln(func, "JavaComISync.sync() ISyncException " + se.toString());
            traceException(func, se);

            abortSubscriptionSetSync();
            notifyListener(ISync.EVT_INF_SYNC_FAILED,
                           subSetName,
                           subscription, ISync.EVTTYPE_INFO,
                           se, progress);

            throw se;
          }
          catch (Exception e)
          {
            // Other exceptions, including the generic one thrown above, are rewrapped as a plain
            // Exception naming the subscription. sync(Vector) later wraps it in ISyncException.
            if ( (ServletDebug.DEBUG) && (trace) )
              traceln("DSYC000I: sync() Exception " + e.toString());
            traceException(func, e);

            notifyListener(ISync.EVT_INF_SYNC_FAILED,
                           subSetName,
                           subscription,
                           ISync.EVTTYPE_INFO,
                           e,
                           progress);

            abortSubscriptionSetSync();
            throw new Exception("Exception : " + errName + ": " + e.getMessage());
          }


          // Rows are marked as sent only after phase 1 ends without MORE_DATA and without an error
          // reply, which would have thrown or returned above.
          if ( phase == 1 && httpRes_More !=MORE_DATA && !(subscription instanceof FileSubscription) )
          {
            // save the rows that were sent
            markRowsSent( subscription );

          }
          // sending the configs below
          else if (readConfig && phase == 2 && httpRes_More !=MORE_DATA)
          {
            // For the configuration subscription, after the last phase-2 message sendConfigDB
            // receives the full set list when gotConfig is set, or the differential list when
            // gotDifferentialConfig is set. readConfig sets whichever flag fits the reply.
            try
            {
              if  (gotConfig)
              {
                sendConfigDB( allSubSets, subSetSyncMode );
              }
              else if  (gotDifferentialConfig)
              {
                sendConfigDB( diffConfigSubSets, subSetSyncMode );
              }
            }
            catch (IOException ioe)
            {
              traceln(func, " sendConfigDB failed " + ioe.toString());
              if ( (ServletDebug.DEBUG) && (ServletDebug.LEVEL > 8) && (log != null) )
                traceException(func, ioe);

              throw new IOException("IOerr sendConfig : " + ioe.getMessage());
            } // catch
          } // readConfig test
          else if (phase == 3)
          {
            if (trace)
              traceln("DSYC000I: confirm...");
            // the next subscription starts again at phase 1
            resumePhase = 1;
            resumeMsgNO = 1;
          }

          // fault injection 
          if (  (subName != null) &&
                (dieOnSubscription != null && dieOnSubscription.equals(subName)) &&
                 phase == dieOnPhase &&
                !dieBeforeRequest)
          {
            traceln(func, "die SE  " + sessNoSE);
            throw new ISyncException("Fake POST Failure on "+subName+" phase " + phase + " SE "+sessNoSE);
          }

          // used for phase counting
          if (phase > 1)
          {
            perPhaseMsgs += ",";
          }
          // perPhaseMsgs collects the final message number of each phase. One message in phase 1,
          // three in phase 2 and one in phase 3 give "[1,3,1" before the closing bracket is added.
          // msgNO then restarts at 1 for the next phase.
          perPhaseMsgs += msgNO;
          msgNO = 1;

          // The configuration subscription reports fixed progress after each phase: 5, then 15,
          // then 20.
          if (subType == ISync.SUBSTYPE_CONFIG)
          {
            if (phase == 1)
            {
              progress = 5;
            }
            else if (phase == 2)
            {
              progress = 15;
            }
            else
            {
              progress = 20;
            }
          }


          /* next phase */
          phase++;

        }  // phase loop

        if (trace)
          traceln("DSYC000I: subscription:end");

        // Each finished subscription uses up one session number, so the next subscription posts
        // under a new SE value.
        sessNoSE++;

        // timing is done for the whole subscription, not per phase
        long end = System.currentTimeMillis();
        if ((ServletDebug.PERF_DEBUG) && (ServletDebug.PERF_LEVEL > 3))
        {
          traceln(func, "PERF: Time (millis) to sync Subscription " + errName +
                             " " + (end - subscriptionStart) );
        }

        // Per-subscription statistics are collected only for clients other than JAVA_CLIENT.
        if (!deviceName.equals(JAVA_CLIENT))
        {
          setPerfProperty(subscription, "isync.statsType", "substats");
          setPerfProperty(subscription, "isync.protocol.messages.bytes.sent", perSubscriptionSent);
          setPerfProperty(subscription, "isync.protocol.messages.bytes.received", perSubscriptionReceived);
          setPerfProperty(subscription, "isync.protocol.messages.bytes.time", end - subscriptionStart);
          setPerfProperty(subscription, "isync.protocol.messages.number", perPhaseMsgs + "]");

          if (subscription instanceof FileSubscription)
          {
            FileSubscription fileSub = (FileSubscription)subscription;
            totalFiles++;
            setPerfProperty(subscription, "isync.io.time", fileSub.getIOTime());
            setPerfProperty(subscription, "isync.subscription.objects.number", 1);
            setPerfProperty( subscription
                                , "isync.io.bytes.sent"
                                , "[" + fileSub.getBytesSent() + "]");
            setPerfProperty( subscription
                                , "isync.io.bytes.received"
                                , "[" + fileSub.getBytesRead() + "]");
          }
          else
          {
            // For table subscriptions the tables are listed by name and, for mode-2 sets, each
            // gets a sent-row count of 0. Tables T1 and T2 give "['T1','T2']" and, in mode 2,
            // "[0,0]". Received counts come only from CSTableMetaData tables.
            Vector tbls = subscription.getTableMetaDataVector();

            int sz = 0;
            String tableString = "[";
            if (tbls != null)
            {
              sz = tbls.size();
              perSubReceivedRowCount = "[";
              for (int t = 0; t < sz; t++)
              {
                totalTables++;
                TableMetaData tab = (TableMetaData)tbls.elementAt(t);

                if ( t > 0 ) tableString += ",";

                tableString += ("'" + tab.getTableName() + "'");

                if (t > 0)
                {
                  perSubReceivedRowCount += ",";
                  if (subSetSyncMode == 2)
                    perSubSentRowCount += ",";
                }
                if (tab instanceof CSTableMetaData)
                {
                  perSubReceivedRowCount += (((CSTableMetaData)tab).getRowsReceived());
                }
                if (subSetSyncMode == 2)
                  perSubSentRowCount += "0";
              }
              perSubReceivedRowCount += "]";
            }
            tableString += "]";

            setPerfProperty(subscription, "isync.subscription.objects.number", sz);
            setPerfProperty(subscription, "isync.database.rows.tables", tableString);

            if (perSubReceivedRowCount != null)
            {
              setPerfProperty(subscription, "isync.database.rows.received.number", perSubReceivedRowCount);
            }

            setPerfProperty(subscription, "isync.database.time", perSubDatabaseTime);
            setPerfProperty(subscription, "isync.database.rows.sent.number", perSubSentRowCount + "]");
          }

          //
          // after each subscription, if you're tracing
          // notify them as you go
          Object perfProperties;

          // Determine the type of subscription to decide which table (file or table)
          // holds summary stats
          if ( subscription instanceof FileSubscription )
          {
            perfProperties = fileHashtable;
          }
          else
          {
            perfProperties = tableHashtable;
          }

          // The stats event is sent only when tracing. It carries the map chosen above, which
          // holds this subscription's properties and any older keys that were not overwritten.
          if (trace)
          {
            // pass the name, the subscription and the collected performance data
            notifyListener( ISync.EVT_INF_STATS,
                            lastSubSetName,
                            subscription,
                            7,
                            perfProperties,
                            progress); // the sync-wide progress indicator

          }
        }
      }

      // The stored resume point is cleared only after the whole list finishes. An exception or
      // early return above leaves it in place for resume().
      clearPersistentSyncInfo();

      return 0;
    }  // end of method -- syncSubscriptions

    /**
     * Sent base64-encoded in the User header and as text in each phase-1 header, and it also forms
     * the first part of the digest input.
     */
    private String user;     // User ID to authenticate with

    /**
     * Routes each property to fileHashtable for file subscriptions and to tableHashtable
     * otherwise. The int and long forms store decimal text.
     */
    private void setPerfProperty(ISyncSubscription sub,  String key, String val) {

        if (sub instanceof FileSubscription )  {
            fileHashtable.put(key, val);
        } else {
            tableHashtable.put(key, val);
        }
    }
    private void setPerfProperty(ISyncSubscription sub, String key, int val) {
        setPerfProperty(sub, key, Integer.toString(val));
    }
    private void setPerfProperty(ISyncSubscription sub, String key, long val) {
        setPerfProperty(sub, key, Long.toString(val));
    }

    /**
     * Fills endHashtable with the sync-wide totals and an object-type summary. Tables only give
     * "[tables]" with counts like "[3]", files only give "[files]" and "[2]", and both give
     * "[tables,files]" and "[3,2]". No type keys are added when nothing was counted. The STATS
     * event is sent only when tracing.
     */
    private void endPerformanceCallbacks() {

        //totalSyncTime
        endHashtable.put("isync.sync.time", Long.toString(totalSyncTime));
        //totalMessages
        endHashtable.put("isync.sync.messages.number", Integer.toString(totalMessages));

        //timeoutCount
        endHashtable.put("isync.sync.timeouts.number", Integer.toString(timeoutCount));

        //timeoutTime
        endHashtable.put("isync.sync.timeouts.time", Long.toString(timeoutTime));

        //totalBytesSent
        endHashtable.put("isync.sync.bytes.sent.number", Long.toString(totalBytesSent));

        //totalSubscriptions
        endHashtable.put("isync.sync.subscriptions.number", Integer.toString(totalSubscriptions));

        //totalBytesReceived
        endHashtable.put("isync.sync.bytes.received", Long.toString(totalBytesReceived));


        //keep track of the object types e.g. tables, files, or combination
        String x = null;
        String cnt = null;
        if (totalTables > 0) {
            x = "[tables";
            cnt = new StringBuffer().append("[").append(totalTables).toString();
        }
        if (totalFiles > 0) {
            if (x == null) {
                x = "[files]";
                cnt = new StringBuffer().append("[").append(totalFiles).append("]").toString();
            } else {
                x = new StringBuffer().append(x).append(",files]").toString();
                cnt = new StringBuffer().append(cnt).append(",").append(totalFiles).append("]").toString();
            }
        } else if (x != null) {
            x = new StringBuffer().append(x).append("]").toString();
            cnt = new StringBuffer().append(cnt).append("]").toString();
        }
        if (x != null)
            endHashtable.put("isync.sync.objects.type", x);
        if (cnt != null)
            endHashtable.put("isync.sync.objects.number", cnt);

        endHashtable.put("isync.statsType", "syncstats");


        if (trace)
            notifyListener(ISync.EVT_INF_STATS, null, null, 7, endHashtable, progress);
    }

    /**
     * Empty hook called at the start of each syncSubscriptions call.
     */
    protected void beginNewSync() {

    }

    /**  syncRequest - posts one message for the given phase and checks the
     *   server response; in phase 2 the reply is read.
     *
     *   returns 0 if OK, server error code if fail, -2 cancel, 1 redo
     **/
    private int syncRequest(String adapterAD, String targetName, String subsSB, ISyncSubscription subscription, int phase, boolean required) throws ISyncException, Exception,
            IOException {

        String func = "syncRequest";
        int ret = 0;
        int retry = 0;
        // Posts and reads the status. In phase 1 a 401 is retried once, and makePostRequest then
        // resends the cached bytes of the first attempt, now carrying any nonce or cookie the 401
        // reply supplied.
        do {
            ret = makePostRequest(adapterAD, targetName, subsSB, subscription, phase, retry);
            if(ret == ISync.RTN_CANCELED)
                return ret;

            // checkResponseCode stores any nonce, device id and cookie from this reply before the
            // retry decision is made.
            ret = checkResponseCode();
            // totalMessages counts every POST, retries included.
            totalMessages++;
            retry++;
        } while (phase == 1 && ret == HTTP_UNAUTHORIZED && retry < 2);

        // These codes go back to the caller without a message: 401, 204, 403, 495 and 493. The
        // caller's phase loop retries or maps them.
        if (ret == HTTP_UNAUTHORIZED || ret == HTTP_NO_CONTENT || ret == HTTP_NOT_QUITE_READY ||  ret == HTTP_PROTO_SERVER_BLOCKED || ret == HTTP_PROTO_SUB_BLOCKED) {

            return ret;

        } else if (ret != HTTP_OK) {

            // Server Side Errors:
            // 496 - SYNC SESSION EXPIRED
            // 497 - SYNC SUBSCRIPTION_NOT_FOUND_ERROR
            // 498 - SYNCMLVERSION NUMBER MISMATCH WITH THE TARGET SERVER
            // 499 - SYNC PROTOCOL_PARSE_ERROR

            String msg; // error message

            if (ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 2) traceln(func, " resCode return: " + ret);

            // Clients other than JAVA_CLIENT throw an ISyncException for 498, 496, 492, 490, 491
            // and 494. For JAVA_CLIENT those cases break out to the writeError below the switch.
            // 497 returns right after its own writeError.
            switch(ret) {
                case HTTP_PROTO_INVALID_SUBSID:
                    String subName = subscription.getName();
                    if (subName == null) {
                        subName = "CONFIG";
                    }
                    msg = ISCSTR_ErrSubsNotFound + subName;
                    writeError(ret, msg);
                    traceln(msg);
                    return ret;

                case HTTP_INVALID_VERSION:
                    msg = ISCSTR_FatIncompVersion;
                    notifyListener(ISync.EVT_ERR_INCOMP_VERSION, msg + ": http result " + ret, ISync.EVTTYPE_ERROR, null);
                    writeError(ret, msg);
					traceln(msg);
					if (!this.deviceName.equals(JAVA_CLIENT)) {
						throw new ISyncException(ISync.EXC_INCOMP_VERSION);
					}
					else {
						break;
					}

                case HTTP_PROTO_DUP_REQUEST_SE:
                    msg = ISCSTR_FatInvalidSession;
                    notifyListener(ISync.EVT_ERR_INVALID_SESSION, msg + ": http result " + ret, ISync.EVTTYPE_ERROR, null);
                    writeError(ret, msg);
					traceln(msg);
					if (!this.deviceName.equals(JAVA_CLIENT)) {
						throw new ISyncException(ISync.EXC_INVALID_SESSION, msg);
					}
					else {
					    break;
                    }

                case HTTP_SERVICE_MDSS_ERROR:
                    msg = ISCSTR_FatSyncGroup;
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals(JAVA_CLIENT)) {
						throw new ISyncException(ISync.EXC_SYNC_GROUP, msg);
					}
					else {
					    break;
                    }

                case HTTP_ERROR_UNKNOWN_USER:
                    msg = ISCSTR_FatRegisterDevice;
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals(JAVA_CLIENT)) {
						throw new ISyncException(ISync.EXC_REGISTER_DEVICE, msg);

					}
					else {
					    break;
                    }


                case HTTP_ERROR_USER_ALREADY_REG:
                    msg = ISCSTR_FatRegisterDevice;
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals(JAVA_CLIENT)) {
						throw new ISyncException(ISync.EXC_REGISTER_DEVICE, msg);
					}
					else {
					    break;
                    }

                case HTTP_PROTO_ALL_SERVER_BLKED:
                    msg = ISCSTR_FatServerNotAvail;
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals(JAVA_CLIENT)) {
						throw new ISyncException(ISync.EXC_SERVER_NOT_AVAIL, msg);
					}
					else {
					    break;
                    }

                case HTTP_PROTO_SERVER_BLOCKED:
                    msg = ISCSTR_FatServerNotAvail;
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals(JAVA_CLIENT)) {
						throw new ISyncException(ISync.EXC_REGISTER_DEVICE, msg);
					}
					else {
					    break;
                    }

                case HTTP_PROTO_PARSE_ERROR:
                    msg = "Protocol Parse Error";
					break;
                default:
					msg = "Failed: http result code " + ret;
					break;
            }

			if (this.deviceName.equals(JAVA_CLIENT)) {
			    writeError(ret, msg);
			}
			else {
			    traceln(func, "Sync Server error: " + msg);
			}

                return ret;
            } // end error

            // Good response code, get the input stream
            din = getConnectionInputStream(httpConn);

            // start is the time makePostRequest opened the connection. The wait is added to
            // totalWaitTimeOnServer only on this traced or performance path.
            if ( trace || ServletDebug.PERF_DEBUG && ServletDebug.PERF_LEVEL > 3) {
                long end = System.currentTimeMillis();
                if (!trace) {
                    traceln(func, "PERF: POST open to check response time (millis) " + (end - start));
                } else {
                    traceln("DSYC000I: Response time: " + (end - start) + " millis");
                }
                totalWaitTimeOnServer += (end - start);
                start = end;
            }

            // Only phase 2 has a reply body to parse. Other phases succeed with 0 once the status
            // is 200.
            if (phase != 2)
                return 0;

            if (ServletDebug.PROTO_DEBUG  && din != null )  traceln(func, "din.available: " + din.available());

            // readInputStream returns MORE_DATA, 0 or RTN_CANCELED. The phase loop posts again for
            // MORE_DATA and stops otherwise.
            ret = readInputStream(subscription, required);
            if (ret == MORE_DATA) {
                if (ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 2)  traceln(func, "returns 1");
                return MORE_DATA;
            }
            return ret;
    }

    // last message sent in phase 1, resent on retry
    private byte[] lastByteArray;


    /**
     * Until a listener is set, the convenience notifyListener forms return 0 without calling the
     * subclass.
     */
    public void setSyncListener(ISyncListener listener) {
        this.listener = listener;
    }


    /**
     * Opens a new connection for one POST, sets the cookie and credential headers, and writes the
     * body. Phases other than 1 send no body. Phase 1 builds a WBXML message in memory, keeps it
     * in lastByteArray and sends it, and a phase-1 retry resends those bytes unchanged. Returns
     * RTN_CANCELED when a cancel is seen after opening or after getting the output stream, else 0;
     * I/O errors close the connection and propagate.
     */
    private int makePostRequest(String adapterAD, String targetName, String subsSB, ISyncSubscription subscription, int phaseMO, int retry)  throws IOException {

        String func = "makePostRequest";
        String subName = null;
        if (subscription != null)
            subName = subscription.getName();

        notifyListener(ISync.EVT_INF_PREP_MSG, null, subscription, ISync.EVTTYPE_INFO, null, progress);

        if (trace)
            traceln ("DSYC000I: Preparing message...");

        DataOutputStream ldout;
        DataOutputStream saveDout;
        ByteArrayOutputStream bout;

        boolean sentRows = false;

        // buildUrl reads msgNO and sessNoSE, so the URL matches the message and session fields
        // written into the header below.
        String url = buildUrl(adapterAD, subsSB, phaseMO);
        if(ServletDebug.DEBUG && ServletDebug. LEVEL > 3)
            traceln (func, "subSB " + subName + " phase " + phaseMO + " retry " + retry + "\n\turl " + url);

        try {
            // Any connection left by the previous request is closed first, since each request
            // opens its own.
            closeConn();

            start = System.currentTimeMillis();
            this.httpConn = openUrlConnection(url);

            encodeUserAuthValues();
            if (cancelSync) {
                closeConn();
                cancel("makePost 1");
                return ISync.RTN_CANCELED;
            }
            notifyListener(ISync.EVT_INF_SEND_MSG, null, subscription, ISync.EVTTYPE_INFO, null, progress);

            if (trace) {
                traceln ("DSYC000I: Sending message...");

                traceln ("DSYC000I: Awaiting server reply...");
            }

            dout = getConnectionOutputStream(this.httpConn);

            if (cancelSync) {
                closeConn();
                cancel("makePost 2");
                return ISync.RTN_CANCELED;
            }

            // Phases other than 1 carry their parameters in the URL and headers only, so flushing
            // the empty stream completes the request.
            if (phaseMO != 1 ){
                dout.flush();
                return 0;
            }

            // A phase-1 retry repeats the last built message byte for byte instead of rebuilding
            // it, so rows are not gathered twice.
            if (phaseMO ==  1 && retry > 0 && lastByteArray != null) {
                dout.write(lastByteArray,0,lastByteArray.length);
                if(ServletDebug.DEBUG && ServletDebug. LEVEL > 3) traceln (func, " Resend: call flush ");
                dout.flush();
                return 0;
            } else {
                // The message is built in a byte buffer so its length is known, it can be dumped
                // for debugging, and it can be kept for a resend before being copied to the
                // connection stream saved in saveDout.
                saveDout = dout;
                bout = new ByteArrayOutputStream();
                dout = new DataOutputStream(bout);
                ldout = this.dout;
            }

            // Header fields are written in a fixed order, each as tag bytes followed by an inline
            // string: version, message number, client version, session number, target, transfer
            // maximum, then the user and device blocks. A null value writes its tag without a
            // string.
            ldout.writeByte(MDSPSymbols.WBXML_v12);   //  WBXML Version Number
            ldout.writeByte(0x01);
            writeWbInt32(intCodePage, ldout);         //  code page
            ldout.writeByte(0x00);

            ldout.writeByte(0xdb);                  // SyncML <SyncML>
            ldout.writeByte(0x1f);  //       <SyncHdr>

            writeInLineString(ldout, MDSPSymbols._MDSP_VERSION);   //  protocol version
            ldout.writeByte(0x14);                  // MsgID <MsgID>
            writeInLineString(ldout, Integer.toString(msgNO));          //  message number
            ldout.writeByte(0x2c);
            writeInLineString(ldout, clientVersion);          //  client version
            ldout.writeByte(0x24);
            writeInLineString(ldout, Integer.toString(sessNoSE));          //  session number

            ldout.writeByte(0x1d);
            writeInLineString(ldout,  targetName);  //  target name

            ldout.writeByte(0x2A);
            writeInLineString(ldout, this.transferMax);          // maximum transfer size

            if (ServletDebug.DEBUG && ServletDebug. LEVEL > 7) traceln (
                func, " Wrote transferMax " + this.transferMax);

            ldout.writeByte(0x25);
            ldout.writeByte(0xa8);
            ldout.writeByte(0x01);

            // User
            ldout.writeByte(0x90);
            ldout.writeByte(0x21);
            ldout.writeByte(0x8c);
            ldout.writeByte(0x15);
            writeInLineString(ldout, this.user);

            ldout.writeByte(0x01);

            // DEVICE ID
            ldout.writeByte(0x90);
            ldout.writeByte(0x21);
            ldout.writeByte(0x8d);
            ldout.writeByte(0x15);

            writeInLineString(ldout, this.deviceName);

            ldout.writeByte(0x23);
            writeInLineString(ldout,  this.deviceId);

            ldout.writeByte(0x01);      //  end of header

            // Only a named mode-1 table subscription in phase 1 sends changed rows. When
            // sendModifiedRows reports nothing written, or in any other case, an element without
            // data is written instead.
            if (phaseMO ==  1
                    && subName != null
                    && subscription.getSyncMode() == 1
                    && !(subscription instanceof FileSubscription)
                            ) {
                sentRows =
                        sendModifiedRows(subscription, ldout);
            }
            if (!sentRows) {
                writeSyncRefreshElement(subscription, false, ldout);
            }

            ldout.writeByte(0x01);
            ldout.flush();

            // lastByteArray is replaced only when a new phase-1 message is built, so a resend
            // always repeats the most recent one.
            byte [] sdata = bout.toByteArray();
            this.lastByteArray = sdata;

            if (  ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 10
                                  && sdata != null && log != null) {
                try {
                    WBXMLProtoDump.dumpBinaryBA(sdata, intCodePage, this);
                } catch (Exception ex) {
                    traceln (func, "WBXMLProtoDump failed " + ex.toString());
                }
            }

            // The sent-byte totals count only phase-1 bodies, since other phases send none.
            totalBytesSent += sdata.length;
            perSubscriptionSent+= sdata.length;
            if (trace)
                traceln("DSYC000I: Bytes Sent "+sdata.length);
            saveDout.write(sdata,0,sdata.length);
            ldout.close();  // don't use again
            ldout = saveDout;

            if(ServletDebug.DEBUG && ServletDebug. LEVEL > 3) traceln (func, " call flush ");
            ldout.flush();

            if(ServletDebug.DEBUG && ServletDebug. LEVEL > 3) traceln (func, " flush done ");

            if (automationEvents)
                notifyListener(EVT_AUTO_MSG_SENT, subSetName, subscription, ISync.EVTTYPE_INFO, null, progress);

       } catch (IOException e) {
           traceln (func, "Write Failed " + e.toString());
           closeConn();
           throw e;
       }

       return 0;
    }

    /**
     * Writes the element that names the subscription and its mode. Mode 2 uses the refresh tag and
     * other modes the synchronize tag. The attribute bit is always set, and the entities bit is
     * added when data follows or for a file subscription. A null subscription writes nothing.
     */
    protected void writeSyncRefreshElement(ISyncSubscription subscription, boolean sendingData, DataOutputStream dout)
            throws IOException {

        String func = "writeSyncRefreshElement";
        if (ServletDebug.DEBUG && ServletDebug. LEVEL > 3) traceln (func, " >>>>>>>>>>>>> writeSyncRefreshElement sending " + sendingData);

        if (subscription == null) {
            return;
        }
        DataOutputStream ldout = dout;
        String subName = subscription.getName();
        int subSyncMode = subscription.getSyncMode();
        int oneOrTwoMode = 0;

        if (ServletDebug.DEBUG && ServletDebug. LEVEL > 3) traceln (func, "MODE IS " + subSyncMode + " name " + subscription.getName());
        if (subSyncMode == 2) {
            oneOrTwoMode = MDSPSymbols.t_REFRESH;
        } else {
            oneOrTwoMode = MDSPSymbols.t_SYNCHRONIZE;
        }

        if (ServletDebug.DEBUG && ServletDebug. LEVEL > 3)
            traceln (
                func, "#\tsubscription " + subName + " subSyncMode: " + ServletDebug.lookupTag(oneOrTwoMode));

        // 0x80 and 0x40 are the same attribute and entities bits that readConfig and
        // readSubscriptions test on incoming tags.
        if (sendingData || subscription instanceof FileSubscription) {
            oneOrTwoMode = (oneOrTwoMode | 0x80 | 0x40);
        } else {
            oneOrTwoMode = (oneOrTwoMode | 0x80);
        }

        if (ServletDebug.DEBUG && ServletDebug. LEVEL > 3)
            traceln (func, "\t\t>>>> SENT mode " + Integer.toHexString (oneOrTwoMode & 0xff));

        ldout.writeByte(oneOrTwoMode);
        ldout.writeByte(0x10);
        writeInLineString(ldout, "1");
        // A file subscription writes its name as the 0x1d attribute, which readAttrs calls
        // a_target, inside its own element. A table subscription writes the name directly, and the
        // unnamed configuration subscription writes none.
        if (subscription instanceof FileSubscription) {
            ldout.writeByte(0x01);
            ldout.writeByte(0x8f);     //     File

            ldout.writeByte(0x1d);
             writeInLineString(ldout, subName);
             ldout.writeByte(0x01);
        } else {
             if (subName != null) {
                 ldout.writeByte(0x1d);

                writeInLineString(ldout,  subName);
			}
		}
        ldout.writeByte(0x01);
    }

    /**
     * Sets headers in this order: Cookie when a session is known, User as the cached base64 user
     * name, MibEnum with codepage, then Authorization. A Digest header is set whenever a nonce is
     * known. Basic credentials are set under the same header name only for a hostIsWEA https
     * server after a 401 asked for Basic.
     */
    private void encodeUserAuthValues() throws IOException {

        String func = "encodeUserAuthValues";

        if (ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 7) traceln (func, " >>>>>>>>>>>> encode User Auth Values");

      if (sessionId != null) {
            if (ServletDebug.DEBUG && ServletDebug. LEVEL > 3) traceln (func, " Send Cookie " + sessionId);
            setRequestProperty(httpConn, "Cookie", sessionId );
        }

        if (this.base64UserName == null) {
            this.base64UserName = Base64.base64_Encode(this.user,this.cp_CodePage);
            if (  ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 27)
                traceln (func, " base64UserName is " + this.base64UserName);
        }

        setRequestProperty(this.httpConn, "User", this.base64UserName);

        if (  ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 27)
            traceln (func, " set MibEnum to " + this.codepage);
        setRequestProperty(this.httpConn, "MibEnum", this.codepage);

        // The input comes from md5(), which joins user, password and nonce. It is handed to CL.md5
        // with the 16-byte array hex, whose contents are base64-encoded and cached until
        // checkResponseCode receives another nonce.
        if (this.nonce != null && this.md5base64Key == null) {
            byte data[] = md5(this.user, this.password, this.nonce, this.intCodePage, this.cp_CodePage);
            byte hex[] = new byte [16];
            CL.md5(null, data, 0, data.length, hex, 0);
            this.md5base64Key = Base64.base64_Encode(hex);
            if (  ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 27)
                traceln (func, " nonce md5base64Key is " + this.md5base64Key);
        }

        if (this.nonce != null) {
             if (  ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 7)
                traceln (func, "Authorization: Digest nonce=\"" + this.nonce + "\",response=\"" +
                        this.md5base64Key  +  "\"");
            setRequestProperty(this.httpConn, "Authorization",
                               "Digest nonce=\"" + this.nonce + "\",response=\"" +
                               this.md5base64Key  +  "\""
                               );
        }

        // Basic credentials are only base64 text, so they are sent over https alone.
        if ( this.hostIsWEA && basicAuth && this.uri.toLowerCase().startsWith("https:")) {
                this.base64UserNamePassword = Base64.base64_Encode(this.user + ":" + this.password, this.cp_CodePage);
            if ( ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 27)
                traceln (func, "base64UserNamePassword set");
             setRequestProperty(this.httpConn, "Authorization",
                                "Basic " + this.base64UserNamePassword);
        }
    }

    /**
     * Returns the raw bytes user:password:nonce, with user and password encoded in the given
     * charset and the nonce in the platform default. For example, user "u", password "p" and nonce
     * "n" give the five bytes "u:p:n". mibenum appears only in the trace.
     */
    private byte [] md5(String user, String pw, String nonce, int mibenum, String encoding)
          throws IOException {

        String func = "md5";

        if(ServletDebug.DEBUG && ServletDebug. LEVEL > 13)
            traceln (func, "md5 '" + user + "' pw '****' nonce '" + nonce + "' mibenum "  + mibenum);

        byte [] userba = user.getBytes(encoding);
        byte [] pwba = pw.getBytes(encoding);
        byte [] nonceBytes = nonce.getBytes();

        // user:password:nonce
        int slen = userba.length+1 + pwba.length+1 + nonceBytes.length;
        byte [] serverData = new byte[slen];
        int i = 0;

        System.arraycopy(userba,0,serverData,i,userba.length);
        i += userba.length;
        serverData[i++] = ':';
        System.arraycopy(pwba,0,serverData,i,pwba.length);
        i += pwba.length;
        serverData[i++] = ':';
        System.arraycopy(nonceBytes,0,serverData,i,nonceBytes.length);

        return serverData;
    }
    /**
     * Charset used for inline strings and credentials. setService and the full constructor set it
     * from the numeric code page.
     */
    protected String cp_CodePage = "Cp1252"; // west european

    /**
     * Adds per-request parameters to the cached base URL. With session 9, subscription id S,
     * message 2, phase 1 and adapter A it appends "&SE=9&SB=S&NO=2&MO=1&AD=A", plus "&F1=Y" on the
     * first phase-1 request of a run. Phase 7 carries only MO=7 and SB, and every URL ends with
     * the same fixed suffix.
     */
    private String buildUrl(String adapterAD, String subsSB, int phaseMO) {

        String func = "buildUrl";

        if (this.baseUrl == null) {
            this.baseUrl = buildBaseUrl();
        }

        StringBuffer buf = new StringBuffer();

        if (phaseMO != 7) {
            buf.append(baseUrl).append("&SE=").append(sessNoSE).append("&SB=").append(subsSB).append("&NO=").append(msgNO).append("&MO=").append(phaseMO);
            if (adapterAD != null) {
                buf.append("&AD=").append(adapterAD);
            }
            // F1=Y and L3=Y are each sent once. Each flag is cleared as soon as it is appended, so
            // a retried request does not carry it again.
            if (this.isFirstSubscription && phaseMO == 1) {
                buf.append("&F1=Y");
                this.isFirstSubscription = false;
            } else if (phaseMO == 3
                    && this.lastSubscriptionSB != null
                    && subsSB.equals(this.lastSubscriptionSB)) {
                buf.append("&L3=Y");
                this.lastSubscriptionSB = null;
            }
        } else {
            buf.append(baseUrl).append("&MO=7").append("&SB=").append(subsSB);
        }

        buf.append("&BeatThatJVMBug.html");

        return buf.toString();
    }

    private String buildUri(String host, String port) {

        this.uri = "http://" + host;

        if (port == null) port = "80";
        this.uri = this.uri + ":" + port + "/";
        return this.uri;
    }


    private String buildBaseUrl() {

        StringBuffer buf = new StringBuffer(this.uri);
        if (!userSpecifiedServlet(this.uri))
            buf.append(servletPath);

        buf.append("?");
        if (deviceId != null) {
            buf.append("&DI=").append(deviceId);
        }

        buf.append("&DN=").append(deviceName).append("&VE=").append(clientVersion).append("&EN=").append(encodingNumber);

        return buf.toString();
    }

		
	//client's codepage setting
	protected int intCodePage = 2252;
	/**
	 * Time the current POST began. makePostRequest sets it, and syncRequest and readInputStream
	 * measure from it.
	 */
	private long start; //Performance start time of sync
	/**
	 * Taken from the mdss response header. While it is null the readiness probe runs and no Digest
	 * header is sent, and it is persisted along with the session number.
	 */
	protected String nonce; // Nonce used for authentication
	
	//Check if the URL specified includes the Server port + servlet.  Return true
	//if the URL does have that information.
	//Example X: https://host.example:9081/sync/ConsoleServlet
	//Example Y: http://myserver
	private boolean userSpecifiedServlet(String uri) {
		
		//uri is either http://servername/uri
		//or https://servername:port/...
		StringTokenizer tok = new StringTokenizer(uri,"/", true);
		int i=1;
		while (tok.hasMoreElements()) {
			tok.nextElement();
			if (i > 5) {
			  return true;	
			}
			i++;
		}
		return false;
	}

	/**
	 * Writes STR_I, the string's bytes in cp_CodePage and a zero terminator. A null string writes
	 * nothing, not even the tag. For code page 1013 a second zero completes the two-byte
	 * terminator that readInlineString expects.
	 */
	private void writeInLineString(DataOutputStream dout, String s) throws IOException {
		if (s == null)
			return;

		dout.writeByte(MDSPSymbols.STR_I);
		byte ba[] = s.getBytes(cp_CodePage);
		int len = ba.length;
		for (int i = 0; i < len; i++) {
			dout.writeByte(ba[i]);
		}
		dout.writeByte(0);
		//Extra trailing byte required for text channels (1013)
		if (intCodePage == 1013) { 
			dout.writeByte(0);
		}
	}

	/**
	 * Reads the status and the headers the protocol relies on, in this order: nonce, new device
	 * id, content length, session cookies, and the authentication scheme of a 401 from a hostIsWEA
	 * server. Any non-200 status closes the connection and is returned; an I/O error closes it and
	 * is rethrown. A 200 leaves the connection open for syncRequest to read.
	 */
	private int checkResponseCode() throws IOException {
		int code=0;
		String func="checkResponseCode";
		try {
			code = getResponseCode(httpConn);
			if (ServletDebug.DEBUG && ServletDebug.LEVEL > 3) {
				traceln(func,"checkResCode: "+code);
			}
		} catch (IOException ioe) {
			if (httpConn != null) closeConn();
			if (ServletDebug.DEBUG) {
		     traceln(func,"!!!! ioexception: " + ioe.toString());
			}
			throw ioe;
		}

		try {
			String header = getHeaderField(httpConn, "mdss");
			if (header != null) {
				if (ServletDebug.DEBUG && ServletDebug.LEVEL > 3) {
					traceln(func," >> Key mdss = " + header);
				}
				//The given nonce (password) must have 1: pre pended

				nonce = header.substring(2);
				// Clearing the cached key makes encodeUserAuthValues compute a new response for
				// this nonce. A header "1:abc" gives the nonce "abc".
				md5base64Key = null;
				if (ServletDebug.DEBUG && ServletDebug.LEVEL > 7) {
					traceln(func, " NONCE is " + nonce);
				}
			}

			header = getHeaderField(httpConn, "MDSS_DEVICEID");
			if (header != null) { // A new deviceId is sent from the Server
				deviceId = header;
				// Dropping baseUrl makes buildUrl rebuild it with the new DI parameter on the next
				// request.
				baseUrl = null;
				if (ServletDebug.DEBUG && header != null) {
					traceln(func,"Server Sent p7 deviceID " + deviceId);
				}
			}

			header = getHeaderField(httpConn, "content-length");
			if (ServletDebug.DEBUG && header != null) {
				traceln(func,"content-length: " + header);
			}
			if (trace) {
				if (header != null) {
					traceln("DSYC000I: Received " + header + " bytes");
				}
			}
			// The header value is used only for the trace, and getContentLength supplies the byte
			// totals. A zero or negative length adds nothing.
			int len = getContentLength(httpConn);
			if (ServletDebug.DEBUG) {
				traceln(func," getLength returns: " + len);
			}
			
			if (trace) {
				if (header == null) {
				   if (len >= 0) {
				     traceln("DSYC000I: Received " + len + " bytes");
				   }
				}
			}
		
				// Headers are read by index from 1 until getHeaderField returns null.
				// "LtpaToken=a; Path=/" and "JSESSIONID=b; Path=/" give the sessionId
				// "LtpaToken=a; JSESSIONID=b". A reply with neither cookie keeps the earlier
				// session.
				if (hostIsWEA && basicAuth) {//WAS Cookie headers
					//Handle the two cookies sent by WAS
					int i=1;
					String ltpatoken = null;
					String jsessionid = null;
					String field=null;
					for (;;) {
						field = getHeaderField(httpConn, i);
						if (field == null) break;
						if (field.startsWith("LtpaToken=")) {
							ltpatoken = field;
							StringTokenizer tok = new StringTokenizer(ltpatoken,";");
							if (tok.hasMoreElements()) {
								ltpatoken = (String)tok.nextElement();
							}
						} else if (field.startsWith("JSESSIONID=")) {
							jsessionid = field;
							StringTokenizer tok = new StringTokenizer(jsessionid,";");
							if (tok.hasMoreElements()) {
								jsessionid = (String)tok.nextElement();
							}
						} 
						i++;
						if (field == null) break;
					}
					if ((ltpatoken != null) || (jsessionid != null)) {
						sessionId = ltpatoken+"; "+jsessionid;
						if (ServletDebug.DEBUG) {
							traceln(func," cookie session "+sessionId);
						}
					} else {
						if (ServletDebug.DEBUG) {
							traceln(func,"NO COOKIE, old cookie " + sessionId);
						}
					}
				} else {
					// Otherwise one Set-Cookie header is kept up to its first ';', so
					// "JSESSIONID=b; Path=/" becomes "JSESSIONID=b". A reply without one keeps the
					// earlier cookie.
					String cookie = getHeaderField(httpConn, "Set-Cookie");
					if (cookie != null) {
				        sessionId = cookie;
				        if (ServletDebug.DEBUG) {
				        	traceln(func," cookie session "+sessionId);
				        }
				        //Just use the session, ignore ';' stuff
						StringTokenizer tok = new StringTokenizer(sessionId,";");
						if (tok.hasMoreElements()) {
							sessionId = (String)tok.nextElement();
						}
					} else {
						if (ServletDebug.DEBUG) {
							traceln(func,"NO COOKIE, old cookie " + sessionId);
						}
					}
				}
			// Received bytes are counted from the reported length, whatever the status, before the
			// status decides the return.
			if (len > 0) { //PERF MONITOR
			  totalBytesReceived += len;
			  perSubscriptionReceived += len;
			}

			// Only hostIsWEA servers switch between Basic and Digest. A challenge starting with
			// "Basic realm=" selects Basic; any other challenge, or none, selects Digest.
			if (code == HTTP_UNAUTHORIZED) {
				if (hostIsWEA) {
					String auth;
				   auth=getHeaderField(httpConn, "WWW-Authenticate");
				   if (auth != null) {
					   if (auth.startsWith("Basic realm=")) {
						   basicAuth = true;
					   } else {
						   basicAuth = false; //Digest authentication
					   }
				   } else {
				   	 basicAuth = false; //Digest authentication
				   }
				}
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5) {
					traceln(func,"401 basicAuth="+basicAuth);
				}
				if (httpConn != null) closeConn();
				return code;
			}
			if (code != HTTP_OK) {
				if (httpConn != null) closeConn();
			    return code;
			}
		} catch (IOException ioe) {
			if (httpConn != null) closeConn();
			traceln(func,"!!!!ioexception: " + ioe.toString());
			throw ioe;
		}
		return HTTP_OK;
	}

	/**
	 * Reads the server reply, either as configuration or as subscription data.
	 */
	private int readInputStream(ISyncSubscription subscription, boolean hasNewClientChanges) throws Exception, IOException {
 		String func = "readInputStream";

		if (ServletDebug.DEBUG && ServletDebug.LEVEL > 5) {
			traceln(func, "din " + din);
		}
		// The cancel check runs before any byte of the reply is read, and closes the connection so
		// the rest of the body is discarded.
		if (cancelSync) {
			closeConn();
			cancel(func);
			return ISync.RTN_CANCELED;
		}

		notifyListener(ISync.EVT_INF_APPLY_MSG, null, subscription, ISync.EVTTYPE_INFO, null, progress);

		int moreMessages;
		if (trace) {
			traceln("DSYC000I: Awaiting server reply...");
		}
		
		// syncSubscriptions switches readConfig on for the configuration subscription. The config
		// parser updates allSubSets in place.
		if (readConfig) {
			moreMessages = parseConfigInputStream(din, allSubSets);
		} else {
			moreMessages = parseSubscriptionInputStream(din, subscription, hasNewClientChanges);
		}
		
		if (ServletDebug.PERF_DEBUG && ServletDebug.PERF_LEVEL > 3) {
		long end;
			end = System.currentTimeMillis();
			traceln(func,"PERF: time to process protocol (millis) "+(end-start));
		}
		return moreMessages;
	}
	
	/**
	 ** Public hooks
	 **/

	public void cancelSync() {//public method
		// Only sets a flag. makePostRequest, readInputStream, readConfig and readSubscriptions
		// check it at their next step and return RTN_CANCELED.
		if (ServletDebug.DEBUG && ServletDebug.LEVEL > 3) {
			traceln("cancelSync", "User cancelSync");
		}
		cancelSync = true;
	}

	/**
	 * Sends the SYNC_CANCELED event to the listener with the current progress.
	 */
	private void cancel(String who) { //propagate listener
		notifyListener(ISync.EVT_INF_SYNC_CANCELED, null, ISync.EVTTYPE_INFO, null);
	}

	/**
	 * Preference values are text. Trace and id 255 read back as "Y" or "N", the timeout as an
	 * empty string, and unknown ids throw EXC_PREF_UNKNOWN_ID.
	 */
	public String getPref(int prefID) throws ISyncException {
		if (prefID == ISync.PREF_DEVICE_ID) {
			return deviceId;
		}
		if (prefID == ISync.PREF_TRACE) { 
			if (trace){
				return "Y";
			}
			return "N";
		}
		if (prefID == ISync.PREF_TIMEOUT) { 
			return "";
		}
		if (prefID == 255) { 
			if (automationEvents){
				return "Y";
			}
			return "N";
		}
		throw new ISyncException(ISync.EXC_PREF_UNKNOWN_ID);
	}

	/**
	 * Only "Y" turns trace or automation events on; any other value, such as "y", turns them off.
	 * The timeout id is accepted without storing anything, and unknown ids throw.
	 */
	public void setPref(int prefID, String value)
		throws ISyncException {
		String func="setPref";
		if (ServletDebug.DEBUG && ServletDebug.LEVEL>7) {
		traceln(func, ""+prefID+"="+value);
		}
		if (prefID == ISync.PREF_DEVICE_ID) {
			deviceId = value;
		} else if (prefID == ISync.PREF_TRACE) {
			if (value.equals("Y")) {
				trace = true;
			} else {
				trace = false;
			}
		} else if (prefID == ISync.PREF_TIMEOUT) { 
		} else if (prefID == 255) {
			if (value.equals("Y")) {
				automationEvents = true;
			} else {
				automationEvents = false;
			}
		} else {
			throw new ISyncException(ISync.EXC_PREF_UNKNOWN_ID);
		}
	}

	/**
	 * Creates the map on first use and replaces any earlier value for the same key.
	 */
	private void addSubscriptionParam(String key, String val) {
		if (subscripParams == null) {
			subscripParams = new Hashtable();
		}
		subscripParams.put(key,val);
	}

	/**
	 * Both convenience forms return 0 when no listener is set, and otherwise forward to the
	 * abstract form with the current progress.
	 */
	private int notifyListener(int eventCode, int eventType, Exception e) {
		if (listener == null) return 0; 
		return notifyListener(eventCode, null, eventType, e, progress);
	}

	protected int notifyListener(int eventCode, String eventMsg, int eventType, Exception e) {
		if (listener == null) return 0; 
		return notifyListener(eventCode, eventMsg, eventType, e, progress);
	}

	/**
	 * Default answer 1 for every query. syncSubscriptions and resume() use it only to decide
	 * whether to trace the subscription directory.
	 */
	protected int notifyListenerQuery(int eventCode, String subSetName, ISyncSubscription subscription, int eventType)
	    throws ISyncException{
	    return 1;
	}

	protected abstract int notifyListener(int eventCode, String eventMsg,
			ISyncSubscription subscription, int eventType, Object data, int progress);

	protected abstract int notifyListener(int eventCode, String eventMsg,
			int eventType, Exception e, int progress);

	/*
	 ** hooks for persistence
	 */

	protected abstract void persistSyncInfo(String subscriptionName, int phase, int mode, int msgNO, int sessNoSE)
	  throws Exception;
	protected abstract boolean readPersistentSyncInfo() throws Exception, IOException;
	/**
	 * Called by syncSubscriptions once its whole subscription list has finished.
	 */
	protected abstract void clearPersistentSyncInfo();

	/**
	 * Called before each phase of a table subscription.
	 */
	protected abstract void beginSubscriptionSetSync(ISyncSubscription subscription, int phase)
	throws Exception;
	

	/**
	 * Called after each received phase-2 message that has more to follow, and once at the end of
	 * every phase. A non-zero result marks the set FAILED without stopping the run.
	 */
	protected abstract int endSubscriptionSetSync(ISyncSubscription subscription, int res, int phase)
	throws Exception;
	

	/**
	 * Called before an error reply is handled, on cancel, and in each exception path of the phase
	 * loop.
	 */
	protected abstract void abortSubscriptionSetSync() throws Exception;


	/**
	 ** low level hooks
	 **/

	protected abstract void writeCmd(byte cmd) throws IOException;
	/**
	 * Command writers used to frame sets and to send the session number and device id after them.
	 */
	protected abstract void writeCmd(byte cmd, String val) throws IOException;
	protected abstract void writeCmd(byte cmd, int val) throws IOException;
	/**
	 * The JAVA_CLIENT path for reporting server codes and messages, in place of listener events or
	 * exceptions.
	 */
	protected abstract void writeError(int error_code, String errmsg)
	throws IOException;

	/**
	 * Platform specific connection hooks
	 */

 protected abstract Object openUrlConnection(String url) throws IOException;
  /**
   * Connection hooks work on an opaque connection object opened for each request by
   * openUrlConnection. The index form of getHeaderField drives the hostIsWEA cookie scan from 1
   * upward until null.
   */
  protected abstract int getContentLength(Object conn) throws IOException;
  protected abstract DataInputStream getConnectionInputStream(Object conn) throws IOException;
  protected abstract DataOutputStream getConnectionOutputStream(Object conn) throws IOException;
  protected abstract int getResponseCode(Object conn) throws IOException;
  protected abstract String getHeaderField(Object conn, String fld) throws IOException;
  protected abstract String getHeaderField(Object conn, int index) throws IOException;
  protected abstract void setRequestProperty(Object conn, String fld, 
        String val) throws IOException;
  protected abstract void closeConnection(Object conn) throws IOException;

	/**
	 * openTable, readRowData and closeTable handle one table entry of a phase-2 reply, in that
	 * order. closeTable runs after a normal return, but an exception from either of the first two
	 * skips it.
	 */
	protected abstract TableMetaData openTable(ISyncSubscription subscription,
		String tableName, boolean conflictRows, int verbMode, int msgNO, int resultMode)
	throws IOException, Exception;

	protected abstract int readRowData(DataInputStream din, ISyncSubscription subscription,
	TableMetaData tab, int len, int verbMode, boolean hadConflictErrors, boolean hasNewClientChanges ) 
	throws IOException, Exception;

	protected abstract void closeTable(ISyncSubscription subscription) throws Exception;

	/**
	 * Returns whether row data was written into the phase-1 message. false makes makePostRequest
	 * write a plain element without data.
	 */
	protected abstract boolean sendModifiedRows(ISyncSubscription subscription, DataOutputStream dout)
	throws IOException;

	protected abstract boolean subscriptionTablesHaveChanges(ISyncSubscription subscription);

	/**
	 * Called after phase 1 has ended successfully for a table subscription.
	 */
	protected abstract void markRowsSent(ISyncSubscription subscription) throws IOException;

	/**
	 * Default Java body for writing a CDATA block: table name, verb and
	 * the buffered data, which is then reset.
	 */
	protected void writeCData(DataOutputStream dout, String tabName, String verb, ByteArrayOutputStream tmpBout)
	throws IOException
	{
		// Writes one table block: a start tag with name and verb attributes, the opaque marker,
		// the varint length of the buffered rows, then the rows. tmpBout is reset afterwards so
		// the caller can fill it for the next table. For example, 300 buffered bytes are preceded
		// by 0x82 0x2C.
		DataOutputStream ldout = dout;
		String func="writeCData";
		
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>1) {
			traceln(func,"writeCData");
		}
		
		ldout.writeByte(234);
		ldout.writeByte(MDSPSymbols.a_name);
		writeInLineString(ldout, tabName); //TABLE
		ldout.writeByte(MDSPSymbols.a_verb);
		writeInLineString(ldout, verb); //VERB
		ldout.writeByte(MDSPSymbols.END);
		ldout.writeByte(MDSPSymbols.OPAQUE_CDATA);
		byte []ba = tmpBout.toByteArray();
		int tlen = ba.length;
		writeWbInt32(tlen,ldout);
		ldout.write(ba,0,tlen);
		tmpBout.reset();
		ldout.writeByte(MDSPSymbols.END);
	}

	/**
	 * writeConfigDB runs after each synced set outside atomic mode. sendConfigDB receives the full
	 * or the differential set list after a configuration reply.
	 */
	protected abstract void writeConfigDB();
	protected abstract void sendConfigDB(Vector subSets, int mode) throws IOException;

	/**
	 * Returns the live list rather than a copy, so callers see and cause changes to it.
	 */
	public Vector getSubSets() {
		if (allSubSets == null) return null;
		return allSubSets;
	}
	
	/**
	 * Merges diffConfigSubSets into allSubSets and returns true when any set, subscription or
	 * table carried an operation. Set D removes the matching set and set A appends the diff set
	 * itself. Within a set, subscription D removes, A adds, and any other value applies table
	 * operations and then updateSubscriptions. diffConfigSubSets is cleared at the end, and a null
	 * or empty list returns false.
	 */
	protected boolean updateConfigDB() {
		int[] ret = new int[1];
		boolean hadChanges = false;
		int curSS = -1;
		String name;
		String func = "updateConfigDB";
		
		if (trace) {
			if (diffConfigSubSets == null) {
				traceln("DSYC000I: (Differential Config) #subSets=0");
			} else {
				traceln("DSYC000I: (Differential Config) #subSets="+diffConfigSubSets.size());
			}
		}
		if (diffConfigSubSets == null) {
			if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
				traceln(func, "No Diff Config vector");
			}
			return false;
		} else if (diffConfigSubSets.size() == 0) {
			if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
				traceln(func, "No Diff Config vector");
			}
			return false;
		}
		//dump all Config tables
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) {
			dumpSubSets(diffConfigSubSets, "updateConfigDB: diffConfigSubSets");
			dumpSubSets(allSubSets, "updateConfigDB: allSubSets");
		}
		// Foreach subset in diffConfigSubSets
		//   look up subset in allSubSets (using ret[0])
		//   For delete, the subset must be found, then remove it
		//   Else Add the subset and process its subscriptions
		for (int ss=0; ss<diffConfigSubSets.size(); ss++) {
			ISSSet dcSubSet = (ISSSet)diffConfigSubSets.elementAt(ss);
			name = dcSubSet.getName();
			String ssOp = dcSubSet.operation;
			if (ssOp != null) hadChanges = true;
			if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
				traceln(func, "DIFFCONFIG: SubSet #"+ss+" "+name+" op "+ssOp);
			}
			ISSSet curSubSet=null;
			// ret[0] receives the set's index in allSubSets, or -1. The delete below and
			// updateAllSubSets use it.
			curSubSet = findSubSetByID(dcSubSet.getId(), allSubSets, ret);
			curSS = ret[0];
			// A set delete removes the entry found by id and skips its subscriptions; a set that
			// is not found is only traced.
			if ((ssOp != null) && ssOp.equals("D")) { 
				if (curSubSet !=null) {//Remove 
					allSubSets.removeElementAt(curSS);
					if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
						traceln(func, "Deleted subset "+name);
					}
				} else {
					if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
						traceln(func, "DELETE: COULD NOT FIND subset "+name);
					}
				}
				continue;
			}
			//Subscription Set Add
			if ((ssOp != null) && ssOp.equals("A")){ //add subset
					// An added set is appended to allSubSets as the diff object itself, so its
					// subscriptions and tables come with it.
					allSubSets.addElement(dcSubSet);
					if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
						traceln(func, "ADD: "+name);
					}
					curSubSet = dcSubSet;
			}
			if (curSubSet == null || curSS < 0) {
					if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
						traceln(func, "Cannot find subset for "+dcSubSet.getName());
					}
					continue;
			} 
				//For each subscription in diff config subset
				Vector subs = dcSubSet.getSubscriptions();
				if (ServletDebug.JDBC_DEBUG && ServletDebug.JDBC_LEVEL > 5 ) {
					traceln(func,"subs size "+subs.size());
				}
				for (int s=0; s<subs.size(); s++) {
					ISyncSubscription dcSub = (ISyncSubscription)subs.elementAt(s);
					String dcSubName = dcSub.getName();
					String subOp = dcSub.getOperation();
					if (subOp != null) hadChanges = true;
					if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
						traceln(func, "Subscription #"+s+" "+dcSubName+" op "+subOp+"dcSub "+dcSub);
					}
					// findSubByID searches every set in allSubSets. ret[0] receives the
					// subscription's index within the set that holds it, or -1.
					ISyncSubscription curSub = findSubByID(dcSub.getId(), allSubSets, ret);
					int curS = ret[0];
					if (curSub != null) {
						if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
							traceln(func, "curSub "+curSub.toString());
						}
					}
					if (subOp != null && subOp.equals("D")) {
					  if (curSub != null && curS >=0) { //Remove 
					    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
					 	  traceln(func, "Delete subscription at "+curS);
					   }
					   Vector curSubs = curSubSet.getSubscriptions();
					   curSubs.removeElementAt(curS);
					   if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
					 	traceln(func, "removed subscription "+dcSub.getName());
					   }
					  } else {
					    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
					      traceln(func, "XXX no curSub to Delete "+dcSub.getName());
					    }
					  }
					} else if (subOp != null && subOp.equals("A")) { //add
					    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
					 	  traceln(func, "Add subscription "+dcSub.getName());
					    }
					    curSubSet.addSubscription(dcSub);
					    curSub = dcSub;
					} else {
						//Must fully process all tables that are in this subscription
					    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
					 	  traceln(func, "Get Vector from dcSub "+dcSub);
					    }
					    // Each table that carries an operation is applied by updateTable to the
					    // current subscription, using the position found by name.
					    Vector tables = dcSub.getTableMetaDataVector();
					    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {							
    					    if (tables == null) {
							  traceln(func, "No Tables in "+dcSubName+" skipping tbls"); 							
							} else {
							  traceln(func, "dcSub tables size "+tables.size());
							}
  						    dumpSubSets(diffConfigSubSets, "updateConfigDB dcSub "+dcSub.toString());
						}
						for (int t=0; tables != null && t<tables.size(); t++) {
							TableMetaData dcTab = (TableMetaData)tables.elementAt(t);
							String tabOp = dcTab.operation;
							if (tabOp != null) hadChanges = true;
							if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {
								traceln(func, "dcTab "+dcTab.getTableName()+" "+dcTab.toString());
							}
							TableMetaData curTab = findTableByName(dcTab.getTableName(),curSub,ret);
							int curT = ret[0];
							if (curTab != null ) {
								if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL>5) {								
								  traceln(func, "found current table "+curTab.getTableName());
								}
							}
							if (curTab == null) {
								if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL>5) {								
								  traceln(func, "Didn't find table "+dcTab.getTableName()+" op "+tabOp);
								}
							}
							
							if (dcTab.operation != null) { //Addtable/DropTable/AlterTable
			 					updateTable(curSubSet,curSub, dcTab,curTab,curT);
							}
						}
						// updateSubscriptions runs only for subscriptions whose operation is
						// something other than D or A, such as U.
						if (subOp != null) {
							updateSubscriptions(dcSubSet,curSubSet,dcSub,curSub,curS);
						}
					}
				}//For each subscription

				if (ssOp != null) {
					updateAllSubSets(dcSubSet,curSubSet,curSS);
				}
		}
		if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL>5) {
			dumpSubSets(allSubSets, "updateConfigDB DONE: allSubSets");
		}

		//Everything done correctly
		diffConfigSubSets = null;
		return hadChanges;
	}

    /**
     * Applies a set-level operation by renaming the current set to the diff set's name. A null
     * argument or a missing operation leaves the set unchanged.
     */
    private void updateAllSubSets(ISSSet dcSubSet, ISSSet curSubSet, int curSS)
    {
    	String func = null;
         
         if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
             func = "updateAllSubSets";
        	 traceln(func,"dcSubSet "+dcSubSet +" curSubSet "+curSubSet);
         }
         
         if (dcSubSet == null || curSubSet == null)
         {
            if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
        	 traceln(func,"dc or cur subset are null "+dcSubSet +" cur "+curSubSet);
            }
        	 return;
         }
         
         if (dcSubSet.operation == null)
         {
             if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) {
                 traceln(func,"no operation, return");
             }
        	 return;
         }
         
         curSubSet.setName(dcSubSet.getName());
    }

    /**
     * D removes the entry at curS, and A appends curSub. U removes the entry at curS and appends
     * dcSub carrying curSub's tables, so an updated subscription moves to the end of the list.
     */
    private void updateSubscriptions(ISSSet dcSubSet, ISSSet curSubSet, ISyncSubscription dcSub, ISyncSubscription curSub, int curS)
    {
    	String func = "updateSubscriptions";
        
    	 String operation = dcSub.getOperation();
    	 Vector subs = null;
         int[] ret = new int[2];
         
         if (dcSubSet == null && curSubSet == null)
         {
            if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5)
            {
            	traceln(func,"XXXXXXXXXXXXXXX no dc or cur subset");
            }
         	return;
         }
         
         subs = curSubSet.getSubscriptions();
         	
         if (operation.equals("D"))
         {
            subs.removeElementAt(curS);
            if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) traceln(func,"removed subscription " +dcSub.getName());
         }
         else if (operation.equals("A"))
         {
   			subs.addElement(curSub);
         }
         else if (operation.equals("U"))
         {
                if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) 
                {
                	traceln(func,"U: Remove at "+curS);
                }
        	 subs.removeElementAt(curS);        
        	 // the updated subscription keeps the tables of the current one
        	 Vector tabs = curSub.getTableMetaDataVector();
        	 dcSub.setTableMetaDataVector(tabs);
             if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) traceln(func,"U: add " +dcSub);
        	 subs.addElement(dcSub);
         }  
             
             dumpSubSets(this.diffConfigSubSets,"updateSubscriptions DONE");
             dumpSubSets(allSubSets,"allSubSets; updateSubscriptions DONE");

    }

    /**
     * Any existing copy at curT is removed first, then A and U add dcTab, so U replaces a table
     * and D only removes it. For example, U on table T in [S,T,V] gives [S,V,T] with the new T. A
     * failed removal is printed and the add still happens.
     */
    private void updateTable(ISSSet dcSubSet, ISyncSubscription curSub, TableMetaData dcTab, 
    						 TableMetaData curTab, int curT)
    {    	
    	String func = "updateTable";
        if (ServletDebug.JDBC_DEBUG && ServletDebug.JDBC_LEVEL > 2) 
        	traceln(func,"dcSubSet "+dcSubSet+" curSub "+curSub+" dcTab "+dcTab);
    	if (curTab != null)
        	if (ServletDebug.JDBC_DEBUG && ServletDebug.JDBC_LEVEL > 2) 
        		traceln(func,"curTab "+curTab+" curT "+curT);
        
        if (ServletDebug.JDBC_DEBUG && ServletDebug.JDBC_LEVEL > 2) {
            if (dcSubSet != null) {
                traceln(func, "dcSubSet " + dcSubSet.getName());
            }
            if (curSub != null) {
                traceln(func, "curSub " + curSub.getName());
            }
            if (dcTab != null) {
                traceln(func, "dcTab " + dcTab.getTableName());
            }
         }
        
		 String operation = dcTab.operation;
		 String search_tabName = dcTab.getTableName();
		 // Only the first character of the operation is checked.
		 char op = operation.charAt(0);
		 
         traceln(func,"\top " + op);

         if (curT >= 0)
         {
        	 Vector curTables = curSub.getTableMetaDataVector();
        	 traceln(func,"Drop table in curSub at "+curT);
        	 try
        	 {
        	   curTables.removeElementAt(curT);   //catch it if it doesn't exist
        	 }
        	 catch (Exception e)
        	 {
        		 System.out.println("Failed to remove element "+e.toString());
        	 }
        	 
         }

         if (curSub != null && (op == 'A' || op == 'U'))
         {
         	curSub.addTableMetaData(dcTab);
         }
         else
         {
        	 traceln(func,"No curSubscription to modify");
         }
       
         dumpSubSets(this.diffConfigSubSets,"diffConfigSubSets: updateTable DONE");
         dumpSubSets(allSubSets,"allSubSets; updateTable DONE");
    }
       
    /**
     * Removes the first table with the same name. A missing subscription, table or table list does
     * nothing.
     */
    private void removeTableFromSub(ISyncSubscription sub, TableMetaData curTab)
    {    	
    	  String func = "removeTableFromSub";

          if (sub == null || curTab == null)
          {
        	  if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) 
        		  traceln(func,"no sub or tab");
        	  return;
          }
          String search_tabName = curTab.getTableName();
          if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) 
        	  traceln(func,""+search_tabName);
        	  Vector tables = sub.getTableMetaDataVector();
        	  
        	  if (tables == null)
        	  {
        		  if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) 
        			  traceln(func,"No tables in sub "+sub.getName()+" tab " +search_tabName);
        		  return;
        	  }
        	  
                  for (int t = 0; t < tables.size(); t++)
                  {
            	  TableMetaData tab = (TableMetaData)tables.elementAt(t);
            	  String tabName = tab.getTableName();
            	  if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) 
            		  traceln(func,"check "+tabName);
            	  if (tabName.equals(search_tabName))
            	  {
                	  if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5) 
                		  traceln(func,"Found table to remove "+tabName);
                	  tables.removeElementAt(t);
                	  break;
            	  }
                  }// for
    }

    /**
     * Skips the WBXML header, then hands the body to readConfig and rethrows its I/O errors after
     * a trace.
     */
    private int parseConfigInputStream(DataInputStream din, Vector allSubscriptionSets)
    throws IOException
    {
        final String func = "parseConfigInputStream";
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 1)
            traceln(func,"enter");
        
        tossHeader(din);
        
        int ret = 0;
        try
        {
        	ret = readConfig(din, allSubscriptionSets);
        }
        catch (IOException e)
        {
            traceln(func,"readConfig got exception "+e.toString());
            throw e;
        }

        return ret;
    }

    /**
     * Skips the WBXML header, then parses the body as data for this subscription.
     */
    private int parseSubscriptionInputStream(DataInputStream din, ISyncSubscription subscription, boolean hasNewClientChanges)
    throws IOException, Exception
    {
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 1)
            traceln("parseSubscriptionInputStream","enter");
        
        tossHeader(din);
        
        return readSubscriptions(din, subscription, hasNewClientChanges);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, so the buffer grows only as bytes
     * actually arrive. A length of 20000 reads 8192, 8192 and 3616 bytes. A negative length
     * throws, and a short stream ends with EOFException from readFully.
     */
    private static byte[] readBinaryData(DataInputStream din, int len)
    throws IOException
    {
        if (len < 0)
            throw new IOException("invalid binary data length " + len);
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0)
        {
            int n = Math.min(remaining, buf.length);
            din.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads the version and public-id bytes, reads the charset and string-table length as varints,
     * and discards the string table. This leaves the stream at the first tag; the values are only
     * traced.
     */
    private void tossHeader(DataInputStream din)
    throws IOException
    {
        int wbxmlver = din.readByte();
        int publicid = din.readByte();
        int lang     = getWbInt32(din);
        int strTabSize = getWbInt32(din);
        String func = "tossHeader";
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
            traceln(func,"wbxmlver "+wbxmlver+
                                 " lang "+lang+
                                 " strTabSize "+strTabSize);

        // skip the string table
        if (strTabSize > 0)
            while (strTabSize-- > 0)
                din.readByte();
    }

    /**
     * Reads configuration tags until the outermost element closes. Each tag with the 0x80
     * attribute bit or 0x40 entities bit adds one to ends, so 0xC5 adds two, and each END or
     * consumed attribute list takes one away. DATA values collect in a map keyed by the preceding
     * PROPERTY name, which processProperties turns into objects. Returns MORE_DATA when more
     * messages follow, and throws after parsing if the server sent an error.
     */
    private int readConfig(DataInputStream din, Vector allSubscriptionSets) 
    throws IOException 
    { 
        String          attrVal = null;
        boolean         loop = true; 
        DataInputStream l_din = din;
    
        String func = "readConfig"; 

        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>5)traceln(func,"");
        int ends = 0;  
        int moreMessages = 0;
    
        // A continued configuration picks up the map and set left by the previous message, so a
        // property split across messages keeps its earlier values.
        Hashtable hashTable = cfgLastHashTable;
        if (hashTable == null)
            hashTable = new Hashtable(4);

        ISyncSubscriptionSet subSet = cfgLastSubSet;
    	
        String error = null;
        int errorCnt = 0;
        int struct_data_end = -1;
        int dataElemEnd = -1;
        int dataColEnd = -1;
        int property_map_end = -1;
        int configSyncMode = 0;
        // Properties go to allSubscriptionSets unless a differential config is detected below,
        // which switches them to the new diffConfigSubSets.
        Vector updateConfigSubSets = allSubscriptionSets;
        
    while (loop) { 
    	boolean hasAttrs = false;
    	boolean hasEntities = false;
    	String configDataType = null;

    	 if (cancelSync) 
    		 return ISync.RTN_CANCELED;
        byte tag = l_din.readByte(); 
        if ((tag & 0x80) != 0) { 
            hasAttrs = true; 
            ends++;  
        }  
        if ((tag & 0x40) != 0) { 
            hasEntities = true;  
            ends++; 
        } 
        int savetag = tag; 
        tag &= 0x3F; 
    	
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>7) 
        	traceln(func,"readConfig ends="+ends+" tag: 0x"+Integer.toHexString(tag)+"="+ ServletDebug.lookupTag(tag) +" attrs="+hasAttrs+" ents="+hasEntities); 

		switch (tag) 
        {
        	case MDSPSymbols.END:
                // In a differential config, closing the structured-data element drops the current
                // set, so the next subscription looks up its own set by job id.
                if (struct_data_end == --ends && gotDifferentialConfig)
                {
                   if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3) traceln(func, "END: Zap subSet for diffConfig");
                   subSet = null;
                }
                if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>7) traceln(func,"\t\tends "+ends);
                
                // The last END flushes the remaining properties into the sets before the loop
                // stops.
                if (ends <= 0)
                {
                   loop = false;   //end loop
                   subSet = processProperties(hashTable,updateConfigSubSets,subSet);
                }
                continue;
        	case MDSPSymbols.t_PROPERTY_MAP:
                property_map_end = ends;
                // Each new property map first turns the properties gathered so far into an object,
                // so each map describes exactly one set, subscription, table or index.
                subSet = processProperties(hashTable, updateConfigSubSets, subSet);
                continue;
    	    case MDSPSymbols.t_MDSP_MESSAGE:
    	    case MDSPSymbols.t_REFRESH_RESULT:
                if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7 && tag==MDSPSymbols.t_REFRESH_RESULT)
                {
                    traceln(func," CONFIG REFRESH_RESULT");
                }
                	String trueFalse = null;
                	if (hasAttrs)
                	{
                		 trueFalse= readAttrs(l_din,null,tag,true);
                		ends--;
                	}
    	    	

    	    	// A message element whose attributes returned any value, such as "f" for
    	    	// last_message false, sets MORE_DATA.
    	    	if (tag==MDSPSymbols.t_MDSP_MESSAGE && trueFalse != null)
    	    	{
    	    		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) 
                            traceln(func,"\t\tmoreMessages is TRUE");
                    moreMessages = MORE_DATA;
                }
                else if (tag == MDSPSymbols.t_REFRESH_RESULT)
                {
                    	// A refresh result marks this configuration as complete rather than
                    	// differential.
                    	configSyncMode = 2;
                }

    	    	break;    	    	
    	    case MDSPSymbols.t_DESCRIPTION:
                   configDataType = readAttrs(l_din, null, tag, false);
                   ends--;

                   if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) traceln(func, "t_DESC config type "+configDataType);

                   // The description's value selects the kind of data. CONFIG after a synchronize
                   // tag starts a differential list. CONFIG otherwise marks a full config and
                   // trims allSubscriptionSets to its first set. FILES flushes any pending
                   // properties.
                   if (configDataType.equals("CONFIG"))
                   {
                       if (configSyncMode == 1)
                       {
                           // differential config is collected in its own vector
                           diffConfigSubSets = new Vector();
                           gotDifferentialConfig = true;
                           if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3) traceln(func,"Set new differential config subset vector");
                           updateConfigSubSets = diffConfigSubSets;
                       }
                       else
                       {
                    	   
	                    	   gotConfig = true;
	                        	   
	                           // keep only the first subscription set
	                           while (allSubscriptionSets.size() > 1)
	                           {
	                        	   allSubscriptionSets.removeElementAt(1);
	                           }
	                           
		                      ISSSet ss = (ISSSet)allSubscriptionSets.elementAt(0);
		                      if (ss != null)
		                      {
		                   	   ss.setSyncMode(configSyncMode);
		                   	   Vector subs = ss.getSubscriptions();
		                   	   if (subs != null)
		                   	   {
		                   		   ISyncSubscription s = (ISyncSubscription)subs.elementAt(0);
		                   		   if (s != null)
		                   		   {
		                   			   s.setSyncMode(configSyncMode);
		                   			   if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
		                   				   traceln(func, "\t\tREAD CONFIG SECTION");
		                   		   }
		                   	   }
		                   	   
		                      }
                       }
                   }
                   else if (configDataType.equals("FILES"))
                   {
                       processProperties(hashTable, updateConfigSubSets, subSet);
                   }
                   continue;
                
            case MDSPSymbols.t_DATA_COL:
            	dataColEnd = ends;
            	continue;
            case MDSPSymbols.t_DATA_ELEM:
            	dataElemEnd = ends;
            	continue;
            case MDSPSymbols.t_STRUCTURED_DATA:
            	struct_data_end = ends;
            	continue;
            case MDSPSymbols.t_PROPERTY:
                attrVal = readAttrs(l_din, null, tag, false);
                ends--;
                continue;
            // A DATA element holds the value for the last PROPERTY name. An immediate END stores
            // an empty string. An opaque block is saved as binarySchema and stored as "true". An
            // inline string is stored with any leading "tables=" removed, so "tables=T1" becomes
            // "T1".
            case MDSPSymbols.t_DATA:
                    if (hasAttrs)
                    {
                         readAttrs(l_din, null, tag, true);
                         ends--;
                    }

                    tag = l_din.readByte(); 
                    if (tag == MDSPSymbols.END)
                    {
                        // empty value
                        hashTable.put(attrVal, "");
                        ends--;
                        continue;
                    }
                    boolean skip = false;
                    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3)
                    {
                       traceln(func," DATA:  attrVal "+attrVal);
                       traceln(func," tag is "+Integer.toHexString(tag));
                    }
                
                // -61 is 0xC3: length-prefixed binary data
                if (tag == MDSPSymbols.OPAQUE_CDATA) 
                {
                        int len = getWbInt32(l_din);
                        binarySchema = readBinaryData(l_din, len);
                    
                        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3)
                            traceln(func," CDATA "+len+" for attrVal "+attrVal+"\n\t'"+binarySchema+"'");
                	
                     hashTable.put(attrVal, "true");
                } 
                else if (tag == MDSPSymbols.STR_I)
                {  
                       String strVal = readInlineString(l_din, skip);
                       if ((strVal != null) && strVal.startsWith("tables="))
                    	   strVal = strVal.substring(7);
                       if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3)
                    	   traceln(func,"\ttDATA attrVal "+attrVal+" strVal "+strVal);
                       if (!skip)
                    	   hashTable.put(attrVal, strVal);
                }
                else 
                {
                        traceln(func," WE HAVE A PROBLEM HOUSTON, tag is "+Integer.toHexString(tag&0x00FF));
                }
                        continue;

            // A synchronize tag sets configSyncMode 1, so a following CONFIG description is read
            // as differential.
            case MDSPSymbols.t_SYNCHRONIZE:
            if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3) traceln(func," got t_SYNCHRONIZE: hasAttrs "+hasAttrs);
            if (hasAttrs)
            {
                 readAttrs(l_din, null, tag, true);
                 ends--;
            }
            configSyncMode = 1; //Differential mode.
            continue;

            // Server errors are reported at once, as an event for other clients or through
            // writeError for JAVA_CLIENT, and parsing continues. readConfig throws only after the
            // whole message has been read.
            case MDSPSymbols.t_ERROR:
			{
                     error = readAttrs(l_din, null, tag, false);  
                     if (error == null)
                    	 error = "No error sent";
                     
                     traceln(func,"\t\t>>>>>> ERROR is "+error);
                     if (!deviceName.equals(JAVA_CLIENT))
                     {
                        if (trace)
                            traceln("DSYC418E: " + error); 
                        notifyListener(ISync.EVT_ERR_SERVER_EXCEPTION, error, ISync.EVTTYPE_ERROR, null); 
                     }
                     else
                     {
                    	writeError(0, error);
                     }
                     ends--;
			}
            continue;
            case MDSPSymbols.t_ERROR_LIST:
            continue;
        	// Unknown tags are counted and their attributes skipped; their child tags are then
        	// read as ordinary tags.
        	default:
        		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>0)
        		   traceln(func,"UNHANDLED CASE: "+ServletDebug.lookupTag(tag));
                errorCnt++; 
        		
		    	if (hasAttrs)
        		{
		    		System.out.println("TOSS PROTOCOL "+ServletDebug.lookupTag(tag));
		    		readAttrs(l_din,null,tag, true);
                   ends--;
		    	}
		    	
		    	break;
    
         }

        } //LOOP
        
    	if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>0 && log != null)
        {
        	dumpSubSets(updateConfigSubSets, "FINAL");
        }

   		// keep the partial state when more messages follow
   		if (moreMessages == MORE_DATA)
   		{
   			cfgLastHashTable = hashTable;
   			cfgLastSubSet = subSet;
      	}
   		else
   		{
   		    cfgLastHashTable = null;
   		    cfgLastSubSet = null;
   		    lastTableMD = null;
   		}
   		
   		// The error is thrown after the saved state is updated, so a partial configuration is kept
   		// only if the server also said more messages follow.
   		if (error != null)
   		    throw new IOException(func+" failed "+error);
   	
   		return moreMessages;
   	
    } //readConfig

	/**
	 * Turns one property map into a configuration object and clears the map. The keys present
	 * decide the kind: no adapterEntryID, target or jobID makes a new set; no adapterEntryID and
	 * no subscription makes a table subscription in the current set; a subscription key makes a
	 * file subscription; type index makes an index; type table or no type makes table metadata. A
	 * map with neither name nor jobID is kept. Returns the set that later calls treat as current.
	 */
	private ISyncSubscriptionSet processProperties(Hashtable hashTable,
			Vector subSets, ISyncSubscriptionSet subSet) {
		String func = "processProperties";
		String name = null, id = null, signature = null, schema;
		String info, syncMode;
		String target = null;
		String subscription = null;
		String type = null;
		String adapterId = null;
		String jobID = null;
		String operation = null;
		int syncModeInt = 1;
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
			Enumeration e = hashTable.keys();
			String key, val;
			traceln(func, "processProps hashTable contains\n\t-----");
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				val = (String) hashTable.get(key);
				traceln(func, "\tElem: " + key + "=" + val);
			}
			traceln(func, "\t-----");
		}
		if (gotDifferentialConfig)
			operation = (String) hashTable.get("operation");
		target = (String) hashTable.get("target");
		subscription = (String) hashTable.get("subscription");
		name = (String) hashTable.get("name");
		id = (String) hashTable.get("id");
		adapterId = (String) hashTable.get("adapterEntryID");
		signature = (String) hashTable.get("signature");
		syncMode = (String) hashTable.get("mode");
		schema = (String) hashTable.get("schema");
		info = (String) hashTable.get("info");
		type = (String) hashTable.get("type");
		jobID = (String) hashTable.get("jobID");
		// jobID is accepted in either spelling, with jobID checked first.
		if (jobID == null)
			jobID = (String) hashTable.get("jobId");
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) {
			traceln(func, "\t\tprocessProperties subset " + subSet + " name "
					+ name + " id " + id + " mode " + syncMode + " sig "
					+ signature + " info " + info + " schema " + schema
					+ " type " + type + " jobID " + jobID + " subs "
					+ subscription + " op " + operation);
		}

		// Without a name or job id the properties are left as they are
		if (name != null || jobID != null) {
			// A missing mode or "R" gives 2; any other value gives 1.
			if (syncMode == null || syncMode.equals("R")) {
				syncModeInt = 2;
			}
			if (adapterId == null && target == null && jobID == null) {
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL >3)
					traceln(func, "New Subscription Set " + name);
				subSet = getNewSSS(name, id, syncModeInt);
				if (operation != null)
					((ISSSet) subSet).operation = operation;
				subSets.addElement(subSet);
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL >3) {
					dumpSubSets(subSets, "Add Subscription Set");
				}
			} else if (adapterId == null && subscription == null) {
				ISyncSubscription sub;
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL >3) {
					if (log != null)
						dumpSubSets(allSubSets, "Add Subscription allSubSets");
				}
				if (gotDifferentialConfig) {
					subSet = findOrCloneSubSet(subSet, jobID);
				}
				sub = new FISyncSubscription(name, id, log);
				if (operation != null)
					sub.setOperation(operation);
				SSS_addSubscription(sub, subSet);
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL >3) {
					if (log != null)
						dumpSubSets(subSets, "new subscription " + name
								+ " added");
				}

				// comm holds key=value pairs separated by ';', and the value after OP becomes the
				// subscription type. "X=1;OP=2" sets 2, a comm without OP sets 0, and a
				// non-numeric OP value throws NumberFormatException.
				String comm = (String) hashTable.get("comm");
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) {
					if (log != null) {
						traceln(func, "\tsubscription comm is " + comm);
					}
				}
				if (comm != null) {
					String val, subType = "0";
					int subTypeInt = 0;
					StringTokenizer tok = new StringTokenizer(comm, ";=");
					while (tok.hasMoreElements()) {
						val = (String) tok.nextElement();
						if (val.equals("OP")) {
							if (tok.hasMoreElements()) {
								if (ServletDebug.PROTO_DEBUG
										&& ServletDebug.PROTO_LEVEL > 7) {
									traceln(func, "found OP");
								}
								subType = (String) tok.nextElement();
								break;
							}
						}
					}
					subTypeInt = Integer.parseInt(subType);
					sub.setSubscriptionType(subTypeInt);
				}

			} else if (subscription != null) {
				String srcFileName, destFileName;
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
					traceln(func, " FILE " + jobID + " target " + target);
				}
				destFileName = target;
				srcFileName = subscription;

				// For a file subscription, target is the destination name and subscription the
				// source name. It joins the first set whose id equals jobID; sets with a null id
				// are skipped, and if none matches it is dropped.
				ISyncSubscription fsub = new FileSubscription(id, destFileName,
						srcFileName, adapterId);
				if (operation != null)
					fsub.setOperation(operation);
				ISyncSubscriptionSet tSubSet;
				int ss = 0;
				for (; ss < subSets.size(); ss++) {
					tSubSet = (ISyncSubscriptionSet) subSets.elementAt(ss);
					try {
						String ssId = tSubSet.getId();
						if (ssId == null) {
							if (ServletDebug.PROTO_DEBUG
									&& ServletDebug.PROTO_LEVEL > 7)
								traceln(func, "Skipping subset w/null id "
										+ tSubSet.getName());
						} else {
							if (ssId.equals(jobID)) {
								SSS_addSubscription(fsub, tSubSet);
								break;
							}
						}
					} catch (ISyncException se) {
						traceln(func, "Failed to get Id or Name "
								+ se.toString());
					}
				}
			} else if (type != null && type.equals("index")) {
				// this is an index table ...
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
					traceln(func, "type is " + type + " name " + name
							+ " info " + info + " adapterId " + adapterId
							+ " op=" + operation);

				// The index is built from name, info and operation. Its table name decides where
				// it goes when no table has been read yet.
				CSIndex index = new CSIndex(name, info, operation);
				String indexTableName = index.getTableName();

				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
					traceln(func, "Found table nane for index "
							+ indexTableName);

				TableMetaData curCsrs;
				// Once any table has been read, every later index goes onto that last table,
				// whatever table name the index gives; filter metadata holds no indexes. The search
				// of allSubSets below runs only before the first table.
				if (lastTableMD != null) {
					if (lastTableMD instanceof CSTableMetaData)
						((CSTableMetaData) lastTableMD).addCreateIndex(index);
				} else {
					boolean exists = false;
					if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
						traceln(func, "Search allSubSets");
					curCsrs = findTableInSubSet(allSubSets, indexTableName);
					if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
						traceln(func, "Index: curCsrs " + curCsrs);
					if(curCsrs != null)
					     exists = true;
					// No table found means no change. Otherwise A adds the index, U drops the
					// index with the same name or create statement and adds the new one, and D
					// drops it; without an operation nothing changes.
					if (curCsrs == null) {
						if (ServletDebug.PROTO_DEBUG
								&& ServletDebug.PROTO_LEVEL > 7)
							traceln(func, "no index CSRS found");
					} else if (operation != null) {
						if (ServletDebug.PROTO_DEBUG
								&& ServletDebug.PROTO_LEVEL > 7)
							traceln(func, "found index CSRS");
						if (operation.equals("A")) {
							if (ServletDebug.PROTO_DEBUG
									&& ServletDebug.PROTO_LEVEL > 7)
								traceln(func, "INDEX: mode A, add to curCsrs");
							if(curCsrs instanceof CSTableMetaData) {
							    ((CSTableMetaData)curCsrs).addCreateIndex(index);
							} 
							if (ServletDebug.PROTO_DEBUG
									&& ServletDebug.PROTO_LEVEL > 7)
								traceln(func, "INDEX: mode A, curCsrs "
										+ curCsrs);
						} else if (operation.equals("U")) {
							if (ServletDebug.PROTO_DEBUG
									&& ServletDebug.PROTO_LEVEL > 7)
								traceln(func, "INDEX:  update ");
							if(curCsrs instanceof CSTableMetaData && deleteCreateIndex(curCsrs, name, info)) {
							     	if (ServletDebug.PROTO_DEBUG
								     	&& ServletDebug.PROTO_LEVEL > 7)
							     		traceln(func, "Dropped index " + name);
							} else {
							     	if (ServletDebug.PROTO_DEBUG
								     	&& ServletDebug.PROTO_LEVEL > 7)
								     	traceln(func, "Couldn't Drop index " + name);
							}
							// We need to delete because we are doing an "U"pdate
							if (ServletDebug.PROTO_DEBUG
									&& ServletDebug.PROTO_LEVEL > 7)
								traceln(func, "INDEX: mode U, add to curCsrs");
							if (curCsrs instanceof CSTableMetaData)
								((CSTableMetaData) curCsrs).addCreateIndex(index);
							if (ServletDebug.PROTO_DEBUG
									&& ServletDebug.PROTO_LEVEL > 7)
								traceln(func, "INDEX: mode U, curCsrs "
										+ curCsrs);
						} else if (operation.equals("D")) {
							if (ServletDebug.PROTO_DEBUG
								     && ServletDebug.PROTO_LEVEL > 7)
								     traceln(func, "INDEX:  Delete index " + name);
							if(curCsrs instanceof CSTableMetaData && deleteCreateIndex(curCsrs, name, info)) {
							     	if (ServletDebug.PROTO_DEBUG
								     	&& ServletDebug.PROTO_LEVEL > 7)
							     		traceln(func, "Dropped index " + name);
							} else {
							     	if (ServletDebug.PROTO_DEBUG
								     	&& ServletDebug.PROTO_LEVEL > 7)
								     	traceln(func, "Couldn't Drop index " + name);
							}
						}						
					} else {
						traceln(func, "index: CSRS null and no operation");
					}
					if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
                        dumpSubSets(diffConfigSubSets, "post addIndex " + name + " added");
                    }					
				}
			} else if (type == null
					|| (type != null && type.equals("table"))) {
				String attrVal = (String) hashTable.get("attributes");
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
					traceln(func, " New TableMetaData " + name);
					if (schema != null)
						traceln(func, " schema " + schema);
					else if (info != null)
						traceln(func, " info " + info);
					traceln(func, "attrs " + attrVal);
				}

				schema = null;
				// In a differential config the table goes into a cloned subscription inside
				// diffConfigSubSets. A delete for a subscription that cannot be found drops the
				// properties and returns null as the current set.
				if (operation != null) {
					ISyncSubscription ret_sub[] = new ISyncSubscription[1];
					subSet = setupSubSetandSub(subSet, adapterId, ret_sub);
					if (subSet == null && operation.equals("D")) {
						if (ServletDebug.PROTO_DEBUG
								&& ServletDebug.PROTO_LEVEL > 7)
							traceln(
									func,
									" ############### We have something, but it could be an index or a table "
											+ name);
						hashTable.clear();
						return null;
					}
				}
				TableMetaData rs = null;
				boolean readOnlyTable = false;
				if (attrVal != null)
					if (attrVal.equals("1"))
						readOnlyTable = true;

				// JAVA_CLIENT gets FilterTableMetaData built from the last opaque schema. Other
				// clients get CSTableMetaData, with type mapping off only for PE_CLIENT. An
				// attributes value of "1" marks the table read-only.
				if (deviceName.equals(JAVA_CLIENT)) {
					if (ServletDebug.PROTO_DEBUG
							&& ServletDebug.PROTO_LEVEL > 7)
						traceln(func, " new FilterTableMetaData ");
					rs = new FilterTableMetaData(name, binarySchema, log,
							readOnlyTable);
				} else {

					boolean mapTypes = true;

					if (deviceName.equals(PE_CLIENT))
						mapTypes = false;
					if (ServletDebug.PROTO_DEBUG
							&& ServletDebug.PROTO_LEVEL > 7)
						traceln(func, "New CSTableMetaData");
					int flags = 0;
					if (operation == null || operation.equals("A"))
						flags = 3;
					rs = new CSTableMetaData(mapTypes, name, info, schema,
							log, readOnlyTable, adapterId, flags);
				}
				if (operation != null) {
					rs.operation = operation;
				}
				// Recorded so that the index properties that follow attach to this table.
				lastTableMD = rs;
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
					traceln(func, " Add resultset to sub ");
				// The table joins the subscription in subSets whose id equals adapterEntryID; if
				// none matches it is only traced.
				addTableInfo(subSets, rs, adapterId);

				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) {
					if (log != null)
						dumpSubSets(subSets, "post addTableInfo " + name
								+ " added");
				}
			} 
			hashTable.clear();
		}
		return (subSet);
	}
	
    /**
     * Removes the first index whose name equals name or whose create statement equals info, and
     * returns whether one was removed. Callers check instanceof CSTableMetaData first because of
     * the cast.
     */
    private boolean deleteCreateIndex(TableMetaData tab, String name, String info) {
         
           CSTableMetaData csrs = (CSTableMetaData)tab;
           Vector indexes = csrs.getIndexes();
           if(indexes != null && indexes.size() > 0) {
		        for(int i = 0; i < indexes.size(); i++) {
		        	CSIndex index = (CSIndex)indexes.elementAt(i);
		        	String indexName = index.getIndexName();
		        	String createIndex = index.getCreateStatement();
		        	if(indexName != null && indexName.equals(name)) {
		        		indexes.removeElementAt(i);
		        		return true;
		        	} else if(info.equals(createIndex)) {
		        		indexes.removeElementAt(i);
		        		return true;
		        	}
		        	
		        }
		        return false;
            }
     return false;
}

    /**
	 * A table subscription was encountered. We have a subset because of previous 
	 * subset processing.
	 */
    private ISyncSubscriptionSet setupSubSetandSub(ISyncSubscriptionSet subSet, String adapterId, ISyncSubscription [] ret_sub) {
        
		String func = "setupSubSetandSub";
        
		ISyncSubscription sub;
		// A full config keeps the current set. A differential config finds or clones the
		// subscription with id adapterId, finds its set in diffConfigSubSets or clones it empty
		// from allSubSets, and adds the subscription there if no set holds it yet. An unknown id
		// returns null.
		if (!gotDifferentialConfig) {
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, "No diffconfig, return subSet");
			return subSet;
		}
		// Build up an ISyncSubscriptionSet of Subscriptions that we
		// care about - we do that by finding appropriate
		// subscriptions from allSubSets via the ID
		sub = findOrCloneSubscription(adapterId);
		ret_sub[0] = sub;
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
			traceln(func, "findOrClone sub " + sub);

		if (sub == null)
			return null;

		subSet = findSubSetContainingSub(diffConfigSubSets, sub);
		if (subSet == null) {
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, "Can't find subset in diffConfig, clone from all");
			subSet = findSubSetContainingSub(allSubSets, sub);
			// The empty clone with the same name, id and mode is recorded in diffConfigSubSets
			// and returned, so the set in allSubSets is not changed.
			String ssname = ((ISSSet) subSet).getName();
			ISSSet clone = (ISSSet) getNewSSS(ssname, ((ISSSet) subSet)
					.getId(), ((ISSSet) subSet).getSyncMode());
			diffConfigSubSets.addElement(clone);
			subSet = clone;
		}
		addIfNeededToSubSet(subSet, sub);
		return subSet;
	}

	/**
	 * Adds sub to subSet only when no set in diffConfigSubSets or allSubSets already holds a
	 * subscription of the same name. A null name counts as not held.
	 */
	private void addIfNeededToSubSet(ISyncSubscriptionSet subSet,
			ISyncSubscription sub) {
		ISyncSubscriptionSet ss;
		String func = "addIfNeededToSubSet";
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
			traceln(func, "subSet " + subSet + " sub " + sub);
		// See if this subsription is already in some 
		// subscription set - if so we are good
		ss = findSubSetContainingSub(diffConfigSubSets, sub);
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
			traceln(func, "diffconfig found ss " + ss);
		if (ss == null) {
			//
			// This subscription is not in some subscription set in the
			// diff config set
			//
			ss = findSubSetContainingSub(allSubSets, sub);
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, " tried allSubSets got " + ss);
		}
		if (ss == null) {
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, " Couldn't find sub in diff or all");
			SSS_addSubscription(sub, subSet);
		}
	}

	/**
	 * Returns the given set when it is non-null. Otherwise it looks up jobID in diffConfigSubSets,
	 * then in allSubSets, where a found set is replaced by an empty clone with the same name, id
	 * and mode that is appended to diffConfigSubSets. Returns null when jobID is null or unknown.
	 */
	protected ISyncSubscriptionSet findOrCloneSubSet(
			ISyncSubscriptionSet subSet, String jobID) {
		String func = "findOrCloneSubSet";
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
			traceln(func, "RDB SUBSCRIPTION jobid " + jobID);
		ISSSet foundSubSet = (ISSSet) subSet;
		if (subSet != null)
			return subSet;
		if (subSet == null && jobID != null) {

			int[] ret_values = new int[2];
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, "subSet is null");
			// Try and find the subset in the difference configs
			foundSubSet = findSubSetByID(jobID, diffConfigSubSets,
					ret_values);
			if (foundSubSet == null) {
				// See if it in the allSubSet vector
				foundSubSet = findSubSetByID(jobID, allSubSets, ret_values);
				if (foundSubSet == null) {
					// Hmmmm, this is a problem. No subscription
					// so we ignore it
					if (ServletDebug.PROTO_DEBUG
							&& ServletDebug.PROTO_LEVEL > 7)
						traceln(func, " NO SUB by jobID " + jobID);
					return null;
				}
				if (ServletDebug.PROTO_DEBUG
						&& ServletDebug.PROTO_LEVEL > 7)
					traceln(func, "\tfound subset " + foundSubSet.getName());

				ISSSet clone;
				String ssname = foundSubSet.getName();
				clone = (ISSSet) getNewSSS(ssname, foundSubSet.getId(),
						foundSubSet.getSyncMode());
				diffConfigSubSets.addElement(clone);
				foundSubSet = clone;
			} else {
				if (ServletDebug.PROTO_DEBUG
						&& ServletDebug.PROTO_LEVEL > 7)
					traceln(func, "\tfound subset " + foundSubSet.getName());
			}
			subSet = foundSubSet;
		}
		return subSet;
	}

	/**
	 * Given an adapterId it will return a new Susbcription which is found in the 
	 * allSubSets vector. THe susbcription is cloned so no changes are made in the allSubSets
	 * vector. Otherwise the subscription is looked up in the differential config subsets.
	 */
	protected ISyncSubscription findOrCloneSubscription(String adapterId) {
		String func = "findOrCloneSubscription";
		int[] ret = new int[1];
		ISyncSubscription curSub = null;
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
			traceln(func, "adapterEntryId " + adapterId);

		// A match in allSubSets is copied with only its identity and mode, so tables added later
		// go to the copy. A match found only in diffConfigSubSets is returned as it is.
		curSub = findSubByID(adapterId, allSubSets, ret);
		if (curSub != null) {
			// found it
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, "found sub in allSubSets " + curSub.getName());

			ISyncSubscription clone;
			if (curSub.getSubscriptionType() == ISyncSubscription.SUB_FILE) {
				//
				// We found a file subscription
				//
				FileSubscription fsub = (FileSubscription) curSub;
				clone = new FileSubscription(fsub.getId(),
						fsub.getDestFileName(), fsub.getName(), fsub
								.getAdapterId());
				clone.setSyncMode(fsub.getSyncMode());
			} else {
			    //
				// We found a table subscription
				//
				clone = new ISyncSubscriptionImpl(curSub.getName(), curSub
						.getId());
				clone.setSyncMode(curSub.getSyncMode());
			}
			curSub = clone;
		} else {
			// 
			// See if we find it in the differential config stuff
			//
			curSub = findSubByID(adapterId, diffConfigSubSets, ret);
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
				if (curSub != null)
					traceln(func, "found sub in allSubSets " + curSub.getName());
				else
					traceln(func, "did NOT find sub in allSubSets ");
			}
		}
		return curSub;
	}

	/**
	 * Matches by subscription name, not id. Returns the first set holding an equal name, or null
	 * for a null search name.
	 */
	protected ISyncSubscriptionSet findSubSetContainingSub(Vector subSets, ISyncSubscription search_sub) {

		String func = "findSubSetContainingSub";

		String search_subName = search_sub.getName();

		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
			if (subSets == allSubSets) traceln(func, "SEARCHING allSubSets");
			else traceln(func, "SEARCHING diffConfigSubSets");
		}

		if (search_subName == null) {

			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
				traceln(func, "findSubSetContainingSub no name");
			}
			return null;
		}

		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
			traceln(func, "search for " + search_subName);
		}

		for (int ss = 0; ss < subSets.size(); ss++) {
			ISSSet subSet = (ISSSet)subSets.elementAt(ss);

			Vector subs = subSet.getSubscriptions();
			if (subs == null) {
				continue;
			}
			for (int s = 0; s < subs.size(); s++) {
				ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
				if (sub == null) {
					continue;
				}

				String subName = sub.getName();

				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
					traceln(func, "test " + subName);
				}

				if (subName != null) {
					if (search_subName.equals(subName)) {
						if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
							traceln(func, "Matched sub " + subName + " in subset " + subSet.getName());
						}
						return subSet;
					}
				}
			}
		}

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
			traceln(func, "\tNo Match " + search_subName);
		}

		return null;
	}

	/**
	 * Returns the first set whose id equals search_id and stores its index in ret[0], or stores -1
	 * and returns null when none does. Sets with a null id never match.
	 */
	protected ISSSet findSubSetByID(String search_id, Vector subSets, int[] ret) {

		String func = "findSubSetByID";

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
			traceln(func, "search_id " + search_id);
		}

		for (int ss = 0; ss < subSets.size(); ss++) {
			ISSSet subSet = (ISSSet)subSets.elementAt(ss);

			String id = subSet.getId();

			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
				traceln(func, "\tMatch name " + subSet.getName() + " id " + id);
			}

			if (id != null) {
				if (id.equals(search_id)) {
					if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
						traceln(func, "\tMatched name " + subSet.getName());
					}
					ret[0] = ss;
					return subSet;
				}
			}
		}
		ret[0] = -1;
		return null;
	}

	/**
	 * ret[0] receives the index within the matching set's own list, not a set index. When nothing
	 * matches, it receives -1 and null is returned.
	 */
	protected ISyncSubscription findSubByID(String search_id, Vector subSets, int[] ret) {

		String func = "findSubByID";

		if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
			traceln(func, "search_id " + search_id + " subsets.size " + subSets.size());
		}

		for (int ss = 0; ss < subSets.size(); ss++) {
			ISSSet subSet = (ISSSet)subSets.elementAt(ss);

			Vector subs = subSet.getSubscriptions();

			if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
				traceln(func, "subs size " + subs.size());
			}

			for (int s = 0; s < subs.size(); s++) {
				ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
				if (sub == null) {
					continue;
				}
				String id = sub.getId();
				if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
					traceln(func, "\tMatch name " + sub.getName() + " id " + id);
				}
				if (id.equals(search_id)) {
					if (DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 5) {
						traceln(func, "\tMatched name " + sub.getName());
					}
					ret[0] = s;
					return sub;
				}
			}
		}
		ret[0] = -1;
		return null;
	}

	/**
	 * ret, when given, is set to -1 before the search, so callers can test it even when the
	 * subscription or its table list is missing.
	 */
	protected TableMetaData findTableByName(String search_tabName, ISyncSubscription sub, int[] ret) {

		String func = "findTableByName";

		if (ret != null) {
			ret[0] = -1;
		}

		if (sub == null) {
			traceln(func, search_tabName + " no sub ");
			return null;
		}

		Vector tables = sub.getTableMetaDataVector();
		if (tables == null) {
			traceln(func, "No tables in sub");
			return null;
		}


		for (int t = 0; t < tables.size(); t++) {
			TableMetaData tab = (TableMetaData)tables.elementAt(t);

			String tabName = tab.getTableName();
			if (tabName.equals(search_tabName)) {
				traceln(func, "Found match " + tabName + " " + tab);
				if (ret != null) ret[0] = t;
				return tab;
			}
		}
		traceln(func, "no match for " + search_tabName);

		return null;
	}


	/**
	 * Returns the first table with that name across all sets and subscriptions, cast to
	 * CSTableMetaData.
	 */
	private TableMetaData
	findTableInSubSet(Vector subSets, String tabName) {

		for (int ss = 0; ss < subSets.size(); ss++) {
			ISSSet i_subSet = (ISSSet)subSets.elementAt(ss);

			// not all appls account for all subsets
			Vector subs = i_subSet.getSubscriptions();
			if (subs == null) {
				continue;
			}
			for (int s = 0; s < subs.size(); s++) {
				ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
				if (sub == null) {
					continue;
				}

				CSTableMetaData csrs = (CSTableMetaData)findTableByName(tabName, sub, null);
				if (csrs != null) {
					traceln("findTableInSubSet", "found tab " + csrs);
					return csrs;
				}
			}
		}
		return null;
	}

	/**
	 * Reads attribute/value pairs up to END. A value byte equal to STR_I is followed by an inline
	 * string; any other value is a single byte. When a map is given and tossOnFloor is false,
	 * strings are stored under a_name, a_verb, a_error or a_target. Returns "f" for a message
	 * whose last_message is false, the joined text for an error element ("E1: E2"), or else the
	 * last string read.
	 */
	private String
	readAttrs(DataInputStream din, Hashtable hashTable, byte tag, boolean tossOnFloor)
		throws IOException {
		byte readByte;
		String strVal = null;
		String saveRet = null;
		byte value;
		String attrStr = null;
		String func = "readAttrs";

		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
			traceln(func, "readAttrs " + "\t");
		}

		while ((readByte = din.readByte()) != MDSPSymbols.END) {
			attrStr = null;

			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
				attrStr = MDSPSymDebug.mdspGetAttribute(readByte);
				if (attrStr == null) {
					attrStr = Integer.toHexString(readByte & 0xff);
				}
				traceln(func, attrStr + "=");
			}
			value = din.readByte();

			// 37 is a_last_message, 27 the message element; a last_message of false (0xA9) means
			// that more messages follow
			if (tag == MDSPSymbols.t_MDSP_MESSAGE && readByte == MDSPSymbols.a_last_message && value == MDSPSymbols.v_false) {
				saveRet = "f";
			}

			if (readByte == 0x15) {
				attrStr = "a_name";
			} else if (readByte == 0x27) {
				attrStr = "a_verb";
			} else if (readByte == 0x0e) {
				attrStr = "a_error";
			} else if (readByte == 0x1d) {
				attrStr = "a_target";
			}

			// undoc: 3 seems to mean inline string
			if (value == MDSPSymbols.STR_I) {
				// The last_message string is always read, even while other strings are thrown
				// away, so its value can be checked.
				if (readByte == MDSPSymbols.a_last_message) {
					strVal = readInlineString(din, false);
				} else {
					strVal = readInlineString(din, tossOnFloor);
				}
				// 19 is an error element
				if (tag == MDSPSymbols.t_ERROR) {
					if (saveRet == null) {
						saveRet = strVal;
					} else {
						saveRet = saveRet + ": " + strVal;
					}
				}
				if (tag == MDSPSymbols.t_MDSP_MESSAGE && readByte == MDSPSymbols.a_last_message) {
					if (strVal != null && strVal.equals("false")) {
						if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
							traceln(func, "set MOREDATA false");
						}

						saveRet = "f";
					}
					strVal = null;
				}
				if (attrStr != null && hashTable != null && !tossOnFloor) {
					hashTable.put(attrStr, strVal);
				}
			}
		}

		if (saveRet != null) {
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
				traceln(func, "Return saveRet " + saveRet);
			}
			return saveRet;
		}
		return strVal;
	}

	/**
	 * Reads a data reply tag by tag, tracking element depth in ends as readConfig does. DATA_COL
	 * and RELATION_DATA_BLOCK attributes fill a map that the following table entry reads. Each
	 * entry goes to readFile when it names a target, and otherwise through openTable, readRowData
	 * and closeTable. Returns MORE_DATA, 0, or RTN_CANCELED when a cancel is seen between tags.
	 */
	private int
	readSubscriptions(DataInputStream din, ISyncSubscription subscription, boolean hasNewClientChanges)
		throws	IOException,
				Exception {

		final String func = "readSubscriptions";

		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
			traceln(func, " readSubscriptions");
		}

		String protoError = null;

		int errorCnt = 0;
		String attrVal = null;

		boolean loop      = true;

		Hashtable hashTable = null;

		DataInputStream l_din		= din;

		// This says if a table result was found with the attribute
		// ATTR_A_MOREDATA
		// 1) true	ATTR_A_MOREDATA=True
		// 0) false	ATTR_A_MOREDATA=False
		int moreMessages = 0;
		int ends = 0;
		byte tag = 0;
		int tags_read = 0;

		int resultMode = 0;

		try {
			while (loop) {
				if (cancelSync) {
					return ISync.RTN_CANCELED;
				}
				boolean hasAttrs = false;
				boolean hasEntities = false;
				tag = l_din.readByte();
				tags_read++;
				if ((tag & 0x80) != 0) {
					hasAttrs = true;
					ends++;
				}
				if ((tag & 0x40) != 0) {
					hasEntities = true;
					ends++;
				}
				byte savetag = tag;
				tag = (byte)(tag & 0x3f);
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
					traceln(func, "readSubscription ends=" + ends + " tag: 0x" + Integer.toHexString(tag) + "=" + ServletDebug.lookupTag(tag) + " attrs=" + hasAttrs + " ents=" + hasEntities);
				}

				switch(tag) {
					// end of an element
					case MDSPSymbols.END:
						ends--;
						if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 27) {
							traceln(func, "\t\tends " + ends);
						}
						if (ends <= 0) {
							loop = false;
						}
						break;
					// table entry: row data or a file
					case 3:
						ends -= 2;
						int len = getWbInt32(l_din);
						String fileName = (String)hashTable.get("a_target");
						String tabName = (String)hashTable.get("a_name");
						String verb = (String)hashTable.get("a_verb");
						String a_error = (String)hashTable.get("a_error");

						if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 2) {
							traceln(func, "tableName = " + tabName + " verb " + verb +
										" a_error " + a_error +
										" fileName " + fileName);
						}

						// Verb insert gives mode 1, update gives 2, and any other or missing verb
						// gives 4. An a_error of "conflict" flags conflicting rows.
						int verbMode = 4;
						if (verb != null) {
							if (verb.equals("insert")) verbMode = 1;
							else if (verb.equals("update")) verbMode = 2;
						}

						boolean hadErrorConflict = false;

						if (a_error != null && a_error.equals("conflict")) {

							hadErrorConflict = true;

							if (trace) traceln("DSYC000I: CONFLICTING ROWS " + tabName);
						}

						// A target attribute means the entry is a file body of len bytes rather
						// than row data.
						if (fileName != null) {

							readFile(l_din, fileName, len);

						} else {

								try {

									// openTable receives the current msgNO and resultMode: 2 after
									// a refresh result, 1 after synchronize, and 0 before either.
									TableMetaData rs = openTable(subscription, tabName,
														 hadErrorConflict,
														 verbMode,
														 msgNO,
														 resultMode);

									int rows = readRowData(l_din, subscription, rs, len, verbMode, hadErrorConflict, hasNewClientChanges);

									if (automationEvents) {
										String msg = "action=" + verb + ";rows=" + rows + ";table=" + tabName;
										notifyListener(EVT_AUTO_TABLE_SUMMARY, null, subscription, ISync.EVTTYPE_INFO, msg, progress);
									}

									if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 4) traceln(func, "processed " + rows + " rows");

							} catch (Exception e) {

								traceException(func, e);

								traceln(func, "failed " + e.toString());

								throw e;
							}

							// closeTable failures are traced only, so the rest of the reply is
							// still parsed.
							try {
								closeTable(subscription);
							} catch (Exception e) {
								traceln(func, "closeTable failed " + e.toString());
							}
						}

						break;
					case MDSPSymbols.t_DATA:
					case MDSPSymbols.t_DATA_ELEM:
					case MDSPSymbols.t_ERROR_LIST:
						break;
					case MDSPSymbols.t_DATA_COL:
						if (hashTable == null) {
							hashTable = new Hashtable();
						} else {
							hashTable.clear();
						}
						readAttrs(l_din, hashTable, tag, false);
						ends--;
						break;
					// error from the server
					case MDSPSymbols.t_ERROR:
						{
						String error;
						error = readAttrs(l_din, null, tag, false);
						traceln(func, " ERROR from Sync Server: " + error);

						// Server errors go to postError and parsing continues with the next tag.
						postError(error);
						ends--;
					}
						break;
					case MDSPSymbols.t_MDSP_MESSAGE:
					case MDSPSymbols.t_REFRESH_RESULT:
					case MDSPSymbols.t_SYNCHRONIZE:
					{
						if (tag == MDSPSymbols.t_REFRESH_RESULT) {
							resultMode = 2;
							if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) { traceln(func, "readSubscriptions got REFRESH_RESULT"); }
						} else if (tag == MDSPSymbols.t_SYNCHRONIZE) {
							resultMode = 1;
							if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) { traceln(func, "readSubscriptions got SYNCHRONIZE"); }
						}

						String trueFalse = null;
						if (hasAttrs) {
							trueFalse = readAttrs(l_din, null, tag, true);
							ends--;
						}
						if (tag == MDSPSymbols.t_MDSP_MESSAGE && trueFalse != null) {
							moreMessages = MORE_DATA;
							if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) traceln(func, "\t\tmoreMessages is TRUE");
						}
						break;
					}
					case MDSPSymbols.t_RELATION_DATA_BLOCK:
						if (hashTable == null) {
							hashTable = new Hashtable();
						} else {
							hashTable.clear();
						}
						readAttrs(l_din, hashTable, tag, false);
						ends--;
						break;
					default:
						if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 0) {
							traceln(func, " readSub UNHANDLED CASE: " + Integer.toHexString(tag) + " " + ServletDebug.lookupTag(tag));
						}
						System.out.println( new StringBuffer("TOSS PROTOCOL ").append(ServletDebug.lookupTag(tag)).toString());
						if (hasAttrs) {
							readAttrs(l_din, null, tag, true);
							ends--;
						}
						errorCnt++;
				}
			}
		} catch (IOException ioe) {
			// With high protocol debug the error is rethrown with the last tag and the number of
			// tags read; otherwise the original exception passes unchanged.
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
				traceException(func, ioe);
				ioe.toString();
				throw new IOException("last tag " + ServletDebug.lookupTag(tag) + " tags read " + tags_read + " " + ioe.toString());
			} else {
				throw ioe;
			}

		}
		if (protoError != null) {
			throw new IOException(protoError);
		}

		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
			traceln(func, " readSubscriptions DONE");
		}
		return moreMessages;
	}

  // Re-usable byte array for readInline;
  private byte[] inlineBA;
  
  /**
   * Writes one file entry of len bytes to its FileSubscription's destination, found by matching
   * fileName with a file subscription name across allSubSets. The destination is prefixed with
   * getTargetDir() and the subscription's directory and must stay inside the target directory.
   * Message 1 truncates and later messages append. When the file cannot be written the bytes are
   * still read, keeping the stream on the next tag, and -1 is returned; success returns 0.
   */
  private int readFile(DataInputStream din, String fileName, int len) throws IOException
  {
    DataInputStream l_din = din;
    final String func = "readFile";
    int ret = 0;
    
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
    {
      traceln(func, fileName+" len "+len+" msgNO "+msgNO);
    }
        
    FileSubscription fileSub = null;
    String subSetName = null;
    
    String subName = null;
    for (int ss = 0; ss < allSubSets.size(); ss++)
    {
      ISSSet subSet = (ISSSet)allSubSets.elementAt(ss);
      Vector subs = subSet.getSubscriptions();
      if (subs != null)
      {
        for (int s = 0; s < subs.size(); s++)
        {
          ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
          if (sub != null && sub instanceof FileSubscription)
          {
            String fsName = sub.getName();
            if (fsName != null && fsName.equals(fileName)) 
            {
               fileSub = (FileSubscription)sub;
               if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
                  traceln(func, "fileSub previously had #bytes "+fileSub.getBytesRead());
               subSetName = subSet.getName();
               subName = fsName;
               break;
            }
          }
        }
      }
    }       

    if (fileSub != null)
    {    
      FileOutputStream fos = null;
      boolean openedOk = false;
      try
      {
        String destFileName = fileSub.getDestFileName();
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          traceln(func, "DEST FILE "+destFileName);
        
        // Annoyingly, some files will have directory paths of
        // "\\". Plus ... if the directory doesn't exist, we'll
        // have to create it.
        String path = null;
        int ind;
        // Both separators are looked for, and the '/' result wins when both occur. A separator at
        // index 0 gives no directory part.
        if ((ind = destFileName.lastIndexOf("\\")) > 0)
             path = destFileName.substring(0, ind);
        if ((ind = destFileName.lastIndexOf("/")) > 0)
             path = destFileName.substring(0, ind);

        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
            traceln(func, " > > PATH is "+path);
            
        String perSubPath = fileSub.getSubscriptionDir();
        String targetDir = getTargetDir();
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
        {
          traceln(func, "perSubPath "+perSubPath+" targetDir "+targetDir);
        }        
        // With target /data, subscription directory sub and name dir/f.txt, destFileName becomes
        // /data/sub/dir/f.txt, the check runs against /data, and /data/sub/dir is the directory to
        // create.
        String fullPath = "";
        if (targetDir != null)
           fullPath = targetDir+"/";
        // The per-subscription directory is checked along with the name, against the target alone.
        String baseDir = fullPath;
           
        // If a perSubPath was provided, check that it isn't absolute and
        // append it to the path.
        int err = 0;
        if (perSubPath != null)          
        {
          char c = perSubPath.charAt(0);
          if ((c == '/') || (c == '~')) // something like . is OK
          {
             // Absolute per-subscription paths are rejected.
             err = ISync.EVT_ERR_SUBSCRIPTION_TARGET;
          }
          
          fullPath += perSubPath + "/";
        }        
        
        if (!fullPath.equals(""))
        {
           destFileName = fullPath + destFileName;
        }
        // The check runs after the target and per-subscription directories are prefixed, so a name
        // or per-subscription directory like "../x" that climbs out of the target directory is
        // caught here. When the base is empty, the current directory is the base.
        boolean outside = !isWithinDir(baseDir, destFileName);
        if (path != null)
           fullPath += path;
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
           traceln(func, "path "+path+"  fullPath "+fullPath);
        
        // An empty fullPath skips directory creation unless outside forces the rejection branch.
        // mkdirs runs only when the directory is missing.
        if (outside || ((fullPath != null) && (!fullPath.equals(""))))
        {
           File f = new File(fullPath);
           if (err != 0 || outside || ((!f.isDirectory() && (f.mkdirs() == false))))
           {
              if (outside)
                traceln(func, "Destination outside target directory "+destFileName);
              traceln(func, "Could not create path for "+destFileName);
              // Drain the stream or how else do we 
              // stay in sync?
              
              // Consume all the bytes
              try
              {
                while (len-- > 0)
                {
                  l_din.readByte();
                }
              }
              catch (IOException ioe)
              {
                notifyListener(
                     ISync.EVT_INF_SYNC_FAILED,
                     subSetName,      
                     fileSub,      
                     ISync.EVTTYPE_INFO,
                     ioe,   
                     progress
                    );
                
                traceln(func, "Failed to read file stream "+
                        ioe.toString());
              }
              
              if (err != 0)
              {
                traceln(func, "Absolute path in per-subscription target "+perSubPath);
                notifyListener(
                  err,
                  subSetName,      
                  fileSub,      
                  ISync.EVTTYPE_ERROR,
                  null,   
                  progress
                 ); 
              }

              return -1;
           }
        }        
          
        // Message 1 starts the file afresh and later messages of the same phase append, so a file
        // split across messages is joined in order.
        boolean append = (msgNO == 1) ? false : true;
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          traceln(func, fileName+" APPEND MODE "+append);
          
        fos = new FileOutputStream(destFileName, append);
        openedOk =true;
      }
      catch (IOException ioe)
      {
        traceln(func, "readFile "+fileName+" failed "+ioe.toString());

        notifyListener(
             ISync.EVT_INF_SYNC_FAILED,
             subSetName,      
             fileSub,      
             ISync.EVTTYPE_INFO,
             ioe,   
             progress
            );
        
        ret = -1;
      }
   
      int saveLen = len;
      
      long start = System.currentTimeMillis();
      try
      {
        byte buf[] = new byte[16384];   
        while (len > 0)
        {
          int tlen = (len > buf.length) ? buf.length : len;
          if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          {
             traceln(func, "read "+tlen);
          }
          
          // readFully consumes the entry even when fos is null after an open failure, keeping the
          // parser aligned.
          l_din.readFully(buf, 0, tlen);
          
          if (fos != null)
            fos.write(buf, 0, tlen);  
          
          len -= tlen;
          if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          {
            traceln(func, "remaining "+len);
          }
        }
        
        // Record the number of bytes received for this file.
        fileSub.setBytesRead(saveLen);
      }
      catch (IOException ioe)
      {
        ret = -1;
        traceln(func, "readFile "+fileName+" failed "+ioe.toString());
        notifyListener(
             ISync.EVT_INF_SYNC_FAILED,
             subSetName,      
             fileSub,      
             ISync.EVTTYPE_INFO,
             ioe,   
             progress
            );
      }
           
      if (automationEvents)
      {
        String msg = "file="+fileName+";length="+saveLen;
          notifyListener(EVT_AUTO_FILE_SUMMARY, subSetName, fileSub, 
             ISync.EVTTYPE_INFO, msg, progress);
      }
      
      long end = System.currentTimeMillis();
      // The IO time covers only the read-and-write loop.
      fileSub.setIOTime(end - start);
     
      if (fos == null)
      {
        return -1;
      }

      fos.close();

    }
    else
    {
      // An entry with no matching file subscription is read and discarded so parsing can continue,
      // and -1 is returned.
      traceln(func, " Cannot locate FileSubscription for "+fileName);
      try
      {
        // Consume all the bytes
        
        while (len-- > 0)
        {
          l_din.readByte();
        }
      }
      catch (IOException ioe)
      {
        traceln(func, "Failed to read file stream "+
                ioe.toString());
        return -1;
      }
      return -1;
    }
    
    return ret;
  }
  
  /**
   * Compares canonical paths, so ".." parts are resolved before the check. The separator added to
   * the base stops /data2/x from counting as inside /data. An empty base means the current
   * directory.
   */
  private static boolean isWithinDir(String baseDir, String fileName) throws IOException
  {
    File base = new File(baseDir.equals("") ? "." : baseDir).getCanonicalFile();
    String basePath = base.getPath();
    if (!basePath.endsWith(File.separator))
      basePath += File.separator;
    String targetPath = new File(fileName).getCanonicalFile().getPath();
    return targetPath.startsWith(basePath);
  }
  
  protected abstract void postError(String msg) throws IOException; 
  /**
   * Shorthand that does not report the number of bytes read.
   */
  private int getWbInt32(DataInputStream din) throws IOException
  {
    return getWbInt32(din, null);
  }
  
  /**
   * Decodes a big-endian base-128 integer: each byte adds seven bits, and a set high bit means
   * another byte follows. 0x82 0x2C gives (2 << 7) | 0x2C = 300. cntRead[0], when given, receives
   * the number of bytes read.
   */
  protected int getWbInt32(DataInputStream din, byte[] cntRead) throws IOException
  {
    int  ret = 0;
    byte b = 0;
    byte numRead = 0;
    
    // A lone leading 0x80 byte stands for the value 128.
    byte ab = din.readByte();
    // The only single-byte case not read as a varint: a lone 0x80 byte, the NULL marker of row
    // data, gives 128 with a count of 1. writeWbInt32 writes 128 itself as 0x81 0x00.
    if (numRead == 0 && ((ab & 0xFF) == 0x80))
    {
      numRead++;
      ret = LENGTH_NULL;
    }
    else
    {
      do
      {
        b = ab;
        numRead++;
        if ((b & 0x80) != 0)
            ret = (ret << 7) | (b & 0x7F);
        else
            ret = (ret << 7) | b;
            
        if ((b & 0x80) != 0)
            ab = din.readByte();
            
      } while ((b & 0x80) != 0);      
    }

    if (cntRead != null)
        cntRead[0] = numRead;
        
    return ret;
  }
  
  
  /**
   * Scratch space for writeWbInt32; five bytes of seven bits each cover any non-negative int.
   */
  byte[] fLengthBuffer = new byte[5];
  /**
   * Used for the code page in each message header and for opaque block lengths in writeCData.
   * getWbInt32 reads the same format back.
   */
  protected void writeWbInt32(int length, DataOutputStream dout)
        throws IOException
  {
    int SIZE_WIDTH = 7;
    int SIZE_MASK = (1 << SIZE_WIDTH) - 1;
    int FLAG_MASK = 1 << SIZE_WIDTH;

    int numBytes = 0;

    // 128 is written as 0x81 0x00 like any other length, since a lone 0x80 byte is the NULL
    // marker of row data.
    // Bytes are gathered least significant first, and every byte except the first one gathered
    // gets the continuation flag. Because the loop below writes them in reverse, only the last
    // byte sent lacks the flag. Example: 300 gathers 0x2C then 0x82 and is sent as 0x82 0x2C.
    do
    {
      int value = length & SIZE_MASK;
      if (numBytes != 0)
        value |= FLAG_MASK;

      fLengthBuffer[numBytes++] = (byte) value;
      length = length >> SIZE_WIDTH;
    } while (length != 0);
    
    for (int i = numBytes-1; i>=0; i--)
    {
      dout.writeByte(fLengthBuffer[i]);
    }
      
  }

  /**
   * Reads bytes up to a zero terminator, one byte per character, or two for code pages 1013 and
   * 1014, where only a pair of zeros ends the string. Fewer than 4096 bytes are kept and the rest
   * is read and dropped; the bytes "AB" then 0 give "AB". With tossOnFloor the string is consumed
   * and null is returned.
   */
  private String readInlineString(DataInputStream din, boolean tossOnFloor)
    throws IOException
  {
    String func = "readInlineString";
    
    // The buffer is created on first use and shared by every call. Each result is copied into a
    // new String before the next read overwrites it.
    if (tossOnFloor == false && inlineBA == null) 
    {
       inlineBA = new byte[4096];
    }
  
    int i = 0;
    int charSize = 1;
    boolean multibyte = false;
    if ((intCodePage == 1013) || (intCodePage == 1014))
    {
       multibyte = true;
       charSize = 2;
    }
        
    byte b1 = 0, b2 = 0;
    do
    {
      b1 = din.readByte();
      
      if (multibyte)
         b2 = din.readByte();
               
      // Only copy up to the array size; we'll need to be able to ignore the following 
      // if it's not wanted.
      if (!tossOnFloor)
      {
         if ((i+charSize < inlineBA.length) && ((b1 != 0) || (b2 != 0)))
         {
           inlineBA[i++] = b1;
           if (multibyte)
              inlineBA[i++] = b2;
         }
      }
    } while ((b1 != 0) || (b2 != 0));
    
    // tossed
    if (tossOnFloor)
    {
      
      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
      {
        traceln(func, "toss string");
      }
      
      return null;
    }
    
    if (i > inlineBA.length)
        i = inlineBA.length;

    String retVal =  new String(inlineBA, 0, i, cp_CodePage);
    
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
    {
      traceln(func, "readInlineString "+retVal);
    }
    
    return retVal;

  }

   // Add the parsed table info to the subscription associated with the provided unique ID
   private void addTableInfo(Vector subSets, TableMetaData tab, String adapterEntryID)
   {
      final String func = "addTableInfo";

      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
      {
         traceln(func, tab.getTableName()+"  adapterEntryID: "+adapterEntryID);
      }
     
      int[] ret = new int[1];
      
      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
      {
        traceln(func, " calls findsubbyid");
      }
      
      // The subscription is matched by id across subSets, the same lookup updateConfigDB uses.
      ISyncSubscription curSub = findSubByID(adapterEntryID, subSets, ret);
      
      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
      {
        traceln(func, "findsubbyid done "+curSub);
      }
      
      if (curSub != null)
      {
        curSub.addTableMetaData(tab);
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
          traceln(func, "Added table to "+curSub.getName());
      }
      else
      {
        traceln(func, "Did NOT add table to any subscription");
      }
   }
  
   
   /* tracing support */

   private boolean checkedForServletTraceClass = false;
   
   /**
    * JAVA_CLIENT messages go through the two-argument traceln under the method name traceln. Other
    * clients write to log, or to standard output when there is none.
    */
   public void traceln(String msg)
   {
     if (deviceName.equals(JAVA_CLIENT))
     {
       traceln("traceln", msg);
     }
     else
     {
       if (log != null) log.log(msg);
       else
       System.out.println(msg);
     }
   }
   
   /**
    * Formats the full stack trace into one message, so it travels the same trace path as any other
    * line.
    */
   protected void traceException (String method, Throwable e) {
       if (e != null) {
           StringWriter sw = new StringWriter(8092);
           PrintWriter ps = new PrintWriter(sw);
           e.printStackTrace(ps);
           traceln(method, sw.getBuffer().toString());
           ps.close();
       }
   }
   
   private Method tracelnMethod;
   private String[] traceArgs;
 
   /**
    * The reflective Trace lookup happens once, on the first call. When it was found, each message
    * goes to its static traceln with the class tag ".JavaCommonISync". Otherwise it goes to log,
    * prefixed with "JavaCommonISync.", or nowhere when log is null.
    */
   public void traceln(String method, String msg)
   {

     if (!checkedForServletTraceClass)
     {
       findClassToTraceToDsyLogs();
       checkedForServletTraceClass = true;
     }

     if (tracelnMethod != null)
     {
       if (traceArgs == null)
            traceArgs = new String[3];
        
       traceArgs[0] = ".JavaCommonISync";
       traceArgs[1] = method;
       traceArgs[2] = msg;
 
       try 
       {
          tracelnMethod.invoke (null, traceArgs);
       } 
       catch (InvocationTargetException ite) 
       {
          // Ie we couldn't invoke the tracing code
          System.out.println(" ITE: Failed to invoke "+ite.toString());
       }
       catch (Throwable t)
       {
          System.out.println(" T: Failed to invoke "+t.toString());
       }
       
     }
     else
     {
       
      if (log != null)
            log.log("JavaCommonISync." + method + ": " + msg);
     }
   }

   // Uses the Class.forName/Method call stuff because the Trace
   // class may not be available to the classloader.
   private  void findClassToTraceToDsyLogs ()
   {
      // Any failure to load the class or find traceln(String, String, String) leaves tracelnMethod
      // null, which selects the log fallback.
      try 
      {
         String className = "com.ibm.mobileservices.servlet.Trace";
         Class traceClass = Class.forName(className);
         Class stringRef = Class.forName ("java.lang.String");
         
         Class[] classArgs = new Class[3];
         classArgs[0] = stringRef;
         classArgs[1] = stringRef;
         classArgs[2] = stringRef;
         
         tracelnMethod = traceClass.getMethod("traceln", classArgs);
      } 
      catch (Exception e) 
      {
        // We didn't get access.. deal with it.
      }
      
   }
   
  /**
   * Traces each set through subSetToString, followed by each subscription's toString, one line
   * each, or "No SubSets" for a null or empty list.
   */
  public void dumpSubSets(Vector  subscriptionSets, String msg)
  {
    final String func = "dss";

    traceln(func, "dumpSubSets: "+msg);
    if (subscriptionSets != null && !subscriptionSets.isEmpty())
    {
      for (int ss = 0; ss < subscriptionSets.size(); ss++)
      {
        ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)subscriptionSets.elementAt(ss);
        try
        {
          traceln(func, subSetToString(subSet));
        }
        catch (ISyncException never)
        {
          // Ignored
        }

        // Dump the subscriptions of this set
        Vector subs = ((ISSSet)subSet).getSubscriptions();
        if (subs != null)
        {
           for (int s = 0; s < subs.size(); s++)
           {
             ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
             if (sub != null)
             {
               traceln(func, "\t"+sub.toString());
             }
           }         
        }
      }
    }
    else
    {
       traceln(func, "\tNo SubSets");
    }
 }
 
  /**
   * A set named S in mode 2 with id 7 and operation A gives "subSet: S mode: 2 id: 7 op=A". The id
   * and op parts are left out when they are null.
   */
  private static String subSetToString(ISyncSubscriptionSet subSet)
    throws ISyncException
  {

    String ret = "subSet: "+subSet.getName()+" mode: "+((ISSSet)subSet).getSyncMode();
    String id = subSet.getId();
    if (id != null)
      ret += " id: "+id;

    String op = ((ISSSet)subSet).operation;
    if (op != null)
      ret += " op="+op;

    return ret;
  }
}
