/*
 * Presents values fetched elsewhere in this package as a forward-only, read-only
 * java.sql.ResultSet in one of two modes. In default mode it holds a single row: the caller hands
 * the row over through setColumnValues, which rewinds the cursor, and then calls next() once. The
 * typed getters parse the stored strings, or return byte arrays, according to the column's
 * java.sql.Types code. In primary-key mode the constructor picks the columns flagged in pkNames
 * and sorts them by name. next() then builds one six-column row per key column in columnValues and
 * types, the same arrays the getters read. The getters check the 1-based index, then that next()
 * has run at least once, and they map cast failures to SQLState 07006; most other ResultSet
 * methods throw DB2jISyncUnsupportedOperationException.
 */
package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

final class CRResultSet implements ResultSet {
  private SyncService service;
  private String schemaName;
  private String tableName;
  /**
   * Number of columns the getters accept. It holds the table's column count in default mode and is
   * replaced by MAX_PK_RS_COLUMNS in primary-key mode.
   */
  private int numCols;
  /**
   * Descriptors for the six primary-key columns. This stays null in default mode, which is how
   * indexOf chooses between these names and colNames.
   */
  private ColumnInfo[] cols;
  private String encoding;
  /**
   * Null flag left by the most recent getter and returned by wasNull(). It stays false until some
   * getter sets it.
   */
  private boolean bIsNull;
  /**
   * RSTYPE_DEFAULT or RSTYPE_PK. Any other value leaves numCols at zero and the column arrays
   * unset, so every getter fails its range check or name lookup with HY002, and next() returns
   * false.
   */
  private int rstype;
  private ResultSetMetaData crmd;
  
  /**
   * Rows next() can return before it reports the end: 1 in default mode, and the number of key
   * columns in primary-key mode.
   */
  private int nRows;
  /**
   * Primary-key mode only: one entry per key column, sorted by name. next() reads entry pos for
   * the row's COLUMN_NAME and KEY_SEQ.
   */
  private ColumnInfo[] data;
  /**
   * Set by the first next() call whether or not a row came back, and never cleared, so neither
   * close() nor setColumnValues brings back the 24504 error.
   */
  private boolean bFetched;
  /**
   * Count of rows next() has returned since the last rewind. It is also the index into data of the
   * next primary-key row.
   */
  private int pos;
  
  /**
   * Column names that indexOf matches in default mode. In primary-key mode they are replaced by
   * the six key-result column names.
   */
  private String[] colNames;
  /**
   * java.sql.Types code per column, 0-based. getObject reads it to pick a getter, and getString
   * reads it to spot TIMESTAMP. In primary-key mode next() rewrites it.
   */
  private short[] types;
  private String[] typeNames;
  /**
   * colLens and pkNames are stored only in default mode. Primary-key mode reads the constructor
   * arguments directly and leaves these fields unset.
   */
  private int[] colLens;
  private String[] pkNames;
  /**
   * The current row, 0-based. The getters cast each entry to String, or to byte[] in getBytes, and
   * report any other type as 07006; a null entry is SQL NULL. In default mode this is the caller's
   * array from setColumnValues, and in primary-key mode it is a six-slot buffer that next()
   * overwrites.
   */
  private Object[] columnValues;
  
  /**
   * Values for the constructor's rstype argument.
   */
  final static int RSTYPE_DEFAULT = 0;
  final static int RSTYPE_PK = 1; 
  
  /**
   * SQLStates raised by the getters, each paired with a vendor code: 16 with HY002, 19 with 24504,
   * and 17 with 07006.
   */
  private final static String SQLSTATE_OUT_OF_BOUND = "HY002";
  private final static String SQLSTATE_CURSOR_NOT_POS = "24504";
  private final static String SQLSTATE_INVALID_CONV = "07006";
  
  /**
   * Fixed width of the primary-key result. The constructor's switch and next() both assume
   * positions 0 to 5.
   */
  private final static int MAX_PK_RS_COLUMNS = 6; 
  
