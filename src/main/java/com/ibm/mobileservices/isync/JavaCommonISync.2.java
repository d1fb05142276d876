package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.filterISync.FilterSSSet;
import com.ibm.mobileservices.isync.java.ISSSet;
import java.io.IOException;
import java.util.Vector;

public abstract class JavaCommonISync
{
	protected int progress = 0;
	protected boolean trace = false;
	protected long totalSyncTime;
	protected boolean atomicSync = false;
	private int syncState = 0;

	protected Vector allSubSets = new Vector();
	protected Vector diffConfigSubSets;

	protected String codepage = "2252";
	private String user;

	protected int sessNoSE = 8;
	protected String deviceId = null;

	protected String deviceName;
	private long start;
	protected String nonce;

	protected boolean cancelSync;

	protected boolean resuming = false;		// did we start this sync in this Java instance, or resume from "cancel"

	private String subSetName;
	private String clientVersion;
	private Vector filterServletSubSets;

	String lastSubSetName;
	String lastSubscriptionName;

    protected String lastSubscription;

    protected int lastPhase;
    protected int lastMode;
    protected int lastMsgNO;
    protected int lastSessNoSE;

    int numberOfMessages;
    boolean isFirstSubscription;
    String lastSubscriptionSB;

    int maxSubscriptions;

	public int sync() throws ISyncException
	{
		String func = "sync";
		int ret = 0;

		resuming = false;
		diffConfigSubSets = null;
		// This local hides the start field; totalSyncTime below is measured from this value.
		long start = System.currentTimeMillis();

		beginSync();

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
			traceln("DSYC000I: DB2 Everyplace V" + clientVersion + " BUILD " + "05/03/2004 07:13 AM");
			traceln("DSYC330I: Synchronization started");
			traceln("DSYC000I: Codepage: " + codepage);
			traceln("DSYC000I: User: " + user);
			// deviceName must be non-null when trace is on, since equals() is called on it here;
			// other codes print no device type.
			if (deviceName.equals("10"))
			{
				traceln("DSYC000I: Device type: MIDP");
			}
			else if (deviceName.equals("11"))
			{
				traceln("DSYC000I: Device type: DB2j");
			}
			else if (deviceName.equals("12"))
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

			// resume() returns -2 on cancel, -3 when no subscription matches lastSubscription, 0
			// on success and -1 when there are no subscription sets; -3 and 0 both fall through to
			// a full sync after a fresh beginSync(), while -1 leaves ret at -1 with no full sync.
			if (isResumeable())
			{
				ret = resume();
                if (ret == -2)
                {
					syncState = 1014;

					if (trace)
					{
						traceln("DSYC332I: Synchronization canceled");
					}

					return -2;
                }
				else if (ret == -3 || ret == 0)
				{
					if (ServletDebug.DEBUG && 
				    	ServletDebug.LEVEL > 8)
					{
						if (ret == -3)
						{
							// This increment sits inside the debug check, so sessNoSE only moves
							// on for the -3 case when DEBUG is on and LEVEL is above 8.
							sessNoSE++;
							traceln(func, "Didn't find lastsubscription");
						}
						traceln(func, "Continue on to full SYNC");
					}
					beginSync();
					ret = sync(allSubSets);
				}
			}
			else
			{
				ret = sync(allSubSets);
			}

			if (ret == -2)
			{
				syncState = 1014;

				if (trace)
				{
					traceln("DSYC332I: Synchronization canceled");
				}

				return -2;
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
			// Runs on success, cancel and exception alike, so the session number as it stands
			// after this attempt is always saved together with deviceId and nonce.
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

	private void setup()
	{
		cancelSync = false;
	}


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

		// The session number never moves backwards here: a larger value saved from the interrupted
		// run replaces the current one, and it is set again below once the matching subscription
		// is found.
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

					// A null lastSubscription matches only a subscription whose name is also null,
					// so resume can pick up an unnamed subscription; once matched, only that one
					// subscription is replayed, with the saved mode, phase and message number.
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
							notifyListener(1001, null, 1, null);
							boolean tablesChanged = false;

							if ((lastMode == 1) && (lastPhase == 2))
							{
								int status = notifyListenerQuery(5003, subSetName, sub, 3);

								if (status == 1)
								{
									if (ServletDebug.DEBUG && 
				    					ServletDebug.LEVEL > 3)
									{	
										traceln(func, "JavaCommon subsTarg " + sub.getSubscriptionDir());
                					}
								}
							}

							// Set just before the replay and always cleared in the finally below,
							// so code checking it sees true only while the interrupted
							// subscription is being replayed.
							resuming = true;
							if ((ret = syncSubscriptions(subSet, copy, lastMode, lastPhase, lastMsgNO, tablesChanged)) == -858)
							{
								traceln(func, "Skip to next subscription set");
							}
							else if (ret == -2)
							{
								return -2;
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
			return -3;
		}

		if (atomicSync && !deviceName.equals("10"))
			applyUpdatesToDatabase(allSubSets);

		notifyListener(1012, null, 1, null);
		return 0;
	}


	private int sync(Vector iSyncSubscriptionSets) throws ISyncException, Exception
	{
		Vector subSets = iSyncSubscriptionSets;

		long syncStart = System.currentTimeMillis();

		notifyListener(1001, null, 1, null, 0);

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


		if (ret == -2)
			return -2;


		// This scans allSubSets, not the Vector that was synced, so any set whose status is not 0,
		// including disabled ones never touched, turns the result into -1 and reports event 1013.
		for (int i1=0; i1<allSubSets.size(); ++i1)
		{
			ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)allSubSets.elementAt(i1);
			int subSetStatus = ((ISSSet)subSet).getStatus();
			if (subSetStatus != 0)
        	{
				ret = -1;
			}
		}
  		if (ret == 0)
		{
			progress = 100;
      		notifyListener(1012, null, 1, null, 100);
		}
		else
		{
			progress = 100;
			notifyListener(1013, null, 1, null, 100);
		}

		if (ServletDebug.DEBUG && 
                    ServletDebug.LEVEL > 3)
		{
    		traceln("sync", "sync(Vector subs) done");
		}
		return ret;
	}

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

