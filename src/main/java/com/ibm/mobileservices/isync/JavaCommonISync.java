package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.event.ISyncListener;
import com.ibm.mobileservices.isync.filterISync.FISyncSubscription;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class JavaCommonISync
{

  protected Log log;

  protected int progress;
  protected boolean trace = false;
  protected long totalSyncTime;
  protected int totalMessages;
  protected int timeoutCount;
  protected long timeoutTime;
  protected int totalSubscriptions;
  protected long totalBytesReceived;
  protected long totalBytesSent;
  protected int totalTables;
  protected int totalFiles;
  protected int perSubscriptionSent;
  protected int perSubscriptionReceived;
  protected long perSubDatabaseTime;
  protected String perSubSentRowCount;
  protected String perSubReceivedRowCount;

  private boolean automationEvents = false;
  protected boolean atomicSync = false;
  private int syncState = 0;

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
 
private static final int GOTO_NEXT_SUBSCRIPTIONSET = -858;
  //--------------------------------------------------------------------
  // Message Strings for Exceptions
  //--------------------------------------------------------------------
  private static final String ISCSTR_FatIncompVersion = "DSYC310E: Incompatible SyncClient version";
  private static final String ISCSTR_ErrSubsNotFound = "DSYC311E: Subscription not found ";
  private static final String ISCSTR_FatInvalidSession = "DSYC313E: Invalid synchronization session ID";
  private static final String ISCSTR_FatServerNotAvail = "DSYC614E: Server not responding";
  private static final String ISCSTR_FatSyncGroup = "DSYC314E: User not assigned to any group with synchronization capability";
  private static final String ISCSTR_ErrSubsNotAvail = "DSYC312E: Subscription not available ";
  private static final String ISCSTR_FatRegisterDevice = "DSYC315E: Failed to register the device";
  private static final String ISCSTR_ErrSubsDefAltered = "DSYC316E: Definition of subscription altered ";

  protected static final int LENGTH_NULL = 128;
  protected String configDbName = "Configdb";
  protected Vector allSubSets = new Vector();
  protected Vector diffConfigSubSets; // copy of subSets with differences for the CONFIG sync only
  private boolean readConfig;

  private String baseUrl;
  private String uri;
  private String host;
  private String port;
  private String sessionId;
  protected String codepage = "2252";
  protected int intCodePage = 2252;
  protected String cp_CodePage = "Cp1252";
  private String servletPath = "db2e/db2erdb";
  private String user;
  private String password;
  private int msgNO;
  protected int sessNoSE = 8;
  /*
   * The device identifier for this device.
   */
  protected String deviceId = null;

  /*
   * This indicates the device type (Palm, MIDP, DB2j,...).
   */
  protected String deviceName;

  public static final String PALM_CLIENT = "1";
  public static final String JAVA_CLIENT = "10";
  public static final String DB2J_CLIENT = "11";
  public static final String PE_CLIENT = "12";
  private int encodingNumber = 0;

  //----------------------------------------------------------------------------
  // Following ivars are used when parsing config data from the server
  //----------------------------------------------------------------------------
  private ISyncSubscriptionSet cfgLastSubSet;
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

  private long start;
  protected long totalWaitTimeOnServer = 0;
 
  private String md5base64Key;
  private String base64UserName;
  private String base64UserNamePassword;
  protected String nonce;
  protected boolean cancelSync;
  protected ISyncListener listener;
  private boolean basicAuth;
  protected String transferMax = "250000";
  protected boolean resuming;
  private Object httpConn;
  private DataOutputStream dout;
  private DataInputStream din;
  private String subSetName;
  private Hashtable subscripParams;
  private String tableName;
  private String clientVersion;
  private Vector filterServletSubSets;
  protected Hashtable tableHashtable = new Hashtable();
  protected Hashtable fileHashtable = new Hashtable();
  protected Hashtable endHashtable = new Hashtable();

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
  
  private static final String PROP_FILE = "testProp"; // name without .properties
  private PropertyResourceBundle testProps;
  private String dieOnSubscription;
  private int dieOnPhase;
  private boolean dieBeforeRequest;


  private static final String SRV_PROP_FILE = "server"; // name without .properties
  private PropertyResourceBundle serverProps;
  private boolean hostIsWEA;

  private static final String DEBUG_FILE = "debug"; // name without .properties
  
  private void setStream(PrintStream stream){
		// With no stream, the trace goes to the file "trace-isyn", placed under getTargetDir()
		// when that returns a directory. If mkdirs fails, only a message is printed and the Log is
		// still created with that path.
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
			 // The resumeable flag is passed to Log, so a subclass's isResumeable() decides how
			 // the trace file is opened.
			 log = new Log(trcfile, isResumeable());
		}else if(stream !=null){
			log = new Log(stream);
		}
  }
  protected JavaCommonISync(PrintStream stream, String trc)
  { 
    if (trc != null)
    { 
        // "detailed" and "debug" are matched ignoring case and also load the debug property flags.
        // "default" must match exactly and only turns on tracing.
        if (trc.equalsIgnoreCase("detailed") || trc.equalsIgnoreCase("debug"))
        {    
         // Runs before any log exists, so the log != null guard inside readDebugPropFile skips
         // tracing the loaded bundle.
         readDebugPropFile();
         trace = true;
        }
        else if (trc.equals("default"))
            trace = true;
     
    }
  }

  private void resumeTest()
  {
    String func = "JCom(strm)";
    try
    {
      testProps = (PropertyResourceBundle) ResourceBundle.getBundle(PROP_FILE);
      traceln(func, "Loaded properties " + testProps);
      // getString throws MissingResourceException for an absent key. Because of that, a missing
      // "subscription", "phase" or "prerequest" key also ends the whole block silently, and later
      // keys are not read.
      dieOnSubscription = testProps.getString("subscription");
      if (dieOnSubscription != null)
        dieOnSubscription = dieOnSubscription.trim();
      traceln(func, "DIE: subscription " + dieOnSubscription);

      String phase = testProps.getString("phase");
      if (phase != null)
      {
        phase = phase.trim();
        // A phase that is not an integer throws NumberFormatException, which the catch below does
        // not handle.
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

  private void readServerPropFile()
  {
    String func = "readServerPropFile";
    try
    {
      serverProps = (PropertyResourceBundle) ResourceBundle.getBundle(SRV_PROP_FILE);
      String server = serverProps.getString("SyncServer");
      if (server != null)
        server = server.trim();
      // When the SyncServer value is null, trim is skipped but startsWith still runs on it. Only
      // values beginning with "WEA" set hostIsWEA.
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
        // A value that is not numeric is reported and its key is still set, with 0.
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
    // Works like the constructor, with one difference: any code other than 1013 switches
    // cp_CodePage back to Cp1252. For example, "1208" gives intCodePage 1208 with Cp1252.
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
    // Called on every setService, so each call replaces log with a new file-based Log. A log set
    // earlier is not closed here.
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

  protected abstract void persistSessionNumber(int sessionNumber, String deviceId, String nonce)
    throws ISyncException;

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

    this.sessNoSE = sessionNumber;

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
      traceln(func, "sessNoSE is " + this.sessNoSE + " codepage " + cp);

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
      traceln(func, " Client Version " + clientVersion);

    this.clientVersion = clientVersion;

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
      trace = true;

    // buildUri's return value becomes uri here. The four-argument setService ignores the return
    // value, so it depends on buildUri setting the field itself.
    uri =	buildUri(host, port);
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
    this.deviceId = deviceId;
    this.log = log;

    // Blank or null codepages keep the defaults, 2252 and Cp1252. Any other code leaves
    // cp_CodePage unchanged while intCodePage and codepage take the new value. A value that is not
    // numeric throws NumberFormatException from the constructor.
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
    this.deviceName = "10";
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
      traceln(func, " JavaCommon: Device id " + deviceId + " deviceName " + this.deviceName);
    // A null or empty list means no subscription sets were given. In that case allSubSets is
    // rebuilt holding only CONFIG, and the field is stored as null so that later code never sees
    // an empty Vector.
    if (filterServletSubSets == null || filterServletSubSets.size() == 0)
    {  
      filterServletSubSets = null;
      resetConfig();
    }  
    this.filterServletSubSets = filterServletSubSets;

    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3 && log != null)
      dumpSubSets(filterServletSubSets, "Client set");

    // Runs last, so hostIsWEA is decided after every other field is set. A missing "server" bundle
    // leaves it false.
    readServerPropFile();
  }

  public void resetConfig()
  {
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
    	traceln("resetConfig", "");
    // Every known subscription set is dropped, and CONFIG is rebuilt as the only entry, at index
    // 0, where syncConfig looks for it.
    allSubSets.removeAllElements();
    // rebuild the CONFIG subscription set
    ISyncSubscriptionSet subSet = getNewSSS("CONFIG", null, 2);
    // The single "configentry" subscription uses the current log, so a log set later is not picked
    // up by this subscription.
    ISyncSubscription theSubscription = new FISyncSubscription(null, "configentry", log);
    SSS_addSubscription(theSubscription, subSet);
    allSubSets.addElement(subSet);
  }

  protected abstract ISyncSubscriptionSet getNewSSS(String name, String flags, int mode) ;
 
  protected abstract Vector SSS_getSubscriptions(ISyncSubscriptionSet subSet);
 
  protected abstract void SSS_addSubscription(ISyncSubscription theSub, ISyncSubscriptionSet subSet);
  
  protected abstract void SSS_setSyncState(ISyncSubscriptionSet subSet, boolean enabled, int mode);

  /**
  * Called when sync is finished or canceled. It closes the network connection
  * and the trace log.
  */
  public void close()
  {
  	String func = "close";
  	// The connection is closed before endSync and before the log is closed, so traces from closing
  	// can still be written.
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
   * Each stream and the connection is closed on its own, and its reference is set to null even if
   * close throws, so one failure never blocks the others. Calling this twice is harmless.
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
    // Clears the per-stage counters. Byte totals and totalWaitTimeOnServer are not reset, so they
    // add up across stages until close reports them.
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

  public void enable(ISyncSubscriptionSet subscriptionSet)
    throws ISyncException
  {
    // Mode -1 is passed for enable and disable, while reset passes 2, the same mode resetConfig
    // gives CONFIG.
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
  
  private void changeSubSetState(boolean enable, int mode)
  {
    // With no subscription sets, nothing is changed and no error is raised.
    if (allSubSets == null || allSubSets.isEmpty())
      return;
    for (int ss = 0; ss < allSubSets.size(); ss++)
    {
      ISyncSubscriptionSet subSet = (ISyncSubscriptionSet) allSubSets.elementAt(ss);
      SSS_setSyncState(subSet, enable, mode);
    }
  }

  private Vector oneSubSet = new Vector(1);

  String lastSubSetName;
  String lastSubscriptionName;
  protected String lastSubscription;
  protected int lastPhase;
  protected int lastMode;
  protected int lastMsgNO;
  protected int lastSessNoSE;
  // count of messages sent on each sync connection to Enterprise.
  // this is a counter as part of each request.
  int numberOfMessages;
  boolean isFirstSubscription;
  String lastSubscriptionSB;

  int maxSubscriptions;

  boolean gotConfig;
  
  /**
   * This is set to true when we are doing a differential sync on the
   * configuration subscription set.
   */
  protected boolean gotDifferentialConfig;

  private byte[] lastByteArray;
  private byte[] inlineBA;
  TableMetaData lastTableMD;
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

    long start = System.currentTimeMillis();
    beginSync();

    if (trace)
    {
      traceln("DSYC000I: DB2 Everyplace V" + clientVersion + " BUILD " + "05/03/2004 07:13 AM");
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
    // Returns -1 only for a null Vector, and does so after beginSync and the start trace lines
    // have already run.
    if (allSubSets == null)
    {
      return -1;
    }

    // Element 0 is taken as the CONFIG subscription set; resetConfig always leaves it as the only
    // entry. An empty allSubSets makes elementAt throw, and only a null Vector is caught by the
    // check above.
    ISyncSubscriptionSet configSubSet = (ISyncSubscriptionSet) allSubSets.elementAt(0);
    // The shared one-element Vector is cleared and refilled on every call, so sync always receives
    // exactly the CONFIG set and never an element left from an earlier call.
    oneSubSet.removeAllElements();
    oneSubSet.addElement(configSubSet);
    // The start notification is sent before sync. A failure or cancel is never followed by the
    // 1012 completion notification.
    notifyListener( 1001, null, 1, null);
    try
    {
      ret = sync(oneSubSet);
    }
    catch (Exception e)
    {
    	
      if (ServletDebug.DEBUG)
        traceln(func, "failed " + e.toString());

      // The failure state is recorded before the exception is rewrapped, so callers that read the
      // state after catching ISyncException see 1009.
      syncState = 1009;
      if (trace)
        traceln("DSYC354I: Synchronization of  CONFIG failed");
      // Only the text of the cause is kept in the new exception; its type and stack trace are
      // lost.
      throw new ISyncException(e.toString());
    
    }finally{
    	// Runs whether sync returns normally or throws, so the session number, device id and nonce
    	// reached so far are stored even when the CONFIG sync fails.
    	persistSessionNumber(sessNoSE, deviceId, nonce);
    }
     
     // A result of -2 means the sync was canceled. It returns before the completion notification,
     // the reset of syncState and the performance callbacks, so none of those run on cancel.
     if (ret == -2)
     {
        syncState = 1014;
        if (trace)
          traceln("DSYC332I: Synchronization canceled");
        return -2;
     }
     notifyListener(1012, null, 1, null); 
    
    syncState = 0;
    // Covers only successful syncs, measured from before beginSync up to this point.
    totalSyncTime = System.currentTimeMillis() - start;
    endPerformanceCallbacks();
    //-----------------------------------------------------------------------
    // Notify successful or failed Sync for configuration Subscription Set
    //-----------------------------------------------------------------------
      if (trace)
      {
    	// The status is read only when tracing is on, so the cast to ISSSet is not needed on
    	// untraced runs. The subscription set classes in use must implement ISSSet whenever trace
    	// is true.
    	int subSetStatus = ((ISSSet) configSubSet).getStatus();
        // Success needs both a zero return from sync and a zero status on the CONFIG set.
        if ((ret == 0) && (subSetStatus == 0))
          traceln("DSYC331I: Synchronization succeeded");
        else
          traceln("DSYC1013I: Synchronization failed");
      }   

    return ret;
  }  
  
}