  /**
   * pkNames, types and colLens are read in parallel with the table's columns, so in primary-key
   * mode each must hold at least numCols entries; a non-null pkNames entry marks that column as
   * part of the key. In default mode all the arrays are kept by reference.
   */
  CRResultSet(SyncService service, String schema, 
      String tableName, int numCols,
      String[] colNames, short[] types, 
      String[] typeNames, int[] colLens, 
      String[] pkNames, String encoding, int rstype) {
    
    this.service = service;
    this.tableName = tableName; 
    this.encoding = encoding;
    this.rstype = rstype;
    this.schemaName = schema;
    pos = 0;
    
    if (rstype == RSTYPE_DEFAULT) {
      // Default mode always holds exactly one row; its values arrive later through
      // setColumnValues.
      nRows = 1;
      this.numCols = numCols;
      this.colNames = colNames;
      this.types = types;
      this.typeNames = typeNames;
      this.colLens = colLens;
      this.pkNames = pkNames;
    } else if (rstype == RSTYPE_PK) {
      // Describes the six output columns. KEY_SEQ is SMALLINT, so getObject returns a Short for
      // it; the rest are VARCHAR and come back as Strings.
      ColumnInfo[] pkCols = new ColumnInfo[MAX_PK_RS_COLUMNS];
      
      for (int i=0; i < MAX_PK_RS_COLUMNS; i++) {
        pkCols[i] = new ColumnInfo();
        switch (i) {
          case 0: pkCols[i].name = "TABLE_CAT"; 
          pkCols[i].type = Types.VARCHAR; break;
          case 1: pkCols[i].name = "TABLE_SCHEM";
          pkCols[i].type = Types.VARCHAR; break;
          case 2: pkCols[i].name = "TABLE_NAME";
          pkCols[i].type = Types.VARCHAR; break;
          case 3: pkCols[i].name = "COLUMN_NAME";
          pkCols[i].type = Types.VARCHAR; break;
          case 4: pkCols[i].name = "KEY_SEQ";
          pkCols[i].type = Types.SMALLINT; break;
          case 5: pkCols[i].name = "PK_NAME";
          pkCols[i].type = Types.VARCHAR; break;
        }
        // Positions are 1-based, like JDBC column indexes.
        pkCols[i].pos =  i+1;
      }
      
      // One result row per key column. With pkNames {null, "ID", null, "CODE"} and numCols 4,
      // nRows is 2.
      nRows = 0;
      for (int i=0; i < numCols; i++)
        if (pkNames[i] != null) ++nRows;
      data = new ColumnInfo[nRows];
      
      int j=0;
      for (int i=0; i < numCols; i++) {
        if (pkNames[i] != null) {
          // The index j++ is evaluated before the right-hand side, so the third constructor
          // argument is already 1-based: 1 for the first key column in table order, 2 for the
          // next. i passes the 0-based table position.
          data[j++] = new ColumnInfo(pkNames[i], i, j, types[i], colLens[i], null);
        }
      }
      // Rows come out in key-name order rather than table order; with the example above, CODE
      // comes before ID.
      bsort(data);
      
      // From here on the instance describes the six-column result, not the table. numCols, types
      // and colNames now refer to these columns, and the getters, indexOf and the metadata all
      // depend on that.
      this.numCols = MAX_PK_RS_COLUMNS;
      this.cols = pkCols; 
      // A fresh six-slot row buffer that next() fills. A later setColumnValues call would replace
      // it with the caller's array.
      this.columnValues = new Object[MAX_PK_RS_COLUMNS];
      this.types = new short[MAX_PK_RS_COLUMNS];
      this.colNames = new String[MAX_PK_RS_COLUMNS];
      for (int i=0; i < MAX_PK_RS_COLUMNS; i++) {
        this.colNames[i] = pkCols[i].name;
        this.types[i] = (short) pkCols[i].type;
      }
    } 

    // The metadata describes the result's columns: the table's in default mode, the six
    // primary-key columns in primary-key mode.
    crmd = new CRResultSetMetaData(schemaName, tableName,
        this.numCols, encoding,  
        this.colNames, this.types);
  }

