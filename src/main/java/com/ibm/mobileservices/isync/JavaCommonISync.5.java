package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.event.ISyncListener;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class JavaCommonISync {

	protected boolean trace = false;
	protected long totalBytesReceived;
	protected int perSubscriptionReceived;

	private boolean automationEvents = false;

	protected Vector allSubSets = new Vector();
	protected Vector diffConfigSubSets; //differential config
	private boolean readConfig;
		
	//client's codepage setting
	protected int intCodePage = 2252;
	protected String cp_CodePage = "Cp1252";
	

	private String baseUrl;
	private String sessionId;

	protected int progress;

	protected String deviceId=null;
	private long start; //Performance start time of sync
	private String md5base64Key;
	protected String nonce; // Nonce used for authentication

	protected boolean cancelSync;
	protected ISyncListener listener;

	private boolean basicAuth;
	
	private Object httpConn;
	private DataInputStream din;

	private Hashtable subscripParams;
	
	private boolean hostIsWEA;	
	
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
			String val = (String)tok.nextElement();
			if (i > 5) {
			  return true;	
			}
			i++;
		}
		return false;
	}

	private void writeInLineString(DataOutputStream dout, String s) throws IOException {
		if (s == null)
			return;

		dout.writeByte(3);
		byte ba[] = s.getBytes(cp_CodePage);
		int len = ba.length;
		// Each character is written as one byte in the client codepage, framed by a leading marker
		// byte 3 and a trailing 0 terminator; a null string writes nothing, not even the marker.
		for (int i = 0; i < len; i++) {
			dout.writeByte(ba[i]);
		}
		dout.writeByte(0);
		//Extra trailing byte required for text channels (1013)
		if (intCodePage == 1013) { 
			dout.writeByte(0);
		}
	}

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
				// The cached key is derived from the old nonce, so it is cleared here to force it
				// to be rebuilt from the new one.
				md5base64Key = null;
				if (ServletDebug.DEBUG && ServletDebug.LEVEL > 7) {
					traceln(func, " NONCE is " + nonce);
				}
			}

			header = getHeaderField(httpConn, "MDSS_DEVICEID");
			if (header != null) { // A new deviceId is sent from the Server
				deviceId = header;
				// Clearing the cached base URL makes the next request rebuild it around the new
				// device id.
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
		
				// When basic authentication is used against this host, the session is made of two
				// cookies found by scanning every header by index until none is left. When neither
				// cookie is present, the previous sessionId is kept.
				if (hostIsWEA && basicAuth) {//WAS Cookie headers
					//Handle the two cookies sent by WAS
					int i=1;
					String ltpatoken = null;
					String jsessionid = null;
					String X=null;
					for (;;) {
						X = getHeaderField(httpConn, i);
						if (X == null) break;
						if (X.startsWith("LtpaToken=")) {
							ltpatoken = X;
							StringTokenizer tok = new StringTokenizer(ltpatoken,";");
							if (tok.hasMoreElements()) {
								String val = (String)tok.nextElement();
								ltpatoken = val;
							}
						} else if (X.startsWith("JSESSIONID=")) {
							jsessionid = X;
							StringTokenizer tok = new StringTokenizer(jsessionid,";");
							if (tok.hasMoreElements()) {
								String val = (String)tok.nextElement();
								jsessionid = val;
							}
						} 
						i++;
						if (X == null) break;
					}
					if ((ltpatoken != null) || (jsessionid != null)) {
						// If only one of the two cookies arrived, the missing half is concatenated
						// as the text "null".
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
					String X = getHeaderField(httpConn, "Set-Cookie");
					if (X != null) {
				        sessionId = X;
				        if (ServletDebug.DEBUG) {
				        	traceln(func," cookie session "+sessionId);
				        }
				        //Just use the session, ignore ';' stuff
						StringTokenizer tok = new StringTokenizer(sessionId,";");
						if (tok.hasMoreElements()) {
							String val = (String)tok.nextElement();
							sessionId = val;
						}
					} else {
						if (ServletDebug.DEBUG) {
							traceln(func,"NO COOKIE, old cookie " + sessionId);
						}
					}
				}
			// A content length of -1 means the length is unknown, so only positive lengths are
			// added to the byte counters.
			if (len > 0) { //PERF MONITOR
			  totalBytesReceived += len;
			  perSubscriptionReceived += len;
			}

			// A 401 reply sets the authentication mode used by the retry: a challenge starting
			// with "Basic realm=" selects basic, and anything else, or no challenge at all,
			// selects digest. The mode is only switched for this host type.
			if (code == 401) {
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
			// Every status other than 200 closes the connection and is handed back to the caller,
			// so the caller must not read the body in that case.
			if (code != 200) {
				if (httpConn != null) closeConn();
			    return code;
			}
		} catch (IOException ioe) {
			if (httpConn != null) closeConn();
			traceln(func,"!!!!ioexception: " + ioe.toString());
			throw ioe;
		}
		return 200;
	}

	/**
	 * Reads the server reply, either as configuration or as subscription data.
	 */
	private int readInputStream(ISyncSubscription subscription, boolean hasNewClientChanges) throws Exception, IOException {
 		String func = "readInputStream";

		if (ServletDebug.DEBUG && ServletDebug.LEVEL > 5) {
			traceln(func, "din " + din);
		}
		// A cancel requested before the reply is read closes the connection and returns -2 rather
		// than a message count.
		if (cancelSync) {
			closeConn();
			cancel(func);
			return -2;
		}

		notifyListener(1005, null, subscription, 1, null, progress);

		int moreMessages;
		if (trace) {
			traceln("DSYC000I: Awaiting server reply...");
		}
		
		// The same stream is parsed as either configuration or subscription data, depending on
		// which request preceded it.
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
		if (ServletDebug.DEBUG && ServletDebug.LEVEL > 3) {
			traceln("cancelSync", "User cancelSync");
		}
		cancelSync = true;
	}

	private void cancel(String who) { //propagate listener
		notifyListener(1014, null, 1, null);
	}

	/**
	 * Preference 3 is the device id, 1 is tracing and 255 is automation events, with the flags
	 * reported as "Y" or "N". Preference 2 always reads as empty, and any other id throws
	 * ISyncException(4).
	 */
	public String getPref(int prefID) throws ISyncException {
		if (prefID == 3) {
			return deviceId;
		}
		if (prefID == 1) { 
			if (trace){
				return "Y";
			}
			return "N";
		}
		if (prefID == 2) { 
			return "";
		}
		if (prefID == 255) { 
			if (automationEvents){
				return "Y";
			}
			return "N";
		}
		throw new ISyncException(4);
	}

	public void setPref(int prefID, String value)
		throws ISyncException {
		String func="setPref";
		if (ServletDebug.DEBUG && ServletDebug.LEVEL>7) {
		traceln(func, ""+prefID+"="+value);
		}
		if (prefID == 3) {
			deviceId = value;
		} else if (prefID == 1) {
			// Any value other than exactly "Y" turns the flag off. A null value throws
			// NullPointerException.
			if (value.equals("Y")) {
				trace = true;
			} else {
				trace = false;
			}
		} else if (prefID == 2) { 
		} else if (prefID == 255) {
			if (value.equals("Y")) {
				automationEvents = true;
			} else {
				automationEvents = false;
			}
		} else {
			throw new ISyncException(4);
		}
	}

	private void addSubscriptionParam(String key, String val) {
		if (subscripParams == null) {
			subscripParams = new Hashtable();
		}
		subscripParams.put(key,val);
	}

	private int notifyListener(int eventCode, int eventType, Exception e) {
		if (listener == null) return 0; 
		return notifyListener(eventCode, null, eventType, e, progress);
	}

	protected int notifyListener(int eventCode, String eventMsg, int eventType, Exception e) {
		if (listener == null) return 0; 
		return notifyListener(eventCode, eventMsg, eventType, e, progress);
	}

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

	protected abstract void persistSyncInfo(String subSetName, int subSetId, int subId, int tabId, int pushPull)
	  throws Exception;
	protected abstract boolean readPersistentSyncInfo() throws Exception, IOException;
	protected abstract void clearPersistentSyncInfo();

	protected abstract void beginSubscriptionSetSync(ISyncSubscription subscription, int cmdType)
	throws Exception;
	

	protected abstract int endSubscriptionSetSync(ISyncSubscription subscription, int cmdType, int openCmd)
	throws Exception;
	

	protected abstract void abortSubscriptionSetSync() throws Exception;


	/**
	 ** low level hooks
	 **/

	protected abstract void writeCmd(byte cmd) throws IOException;
	protected abstract void writeCmd(byte cmd, String table) throws IOException;
	protected abstract void writeCmd(byte cmd, int rowsize) throws IOException;
	protected abstract void writeError(int error_code, String errmsg)
	throws IOException;

	/**
	 * Platform specific connection hooks
	 */

 protected abstract Object openUrlConnection(String url) throws IOException;
  protected abstract int getContentLength(Object conn) throws IOException;
  protected abstract DataInputStream getConnectionInputStream(Object conn) throws IOException;
  protected abstract DataOutputStream getConnectionOutputStream(Object conn) throws IOException;
  protected abstract int getResponseCode(Object conn) throws IOException;
  protected abstract String getHeaderField(Object conn, String fld) throws IOException;
  protected abstract String getHeaderField(Object conn, int index) throws IOException;
  protected abstract void setRequestProperty(Object conn, String fld, 
        String val) throws IOException;
  protected abstract void closeConnection(Object conn) throws IOException;

	protected abstract TableMetaData openTable(ISyncSubscription subscription,
		String table, boolean open, int dsa, int ofs, int flags)
	throws IOException, Exception;

	protected abstract int readRowData(DataInputStream din, ISyncSubscription subscription,
	TableMetaData tab, int dsa, int op, boolean do_sql, boolean updateLastSyncAnchors ) 
	throws IOException, Exception;

	protected abstract void closeTable(ISyncSubscription subscription) throws Exception;

	protected abstract boolean sendModifiedRows(ISyncSubscription subscription, DataOutputStream dout)
	throws IOException;

	protected abstract boolean subscriptionTablesHaveChanges(ISyncSubscription subscription);

	protected abstract void markRowsSent(ISyncSubscription subscription) throws IOException;

	/**
	 * Default Java body for writing a CDATA block: table name, verb and
	 * the buffered data, which is then reset.
	 */
	protected void writeCData(DataOutputStream dout, String tabName, String verb, ByteArrayOutputStream tmpBout)
	throws IOException
	{
		DataOutputStream ldout = dout;
		String func="writeCData";
		
		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>1) {
			traceln(func,"writeCData");
		}
		
		// The CDATA frame is written in a fixed order: header bytes, table name, verb, marker, a
		// 32-bit length, the buffered bytes, and a closing byte 1. The buffer is reset afterwards,
		// so it is emptied once it has been sent.
		ldout.writeByte(234);
		ldout.writeByte(21);
		writeInLineString(ldout, tabName); //TABLE
		ldout.writeByte(39);
		writeInLineString(ldout, verb); //VERB
		ldout.writeByte(1);
		ldout.writeByte(-61);
		byte []ba = tmpBout.toByteArray();
		int tlen = ba.length;
		writeWbInt32(tlen,ldout);
		ldout.write(ba,0,tlen);
		tmpBout.reset();
		ldout.writeByte(1);
	}

	protected abstract void writeConfigDB();
	protected abstract void sendConfigDB(Vector subSets, int mode) throws IOException;

	public Vector getSubSets() {
		if (allSubSets == null) return null;
		return allSubSets;
	}
	
	/**
	 * This applies the differential configuration onto allSubSets. It returns true if any subset,
	 * subscription or table carried an operation, and returns false without changes when the diff
	 * is null or empty.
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
			// The subset is looked up by id, not by name, and ret[0] receives its index, which is
			// used for removal.
			curSubSet = findSubSetByID(dcSubSet.getId(), allSubSets, ret);
			curSS = ret[0];
			if ((ssOp != null) && ssOp.equals("D")) { 
				if (curSubSet !=null) {//Remove 
					// The subset is removed by index while allSubSets is not iterated here, so the
					// removal is safe inside this loop.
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
					// A subset that was just added has no index from the earlier lookup, so curSS
					// stays negative. The check below then skips its subscriptions and its final
					// update.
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
					// The subscription is searched across all subsets, but the removal below takes
					// its index from curSubSet. The index is therefore assumed to belong to that
					// subset.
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
					    Vector tables = dcSub.getTableMetaDataVector();
					    if (DB2jDebug.CONFIG_DEBUG && DB2jDebug.CONFIG_LEVEL > 5 ) {							
    					    if (tables == null) {
							  traceln(func, "No Tables in "+dcSubName+" skipping tbls"); 							
							} else {
							  traceln(func, "dcSub tables size "+tables.size());
							}
  						    dumpSubSets(diffConfigSubSets, "updateConfigDB dcSub "+dcSub.toString());
						}
						// Only subscriptions without their own operation have their tables
						// reconciled one by one. Added or deleted subscriptions are taken or
						// dropped as a whole.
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
}
