package com.ibm.mobileservices.isync;

/**
 * Provides linkage used to perform synchronization between data providers.
*/

public class ISync
{
	/**
	 * {@link ConflictReader#getOperation()}
	 * Operation of a sync data being applied.
	 * Operation values are defined as constants starting with "OP_".
	 * Delete this row.
     */
    public final static int OP_DELETE = 0x1;
    /** Insert this row */
    public final static int OP_INSERT = 0x2;
    /** Update this row */
    public final static int OP_UPDATE = 0x3;

    /**
     * Name of the property used to store sync userid.
     */
    public final static String PROP_SyncUser = "isync.user";
    /**
     * Name of the property used to store sync password.
     */
    public final static String PROP_SyncPassword = "isync.password";
    /**
     * Name of the property used to store sync encoding.
     */
    public final static String PROP_SyncEncoding = "isync.encoding";
    /**
     * Name of the property used to store sync packet size.
     */
    public final static String PROP_SyncMessageSize = "isync.messagesize";
    /**
     * Name of the property used to store sync host proxy.
     */
    public final static String PROP_SyncProxy = "isync.proxy";
    /**
     * Name of the property used to set the sync trace.
     */
    public final static String PROP_SyncTrace = "isync.trace";
    /**
     * Name of the property used to set the sync timeout.
     */
    public final static String PROP_SyncTimeout = "isync.timeout";
    /**
     * Name of the property used to create the sync image.
     */
    public final static String PROP_SyncCreateImage = "isync.createimage";
    /**
     * Name of the property used allow the sync image to be backed up.
     */
    public final static String PROP_SyncAllowBackup = "isync.allowbackup";
    /**
     * Name of the number of seconds to wait before retry sync 
     * on network error or sync schedule error.
     */
    public final static String PROP_SyncRetryInterval = "isync.retryinterval";
    /**
     * Name of the property used to store jdbc url string.
     */
    public final static String PROP_SyncDBUrl = "isync.db.url";
    /**
     * Name of the property used to store user id for db connection if any.
     */
    public final static String PROP_SyncDBUser = "isync.db.user";
    /**
     * Name of the property used to store password for db connection if any.
     */
    public final static String PROP_SyncDBPassword = "isync.db.password";
	/**
	 * Name of the property used to store isync store target jdbc url string.
	 */
    public final static String PROP_TargetDBUrl = "target.db.url";
	/**
	 * Name of the property used to store isync store target db connection user id if any.
	 */
    public final static String PROP_TargetDBUser = "target.db.user";
	/**
	 * Name of the property used to store isync password for target db connection if any.
	 */
    public final static String PROP_TargetDBPassword = "target.db.password";
    /**
     * Run db2e engine in write through mode.
     */
    public final static String PROP_DB2eWriteThrough = "db2e.writethrough";

	// Description of ISyncDriver preference ID.
	// These values can be passed to ISyncDriver in getPref and setPref calls.
	/**
	 * {@link ISyncDriver#getPref(int)}
	 * {@link ISyncDriver#setPref(int, String)}
	 * Tracing is on or off.
	 * Possible values: {@link #TRACE_ON} or {@link #TRACE_OFF}.
	 */
	public final static int PREF_TRACE = 1;

	/**
	 * {@link ISyncDriver#getPref(int)}
	 * {@link ISyncDriver#setPref(int, String)}
	 * network timeout value in seconds.
	 * Possible values: {@link #TIMEOUT_NEVER} or {@link #TIMEOUT_MINIMUM}.
	 */
	public final static int PREF_TIMEOUT = 2;

	/**
	 * These preference ids carry no documented value range; pass them to getPref and setPref like
	 * the other PREF_ ids.
	 */
	public final static int PREF_DEVICE_ID = 3;
	public final static int PREF_PACKET_UP_MAX = 4;
	public final static int PREF_PACKET_DOWN_MAX = 5;
	public final static int PREF_CODE_PAGE = 6;

