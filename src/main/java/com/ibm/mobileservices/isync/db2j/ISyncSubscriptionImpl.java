/*
 * Holds one subscription's name, id, target adapter, sync mode and a Vector of table metadata, and
 * serializes itself by hand. The target is chosen by whether a name was given. Tables can be added
 * one at a time or swapped as a whole Vector, and lookups scan them by table name. Custom
 * writeObject and readObject keep a fixed field order and leave several fields out of the stream.
 */
package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.midp.TableMetaData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Subscription holding name, id and target.
 * This is the jdbc version; vector of TableMetaData
 */
public class ISyncSubscriptionImpl implements ISyncSubscription, Serializable
{ 
   private static final int CLASS_VERSION = 1;
   /**
    * Always reset to CLASS_VERSION, both on creation and on reading; the value read from a stream
    * is discarded.
    */
   private int version = CLASS_VERSION; // latest at the time of creation
  
   private static final long serialVersionUID = -6635797640163243602L;
  
   /** subscription type, 0 by default */
   protected int subType = 0;

   /** subscription name */
   protected String subName;

   /** subscription id */
   protected String id;

   /** subscription target, "ConfigAdapter" for config, "rdbadapter" for subs */
   protected String target;

   /** subscription directory */
   protected String subsTargetDir;

   /** jdbc url of the subscription directory */
   private String jdbcUrl;

  /**
   * Stays null until addTableMetaData, the setter or a constructor supplies a Vector, so readers
   * must allow for null.
   */
  public Vector tables; //Vector of TableMetaData

  private int syncMode;

  /** Current operation in effect **/
  private String operation;

   /**
    * Only this constructor sets the sync mode to 2; the other two leave it at 0.
    */
   public ISyncSubscriptionImpl(String subName, String id) {
      doConstructor(subName, id);
      this.syncMode = 2;
  }
  private final void doConstructor(String subName, String id) {
      this.subName = subName;
      this.id = id;
      
      // A null name marks the configuration subscription; any other name makes a data subscription
      // served by the relational adapter.
      if (subName == null) {
         this.target = CONFIG_ADAPTER;
      }
      else {
         this.target = RDB_ADAPTER;
      }
   }

   public ISyncSubscriptionImpl(String subName, String id, Vector tabVec) {
      doConstructor(subName, id);
      if (tabVec != null) this.tables = tabVec;
      
   }

   public String getName() {
      return subName;
   }

   public String getId() {
      return id;
   }

   public String getTarget() {
      return target;
   }

   /**
    * Returns "CONFIG" only for the nameless configuration subscription and null for every named
    * one.
    */
   public String getAdapterName() {
      String adapter = null;
      if (subName == null)
         adapter = "CONFIG";
      return adapter;
   }
  
  public TableMetaData getTableMetaDataByName(String tableName) {
    // Returns the first entry whose table name equals the argument exactly, or null when nothing
    // matches or no tables are held.
    for (int t=0; tables != null && t< tables.size(); t++) {
      TableMetaData rs =  (TableMetaData)(tables.elementAt(t));
      if (rs.getTableName().equals(tableName))
        return rs;        
    }
    
    return null;
  }
  
  public void addTableMetaData(TableMetaData rs) {
    if (tables == null) 
      tables = new Vector();
      
    tables.addElement(rs);
  }
  
  public Vector getTableMetaDataVector() {
    return tables;
  }
  
  public void setTableMetaDataVector(Vector t) {
    tables = t;
  }

   public String toString() {
      // With debugging on this builds a multi-line dump that includes each table; otherwise only
      // the name is returned, which may be null.
      if (DB2jDebug.DB2j_DEBUG) {
         String s = "sub=" + subName;
         s = s + " mode=" + syncMode + " id=" + id;
         s = s + " target=" + target;
         if (operation != null) {
            s = s + " op=" + operation;
         }
         if (tables != null) {
            s = s + "\n\ttables=\n\t\t";
            for (int t=0; t< tables.size(); t++) {
               TableMetaData rs =  (TableMetaData)(tables.elementAt(t));
               s = s + rs.toString() + "\n\t\t";
            }
         }
         return s;
      }
      else
         return subName;
   }

   public int getSubsType() {
      if (target.equals(CONFIG_ADAPTER)) {
         return ISync.SUBSTYPE_CONFIG;
      } else {
         return ISync.SUBSTYPE_JDBC;
      }
   }
  
   public void setSubscriptionType(int type) {
      subType = type;
   }

   public int getSubscriptionType() {
      return subType;
   }

   public String getSubscriptionDir() {
      return subsTargetDir;
   }

   public void setSubscriptionDir(String d) {
      subsTargetDir = d;
   }

   public String getSubsDirJdbcUrl() {
      return jdbcUrl;
   }

   public void setSubsDirJdbcUrl(String j) {
      jdbcUrl = j;
   }

  public void setSyncMode (int m) {
    syncMode = m;
  }
  
   public int getSyncMode () {
      return syncMode;
   }

  public void setOperation(String o) {
    operation = o;
  }
  
  public String getOperation() {
    return operation;
  }

   public ISyncSubscriptionImpl() {
   }

   /**
    * Only version, type, mode, name, id, target and tables are written, so the directory, its jdbc
    * url and the operation come back null after reading; readObject must read in this same order.
    */
   private void writeObject(ObjectOutputStream out) 
      throws IOException {

      out.writeInt(version);
      out.writeInt(subType);
      out.writeInt(syncMode);
      out.writeObject(subName);
      out.writeObject(id);
      out.writeObject(target);
      out.writeObject(tables);
   }
   
   private void readObject(ObjectInputStream in) 
      throws IOException, ClassNotFoundException {
      
      this.version = CLASS_VERSION; // latest at the time of reading 
      
      in.readInt(); // stored version, not used
      subType = in.readInt();
      syncMode = in.readInt();
      subName = (String) in.readObject();
      id = (String) in.readObject();
      target = (String) in.readObject();
      tables = (Vector) in.readObject();
   }
  
  
}
