/*
 * Describes the columns of a conflict-reader result set to JDBC callers, answering from the table
 * name, column count and ColumnInfo array given to the constructor. Column queries take JDBC's
 * 1-based index and map it onto the 0-based array. The wrapper methods expose this object only as
 * the types it already is. Most other ResultSetMetaData queries throw
 * DB2eISyncUnsupportedOperationException instead of returning a default value.
 */
package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISync;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This class represents the ResultSetMetaData object for the ConflictReader  
 * ResultSet.  Refer to java.sql.ResultSetMetaData for details.
 * 
 * @see java.sql.ResultSetMetaData
 **/
final class CRResultSetMetaData
implements ResultSetMetaData
{
    private String           tableName;
    /**
     * Upper bound for the index checks; it is taken as given and not compared with cols.length, so
     * the array must hold at least numCols entries.
     */
    private int              numCols;
    /**
     * Entry i describes JDBC column i+1; only its name and type are read here.
     */
    private ColumnInfo[]     cols;
    private String           encoding;

    /**
     * Keeps the references it is given; the array is assigned, not copied, so later changes to a
     * ColumnInfo entry show through the getters.
     */
    CRResultSetMetaData( String tableName, 
                         int numCols,
                         ColumnInfo[] cols,
                         String encoding )
    {
        this.tableName = tableName;
        this.numCols   = numCols;
        this.cols      = cols;
        this.encoding  = encoding;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getColumnCount()
    throws SQLException
    {
        return numCols;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isAutoIncrement(int columnIndex)
    throws SQLException
    {
      // Unsupported queries throw instead of returning a default, so callers cannot probe these
      // column properties on this result set.
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isCaseSensitive(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isSearchable(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isCurrency(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int isNullable(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isSigned(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getColumnDisplaySize(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getColumnLabel(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public final String getColumnName(int columnIndex)
    throws SQLException
    {
        // Valid indexes run from 1 to numCols. With numCols 3, index 3 reads cols[2], while 0 or 4
        // raise an SQLException with an empty reason, SQLState HY002 and vendor code
        // ISync.EXC_OUT_OF_BOUNDS.
        if (columnIndex <= 0 || columnIndex > numCols)
            throw new SQLException("", "HY002", ISync.EXC_OUT_OF_BOUNDS);
        return cols[columnIndex - 1].name;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getSchemaName(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getPrecision(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getScale(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getTableName(int columnIndex)
    throws SQLException
    {
        // Every column belongs to one table, so the index is ignored and not range-checked; any
        // value, even 0, gets the same name.
        return tableName;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getCatalogName(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public final int getColumnType(int columnIndex)
    throws SQLException
    {
        // Uses the same 1 to numCols check as getColumnName; the result is whatever type code the
        // ColumnInfo was built with.
        if (columnIndex <= 0 || columnIndex > numCols)
            throw new SQLException("", "HY002", ISync.EXC_OUT_OF_BOUNDS);
        return cols[columnIndex - 1].type;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getColumnTypeName(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isReadOnly(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isWritable(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isDefinitelyWritable(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getColumnClassName(int columnIndex)
    throws SQLException
    {
      throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * @see java.sql.Wrapper
     **/
    public <T> T unwrap(Class<T> iface)
    throws SQLException
    {
      // Succeeds for any class or interface this object is an instance of, such as
      // ResultSetMetaData or Wrapper; anything else gets an SQLException with no message.
      if (iface.isInstance(this))
        return iface.cast(this);
      throw new SQLException();
    }

    /**
     * @see java.sql.Wrapper
     **/
    public boolean isWrapperFor(Class<?> iface)
    throws SQLException
    {
      // Matches unwrap: true exactly when unwrap would return rather than throw.
      return iface.isInstance(this);
    }
}