	/**
	 * {@link ISyncDriver#getPref(int)}
	 * {@link ISyncDriver#setPref(int, String)}
	 * Accumulated tracing.
	 *
	 * Possible values: {@link #TRACE_ON} or {@link #TRACE_OFF}.
	 */
	public final static int PREF_ACCUMULATE_TRACE = 7;

	/**
	 * Possible value of {@link ISync#PREF_TRACE}.
	 * Trace on.
	 */
	public final static String TRACE_ON = "Y";
	/**
	 * Possible value of {@link ISync#PREF_TRACE}.
	 * Trace off.
	 */
	public final static String TRACE_OFF = "N";

	/**
	 * Possible value of {@link ISync#PREF_TIMEOUT}. Timeout never occurs.
	 */
	public final static String TIMEOUT_NEVER = "-1";
	/**
	 * Possible value of {@link ISync#PREF_TIMEOUT}. Minimum timeout value.
	 */
	public final static String TIMEOUT_MINIMUM = "0";

	// Description of return codes.
	// These values can be returned by ISyncDriver methods.

	/**
	 * {@link ISyncDriver#syncConfig()},
	 * {@link ISyncDriver#sync()},
	 * Synchronization event subscription ready.
	 */
	public final static int RTN_READY = 1;
	/**
	 * {@link ISyncDriver#syncConfig()},
	 * {@link ISyncDriver#sync()},
	 * Synchronization succeeded.
	 */
	public final static int RTN_SUCCEEDED = 0;
	/**
	 * {@link ISyncDriver#syncConfig()},
	 * {@link ISyncDriver#sync()},
	 * Synchronization failed.
	 */
	public final static int RTN_FAILED = -1;
	/**
	 * {@link ISyncDriver#syncConfig()},
	 * {@link ISyncDriver#sync()},
	 * Synchronization canceled.
	 */
	public final static int RTN_CANCELED = -2;
	/**
	 * {@link ISyncDriver#sync()},
	 * Synchronization event subscription not found.
	 */
	public final static int RTN_NOT_FOUND = -3;

	// Kinds of synchronous callbacks.
	/**
	 * default response
	 */
	public final static int RTNCB_DEFAULT = 0;
	/**
	 * event done
	 */
	public final static int RTNCB_DONE = 1;
	/**
	 * an answer of NO
	 */
	public final static int RTNCB_REPLY_NO  = 2;
	/**
	 * an answer of YES
	 */
	public final static int RTNCB_REPLY_YES = 3;
	/**
	 * cancel event
	 */
	public final static int RTNCB_CANCEL = 4;

	// possible values for ISyncSubscriptionSet.getStatus()

	/**
	* If ISyncSubscriptionSet.getStatus() returns STATUS_READY, then the
	* subscription is ready for synchronization.
	*
	*/
	public final static int STATUS_READY = RTN_READY;

	/**
	* If ISyncSubscriptionSet.getStatus() returns STATUS_CANCELED, then the
	* last synchronization attempt was canceled.
	*
	*/
	public final static int STATUS_CANCELED = RTN_CANCELED;

	/**
	* If ISyncSubscriptionSet.getStatus() returns STATUS_FAILED, then the
	* last synchronization attempt failed.
	*
	*/
	public final static int STATUS_FAILED = RTN_FAILED;

	/**
	* If ISyncSubscriptionSet.getStatus() returns STATUS_COMPLETED, then the
	* last synchronization attempt completed successfully.
	*
	*/
	public final static int STATUS_COMPLETED = RTN_SUCCEEDED;

	// ISyncEventSubType
	/**
	 * Configuration synchronization.
	 */
	public final static int SUBSTYPE_CONFIG = 100;
	/**
	 * Synchronization with file.
	 */
	public final static int SUBSTYPE_FILE = 101;
	/**
	 * Synchronization with target database.
	 */
	public final static int SUBSTYPE_DB2E = 102;
	/**
	 * Kept as the same number as SUBSTYPE_DB2E, so code cannot tell a JDBC subscription from a
	 * DB2e one by this value.
	 */
	public final static int SUBSTYPE_JDBC = SUBSTYPE_DB2E;
	/**
	 * 10000+ custom sync types.
	 */
	public final static int SUBSTYPE_CUSTOM = 10000;

