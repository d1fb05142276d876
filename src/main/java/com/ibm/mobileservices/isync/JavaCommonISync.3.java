package com.ibm.mobileservices.isync;
import com.ibm.mobileservices.isync.db2j.CSTableMetaData;
import com.ibm.mobileservices.isync.db2j.FileSubscription;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class JavaCommonISync
  {
    /** Messages are optionally written to/read from a Log object */

    protected Log log = null;
    
    protected int progress = 0;
    
    protected boolean trace = false;

    protected int     timeoutCount=0;
    protected long    timeoutTime=0;

    /**
    * these are used by the perfProperty stuff
    */
    protected int totalSubscriptions = 0;
    protected int totalTables        = 0;
    protected int totalFiles         = 0;
    
    protected int       perSubscriptionSent    = 0;
    protected int       perSubscriptionReceived= 0;
    protected long      perSubDatabaseTime     = 0;
    protected String    perSubSentRowCount;
    protected String    perSubReceivedRowCount;

    private boolean automationEvents = false;
    
    /**
    * the subscription sets we are currently working on
    */
    protected Vector allSubSets = new Vector();

    /**
    * the subscription sets of a differential config
    */
    protected Vector diffConfigSubSets;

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

    protected String deviceId = null;

    protected String  deviceName;

    protected String nonce;

    protected boolean cancelSync;

    //to collect performance data
    protected Hashtable tableHashtable = new Hashtable();
    protected Hashtable fileHashtable = new Hashtable();

    /** for fault injection */
    private String dieOnSubscription;
    private int    dieOnPhase;
    private boolean dieBeforeRequest;
    /** is the server a WebSphere Everyplace Access server;
    * if not, the server is first asked whether it is ready
    */
    private boolean hostIsWEA;

    String lastSubSetName;          // last completed subscription set name
    // used for the perfProperties stuff
    String lastSubscriptionName; // name of the subscription being synced
    
    // the number of subscriptions in all subscription sets
    int  maxSubscriptions;
    
    // the flags to track we are getting the MASTER database table and/or the
    // differential database results
    boolean gotConfig;

    protected boolean gotDifferentialConfig;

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
        throws ISyncException, Exception, ISyncException
    {
      String func = "syncSubscriptions";
      ISSSet subSet = (ISSSet)_subSet;
      String subSetName = subSet.getName(); 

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
      fileHashtable.clear();

      for (int s = 0; s < subs.size(); s++)
      {
        subscriptionStart = 0;
        perSubscriptionReceived = 0;
        perSubscriptionSent = 0;
        perSubDatabaseTime  = 0;
        perPhaseMsgs = "[";
        perSubSentRowCount = "[";
        perSubReceivedRowCount = null;

        // The timer covers every phase of the subscription, including the readiness check and the
        // device block.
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

        if ( subType != 100 )
        {
          int rc = notifyListenerQuery(5003,
                                       subSetName, subscription,
                                       3);

          if ( (rc == 1) &&
               ( ServletDebug.DEBUG && ServletDebug.LEVEL > 3) )
          {
            traceln(func, "JavaCommon subsTarg " +
                          subscription.getSubscriptionDir());
          }

          // progress over the subscriptions of all sets
          maxSubscriptions = countSubscriptions(allSubSets);
          // The guard avoids dividing by zero when the sets hold no subscriptions.
          if ( maxSubscriptions > 0 )
          {
            // This is an integer percentage over all sets. For example, 3 subscriptions done out
            // of 12 gives 25.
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


        // A null name marks the config subscription, and errors for it are reported as "CONFIG".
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


        int httpRes_More=0;

        // WEA hosts need no readiness check
        if (!hostIsWEA)
        {
          /* Start off with phase 5 to see if server is ready */
          try
          {
            // The readiness request counts as message 1.
            msgNO = 1;

            // The readiness check is made only while no nonce is held.
            if ( nonce == null )
            {
              int readyRetry = 0;
              if (automationEvents)
              {
                notifyListener(8005,
                                                       subSetName, subscription,
                                                       1,
                                                       null, progress);
              }

              long timeoutStart = System.currentTimeMillis();
              do
              {
                if (httpRes_More == 403 )
                {
                  // server not ready
                  timeoutCount++;
                  notifyListener( 611
                                  , "Not Ready"
                                  , 5
                                  , null );
                  if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>1)
                  {
                    traceln(func, " Sleeping on a 403 SS not ready");
                  }
                  // The first pass never sleeps because httpRes_More starts at 0. Each later pass
                  // waits 3000 ms plus 250 ms per retry, so retry 1 waits 3250 ms and retry 10
                  // waits 5500 ms.
                  Thread.sleep( 3000 + (250 * readyRetry) );
                }
                httpRes_More = syncRequest(adapterAD,
                                      targetName,
                                      subsSB,
                                      null,
                                      5,
                                      false);
              } while ( (readyRetry++ < 10) && (httpRes_More == 403) );

              // timeoutTime is only measured when at least one 403 was seen. timeoutCount is not
              // reset here, so it keeps counting across subscriptions.
              if ( timeoutCount > 0 )
                timeoutTime = System.currentTimeMillis() - timeoutStart;


              if ( httpRes_More == 404 )
              {
                String msg = "DSYC612E: Server not found";
                if (trace)
                {
                  traceln("DSYC418E: "+msg);
                }
                notifyListener(612,
                  msg, 5, null);
                throw new ISyncException(612);
              }
              else if ( httpRes_More == 403 )
              {
                String msg = "DSYC611E: Forbidden to sync to the server";
                traceln(msg);
                throw new ISyncException(611, msg);
              }
              // if not ready or not accepted
              else if ( httpRes_More > 200 )
              {
                throw new ISyncException(304);
              }
              else if (httpRes_More == -2)
              {
                // This returns before clearPersistentSyncInfo, so the persisted phase and message
                // number stay in place.
                return -2;
              }
            }
          }
          catch (MalformedURLException mue)
          {

            if (trace)
            {
              traceln("DSYC354I: Synchronization of "+subSetName+" failed " + mue.toString() );
            }
            if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3)
            {
              traceln(func,"JavaComISync.sync() phase 5 Exception " + mue.toString());
              traceException(func, mue);
            }
            notifyListener(609, uri,
                           5, mue);
            throw new ISyncException(609);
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
              notifyListener(614,
                "CONFIG", 5, e);
              // A ConnectException is reported as a communication problem. Every other exception
              // from the readiness check is treated as an authentication failure.
              throw new ISyncException(614);
            }

            // define other exceptions to be authentication  exceptions
            notifyListener(1013,
              "AUTHENTICATION", 5, e);
            throw new ISyncException(304);
          }
        }



        // readConfig decides whether the config DB is sent after phase 2.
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
          switch (httpRes_More)
          {
            case 0:
              break;

            // MDSS error handling
            case 492:
                writeError(httpRes_More, "Service MDSS Error");
                return -1;
            case 491:
                writeError(httpRes_More, "Error: User already registered");
                return -1;
            case 490:
                writeError(httpRes_More, "Error: Unknown user");
                return -1;
            case 404:
              String msg = "404: Servlet Not Found";
              if (trace)
              {
                traceln("DSYC418E: "+msg);
              }
              notifyListener(612,
                msg, 5, null);
              throw new ISyncException(612);

            default:
              traceln(func, "Unknown device Rescode " + httpRes_More);
              break;
          }

          // persist the session number
          this.persistSessionNumber( this.sessNoSE, this.deviceId, this.nonce);

        }

        // Phase messages continue from the resumed message number. The readiness check above used
        // message 1.
        msgNO = resumeMsgNO;
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
          traceln(func, " Start with phase " + resumePhase + " msgNO " + msgNO);

        if ( trace ) traceln("DSYC000I: subscription:begin");

        // The phase is taken from resumePhase once per subscription.
        int phase = resumePhase;
        // Phases run from resumePhase up to 3.
        while (phase <=3)
        {
          endSubRc = 0;
          // The 204 can come from the previous phase of this same subscription. Its value carries
          // over into the next loop pass.
          if (httpRes_More == 204)
          {
            // no further phases needed
            if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 1)
              traceln(func, "@@@@@@@@@@@@@@  no need for phase2,3");

            break;
          }

          try
          {
            // The phase and message number are persisted before each request so that an
            // interrupted sync can resume at resumePhase and resumeMsgNO.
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
              // This fault injection cancels before the request is sent. The one after the request
              // throws instead.
              cancelSync();
            }

            if ( !(subscription instanceof FileSubscription) )
            {
              beginSubscriptionSetSync(subscription, phase);
            }

            notifyListener(1008, subSetName,
                           subscription, 1, null, progress);

            if ( automationEvents )
            {
              int event;
              if (phase == 1)
              {
                event = 8001;
              }
              else if (phase == 2)
              {
                event = 8002;
              }
              else
              {
                event = 8003;
              }
              notifyListener(event,
                             subSetName, subscription,
                             1, null, progress);
            }

            httpRes_More=0;
            int retryCnt=0;
            do
            {
              if (httpRes_More==1) // more messages in this phase
              {
                msgNO++;
                // The message number is advanced and persisted again for every follow-up message
                // within the phase.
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

              // In phase 2 every partial batch is ended as soon as it arrives, so its data is
              // processed before the next message is requested.
              if ( phase == 2 && (httpRes_More == 1) )
              {
                endSubRc=endSubscriptionSetSync(subscription,
                                                  httpRes_More,
                                                  phase);
                if (endSubRc != 0)  // there was an error or an exception
                  subSet.setStatus(-1);
              }

              if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
                traceln(func, "\t\t##### syncReq ret " + httpRes_More);

              // if not ready
              if (httpRes_More == 403)
              {
                Thread.sleep(3000);// sleep 3 seconds
              }
              else if ( (httpRes_More == 401)
                         || (httpRes_More == 495)
                         || (httpRes_More == 408)
                         || (httpRes_More == 493) ) // subscription not available
              {
                // it could be a fatal error but just continue on in case its not fatal.
                retryCnt++;
              }

            } while ( (retryCnt<2) && ((httpRes_More == 401) || (httpRes_More == 495) || (httpRes_More == 493) || (httpRes_More == 408) || (httpRes_More==1)) );


            // 204 is excluded here because it means no further phases are needed. A 403 that is
            // still pending reaches none of the specific branches and ends in the generic
            // "Communication failed" exception.
            if (httpRes_More > 200 && httpRes_More != 204)
            {
              abortSubscriptionSetSync();

              if (httpRes_More == 401)
              {
                String msg = "DSYC304E: Authentication failed - synchronization aborted.";
                writeError(httpRes_More, msg);
                throw new ISyncException(304);
              }
              else if (httpRes_More == 489)
              {
                traceln("DSYC316E: Definition of subscription altered "+subName);

                writeError(httpRes_More, "DSYC316E: Definition of subscription altered "+subName );
                return -1;    // continue on 
              }
              else if (httpRes_More == 499)
              {
                // Unexpected protocol error
                writeError(httpRes_More, "DSYI412E: Unexpected message format");
                return -1;    // continue on 
              }
              else if (httpRes_More == 493)
              {
                traceln("DSYC312E: Subscription not available "+subName );
                writeError(httpRes_More, "DSYC312E: Subscription not available  "+subName );
                // -858 tells the caller to stop the whole subscription set rather than just this
                // subscription.
                return -858; // used as error to stop sync of given subscription set
              }
              else if (httpRes_More == 497)
              {
                return -858;
              }
              else if (httpRes_More == 408)
              {
                // The session number is advanced and persisted before returning, so a later sync
                // does not reuse the number of the session that timed out.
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
              notifyListener(1009,
                subName, 1, e);
              throw e;
            }
            else if (httpRes_More == -2)    // application defined protocol error
            {
              abortSubscriptionSetSync();
              return -2;
            }


            // the phase has been processed successfully, end it
            endSubRc = endSubscriptionSetSync(subscription,
                                              httpRes_More,
                                              phase);


            if (endSubRc != 0)  // there was an error or an exception
              subSet.setStatus(-1);



          }
          catch (IOException ioe)
          {
            if ( ServletDebug.DEBUG )
            {
              traceln(func, "JavaComISync.sync() IOException " + ioe.toString());
            }
            traceException(func, ioe);

            notifyListener(1013,
                           subSetName,
                           subscription,
                           1,
                           ioe, progress);

            abortSubscriptionSetSync();
            // IO failures are rethrown as ISyncException with the subscription name, after the
            // sync has been aborted.
            throw new ISyncException("IO failure : " + errName +
                                     ": " + ioe.getMessage());
          }
          catch (ISyncException se)
          {
            traceln(func, "JavaComISync.sync() ISyncException " + se.toString());
            traceException(func, se);

            abortSubscriptionSetSync();
            notifyListener(1013,
                           subSetName,
                           subscription, 1,
                           se, progress);

            throw se;
          }
          catch (Exception e)
          {
            if ( (ServletDebug.DEBUG) && (trace) )
              traceln("DSYC000I: sync() Exception " + e.toString());
            traceException(func, e);

            notifyListener(1013,
                           subSetName,
                           subscription,
                           1,
                           e,
                           progress);

            abortSubscriptionSetSync();
            // Other exceptions are wrapped with the subscription name, after the sync has been
            // aborted.
            throw new Exception("Exception : " + errName + ": " + e.getMessage());
          }


          // Rows are marked as sent only once phase 1 has no more messages pending, and never for
          // file subscriptions.
          if ( phase == 1 && httpRes_More !=1 && !(subscription instanceof FileSubscription) )
          {
            // save the rows that were sent
            markRowsSent( subscription );

          }
          // sending the configs below
          else if (readConfig && phase == 2 && httpRes_More !=1)
          {
            try
            {
              // The full config takes precedence. The differential config is sent only when no
              // full config was received.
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

              // The failure is rethrown outside the phase try block, so abortSubscriptionSetSync
              // is not called for it.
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
          // perPhaseMsgs collects the message count of each phase. For example, phase 1 with 1
          // message, phase 2 with 3 and phase 3 with 1 gives "[1,3,1]" once it is closed below.
          perPhaseMsgs += msgNO;
          // The message number restarts at 1 for the next phase.
          msgNO = 1;

          // For subscription type 100, progress is fixed per phase (5, 15, 20) instead of being
          // computed over all subscriptions.
          if (subType == 100)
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

        // The session number advances once per subscription that was synced, not once per phase.
        sessNoSE++;

        // timing is done for the whole subscription, not per phase
        long end = System.currentTimeMillis();
        if ((ServletDebug.PERF_DEBUG) && (ServletDebug.PERF_LEVEL > 3))
        {
          traceln(func, "PERF: Time (millis) to sync Subscription " + errName +
                             " " + (end - subscriptionStart) );
        }

        // deviceName must be non-null here. The statistics are skipped when it equals "10".
        if (!deviceName.equals("10"))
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

                // Both row count lists stay aligned with tableString, one entry per table,
                // separated by commas.
                if (t > 0)
                {
                  perSubReceivedRowCount += ",";
                  if (subSetSyncMode == 2)
                    perSubSentRowCount += ",";
                }
                // Only CSTableMetaData tables append a received count, so other table types leave
                // their slot empty between the commas.
                if (tab instanceof CSTableMetaData)
                {
                  perSubReceivedRowCount += (((CSTableMetaData)tab).getRowsReceived());
                }
                // Sent row counts are only listed in sync mode 2, and then always as "0". In other
                // modes the property becomes "[]".
                if (subSetSyncMode == 2)
                  perSubSentRowCount += "0";
              }
              perSubReceivedRowCount += "]";
            }
            tableString += "]";

            setPerfProperty(subscription, "isync.subscription.objects.number", sz);
            setPerfProperty(subscription, "isync.database.rows.tables", tableString);

            // perSubReceivedRowCount stays null when the subscription has no table vector, so that
            // property is then not set.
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
          Object p;

          // Determine the type of subscription to decide which table (file or table)
          // holds summary stats
          if ( subscription instanceof FileSubscription )
          {
            p = fileHashtable;
          }
          else
          {
            p = tableHashtable;
          }

          // The collected tables are only handed to the listener when tracing is on.
          if (trace)
          {
            // pass the name, the subscription and the collected performance data
            notifyListener( 1019,
                            lastSubSetName,
                            subscription,
                            7,
                            p, // the perfProperties
                            progress); // the sync-wide progress indicator

          }
        }
      }

      // The persisted resume information is cleared only on normal completion. Early returns and
      // exceptions leave it in place.
      clearPersistentSyncInfo();

      return 0;
    }  // end of method -- syncSubscriptions

}
