package com.ibm.mobileservices.isync;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

abstract public class JavaCommonISync {
    protected Log log;
    protected boolean trace = false;

 	protected Vector allSubSets = new Vector();
	protected Vector diffConfigSubSets;
    private boolean readConfig;
    protected String deviceName;

    private ISyncSubscriptionSet cfgLastSubSet;
    private Hashtable cfgLastHashTable;
    
    protected boolean cancelSync;
    boolean gotConfig;
    protected boolean gotDifferentialConfig;


	TableMetaData lastTableMD;
    private byte binarySchema[];

    /**
     * Only copies the name from the differential set onto the current set. Nothing happens when
     * either set is null or the differential set carries no operation.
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
     * Applies a subscription's operation code to the current set's list: D removes the entry at
     * curS, A appends curSub, and U replaces the entry at curS with dcSub. curS must be a valid
     * index for D and U. Passing only one null set gets past the guard and fails on
     * getSubscriptions.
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
     * Removes the table at curT first when curT is 0 or more, then adds dcTab back for A or U. So
     * U works as remove-then-append, and D leaves the table removed. dcTab and its operation must
     * not be null; curTab is used only for tracing.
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
     * Removes only the first table whose name equals curTab's name. A null sub, null table or null
     * table list is a no-op.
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
          String search_tabName = ((TableMetaData)curTab).getTableName();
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
     * Skips the stream header, then parses the config. An IOException is traced and then passed on
     * unchanged.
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

    private int parseSubscriptionInputStream(DataInputStream din, ISyncSubscription subscription, boolean hasNewClientChanges)
    throws IOException, Exception
    {
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 1)
            traceln("parseSubscriptionInputStream","enter");
        
        tossHeader(din);
        
        return readSubscriptions(din, subscription, hasNewClientChanges);
    }

    /**
     * Reads exactly len bytes into a new array. A negative length is rejected before any
     * allocation. The first buffer is capped at 8192 bytes, so a large declared length does not
     * reserve that much memory up front; the output grows only as bytes actually arrive. A stream
     * that ends early makes readFully throw EOFException.
     */
    private static byte[] readBinaryData(DataInputStream din, int len)
    throws IOException
    {
        if (len < 0)
            throw new IOException("invalid binary data length " + len);
        // For example, len 20000 is read in passes of 8192, 8192 and 3616 bytes; len 0 skips the
        // loop and returns an empty array.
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
     * Consumes the stream prologue: two single bytes, then two values read by getWbInt32, the
     * second being the string table size. The string table is skipped without being kept, so every
     * value later in the stream has to arrive inline.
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
     * Parses one config message tag by tag until the nesting counter falls to zero. Returns 1 when
     * the message flagged that more messages follow, 0 when it did not, and -2 when cancelSync is
     * set. A received error is thrown as an IOException only after the saved state has been
     * updated.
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
    
        // Starts from the table and subscription set saved by an earlier call that expected more
        // messages, so a config split across messages keeps building on the same state.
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
        // Changes made to subscription sets go into the caller's vector unless a differential
        // CONFIG description redirects them to diffConfigSubSets.
        Vector updateConfigSubSets = allSubscriptionSets;
        
    while (loop) { 
    	boolean hasAttrs = false;
    	boolean hasEntities = false;
    	String configDataType = null;

    	 if (cancelSync) 
    		 return -2;
        // The top two bits of a tag flag attributes and content. Each flag opens one level that a
        // later end tag (1) or a readAttrs call has to close, so ends counts open levels.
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
        // The low six bits select the case, so the same element matches whether or not it carries
        // the flag bits.
        tag &= 0x3F; 
    	
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>7) 
        	traceln(func,"readConfig ends="+ends+" tag: 0x"+Integer.toHexString(tag)+"="+ ServletDebug.lookupTag(tag) +" attrs="+hasAttrs+" ents="+hasEntities); 

		switch (tag) 
        {
        	case 1:
                // Leaving the level that opened the structured data block (37) drops the current
                // subscription set during a differential config, so the next block starts a new
                // one.
                if (struct_data_end == --ends && gotDifferentialConfig)
                {
                   if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3) traceln(func, "END: Zap subSet for diffConfig");
                   subSet = null;
                }
                if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>7) traceln(func,"\t\tends "+ends);
                