	// ISyncEventType
    /**
     * Information reported by JSync.
     */
    public final static int EVTTYPE_INFO = 1;
    /**
     * JSync encountered conflict during sync.
     *
     * ISyncEvent.getSubType()
     * EVT_CFT_REJECT
     */
    public final static int EVTTYPE_CONFLICT = 2;
    /**
     * Client application must respond to JSync query.
     *
     * ISyncEvent.getSubType()
     * EVT_QUE_LOGIN
     * EVT_QUE_CANCEL_UPON_ERROR
     */
    public final static int EVTTYPE_QUERY = 3;
    /**
     * Network error info returned; the operation is retried.
     */
    public final static int EVTTYPE_RETRY = 4;
    /**
     * Error info returned from JSync.
     */
    public final static int EVTTYPE_ERROR = 5;

    // ISyncEventSubType
    // Sync information events returned by JSync. EVTTYPE_INFO.
	/**
	 * EVTTYPE_INFO
	 * Information event is general.
	 */
	public final static int EVT_INF_GENERAL = 1000;
	/**
	 * EVTTYPE_INFO
	 * Synchronization started.
	 */
	public final static int EVT_INF_SYNC_STARTED = 1001;
	/**
	 * EVTTYPE_INFO
	 * Processing sync message file.
	 */
	public final static int EVT_INF_PREP_MSG = 1002;
	/**
	 * EVTTYPE_INFO
	 * Sending message file to master.
	 */
	public final static int EVT_INF_SEND_MSG = 1003;
	/**
	 * EVTTYPE_INFO
	 * Waiting reply for sync message file from master.
	 */
	public final static int EVT_INF_WAIT_MSG = 1004;
	/**
	 * EVTTYPE_INFO
	 * Applying change to db2e from message file.
	 */
	public final static int EVT_INF_APPLY_MSG = 1005;
	/**
	 * EVTTYPE_INFO
	 * Server cancel current sync session.
	 */
	public final static int EVT_INF_CANCELING_SYNC = 1006;
	/**
	 * EVTTYPE_INFO
	 * Sync group started.
	 */
	public final static int EVT_INF_SUBSSET_STARTED = 1007;
	/**
	 * EVTTYPE_INFO
	 * Synchronizing control messages.
	 */
	public final static int EVT_INF_SYNCING_SUBS = 1008;
	/**
	 * EVTTYPE_INFO
	 * Sync group failed.
	 */
	public final static int EVT_INF_SUBSSET_FAILED = 1009;
	/**
	 * EVTTYPE_INFO
	 * Sync group canceled.
	 */
	public final static int EVT_INF_SUBSSET_CANCELED = 1010;
	/**
	 * EVTTYPE_INFO
	 * Sync group succeeded.
	 */
	public final static int EVT_INF_SUBSSET_SUCCEEDED = 1011;
	/**
	 * EVTTYPE_INFO
	 * Sync succeeds.
	 */
	public final static int EVT_INF_SYNC_SUCCEEDED = 1012;
	/**
	 * EVTTYPE_INFO
	 * Sync fails.
	 */
	public final static int EVT_INF_SYNC_FAILED = 1013;
	/**
	 * EVTTYPE_INFO
	 * Sync is canceled by user.
	 */
	public final static int EVT_INF_SYNC_CANCELED = 1014;
	/**
	 * EVTTYPE_INFO
	 * Sync operation completed x%.
	 */
	public final static int EVT_INF_SYNC_PROG = 1015;
	/**
	 * EVTTYPE_INFO
	 * No new change to sync for the session
	 */
	public final static int EVT_INF_NO_NEW_CHANGE = 1016;
	/**
	 * EVTTYPE_INFO
	 * User failed to log in to the server.
	 */
	public final static int EVT_INF_LOGIN_FAILED = 1017;
	/**
	 * EVTTYPE_INFO
	 * After send message.
	 */
	public final static int EVT_INF_AFTER_SEND_MSG = 1018;
	/**
	 * EVTTYPE_INFO
	 * Record statistics
	 */
	public final static int EVT_INF_STATS = 1019;

