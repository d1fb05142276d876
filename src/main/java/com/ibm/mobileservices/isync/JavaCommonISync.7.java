package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.db2j.CSIndex;
import com.ibm.mobileservices.isync.db2j.CSTableMetaData;
import com.ibm.mobileservices.isync.db2j.FileSubscription;
import com.ibm.mobileservices.isync.db2j.ISyncSubscriptionImpl;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.filterISync.FISyncSubscription;
import com.ibm.mobileservices.isync.filterISync.FilterTableMetaData;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class JavaCommonISync {
	protected Vector allSubSets = new Vector();
	protected Vector diffConfigSubSets;
	protected boolean gotDifferentialConfig;
	protected String deviceName;
	protected Log log;
	TableMetaData lastTableMD;
	private byte[] binarySchema;

	/**
	 * Turns one block of parsed properties into a subscription set, subscription, file
	 * subscription, index or table, and returns the subscription set that later blocks should use.
	 * The branch is picked in order: no adapterEntryID, target or jobID gives a new set; no
	 * adapterEntryID and no subscription gives a subscription; a subscription value gives a file
	 * subscription; type "index" gives an index; a null type or "table" gives a table.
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
		// Both spellings of the job id key are accepted, and "jobID" wins when both are present.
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
			// A missing mode counts the same as "R" and gives 2; any other mode value gives 1.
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
					// In a differential config the subscription goes into a set from
					// diffConfigSubSets, cloned if needed, so allSubSets is not changed. This may
					// leave subSet null if no set has this jobID.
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

				String comm = (String) hashTable.get("comm");
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) {
					if (log != null) {
						traceln(func, "\tsubscription comm is " + comm);
					}
				}
				if (comm != null) {
					String val, subType = "0";
					int subTypeInt = 0;
					// Both ';' and '=' are delimiters, so "X=1;OP=3" splits into X, 1, OP, 3 and
					// the value after OP becomes the type. With no OP entry the type stays 0. A
					// value that is not a number makes parseInt throw NumberFormatException.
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

				ISyncSubscription fsub = new FileSubscription(id, destFileName,
						srcFileName, adapterId);
				if (operation != null)
					fsub.setOperation(operation);
				ISyncSubscriptionSet tSubSet;
				int ss = 0;
				// The file subscription goes only into the first set whose id equals jobID. Sets
				// with a null id are skipped. If no set matches, the subscription is not added
				// anywhere.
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

				CSIndex index = new CSIndex(name, info, operation);
				String indexTableName = index.getTableName();

				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
					traceln(func, "Found table nane for index "
							+ indexTableName);

				TableMetaData curCsrs;
				// Once any table has been read, every later index goes onto that last table,
				// whatever table name the index gives. The search of allSubSets below runs only
				// before the first table.
				if (lastTableMD != null) {
					CSTableMetaData csrs = (CSTableMetaData) lastTableMD;
					csrs.addCreateIndex(index);
				} else {
					boolean exists = false;
					if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
						traceln(func, "Search allSubSets");
					curCsrs = findTableInSubSet(allSubSets, indexTableName);
					if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
						traceln(func, "Index: curCsrs " + curCsrs);
					if(curCsrs != null)
					     exists = true;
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
							// For an update, the old definition is dropped by name or create
							// statement before the new one is added, so the table does not hold
							// both.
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

				// The schema read above is only traced; it is never passed to the table metadata.
				schema = null;
				if (operation != null) {
					ISyncSubscription ret_sub[] = new ISyncSubscription[1];
					subSet = setupSubSetandSub(subSet, adapterId, ret_sub);
					// A delete whose subscription cannot be found stops here. The properties are
					// cleared and null is returned as the set for later blocks.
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

				// Device "10" gets filter metadata built from the binary schema. Device "12" gets
				// table metadata without type mapping. deviceName must be set before this point.
				if (deviceName.equals("10")) {
					if (ServletDebug.PROTO_DEBUG
							&& ServletDebug.PROTO_LEVEL > 7)
						traceln(func, " new FilterTableMetaData ");
					rs = new FilterTableMetaData(name, binarySchema, log,
							readOnlyTable);
				} else {

					boolean mapTypes = true;

					if (deviceName.equals("12"))
						mapTypes = false;
					if (ServletDebug.PROTO_DEBUG
							&& ServletDebug.PROTO_LEVEL > 7)
						traceln(func, "New CSTableMetaData");
					int flags = 0;
					// Flags 3 apply to a new table, with no operation or "A". Updates and deletes
					// get 0.
					if (operation == null || operation.equals("A"))
						flags = 3;
					rs = new CSTableMetaData(mapTypes, name, info, schema,
							log, readOnlyTable, adapterId, flags);
				}
				if (operation != null) {
					rs.operation = operation;
				}
				// Remembered so that index entries that follow attach to this table.
				lastTableMD = rs;
				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
					traceln(func, " Add resultset to sub ");
				addTableInfo(subSets, rs, adapterId);

				if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) {
					if (log != null)
						dumpSubSets(subSets, "post addTableInfo " + name
								+ " added");
				}
			} 
			// Cleared so the next block of properties starts empty. A block with neither name nor
			// jobID is kept.
			hashTable.clear();
		}
		return (subSet);
	}
	
    /**
     * Removes at most one index: the first whose name equals name or whose create statement equals
     * info. Returns whether one was removed. When a name does not match, info must not be null.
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
		// Outside a differential config the table belongs to the current set unchanged.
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

		// Null tells the caller the adapter id matches no known subscription.
		if (sub == null)
			return null;

		subSet = findSubSetContainingSub(diffConfigSubSets, sub);
		if (subSet == null) {
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, "Can't find subset in diffConfig, clone from all");
			subSet = findSubSetContainingSub(allSubSets, sub);
			// The empty clone with the same name, id and mode is recorded in diffConfigSubSets.
			// The set returned is the one found in allSubSets.
			String ssname = ((ISSSet) subSet).getName();
			ISSSet clone = (ISSSet) getNewSSS(ssname, ((ISSSet) subSet)
					.getId(), ((ISSSet) subSet).getSyncMode());
			diffConfigSubSets.addElement(clone);
		}
		addIfNeededToSubSet(subSet, sub);
		return subSet;
	}

	/**
	 * Adds sub to subSet only when neither diffConfigSubSets nor allSubSets already holds it in
	 * some set.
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
	 * A non-null subSet is returned as is. Otherwise the jobID is looked up first in
	 * diffConfigSubSets, then in allSubSets. Returns null when neither has it.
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
				// The clone has only name, id and sync mode, without subscriptions, so adding to
				// it never changes the set in allSubSets.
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

		curSub = findSubByID(adapterId, allSubSets, ret);
		if (curSub != null) {
			// found it
			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
				traceln(func, "found sub in allSubSets " + curSub.getName());

			ISyncSubscription clone;
			// Type 2 marks a file subscription. It is rebuilt with its id, destination, name and
			// adapter id so the copy keeps its file fields.
			if (curSub.getSubscriptionType() == 2) {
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

}