		// Counted before the loop; disabled sets are left out of the total, and a set whose
		// isEnabled() throws is still counted.
		maxSubscriptions = countSubscriptions(subSets);

		for (int ss = 0; subSets != null && ss < subSets.size(); ++ss)
        {
			ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)subSets.elementAt(ss);

			// Unlike countSubscriptions, an ISyncException from isEnabled() is not caught here and
			// ends the whole sync.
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
			((ISSSet)subSet).setStatus(1);

			notifyListener(1007, subSetName, 1, null);

			writeCmd((byte) -10, subSetName);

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

			// In mode 1 the id of the last subscription is worked out once per sync and kept until
			// the field is reset; after a mode 2 set named CONFIG it is worked out again, since
			// that set can change the subscription list.
			if ((subSetSyncMode == 1) && (lastSubscriptionSB == null))
			{
				lastSubscriptionSB = findLastSubscription(subSets);
            } 

			ret = syncSubscriptions(subSet, subs, subSetSyncMode);
			if (ret == -2)
			{
				((ISSSet)subSet).setStatus(-2);

				notifyListener(1010, subSetName, 1, null, progress);
            	break;
			}

            int subSetStatus = ((ISSSet)subSet).getStatus();

			// A set counts as succeeded only when syncSubscriptions returned 0 and its status is
			// still 1, the value set on entry; anything else marks it -1.
			if ((ret == 0) && (subSetStatus == 1))
			{
				((ISSSet)subSet).setStatus(0);
            	notifyListener(1011, subSetName, 1, null, progress);
			}
			else
			{
				if (trace)
				{
					traceln("DSYC354I: Synchronization of " + subSetName + " failed");
				}
				notifyListener(1009, subSetName, 1, null);
				((ISSSet)subSet).setStatus(-1);
			}

			// Closes the subscription set opened by the -10 command above; on cancel the loop
			// breaks first, so it is not written.
			writeCmd((byte) 102);

			if ((subSetSyncMode == 2) && (((ISSSet)subSet).getName()).equals("CONFIG"))
			{
				lastSubscriptionSB = findLastSubscription(subSets);
			}

			if (subSet instanceof FilterSSSet)
			{
				// Flag 0x20 on a filter set ends the loop after this set, so later sets are not
				// synced in this pass.
				if ((((FilterSSSet)subSet).getFlags() & 0x20) != 0)
				{
					if (ServletDebug.DEBUG && 
			    	    ServletDebug.LEVEL > 3)
					{
						traceln(func, " +===== CONFIG_ONLY, done");
					}
					break;
				}
			}

			// -858 means skip to the next set: its sync state and config are not saved, even when
			// atomicSync is off.
			if (ret == -858)
			{
				traceln(func, "Skip to next subscription set");
			}
			else if (!atomicSync)
			{
				// Without atomicSync each set's state and config are saved as soon as it finishes;
				// with atomicSync updates are applied once after the loop, except for device type
				// 10.
				SSS_setSyncState(subSet, true, 1);
				writeConfigDB();
			}
		}
		try
		{
			// Session number and device id are written even after a cancel, before the -2 is
			// returned.
			writeCmd((byte) -29, sessNoSE);
			if (deviceId != null)
			{
				writeCmd((byte) -33, deviceId);
			}
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		if (ret == -2)
			return -2;

		if (atomicSync && !deviceName.equals("10"))
			applyUpdatesToDatabase(subSets);

		// Returns 0 whenever the run was not cancelled; failures of single sets show only in their
		// status, which sync(Vector) checks afterwards.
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

		// The null test on subSets runs only after size() has already been called on it, so a null
		// Vector fails before the loop starts; only the empty case is handled, returning null.
		for (int ss = subSets.size() - 1; subSets != null && ss >= 0; --ss)
        {
            subSet = (ISSSet)subSets.elementAt(ss);
            
			if (subSet.isEnabled())
            {
				Vector subscriptions = subSet.getSubscriptions();
                if (subscriptions != null)
				{
                    // Every non-null subscription overwrites lastSubSB, so the id kept is that of
                    // the last non-null entry in this set, and a set whose entries are all null
                    // falls through to the next earlier set.
                    for (int s = 0; s < subscriptions.size(); ++s)
					{
                        ISyncSubscription sb = (ISyncSubscription)subscriptions.elementAt(s);
						if (sb != null)
                        {
                            lastSubSB = ((ISyncSubscription)sb).getId();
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


	private int syncSubscriptions(ISyncSubscriptionSet _subSet, Vector subs, int subSetSyncMode) throws ISyncException, Exception, ISyncException
	{
		// A fresh sync starts every subscription at phase 1 and message 1 with tablesChanged
		// false.
		return syncSubscriptions(_subSet, subs, subSetSyncMode, 1, 1, false);
	}

}