  /**
   * Bubble sort by name using String.compareTo, so the order is case-sensitive by UTF-16 code unit
   * and uppercase sorts before lowercase ("ID" before "code"). Only strictly greater names are
   * swapped, so equal names keep their order. Arrays of zero or one entry pass through untouched,
   * and every name must be non-null.
   */
  private static void bsort(ColumnInfo[] arr) {
    ColumnInfo tmp = null;
    // After pass i the largest i+1 names already sit at the end, so the inner loop stops short of
    // them.
    for (int i=0; i < arr.length-1; i++) {
      for (int j=0; j < arr.length-i-1; j++) {
        if (arr[j].name.compareTo(arr[j+1].name) > 0) {
          tmp = arr[j];
          arr[j] = arr[j+1];
          arr[j+1] = tmp;
        }
      }
    }
  }
  
  /**
   * Loads the default-mode row and rewinds, so the following next() returns true again. The array
   * is kept by reference, so later changes by the caller show through the getters. It must be
   * called before the getters are used in default mode, because columnValues starts out null
   * there.
   */
  void setColumnValues(Object[] columnValues) {
    this.pos = 0;
    this.columnValues = columnValues;
  }
  
  /* ResultSet interface methods */
  public final int getInt(String columnName)	throws SQLException {
    // Named lookups go through indexOf, so an unknown name fails with HY002 before any value is
    // read; the other String-named getters work the same way.
    return getInt(indexOf(columnName));
  }