                // The outermost end tag closes the message. Properties still pending in the table
                // are applied before the loop exits.
                if (ends <= 0)
                {
                   loop = false;   //end loop
                   subSet = processProperties(hashTable,updateConfigSubSets,subSet);
                }
                continue;
        	case 30:
                // Records this depth as the end of the property map and applies the properties
                // gathered so far.
                property_map_end = ends;
                subSet = processProperties(hashTable, updateConfigSubSets, subSet);
                continue;
    	    case 27:
    	    case 32:
                if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7 && tag==32)
                {
                    traceln(func," CONFIG REFRESH_RESULT");
                }
                	String trueFalse = null;
                	if (hasAttrs)
                	{
                		 trueFalse= readAttrs(l_din,null,tag,true);
                		ends--;
                	}
    	    	

    	    	// When attributes are present on tag 27, it sets the more-messages result. Tag 32
    	    	// instead switches the mode to 2.
    	    	if (tag==27 && trueFalse != null)
    	    	{
    	    		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) 
                            traceln(func,"\t\tmoreMessages is TRUE");
                    moreMessages = 1;
                }
                else if (tag == 32)
                {
                    	configSyncMode = 2;
                }

    	    	break;    	    	
    	    case 16:
                   configDataType = readAttrs(l_din, null, tag, false);
                   ends--;

                   if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3) traceln(func, "t_DESC config type "+configDataType);

                   // The mode must already be set when the description arrives. Tag 38 sets mode 1
                   // (differential), tag 32 sets mode 2.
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
                
            case 15:
            	dataColEnd = ends;
            	continue;
            case 17:
            	dataElemEnd = ends;
            	continue;
            case 37:
            	struct_data_end = ends;
            	continue;
            case 29:
                // The attribute value read here becomes the key for the data value that follows
                // under tag 14.
                attrVal = readAttrs(l_din, null, tag, false);
                ends--;
                continue;
            case 14:
                    if (hasAttrs)
                    {
                         readAttrs(l_din, null, tag, true);
                         ends--;
                    }

                    // The byte after the data tag tells the value form: 1 means the element ends
                    // at once, 3 means an inline string, and -61 (0xC3 as a signed byte) means a
                    // length-prefixed binary value.
                    tag = l_din.readByte(); 
                    if (tag == 1)
                    {
                        // empty value
                        hashTable.put(attrVal, "");
                        // The immediate end tag closes the data element's level here, so the main
                        // loop never sees it.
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
                if (tag == -61) 
                {
                        int len = getWbInt32(l_din);
                        // The bytes are kept in binarySchema. The table only records "true" under
                        // the key.
                        binarySchema = readBinaryData(l_din, len);
                    
                        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3)
                            traceln(func," CDATA "+len+" for attrVal "+attrVal+"\n\t'"+binarySchema+"'");
                	
                     hashTable.put(attrVal, "true");
                } 
                else if (tag == 3)
                {  
                       String strVal = readInlineString(l_din, skip);
                       // A "tables=" prefix is removed, so the stored value is the list itself.
                       // For example, "tables=A,B" is stored as "A,B".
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

            case 38:
            if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>3) traceln(func," got t_SYNCHRONIZE: hasAttrs "+hasAttrs);
            if (hasAttrs)
            {
                 readAttrs(l_din, null, tag, true);
                 ends--;
            }
            configSyncMode = 1; //Differential mode.
            continue;

            case 19:
			{
                     // A null error text is replaced with a default, so a received error always
                     // ends in an exception after the loop.
                     error = readAttrs(l_din, null, tag, false);  
                     if (error == null)
                    	 error = "No error sent";
                     
                     traceln(func,"\t\t>>>>>> ERROR is "+error);
                     // Device name "10" gets the error written by writeError; any other device
                     // notifies listeners with code 418. A null deviceName throws here.
                     if (!deviceName.equals("10"))
                     {
                        if (trace)
                            traceln("DSYC418E: " + error); 
                        notifyListener(418, error, 5, null); 
                     }
                     else
                     {
                    	writeError(0, error);
                     }
                     ends--;
			}
            continue;
            case 20:
            continue;
        	default:
        		if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>0)
        		   traceln(func,"UNHANDLED CASE: "+ServletDebug.lookupTag(tag));
                errorCnt++; 
        		
		    	// For an unknown tag, only its attributes are consumed so the stream stays
		    	// aligned; any content still goes through the main loop.
		    	if (hasAttrs)
        		{
		    		System.out.println("TOSS PROTOCOL "+ServletDebug.lookupTag(tag));
		    		readAttrs(l_din,null,tag, true);
                   ends--;
		    	}
		    	
		    	// This break exits only the switch, so parsing carries on with the next tag.
		    	break;
    
         }

        } //LOOP
        
    	if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL>0 && log != null)
        {
        	dumpSubSets(updateConfigSubSets, "FINAL");
        }

   		// keep the partial state when more messages follow
   		if (moreMessages == 1)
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
   		
   		if (error != null)
   		    throw new IOException(func+" failed "+error);
   	
   		return moreMessages;
   	
    } //readConfig
}
