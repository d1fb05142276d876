package com.ibm.mobileservices.isync;
import com.ibm.mobileservices.isync.db2j.CSTableMetaData;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.debug.MDSPSymDebug;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class JavaCommonISync {
	protected int progress;

	protected boolean trace = false;

	private boolean automationEvents = false;

	// This is a list of all subsets that has been presented in the
	// synchronize/refreshSubsets session
	protected Vector allSubSets = new Vector();

	private int msgNO;

	protected boolean cancelSync;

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

		while ((readByte = din.readByte()) != 1) {
			attrStr = null;

			if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) {
				attrStr = MDSPSymDebug.mdspGetAttribute(readByte);
				if (attrStr == null) {
					attrStr = Integer.toHexString(((int)readByte) & 0xff);
				}
				traceln(func, attrStr + "=");
			}
			value = din.readByte();

			// 37 is ATTR_A_MOREDATA, 27 is a table result
			if (tag == 27 && readByte == 37 && value == (byte)0xa9) {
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
			if (value == 3) {
				if (readByte == 37) {
					strVal = readInlineString(din, false);
				} else {
					strVal = readInlineString(din, tossOnFloor);
				}
				// 19 is an error element
				if (tag == 19) {
					if (saveRet == null) {
						saveRet = strVal;
					} else {
						saveRet = saveRet + ": " + strVal;
					}
				}
				if (tag == 27 && readByte == 37) {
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
					return -2;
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
					traceln(func, "readSubscription ends=" + ends + " tag: 0x" + Integer.toHexString((int)tag) + "=" + ServletDebug.lookupTag(tag) + " attrs=" + hasAttrs + " ents=" + hasEntities);
				}

				switch(tag) {
					// end of an element
					case 1:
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

						if (fileName != null) {

							readFile(l_din, fileName, len);

						} else {

								try {

									TableMetaData rs = openTable(subscription, tabName,
														 hadErrorConflict,
														 verbMode,
														 msgNO,
														 resultMode);

									int rows = readRowData(l_din, subscription, rs, len, verbMode, hadErrorConflict, hasNewClientChanges);

									if (automationEvents) {
										String msg = "action=" + verb + ";rows=" + rows + ";table=" + tabName;
										notifyListener(8011, null, subscription, 1, msg, progress);
									}

									if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 4) traceln(func, "processed " + rows + " rows");

							} catch (Exception e) {

								traceException(func, e);

								traceln(func, "failed " + e.toString());

								throw e;
							}

							try {
								closeTable(subscription);
							} catch (Exception e) {
								traceln(func, "closeTable failed " + e.toString());
							}
						}

						break;
					case 14:
					case 17:
					case 20:
						break;
					case 15:
						if (hashTable == null) {
							hashTable = new Hashtable();
						} else {
							hashTable.clear();
						}
						readAttrs(l_din, hashTable, tag, false);
						ends--;
						break;
					// error from the server
					case 19:
						{
						String error;
						error = readAttrs(l_din, null, tag, false);
						traceln(func, " ERROR from Sync Server: " + error);

						postError(error);
						ends--;
					}
						break;
					case 27:
					case 32:
					case 38:
					{
						if (tag == 32) {
							resultMode = 2;
							if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) { traceln(func, "readSubscriptions got REFRESH_RESULT"); }
						} else if (tag == 38) {
							resultMode = 1;
							if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7) { traceln(func, "readSubscriptions got SYNCHRONIZE"); }
						}

						String trueFalse = null;
						if (hasAttrs) {
							trueFalse = readAttrs(l_din, null, tag, true);
							ends--;
						}
						if (tag == 27 && trueFalse != null) {
							moreMessages = 1;
							if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) traceln(func, "\t\tmoreMessages is TRUE");
						}
						break;
					}
					case 42:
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
							traceln(func, " readSub UNHANDLED CASE: " + Integer.toHexString(((int)tag)) + " " + ServletDebug.lookupTag(tag));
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
}
