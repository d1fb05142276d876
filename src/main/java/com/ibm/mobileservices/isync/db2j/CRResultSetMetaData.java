package com.ibm.mobileservices.isync.db2j;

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
    /**
     * The table name is shared by every column, so getTableName ignores the column index.
     */
    private String           schemaName;
    /**
     * Table and schema name describe the whole result, so their getters take a column index only
     * to satisfy the interface.
     */
    private String           tableName;
    /**
     * numCols bounds the indexes that getColumnName and getColumnType accept.
     */
    private int              numCols;
    private String           encoding;
    private String[]         colNames;
    private short[]          types;

    /**
     * The arrays are kept, not copied; they must hold at least numCols entries or the getters
     * that index them fail.
     */
    CRResultSetMetaData( String schemaName,
                         String tableName,
                         int numCols,
                         String encoding,
                         String[] colNames,
                         short[] types )
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.numCols   = numCols;
        this.encoding  = encoding;
        this.colNames  = colNames;
        this.types     = types;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getColumnCount()
    throws SQLException
    {
        // The count given at construction is returned as is, without checking it against
        // colNames.length.
        return numCols;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isAutoIncrement(int columnIndex)
    throws SQLException
    {
      // Only column count, name, type and table name are supported; every other attribute throws.
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isCaseSensitive(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isSearchable(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isCurrency(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int isNullable(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isSigned(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getColumnDisplaySize(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getColumnLabel(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public final String getColumnName(int columnIndex)
    throws SQLException
    {
        // JDBC column indexes start at 1, so index 0 and anything past numCols are rejected with
        // SQLSTATE HY002 before the array is touched.
        if (columnIndex <= 0 || columnIndex > numCols)
            throw new SQLException("", "HY002", /* Invalid index */ 16);
        // Column 1 maps to colNames[0], column numCols to colNames[numCols - 1].
        return colNames[columnIndex - 1];
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getSchemaName(int columnIndex)
    throws SQLException
    {
        // Like getTableName, any index returns the same schema name without a range check.
        return schemaName;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getPrecision(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public int getScale(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getTableName(int columnIndex)
    throws SQLException
    {
        // No range check is done here; any index, even an invalid one, returns the same table
        // name.
        return tableName;
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getCatalogName(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public final int getColumnType(int columnIndex)
    throws SQLException
    {
        // Same 1-based bounds check as getColumnName; only name and type are backed by column
        // data.
        if (columnIndex <= 0 || columnIndex > numCols)
            throw new SQLException("", "HY002", /* Invalid index */ 16);
        // The type value is whatever the caller passed, returned without mapping.
        return types[columnIndex - 1];
    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getColumnTypeName(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isReadOnly(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isWritable(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public boolean isDefinitelyWritable(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();

    }

    /**
     * @see java.sql.ResultSetMetaData
     **/
    public String getColumnClassName(int columnIndex)
    throws SQLException
    {
      throw new DB2jISyncUnsupportedOperationException();
    }

    /**
     * @see java.sql.Wrapper
     **/
    public <T> T unwrap(Class<T> iface)
    throws SQLException
    {
      // Nothing is wrapped here, so only this object itself can be returned; any other interface
      // throws a bare SQLException.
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
      // True only for types this object itself is an instance of, which matches what unwrap
      // accepts.
      return iface.isInstance(this);
    }
}