	// Sync conflict events returned by JSync. EVTTYPE_CONFLICT.
	/**
	 * EVTTYPE_CONFLICT
	 * Rejected data at the server or client.
	 */
	public final static int EVT_CFT_REJECT = 2000;

	//Internal error events returned by JSync. EVTTYPE_ERROR.
	/**
	 * EVTTYPE_ERROR
	 * JSync failed to open adapter library correctly.
	 */
	public final static int EVT_ERR_OPEN_ADAPTER = 300;
	/**
	 * EVTTYPE_ERROR
	 * JSync failed to load/use adapter library correctly.
	 */
	public final static int EVT_ERR_LOAD_ADAPTER = 301;
	/**
	 * EVTTYPE_ERROR
	 * JSync failed to close adapter library correctly.
	 */
	public final static int EVT_ERR_CLOSE_ADAPTER = 302;
	/**
	 * EVTTYPE_ERROR
	 * JSync failed to authenticate user key.
	 */
	public final static int EVT_ERR_AUTHENTICATE_KEY = 306;
	/**
	 * EVTTYPE_ERROR
	 * JSync failed to calculate client crypto keys.
	 */
	public final static int EVT_ERR_CLIENT_CRYPTO_FAILED = 307;
	/**
	 * EVTTYPE_ERROR
	 * Encryption is unavailable.
	 */
	public final static int EVT_ERR_ENCRYPT_NOT_AVAIL = 308;
	/**
	 * EVTTYPE_ERROR
	 * Failed to open library for encryption.
	 */
	public final static int EVT_ERR_ENCRYPT_LIB_OPEN = 309;
	/**
	 * EVTTYPE_ERROR
	 * Incompatible version of protocol.
	 */
	public final static int EVT_ERR_INCOMP_VERSION = 310;
	/**
	 * EVTTYPE_ERROR
	 * Subscription set could not be found.
	 */
	public final static int EVT_ERR_SUBS_NOT_FOUND = 311;
	/**
	 * EVTTYPE_ERROR
	 * Subscription set is not available at the server.
	 */
	public final static int EVT_ERR_SUBS_NOT_AVAIL = 312;
	/**
	 * EVTTYPE_ERROR
	 * Invalid session.
	 */
	public final static int EVT_ERR_INVALID_SESSION = 313;
	/**
	 * EVTTYPE_ERROR
	 * Server reported an error while synchronizing group.
	 */
	public final static int EVT_ERR_SYNC_GROUP = 314;
	/**
	 * EVTTYPE_ERROR
	 * Server reported an error while registering the device.
	 */
	public final static int EVT_ERR_REGISTER_DEVICE = 315;
	/**
	 * EVTTYPE_ERROR
	 * Subscription altered as the sync is about to start.
	 */
	public final static int EVT_ERR_SUBSCRIPTION_ALTERED = 316;

