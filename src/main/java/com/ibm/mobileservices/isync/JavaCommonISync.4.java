package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.db2j.FileSubscription;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.event.ISyncListener;
import com.ibm.mobileservices.servlet.Log;
import com.ibm.mobileservices.util.WBXMLProtoDump;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**  This is the ISync synchronization engine.  It exchanges WBXML sync
 *   messages with a sync servlet over HTTP.
 */
public abstract class JavaCommonISync {

    private boolean automationEvents;
    protected Log log;

    protected boolean trace = false;
    protected long totalSyncTime;
    protected int timeoutCount;
    protected long timeoutTime;
    protected int totalSubscriptions;
    protected long totalBytesReceived;
    protected int totalTables;
    protected int totalFiles;
    protected int perSubscriptionSent;

    private String user;     // User ID to authenticate with
    private String password;
    private String clientVersion;

    private boolean hostIsWEA;

    private String sessionId;

    private int msgNO;

    protected int progress;

    private void setPerfProperty(ISyncSubscription sub,  String key, String val) {

        if (sub instanceof FileSubscription )  {
            fileHashtable.put(key, val);
        } else {
            tableHashtable.put(key, val);
        }
    }
    private void setPerfProperty(ISyncSubscription sub, String key, int val) {
        String v = Integer.toString(val);
        setPerfProperty(sub, key, v);
    }
    private void setPerfProperty(ISyncSubscription sub, String key, long val) {
        String v = Long.toString(val);
        setPerfProperty(sub, key, v);
    }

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
            notifyListener(1019, null, null, 7, endHashtable, progress);
    }

    protected void beginNewSync() {

    }

    protected int totalMessages;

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
        do {
            ret = makePostRequest(adapterAD, targetName, subsSB, subscription, phase, retry);
            if(ret == -2)
                return ret;

            ret = checkResponseCode();
            totalMessages++;
            retry++;
        } while (phase == 1 && ret == 401 && retry < 2);

        if (ret == 401 || ret == 204 || ret == 403 ||  ret == 495 || ret == 493) {

            return ret;

        } else if (ret != 200) {

            // Server Side Errors:
            // 496 - SYNC SESSION EXPIRED
            // 497 - SYNC SUBSCRIPTION_NOT_FOUND_ERROR
            // 498 - SYNCMLVERSION NUMBER MISMATCH WITH THE TARGET SERVER
            // 499 - SYNC PROTOCOL_PARSE_ERROR

            String msg; // error message

            if (ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 2) traceln(func, " resCode return: " + ret);

            switch(ret) {
                case 497:
                    String subName = subscription.getName();
                    if (subName == null) {
                        subName = "CONFIG";
                    }
                    msg = "DSYC311E: Subscription not found " + subName;
                    writeError(ret, msg);
                    traceln(msg);
                    return ret;

                case 498:
                    msg = "DSYC310E: Incompatible SyncClient version";
                    notifyListener(310, msg + ": http result " + ret, 5, (Exception) null);
                    writeError(ret, msg);
					traceln(msg);
					if (!this.deviceName.equals("10")) {
						throw new ISyncException(310);
					}
					else {
						break;
					}

                case 496:
                    msg = "DSYC313E: Invalid synchronization session ID";
                    notifyListener(313, msg + ": http result " + ret, 5, (Exception) null);
                    writeError(ret, msg);
					traceln(msg);
					if (!this.deviceName.equals("10")) {
						throw new ISyncException(313, msg);
					}
					else {
					    break;
                    }

                case 492:
                    msg = "DSYC314E: User not assigned to any group with synchronization capability";
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals("10")) {
						throw new ISyncException(314, msg);
					}
					else {
					    break;
                    }

                case 490:
                    msg = "DSYC315E: Failed to register the device";
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals("10")) {
						throw new ISyncException(315, msg);

					}
					else {
					    break;
                    }


                case 491:
                    msg = "DSYC315E: Failed to register the device";
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals("10")) {
						throw new ISyncException(315, msg);
					}
					else {
					    break;
                    }

                case 494:
                    msg = "DSYC614E: Server not responding";
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals("10")) {
						throw new ISyncException(614, msg);
					}
					else {
					    break;
                    }

                case 495:
                    msg = "DSYC614E: Server not responding";
                    writeError(ret, msg);
                    traceln(msg);
					if (!this.deviceName.equals("10")) {
						throw new ISyncException(315, msg);
					}
					else {
					    break;
                    }

                case 499:
                    msg = "Protocol Parse Error";
					break;
                default:
					msg = "Failed: http result code " + ret;
					break;
            }

			if (this.deviceName.equals("10")) {
			    writeError(ret, msg);
			}
			else {
			    traceln(func, "Sync Server error: " + msg);
			}

                return ret;
            } // end error

            // Good response code, get the input stream
            din = getConnectionInputStream(httpConn);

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

            if (phase != 2)
                return 0;

            if (ServletDebug.PROTO_DEBUG  && din != null )  traceln(func, "din.available: " + din.available());

            ret = readInputStream(subscription, required);
            if (ret == 1) {
                if (ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 2)  traceln(func, "returns 1");
                return 1;
            }
            return ret;
    }

    protected int sessNoSE = 8;
    protected String deviceId = null;
    protected String deviceName;
    private int encodingNumber = 0;

    private String servletPath = "db2e/db2erdb";


    private byte []data = new byte[60];

    private long start;
    protected long totalWaitTimeOnServer = 0;

    protected String nonce;
    private   String md5base64Key;

    private String base64UserName;
    private String base64UserNamePassword;

    protected boolean cancelSync;

    protected ISyncListener listener;
    private boolean basicAuth;
    protected String transferMax = "250000";

    private Object httpConn;
    private DataOutputStream dout;
    private DataInputStream din;

    private String subSetName;

    protected Hashtable tableHashtable = new Hashtable();
    protected Hashtable fileHashtable = new Hashtable();
    protected Hashtable endHashtable = new Hashtable();

    // last message sent in phase 1, resent on retry
    private byte[] lastByteArray;


    public void setSyncListener(ISyncListener listener) {
        this.listener = listener;
    }


    private int makePostRequest(String adapterAD, String targetName, String subsSB, ISyncSubscription subscription, int phaseMO, int retry)  throws IOException {

        String func = "makePostRequest";
        String subName = null;
        if (subscription != null)
            subName = subscription.getName();

        notifyListener(1002, null, subscription, 1, null, progress);

        if (trace)
            traceln ("DSYC000I: Preparing message...");

        DataOutputStream ldout;
        DataOutputStream saveDout;
        ByteArrayOutputStream bout;

        boolean sentRows = false;

        String url = buildUrl(adapterAD, subsSB, phaseMO);
        if(ServletDebug.DEBUG && ServletDebug. LEVEL > 3)
            traceln (func, "subSB " + subName + " phase " + phaseMO + " retry " + retry + "\n\turl " + url);

        try {
            closeConn();

            start = System.currentTimeMillis();
            this.httpConn = openUrlConnection(url);

            encodeUserAuthValues();
            if (cancelSync) {
                closeConn();
                cancel("makePost 1");
                return -2;
            }
            notifyListener(1003, null, subscription, 1, null, progress);

            if (trace) {
                traceln ("DSYC000I: Sending message...");

                traceln ("DSYC000I: Awaiting server reply...");
            }

            dout = getConnectionOutputStream(this.httpConn);

            if (cancelSync) {
                closeConn();
                cancel("makePost 2");
                return -2;
            }

            if (phaseMO != 1 ){
                dout.flush();
                return 0;
            }

            if (phaseMO ==  1 && retry > 0 && lastByteArray != null) {
                dout.write(lastByteArray,0,lastByteArray.length);
                if(ServletDebug.DEBUG && ServletDebug. LEVEL > 3) traceln (func, " Resend: call flush ");
                dout.flush();
                return 0;
            } else {
                saveDout = dout;
                bout = null;
                bout = new ByteArrayOutputStream();
                dout = new DataOutputStream(bout);
                ldout = this.dout;
            }

            ldout.writeByte(0x02);                    //  WBXML Version Number
            ldout.writeByte(0x01);
            writeWbInt32(intCodePage, ldout);         //  code page
            ldout.writeByte(0x00);

            ldout.writeByte(0xdb);                  // SyncML <SyncML>
            ldout.writeByte(0x1f);  //       <SyncHdr>

            writeInLineString(ldout, "1.0");          //  SyncML version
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

            byte [] sdata = null;
            sdata = bout.toByteArray();
            this.lastByteArray = sdata;

            if (  ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 10
                                  && sdata != null && log != null) {
                try {
                    WBXMLProtoDump.dumpBinaryBA(sdata, intCodePage, this);
                } catch (Exception ex) {
                    traceln (func, "WBXMLProtoDump failed " + ex.toString());
                }
            }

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
                notifyListener(1018, subSetName, subscription, 1, null, progress);

       } catch (IOException e) {
           traceln (func, "Write Failed " + e.toString());
           closeConn();
           throw e;
       }

       return 0;
    }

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
            oneOrTwoMode = 0x1f;
        } else {
            oneOrTwoMode = 0x26;
        }

        if (ServletDebug.DEBUG && ServletDebug. LEVEL > 3)
            traceln (
                func, "#\tsubscription " + subName + " subSyncMode: " + ServletDebug.lookupTag(oneOrTwoMode));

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

        if (this.nonce != null && this.md5base64Key == null) {
            byte data[] = md5(this.user, this.password, this.nonce, this.intCodePage, this.cp_CodePage);
            byte hex[] = new byte [16];
            com.ibm.mobileservices.isync.CL.md5(null, data, 0, data.length, hex, 0);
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

        if ( this.hostIsWEA && basicAuth) {
                this.base64UserNamePassword = Base64.base64_Encode(this.user + ":" + this.password, this.cp_CodePage);
            if ( ServletDebug.PROTO_DEBUG && ServletDebug. PROTO_LEVEL > 27)
                traceln (func, "base64UserNamePassword set");
             setRequestProperty(this.httpConn, "Authorization",
                                "Basic " + this.base64UserNamePassword);
        }
    }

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

    private String uri;
    protected String codepage = "2252"; //US CP
    protected int intCodePage = 2252;
    protected String cp_CodePage = "Cp1252"; // west european
    protected long totalBytesSent;
    private String baseUrl;
    boolean isFirstSubscription;
    String lastSubscriptionSB;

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


}
