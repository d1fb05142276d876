package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ConflictReader;
import com.ibm.mobileservices.isync.debug.DB2jDebug;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <code>CSTableMetaData</code> class represents table definition
 * metadata info  for a SubscriptionSet.
 * These are the methods called by the reconciler for
 * copy replica creation.
 * <ul>
 * <li> isModified() </li>
 * <li> getUpTableName() </li>
 * <li> getInsTableName </li>
 * <li> getDelTableName </li>
 * <li> getTableName </li>
 * <li> getTableInfo </li>
 * <li> getNumCols </li>
 * <li> getIndexes </li>
 * <li> getOperation </li>
 * </ul>
 *
 * @see TableMetaData
 */

public class CSTableMetaData
  extends TableMetaData
  implements Serializable {
  private static final int CLASS_VERSION = 1;
  private int version = CLASS_VERSION;

  private static final long serialVersionUID = 208661942887582339L;
  private String createStatement;
  boolean modified;
  private Vector indexes;

  // e.g ins_tableName = "IN"+orig_tableName.
  private String ins_TableName;
  private String up_TableName;
  private String del_TableName;
  private String schema;
  private boolean conflict = false;
  private ConflictReader cr;

  private boolean schemaCreated;
  private transient Log log;
  private String adapterId;

  //changes for DMC
  private int rowsReceived = 0;
  private int flags;
  public static final short FLG_CREATE_TABLE = 0x0001;
  public static final short FLG_CREATE_TRIGGERS = 0x0002;
  public static final short FLG_READONLY = 0x0004;

  // changes to drop unused triggers for DMC
  private int trigFlags;

  // changes to do get meta data at apply time
  private boolean metaSet;      // becomes true when we set them
  private String[] colNames;
  private String[] pkColNames;
  private String[] typeNames;
  private short[] types;
  private int[] colLens;
  private int[] colFracs;

  // changes to do fetch DDL once per SS
  private boolean copyInsTableCreated;
  private boolean copyDelTableCreated;

  private boolean copyUpTableCreated;

  protected CSTableMetaData() {

  }

  public String toString() {
    String s = "";
    if (schema != null) {
      s += schema + ".";
    }

    s += tableName +
        " adapId " + adapterId +
        " trigFlags " + trigFlags;

    if (operation != null) {
      s += " op=" + operation;
    }

    for (int i = 0; indexes != null && i < indexes.size(); i++) {
      CSIndex index = (CSIndex) indexes.elementAt(i);
      s += "\n\t\t\t" + index.toString();

    }
    return s;
  }

  /**
   * Constructor for a read committed read only table.
   */
  protected CSTableMetaData(String name, Log log) {
    super(name);
    this.log = log;

    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("CSTableMetaData " + name);
    }
  }

  /**
   * Constructor for a cursor stability read-only table
   */
  protected CSTableMetaData(String name,
                  int numcols,
                  String schema,
                  Log log, boolean readOnlyTable,
                  String adapterId,
                  int flags) {
    super(name, null, readOnlyTable);
    this.log = log;
    this.numcols = numcols;
    this.schema = schema;
    this.adapterId = adapterId;
    this.flags = flags;
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("CSTableMetaData " + name +
              " schema " + schema + " #cols " + numcols +
              " adapterId " + adapterId +
              " flags=0x" + Integer.toHexString(flags));
    }
  }

  /**
   * Constructor for a cursor stability read and write table.
   */
  protected CSTableMetaData(String name, int numcols, String schema, Log log,
                  ConflictReader cr) {
    super(name);
    this.log = log;
    this.numcols = numcols;
    this.schema = schema;
    this.cr = cr;
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("CSTableMetaData " + name +
              " schema " + schema + " #cols " + numcols +
              " cr " + cr);
    }
  }

  /**
   * Constructor for a cursor stability read-only table
   */
  public CSTableMetaData(boolean mapTypes,
                         String name, String createStatement,
                         String schema, Log log, boolean readOnlyTable,
                         String adapterId, int flags) {
    super(name, null, readOnlyTable);
    this.log = log;
    this.adapterId = adapterId;
    this.flags = flags;
    if (mapTypes && createStatement != null) {
      this.createStatement = mapDataTypes(createStatement);
    }
    else {
      this.createStatement = createStatement;
    }
    this.schema = schema;
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("CSTableMetaData " + name + " schema " + schema +
              " adapterId " +
              adapterId + " " + createStatement);
    }
  }

  public static CSTableMetaData clone(CSTableMetaData csrs) {
    // The copy carries no log, create statement, indexes or conflict reader, only names, counts
    // and flags.
    return new CSTableMetaData(csrs.getTableName(),
                               csrs.getNumCols(),
                               csrs.getSchemaName(),
                               null,
                               csrs.isReadOnlyTable(),
                               csrs.getAdapterId(),
                               csrs.getFlags());
  }

  private String mapDataTypes(String createStmt) {

    // Delimiters are returned as tokens, so spaces, tabs and parentheses reach the loop and are
    // counted or copied.
    StringTokenizer tok = new StringTokenizer(createStmt, " \t()", true);

    String newStmt = "";
    String val;
    boolean skipLobTokens = false;
    int word = 0;
    char c;

    while (tok.hasMoreElements()) {
      val = tok.nextToken();
      // Every token has at least one character because StringTokenizer never returns an empty
      // token.
      c = val.charAt(0);

      // copy spaces and tabs verbatim

      if (c == ' ' || c == '\t') {
        newStmt += val;
        continue;
      }

      // Only non-blank tokens are counted, so the word count skips whitespace but counts
      // parentheses.
      word++;

      // convert the table name to a Pointbase quoted identifier

      if (word == 3) {
        newStmt += "\"" + val + "\"";
        continue;
      }

      // change "blob" to bit varying

      if (val.equalsIgnoreCase("blob")) {
        newStmt += " bit varying ";
        continue;
      }

      // change "clob" to long varchar
      // and then discard the length clause

      if (val.equalsIgnoreCase("clob")) {
        skipLobTokens = true;
        newStmt += " long varchar ";
      }

      if (skipLobTokens) {
        // This drops every token up to and including the first ")", so "clob(1M)" leaves nothing
        // behind; with no length clause it eats the rest of the column list.
        while (tok.hasMoreElements()) {
          val = tok.nextToken();
          if (val.equals(")")) {
            break;
          }
        }
        skipLobTokens = false;
        continue;
      }
      newStmt += val;
    }
    if (log != null &&
        DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 30) {
      log.log("MapDataTypes returns " + newStmt);
    }
    return newStmt;
  }

  String getTableInfo() {
    return createStatement;
  }

  void setTableInfo(String stmt) {
    createStatement = stmt;
  }

  void setSchema(String schema) {
    this.schema = schema;
  }

  void setNumCols(int n) {
    numcols = n;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public boolean isModified() {
    return modified;
  }

  public void addCreateIndex(CSIndex index) {
    if (indexes == null) indexes = new Vector();
    indexes.addElement(index);
  }

  public Vector getIndexes() {
    return indexes;
  }

  void setInsTableName(String tbl) {
    ins_TableName = tbl;
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("CSRS: setInsTableName " + tbl);
    }
  }

  String getInsTableName() {
    // The name is derived once and cached, so a later setInsTableName overrides it but a later
    // tableName change does not; for example table T gives "INT".
    if (ins_TableName == null)
      ins_TableName = "IN" + tableName;
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("CSRS: getInsTableName " + ins_TableName);
    }
    return ins_TableName;
  }

  void setUpTableName(String tbl) {
    up_TableName = tbl;
  }

  String getUpTableName() {
    if (up_TableName == null)
      up_TableName = "UP" + tableName;
    return up_TableName;
  }

  void setDelTableName(String tbl) {
    del_TableName = tbl;
  }

  String getDelTableName() {
    if (del_TableName == null)
      del_TableName = "DL" + tableName;
    return del_TableName;
  }

  public String getSchemaName() {
    return schema;
  }

  void setConflictTable() {
    conflict = true;
  }

  boolean isConflictTable() {
    return conflict;
  }

  void setSchemaCreated() {
    schemaCreated = true;
  }

  boolean isSchemaCreated() {
    return schemaCreated;
  }

  protected void setCreated() {
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log(" === setCreated " + tableName);
    }
    clearFlag(FLG_CREATE_TABLE);
  }

  /**
   * @return <B>true</B> if destination table was created automatically during apply
   */

  protected boolean wasCreated() {
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log(" === wasCreated " + tableName + "=" + Integer.toHexString(flags));
    }
    return !flagIsSet(FLG_CREATE_TABLE);
  }

  /**
   * Records that a copy table was created.
   * Subsequent merges don't create it.
   */

  protected void setCopyInsTableCreated(boolean v) {
    copyInsTableCreated = v;
  }

  /**
   * @return <B>true</B> if copy table was created once
   */

  protected boolean wasCopyInsTableCreated() {
    return copyInsTableCreated;
  }

  /**
   * Records that a copy table was created.
   * Subsequent merges don't create it.
   */

  protected void setCopyDelTableCreated(boolean v) {
    copyDelTableCreated = v;
  }

  /**
   * @return <B>true</B> if copy table was created once
   */

  protected boolean wasCopyDelTableCreated() {
    return copyDelTableCreated;
  }

  /**
   * Records that a copy table was created.
   * Subsequent merges don't create it.
   */

  protected void setCopyUpTableCreated(boolean v) {
    copyUpTableCreated = v;
  }

  /**
   * @return <B>true</B> if copy table was created once
   */

  protected boolean wasCopyUpTableCreated() {
    return copyUpTableCreated;
  }

  protected ConflictReader getConflictReader() {
    return cr;
  }

  // changes to do get meta data at apply time

  void setMetaData(int n, String[] cnames,
                   String[] tnames,
                   short[] tps,
                   int[] clens,
                   int[] cfracs,
                   int npks,
                   String[] pknames) {

    numcols = n;
    colNames = cnames;
    typeNames = tnames;
    types = tps;
    colLens = clens;
    colFracs = cfracs;
    numpk = npks;
    pkColNames = pknames;
    metaSet = true;
  }

  String[] getColNames() {
    return colNames;
  }

  String[] getTypeNames() {
    return typeNames;
  }

  short[] getTypes() {
    return types;
  }

  int[] getColLens() {
    return colLens;
  }

  int[] getColFracs() {
    return colFracs;
  }

  String[] getPkColNames() {
    return pkColNames;
  }

  boolean isMetaSet() {
    return metaSet;
  }

  void setTriggersAffected(int tf) {
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("setTriggersAffected " + tf);
    }
    trigFlags |= tf;
  }

  int getTriggersAffected() {
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("getTriggersAffected " + trigFlags);
    }
    return trigFlags;
  }

  void clearTriggersAffected() {
    if (log != null && DB2jDebug.DB2j_DEBUG && DB2jDebug.DB2j_LEVEL > 10) {
            log.log("clearTriggersAffected " + trigFlags);
    }
    trigFlags = 0;
  }

  public String getAdapterId() {
    return adapterId;
  }

  public void setRowsReceived(int r) {
    // Despite the name this adds to the running count, so two calls with 5 and 3 leave 8 until
    // clearRowCount.
    rowsReceived += r;
  }

  public int getRowsReceived() {
    return rowsReceived;

  }

  public void clearRowCount() {
    rowsReceived = 0;
  }

  public int getFlags() {
    // look at the flags that were sent
    // from USS and OR in the readonly table

    if (readOnlyTable) {
      // The read-only bit is reported from readOnlyTable but never stored in flags, so setFlags
      // cannot clear it.
      return flags | FLG_READONLY;
    }
    else {
      return flags;
    }
  }

  /**
   * Sets flags that were sent from USS.
   */
  public void setFlags(int f) {
    flags = f;
  }

  public void setFlag(int f) {
    flags |= f;
  }

  public void clearFlag(int f) {
    flags &= ~f;
  }

  public boolean flagIsSet(int f) {
    // All bits of f must be set, so a mask of several flags is true only when every one is
    // present.
    return (flags & f) == f;
  }

  // changes to stream SS's to disk

  private void writeObject(ObjectOutputStream out)
      throws IOException {
    // This order must match readObject field for field; numcols, the rename fields, conflict,
    // trigger and metadata state are not written and come back as defaults.
    out.writeInt(version);
    out.writeObject(tableName);
    out.writeObject(createStatement);
    out.writeObject(indexes);
    out.writeObject(schema);

    out.writeBoolean(schemaCreated);
    out.writeObject(adapterId);
    out.writeInt(flags);

    out.writeBoolean(readOnlyTable);
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {

    // for now, we don't care what the classes version number was

    version = CLASS_VERSION;
    // The stored version is read and discarded so the stream stays aligned.
    in.readInt();
    tableName = (String) in.readObject();
    createStatement = (String) in.readObject();
    indexes = (Vector) in.readObject();
    schema = (String) in.readObject();
    schemaCreated = in.readBoolean();
    adapterId = (String) in.readObject();
    flags = in.readInt();

    readOnlyTable = in.readBoolean();
  }

}