	// Network error events returned by JSync. EVTTYPE_ERROR.
	/**
	 * EVTTYPE_ERROR
	 * JSync encountered error when opening network connection.
	 */
	public final static int EVT_ERR_NET_CONN = 601;
	/**
	 * EVTTYPE_ERROR
	 * JSync encountered error when sending packet to server.
	 */
	public final static int EVT_ERR_SEND_REQUEST = 602;
	/**
	 * EVTTYPE_ERROR
	 * JSync encountered error when receiving packet from server.
	 */
	public final static int EVT_ERR_RECV_REPLY = 603;
	/**
	 * EVTTYPE_ERROR
	 * JSync encountered timeout when receiving packet from server.
	 */
	public final static int EVT_ERR_RECV_TIMEOUT = 604;
	/**
	 * EVTTYPE_ERROR
	 * JSync did not receive network confirmation connection established.
	 */
	public final static int EVT_ERR_RECV_ACK = 605;
	/**
	 * EVTTYPE_ERROR
	 * JSync failed to disconnect network library correctly.
	 */
	public final static int EVT_ERR_CLOSE_NET_LIB = 608;
	/**
	 * EVTTYPE_ERROR
	 * Resolve host error.
	 */
	public final static int EVT_ERR_RESOLVE_HOST = 609;
	/**
	 * EVTTYPE_ERROR
	 * Out of memory error.
	 */
	public final static int EVT_ERR_OUT_OF_MEMORY = 610;
	/**
	 * EVTTYPE_ERROR
	 * Server forbidden error.
	 */
	public final static int EVT_ERR_SERVER_FORBIDDEN = 611;
	/**
	 * EVTTYPE_ERROR
	 * Server not found error.
	 */
	public final static int EVT_ERR_SERVER_NOT_FOUND = 612;
	/**
	 * EVTTYPE_ERROR
	 * Internal server error.
	 */
	public final static int EVT_ERR_SERVER = 613;
	/**
	 * EVTTYPE_ERROR
	 * Server not available.
	 */
	public final static int EVT_ERR_SERVER_NOT_AVAIL = 614;
	/**
	 * EVTTYPE_ERROR
	 * Protocol not supported.
	 */
	public final static int EVT_ERR_PROTOCOL_NOT_SUPPORTED = 615; 

	// User error events returned by consumers. EVTTYPE_ERROR.
	/**
	 * EVTTYPE_ERROR
	 * Error occured when allocating resource such as memory or space.
	 */
	public final static int EVT_ERR_ALLOC_RESOURCE = 400;
	/**
	 * EVTTYPE_ERROR
	 * Error occured when connecting the data source.
	 */
	public final static int EVT_ERR_CONN_DATA_SRC = 401;
	/**
	 * EVTTYPE_ERROR
	 * Error occured when disconnecting the data source.
	 */
	public final static int EVT_ERR_DCONN_DATA_SRC = 402;
	/**
	 * EVTTYPE_ERROR
	 * Data is unavailable.
	 */
	public final static int EVT_ERR_NO_DATA = 403;
	/**
	 * EVTTYPE_ERROR
	 * User is invalid. 
	 */
	public final static int EVT_ERR_INVALID_USER = 416;
	/**
	 * EVTTYPE_ERROR
	 * Synchronization is not enabled. 
	 */
	public final static int EVT_ERR_SYNC_DISABLED = 417;	
	/**
	 * EVTTYPE_ERROR
	 * Server threw an unexpected exception. 
	 */
	public final static int EVT_ERR_SERVER_EXCEPTION = 418;
	/**
	 * EVTTYPE_ERROR
	 * Improperly formatted sync data fetched either from the client
	 * or from the server.
	 */
	public final static int EVT_ERR_MSG_FORMAT = 412;
	/**
	 * EVTTYPE_ERROR
	 * The sync data could not be found on the target table.
	 */
	public final static int EVT_ERR_NOT_FOUND = 413;
	/**
	 * EVTTYPE_ERROR
	 * The end of sync data is encountered before being able to process data.
	 */
	public final static int EVT_ERR_END_OF_DATA = 414;
	/**
	 * EVTTYPE_ERROR
	 * The size of sync data is too long.
	 */
	public final static int EVT_ERR_DATA_TOO_LONG = 415;
	/**
	 * EVTTYPE_ERROR
	 * The target table is read-only.
	 */
	public final static int EVT_ERR_READ_ONLY = 420;
	/**
	 * EVTTYPE_ERROR
	 * The sync operation is not supported by the target table.
	 */
	public final static int EVT_ERR_OPERATION = 421;
	/**
	 * EVTTYPE_ERROR
	 * User does not have sufficient privilege on target table. 
	 */
	public final static int EVT_ERR_UNAUTHORIZED = 423;
	/**
	 * EVTTYPE_ERROR
	 * A feature is not available.
	 */
	public final static int EVT_ERR_NOT_AVAIL = 424;
	/**
	 * EVTTYPE_ERROR
	 * Either subscription target is no longer present or user does not have 
	 * sufficient privileges.
	 */
	public final static int EVT_ERR_SUBSCRIPTION_TARGET = 426;