  /**
   * Parses the stored String with Integer.parseInt: "42" gives 42, while "4.2", " 42" or a byte[]
   * value all end in 07006. A null value returns 0 and sets the wasNull flag.
   */
  public final int getInt(int columnIndex) throws SQLException {
    // The index must be in 1..numCols. It is checked before the fetch state, so a bad index
    // reports HY002 even before next() has run.
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    // Reading before the first next() is rejected with 24504.
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    // The 0 returned for SQL NULL can only be told apart from a real 0 through wasNull().
    if (columnValues[columnIndex-1] == null) {
      bIsNull = true;
      return 0;
    }
    bIsNull = false;
    
    String valStr = null;
    int val = 0;
    try {
      valStr = (String)columnValues[columnIndex-1];
      val = Integer.parseInt(valStr);
    } catch (ClassCastException ex1) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    } catch (NumberFormatException ex2) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    }
    return val;
  }

  public final short getShort(String columnName)  throws SQLException {
    return getShort(indexOf(columnName));
  }

  /**
   * Same steps as getInt but with Short.parseShort, so values outside -32768..32767, such as
   * "40000", also end in 07006. In primary-key mode KEY_SEQ is stored as text, and this parse
   * reads it back.
   */
  public final short getShort(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    if (columnValues[columnIndex-1] == null) {
      bIsNull = true;
      return 0;
    }
    bIsNull = false;

    String valStr = null;
    short val = 0;
    try {
      valStr = (String)columnValues[columnIndex-1];
      val = Short.parseShort(valStr);
    } catch (ClassCastException ex1) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    } catch (NumberFormatException ex2) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    }
    return val;
  }

  public final String getString(String columnName) throws SQLException {
    return getString(indexOf(columnName));
  }

  /**
   * Returns the stored String as-is, except for TIMESTAMP columns, whose text is parsed and
   * rendered again by Timestamp.toString.
   */
  public final String getString(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    if (columnValues[columnIndex-1] == null) {
      bIsNull = true;
      return null;
    }    
    bIsNull = false;
    
    String valStr = null;
    try {
      valStr = (String)columnValues[columnIndex-1];
      // Fixed offsets are used: year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16, second
      // 17-19, fraction from 20 to the end.
      if (types[columnIndex-1] == Types.TIMESTAMP) {
        // Reformat YYYY-MM-DD HH:MM:SS.ffffff (microseconds) through Timestamp
        int year = Integer.parseInt(valStr.substring(0, 4));
        int month = Integer.parseInt(valStr.substring(5, 7));
        int day = Integer.parseInt(valStr.substring(8, 10));
        int hour = Integer.parseInt(valStr.substring(11, 13));
        int minute = Integer.parseInt(valStr.substring(14, 16));
        int second = Integer.parseInt(valStr.substring(17, 19));
        // The digits after the point are read as an integer count of microseconds, so six digits
        // are expected. For example, "500000" gives 500000000 ns, which Timestamp.toString prints
        // as ".5" after trimming trailing zeros.
        int nano = Integer.parseInt(valStr.substring(20)) * 1000;
        // The deprecated Timestamp constructor takes years since 1900 and a 0-based month, hence
        // the two subtractions. It rejects a nano above 999999999 with IllegalArgumentException.
        Timestamp val = new Timestamp(year-1900, month-1, day, hour, minute, second, nano);
        return val.toString();
      }
    } catch (ClassCastException ex1) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    } 
    
    // Non-timestamp values go back exactly as stored, with no trimming.
    return valStr;
  }

  public final BigDecimal getBigDecimal(String columnName) throws SQLException {
    return getBigDecimal(indexOf(columnName));
  }

  /**
   * Parses with new BigDecimal(String), which keeps the scale written in the text: "12.50" gives
   * scale 2. Exponent forms such as "1E3" are accepted, and text that fails the parse ends in
   * 07006.
   */
  public final BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    BigDecimal val = null;
    if (columnValues[columnIndex-1] == null) {
      bIsNull = true;
      return null;
    }
    bIsNull = false;
    
    String valStr = null;
    try {
      valStr = (String)columnValues[columnIndex-1];
      val = new BigDecimal(valStr);
    } catch (ClassCastException ex1) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    } catch (NumberFormatException ex2) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    }
    
    return val;    
  }

  public final Date getDate(String columnName) throws SQLException {
    return getDate(indexOf(columnName));
  }

  /**
   * Date.valueOf expects yyyy-[m]m-[d]d. Other layouts make it throw IllegalArgumentException,
   * which is mapped to 07006 here.
   */
  public final Date getDate(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    if (columnValues[columnIndex-1] == null) {
      bIsNull = true;
      return null;
    }
    bIsNull = false;
    
    String valStr = null;
    try {
      valStr = (String)columnValues[columnIndex-1];
      return Date.valueOf(valStr);
    } catch (ClassCastException ex1) {
        throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    } catch (IllegalArgumentException ex2) {
        throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    }
  }

  public final Time getTime(String columnName) throws SQLException {
    return getTime(indexOf(columnName));
  }

  /**
   * Time.valueOf expects hh:mm:ss. Text that fails that parse throws IllegalArgumentException or
   * its subclass NumberFormatException, and both are mapped to 07006.
   */
  public final Time getTime(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    if (columnValues[columnIndex-1] == null) {
      bIsNull = true;
      return null;
    }
    bIsNull = false;
    
    String valStr = null;
    try {
      valStr = (String)columnValues[columnIndex-1];
      return Time.valueOf(valStr);
    } catch (ClassCastException ex1) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    } catch (IllegalArgumentException ex2) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    }    
  }

  public final Timestamp getTimestamp(String columnName) throws SQLException {
    return getTimestamp(indexOf(columnName));
  }

  /**
   * Builds the Timestamp from the same fixed offsets that getString uses for TIMESTAMP columns,
   * but here it returns the object instead of its text.
   */
  public final Timestamp getTimestamp(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    if (columnValues[columnIndex-1] == null) {
      bIsNull = true;
      return null;
    }
    bIsNull = false;
    
    String valStr = null;
    try {
      valStr = (String)columnValues[columnIndex-1];
      
      // Format: YYYY-MM-DD HH:MM:SS.ffffff, fraction in microseconds
      int year = Integer.parseInt(valStr.substring(0, 4));
      int month = Integer.parseInt(valStr.substring(5, 7));
      int day = Integer.parseInt(valStr.substring(8, 10));
      int hour = Integer.parseInt(valStr.substring(11, 13));
      int minute = Integer.parseInt(valStr.substring(14, 16));
      int second = Integer.parseInt(valStr.substring(17, 19));
      // Microseconds times 1000 give nanoseconds, so "000120" becomes 120000.
      int nano = Integer.parseInt(valStr.substring(20)) * 1000;
      
      return new Timestamp(year-1900, month-1, day, hour, minute, second, nano);
    } catch (ClassCastException ex1) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    } catch (IllegalArgumentException ex2) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    }    
  }

  public final byte[] getBytes(String columnName)throws SQLException {
    return getBytes(indexOf(columnName));
  }

  /**
   * No separate null check comes first: the cast runs directly. A String stored in the column
   * fails the cast and is reported as 07006.
   */
  public final byte[] getBytes(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    try {
      // Binary values are returned as the stored array itself; a null one sets the wasNull flag.
      byte[] barr = (byte[])columnValues[columnIndex-1];
      bIsNull = (barr == null);
      return barr;
    } catch (ClassCastException ex1) {
      throw new SQLException("", SQLSTATE_INVALID_CONV, 17);
    }     
  }

  public final Object getObject(String columnName) throws SQLException {
    return getObject(indexOf(columnName));
  }

  /**
   * Dispatches on the column's Types code to the typed getter above, so the same parsing and error
   * rules apply. BLOB yields a byte[], SMALLINT a Short, INTEGER an Integer and DECIMAL a
   * BigDecimal.
   */
  public final Object getObject(int columnIndex) throws SQLException {
    if(columnIndex <= 0 || columnIndex > numCols)
      throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
    
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    short type = types[columnIndex-1];
    Object obj = columnValues[columnIndex-1];
    switch(type) {
    case Types.CHAR:
    case Types.VARCHAR:
      // A null value returns here before any getter runs, so the wasNull flag is not updated and
      // wasNull() still reports the previous getter's result.
      if (obj == null) return null;
        obj = getString(columnIndex);
        break;
    case Types.DATE:
      if (obj == null) return null;
        obj = getDate(columnIndex);
        break;
    case Types.TIME:
      if (obj == null) return null;
        obj = getTime(columnIndex);
        break;
    case Types.TIMESTAMP:
      if (obj == null) return null;
        obj = getTimestamp(columnIndex);
        break;
    case Types.DECIMAL:
      if (obj == null) return null;
        obj = getBigDecimal(columnIndex);
        break;
    case Types.SMALLINT:
      if (obj == null) return null;
        obj = new Short(getShort(columnIndex));
        break;
    case Types.INTEGER:
      if (obj == null) return null;
        obj = new Integer(getInt(columnIndex));
        break;
    case Types.BLOB:
      if (obj == null) return null;
        obj = getBytes(columnIndex);
        break;
    // Any other Types code, such as BIGINT or DOUBLE, is rejected with an empty SQLState and
    // vendor code 1, even when the value is null.
    default:
      throw new SQLException("", "", 1);
    }
    return obj;
  }

  /**
   * Reports the null flag left by the last getter. Before the first next() it fails with 24504
   * instead.
   */
  public boolean wasNull() throws SQLException {
    if (!bFetched)
      throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, 19);
    
    return bIsNull;
  }

  /**
   * Marks the cursor as fetched even when no row is left, then returns true while pos < nRows. In
   * default mode that means a single true per rewind. In primary-key mode it copies entry pos of
   * the sorted key list into the six-column row.
   */
  public boolean next() throws SQLException {
    bFetched = true;
    // With nRows 2, calls at pos 0 and 1 produce rows. At pos 2 the method returns false and
    // leaves pos unchanged.
    if ((nRows-pos) > 0) {
      if (rstype == RSTYPE_PK) {
        for (int i=0; i < MAX_PK_RS_COLUMNS; i++) {
          switch (i) {
          // Column 0 (TABLE_CAT) is never assigned, and column 5 (PK_NAME) only has its type
          // reset, so both keep whatever data their ColumnInfo already holds.
          case 1: cols[i].data = schemaName; break;
          case 2: cols[i].data = tableName; break;
          case 3: cols[i].data = data[pos].name; break;
          case 4: {
            // KEY_SEQ is stored as text so that getShort can parse it: a pkseq of 2 becomes "2".
            // The short cast keeps only the low 16 bits.
            Short pkseq = new Short( (short)(data[pos].pkseq) );
            cols[i].data = pkseq.toString(); 
            break;
          }
          case 5: cols[i].type = Types.VARCHAR;
            break;
          } 
          // The getters read the row from columnValues and types.
          columnValues[i] = cols[i].data;
          types[i] = (short) cols[i].type;
        }
      }
      // Advancing after the row is filled means pos counts the rows already returned.
      pos++;
      return true;
    }
    return false;
  }

  /**
   * Only rewinds the cursor. bFetched stays set, so the getters still read the last row loaded,
   * and next() replays the rows from the start.
   */
  public void close() throws SQLException {
    pos = 0;
  }

  /* 
   * Unsupported methods
   * 
   */
  
  public boolean getBoolean(int columnIndex) throws SQLException {
    // This method, like every method from here to the helper section except getMetaData and
    // isBeforeFirst, throws DB2jISyncUnsupportedOperationException. Typed reads go through getInt,
    // getShort, getString, getBigDecimal, getDate, getTime, getTimestamp, getBytes and getObject
    // above.
    throw new DB2jISyncUnsupportedOperationException();
  }

  public byte getByte(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * Integer columns are read through getInt or getShort. The long, float and double getters do not
   * parse stored values.
   */
  public long getLong(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public float getFloat(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public double getDouble(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * Only the scale-less getBigDecimal(int) returns values, with the scale taken from the stored
   * text.
   */
  public BigDecimal getBigDecimal(int columnIndex, int scale)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }
  
  /**
   * Stream access throws, so BLOB data is read whole as a byte[].
   */
  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * These String-named overloads throw without calling indexOf, so even an unknown name gives this
   * exception rather than HY002.
   */
  public boolean getBoolean(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public byte getByte(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public long getLong(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public float getFloat(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public double getDouble(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public BigDecimal getBigDecimal(String columnName, int scale)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public InputStream getAsciiStream(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public InputStream getUnicodeStream(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public InputStream getBinaryStream(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public SQLWarning getWarnings() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void clearWarnings() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * getCursorName throws as well; the result has no name the caller can read.
   */
  public String getCursorName() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * Returns the metadata built once in the constructor, and the same instance on every call. In
   * primary-key mode it describes the six key columns.
   */
  public synchronized ResultSetMetaData getMetaData() throws SQLException {
    return crmd;
  }

  /**
   * Name-to-index lookup is done by indexOf for the String-named getters; this public entry point
   * throws instead.
   */
  public int findColumn(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Reader getCharacterStream(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * True until next() has returned a row, and true again after close() or setColumnValues resets
   * pos. With no key columns pos never moves, so it stays true even after next() has returned
   * false.
   */
  public boolean isBeforeFirst() throws SQLException {
    if (pos < 1)
      return true;
    return false;
  }

  /**
   * The cursor moves only forward, through next(). Other positioning calls and position queries,
   * apart from isBeforeFirst, throw.
   */
  public boolean isAfterLast() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean isFirst() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean isLast() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void beforeFirst() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void afterLast() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean first() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean last() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public int getRow() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean absolute(int row) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean relative(int rows) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * To get back to the start, use close() or setColumnValues, which rewind to before the first
   * row.
   */
  public boolean previous() throws SQLException {
  	throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * Fetch direction and size can be neither set nor read; next() advances by exactly one row.
   */
  public void setFetchDirection(int direction) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public int getFetchDirection() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void setFetchSize(int rows) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public int getFetchSize() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * getType and getConcurrency throw as well, so callers cannot query the cursor type or the
   * update mode.
   */
  public int getType() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public int getConcurrency() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * No row changes are tracked, and every update, insert, delete and refresh call from here to
   * getStatement throws.
   */
  public boolean rowUpdated() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean rowInserted() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public boolean rowDeleted() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNull(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateByte(int columnIndex, byte x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateShort(int columnIndex, short x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateInt(int columnIndex, int x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateLong(int columnIndex, long x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateFloat(int columnIndex, float x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateDouble(int columnIndex, double x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateString(int columnIndex, String x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateDate(int columnIndex, Date x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateTime(int columnIndex, Time x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateTimestamp(int columnIndex, Timestamp x)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateAsciiStream(int columnIndex, InputStream x, int length)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int length)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateCharacterStream(int columnIndex, Reader x, int length)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateObject(int columnIndex, Object x, int scale)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateObject(int columnIndex, Object x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNull(String columnName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBoolean(String columnName, boolean x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateByte(String columnName, byte x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateShort(String columnName, short x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateInt(String columnName, int x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateLong(String columnName, long x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateFloat(String columnName, float x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateDouble(String columnName, double x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBigDecimal(String columnName, BigDecimal x)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateString(String columnName, String x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBytes(String columnName, byte[] x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateDate(String columnName, Date x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateTime(String columnName, Time x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateTimestamp(String columnName, Timestamp x)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateAsciiStream(String columnName, InputStream x, int length)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBinaryStream(String columnName, InputStream x, int length)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateCharacterStream(String columnName, Reader reader, int length)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateObject(String columnName, Object x, int scale)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateObject(String columnName, Object x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * Row-level writes throw before touching columnValues, so the current row stays as it was
   * loaded.
   */
  public void insertRow() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateRow() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void deleteRow() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void refreshRow() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void cancelRowUpdates() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void moveToInsertRow() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void moveToCurrentRow() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * getStatement throws, so callers cannot reach a Statement through this result set.
   */
  public Statement getStatement() throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * Typed-map, Ref, Blob, Clob and Array access throws. BLOB values come back as byte[] from
   * getBytes or getObject.
   */
  public Object getObject(int i, Map map) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Ref getRef(int i) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Blob getBlob(int i) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Clob getClob(int i) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Array getArray(int i) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Object getObject(String colName, Map map) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Ref getRef(String colName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Blob getBlob(String colName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Clob getClob(String colName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Array getArray(String colName) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * The Calendar overloads throw. The plain getDate, getTime and getTimestamp build their values
   * in the JVM's default time zone.
   */
  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Date getDate(String columnName, Calendar cal) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Time getTime(String columnName, Calendar cal) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Timestamp getTimestamp(String columnName, Calendar cal)
      throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /* Helper methods */
  
  String getCharEncoding() throws ISyncException {
    // Returns the encoding string passed to the constructor, unchanged. It declares
    // ISyncException, but nothing in the body throws it.
    return encoding;
  }

  /**
   * Case-insensitive match against the names in cols (colNames in default mode), returning a
   * 1-based index. A name that matches nothing is reported with the out-of-range SQLSTATE HY002.
   */
  private int indexOf(String colName) throws SQLException{
    // Scans positions in order, so with duplicate names the first match wins. A null colName
    // throws NullPointerException from equalsIgnoreCase.
    for(int i = 0; i < numCols; ++i)
      if(colName.equalsIgnoreCase(cols == null ? colNames[i] : cols[i].name))
        return i+1;

    throw new SQLException("", SQLSTATE_OUT_OF_BOUND, 16);
  }
  

  /**
   * Reports CLOSE_CURSORS_AT_COMMIT as a constant; nothing in this class reacts to a commit.
   */
  public int getHoldability() throws SQLException {
    return CLOSE_CURSORS_AT_COMMIT;
  }

  public boolean isClosed() throws SQLException {
    // close() only rewinds the cursor
    return false;
  }

  /**
   * Unwraps only to a type this object already is, such as ResultSet. Anything else fails with
   * 07006 and vendor code 0.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("", SQLSTATE_INVALID_CONV);
  }

  /**
   * Agrees with unwrap: it returns true exactly when unwrap would return this object.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * From here to the end, every method throws DB2jISyncUnsupportedOperationException. This covers
   * the URL, Ref, Blob, Clob, Array, RowId, national-character, SQLXML and stream accessors and
   * updaters, and the Class-typed getObject.
   */
  public URL getURL(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public URL getURL(String columnLabel) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateRef(String columnLabel, Ref x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateClob(String columnLabel, Clob x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateArray(int columnIndex, Array x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateArray(String columnLabel, Array x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * RowId access throws; rows are addressed only by the forward cursor.
   */
  public RowId getRowId(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * getNString throws, so national-character columns are read with getString, which returns the
   * stored text.
   */
  public String getNString(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public String getNString(String columnLabel) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNString(int columnIndex, String nString) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNString(String columnLabel, String nString) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * SQLXML values cannot be read; XML text stored as a String is still available through
   * getString.
   */
  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * Stream updates with a long length or no length throw just like the int-length versions above.
   */
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  /**
   * The Class-typed getObject throws. The type of object returned is decided by the column's Types
   * code in getObject(int).
   */
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    throw new DB2jISyncUnsupportedOperationException();
  }
}