	//Internal error events returned by JSync. EVTTYPE_ERROR.
	/**
	 * EVTTYPE_ERROR
	 * Internal error.
	 */
	public final static int EVT_ERR_INTERNAL = 698;

	// Retry events originated by JSync.
	/**
	 * JSync attempts to open network connection.
	 */
	public final static int EVT_TRY_NET_CONNECT = 4601;
	/**
	 * JSync attempts to open network connection.
	 */
	public final static int EVT_TRY_NET_CONN = 4601;
	/**
	 * JSync attempts to send packet to server.
	 */
	public final static int EVT_TRY_NET_SEND = 4602;
	/**
	 * JSync attempts to send packet to server.
	 */
	public final static int EVT_TRY_SEND_REQUEST = 4602;
	/**
	 * JSync attempts to receive packet from server.
	 */
	public final static int EVT_TRY_NET_RECEIVE = 4603;
	/**
	 * JSync attempts to receive packet from server.
	 */
	public final static int EVT_TRY_RECV_REPLY = 4603;
	/**
	 * JSync waits for packet from server time-out.
	 */
	public final static int EVT_TRY_NET_TIMEOUT = 4604;
	/**
	 * JSync waits for packet from server time-out.
	 */
	public final static int EVT_TRY_RECV_TIMEOUT = 4604;
	/**
	 * JSync did not receive confirmation that the connection is established.
	 */
	public final static int EVT_TRY_RECV_ACK = 4605;
	/**
	 * Server is not available.
	 */
	public final static int EVT_TRY_SERVER_AVAIL = 4614;
	/**
	 * Server is busy.
	 */
	public final static int EVT_TRY_SERVER_BUSY = 4616;

	/**
	 * EVTTYPE_QUERY
	 * JSync needs user to login to server in order to continue.
	 */
	public final static int EVT_QUE_LOGIN = 5001;
	/**
	 * EVTTYPE_QUERY
	 * JSync asks user about continuing after an error occurs.
	 */
	public final static int EVT_QUE_CANCEL_UPON_ERROR = 5002;

	/**
	 * EVTTYPE_QUERY
	 * JSync asks user about modifying the existing subscription set 
	 * corresponding to the sync schema.
	 */
	public final static int EVT_QUE_SUBSCRIPTION_TARGET = 5003;

	/**
	 * Unsupported property identifier.
	 */
	public final static int EXC_NOT_SUPPORTED = 1;

	/**
	 * Does not exist.
	 */
	public final static int EXC_NOT_EXIST = 2;

	/**
	 * {@link ISyncException}
	 * Unknown preference identifier.
	 */
	public final static int EXC_PREF_UNKNOWN_ID = 4;

	/**
	 * {@link ISyncException}
	 * Error reading preferences from store.
	 */
	public final static int EXC_PREF_ERROR = 5;

	/**
	 * Timeout error.
	 */
	public final static int EXC_TIMEOUT = 6;

	/**
	 * Illegal argument.
	 */
	public final static int EXC_ILLEGAL_ARG = 8;

	/**
	 * Illegal state.
	 */
	public final static int EXC_ILLEGAL_STATE = 9;
	
	/**
	 * Store already in use
	 */
	public final static int EXC_STORE_IN_USE = 11;
	
	/**
	 * Illegal access
	 */
	public final static int EXC_ILLEGAL_ACCESS = 12;
	
	/**
	 * Invalid format
	 */
	public final static int EXC_INVALID_FORMAT = 13;

	/**
	 * {@link ISyncException}
	 * Configuration error
	 */
	public final static int EXC_CONFIG_ERROR = 15;

	/**
	 * {@link ISyncException}
	 * Out of bounds error
	 */
	public final static int EXC_OUT_OF_BOUNDS = 16;

	/**
	 * {@link ISyncException}
	 * Conversion error
	 */
	public final static int EXC_CONVERSION_ERROR = 17;

	/**
	 * {@link ISyncException}
	 * Unsupported encoding error
	 */
	public final static int EXC_UNSUPPORTED_ENCODING = 18;

	/**
	 * {@link ISyncException}
	 * Cannot find specified data
	 */
	public final static int EXC_NO_DATA_FOUND = 19;

	/**
	 * {@link ISyncException}
	 * Internal error
	 */
	public final static int EXC_INTERNAL_ERROR = 20;

	/**
	 * {@link ISyncException}
	 * Attempt to register the device with server failed.
	 */
	public final static int EXC_CONFIG_SYNC = 303;

	/**
	 * {@link ISyncException}
	 * Attempt to authenticate with server failed.
	 */
	public final static int EXC_AUTH_FAILED = 304;

	/**
	 * {@link ISyncException}
	 * Incompatible version of protocol.
	 */
	public final static int EXC_INCOMP_VERSION = 310;

	/**
	 * Invalid session.
	 */
	public final static int EXC_INVALID_SESSION = 313;

	/**
	 * Server reported an error while synchronizing group.
	 */
	public final static int EXC_SYNC_GROUP = 314;

	/**
	 * Server reported an error while registering the device.
	 */
	public final static int EXC_REGISTER_DEVICE = 315;
	
	/**
	 * Attempt to create a sync image without deviceid set.
	 */
	public final static int EXC_CREATE_IMAGE_WITHOUT_DEVICEID = 317;

	/**
	 * Server forbidden error.
	 */
	public final static int EXC_SERVER_FORBIDDEN = 611;

	/**
	 * Server not found error.
	 */
	public final static int EXC_SERVER_NOT_FOUND = 612;

	/**
	 * Internal server error.
	 */
	public final static int EXC_SERVER_ERROR = 613;

	/**
	 * Server not available.
	 */
	public final static int EXC_SERVER_NOT_AVAIL = 614;


	// Description of net exception codes
	/**
	 * JSync could not open network connection.
	 */
	public final static int EXC_NET_OPEN_CONN = 600;
	/**
	 * JSync encountered error when opening network connection.
	 */
	public final static int EXC_NET_CONNECT = 601;
	/**
	 * JSync encountered error when sending packet to server.
	 */
	public final static int EXC_NET_SEND = 602;
	/**
	 * JSync encountered error when receiving packet from server.
	 */
	public final static int EXC_NET_RECEIVE = 603;
	/**
	 * JSync encountered timeout when receiving packet from server.
	 */
	public final static int EXC_NET_TIMEOUT = 604;
	/**
	 * JSync failed to open network library correctly.
	 */
	public final static int EXC_NET_OPEN_LIB = 606;
	/**
	 * JSync encountered error when closing network connection.
	 */
	public final static int EXC_NET_DISCONNECT = 608;
	/**
	 * Resolve host error.
	 */
	public final static int EXC_NET_RESOLVE_HOST = 609;
	/**
	 * Server is busy.
	 */
	public final static int EXC_SERVER_BUSY = 616;
	/**
	 * Internal network exception.
	 */
	public final static int EXC_NET_UNKNOWN = 699;
	/**
	 * Predefined row types of rows to return
	 */
	public final static int ROW_CLEAN = 0;
	/**
	 * The values 1, 2 and 4 are distinct bits, so row types can be ORed into one mask, for example
	 * ROW_ADDED | ROW_DELETED = 5; ROW_CLEAN is 0 and sets no bit.
	 */
	public final static int ROW_ADDED = 1;
	public final static int ROW_CHANGED = 2;
	public final static int ROW_DELETED = 4;

	/**
	 * Currently the only service type constant defined here.
	 */
	public final static int SERVICETYPE_DB2e = 1;

	/**
	 * Private constructor keeps this a constants holder that is never instantiated.
	 */
	private ISync() {}
}
