package com.ibm.mobileservices.isync.db2j.vti;

import com.ibm.db2j.vti.VTIMetaDataTemplate20;

import java.io.DataInputStream;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DB2eResultSetMetaData, wrapper for a ResultSetMetaData
 * restricted so that only binary and long varchar columns are reported.
 *
 */
public class DB2eResultSetMetaData extends VTIMetaDataTemplate20 {

    private static final String copyrightNotice =
                        "(c) Copyright IBM Corp. 2001-2003. All Rights Reserved.";


    /**
     * Every method below delegates to this object, so it must be non-null before any call; the
     * constructor does no check.
     */
    ResultSetMetaData realRSMD;
    /**
     * The din and datalen fields are never set or read in this class.
     */
    DataInputStream din;
    int datalen;


    /**
     * Ctor
     * 
     * @param rsmd  The real ResultSetMetaData
     */
    public DB2eResultSetMetaData( ResultSetMetaData rsmd )
    {
        realRSMD = rsmd;
    } // DB2eResultSetMetaData ctor


    /**
     * Get the Column Type
     * 
     * @param c    Which column to describe
     * 
     * @return the Column Type; only BIN/VARBIN/BINOBJ or LONG VARCHAR are returned
     */
    public int getColumnType(int c)
    throws SQLException
    {
        // Any type other than the three binary types is reported as LONG VARCHAR, so numeric, date
        // and character columns all look like text to the caller.
        int type = realRSMD.getColumnType( c );
        switch( type )
        {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return type;
            default: 
                break;
        }

        // Reached for every non-binary column, including CHAR and INTEGER, so the reader must be
        // able to supply every such value through getString.
        return Types.LONGVARCHAR;

    } // getColumnType


    /**
     * Get the Column Type Name
     * 
     * @param c    Which column to describe
     * 
     * @return the Column Type Name; only BIN/VARBIN/BINOBJ or LONG VARCHAR are returned
     */
    public String getColumnTypeName(int c)
    throws SQLException
    {
        // This switch must match getColumnType; if a type is added there but not here, the type
        // code and the type name disagree.
        int type = realRSMD.getColumnType( c );
        switch( type )
        {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // Binary columns keep the real type name from the underlying metadata.
                return realRSMD.getColumnTypeName( c );
            default:
                break;
        }

        return "LONG VARCHAR";

    } // getColumnTypeName


    /**
     * Get the Column Precision
     * 
     * @param c    Which column to describe
     * 
     * @return the Column Precision; LONG VARCHAR defaults to 2GB (means no limit)
     */
    public int getPrecision(int c)
    throws SQLException
    {
        // The same three binary types are passed through here as in getColumnType; keep all three
        // switches identical.
        int type = realRSMD.getColumnType( c );
        switch( type )
        {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return realRSMD.getPrecision( c );
            default:
                break;
        }

        // Non-binary columns report Integer.MAX_VALUE (2147483647) as precision, so no length
        // limit applies to the text form.
        return Integer.MAX_VALUE;

    } // getPrecision


    /**
     * Get the Table Name
     * 
     * @param c    Which column to describe
     * 
     * @return the Table Name
     */
    public String getTableName(int c) 
    throws SQLException
    {
        // The methods from here down pass through unchanged; only type, type name and precision
        // are rewritten.
        return realRSMD.getTableName( c );
    } // getTableName


    /**
     * Get the Schema Name
     * 
     * @param c    Which column to describe
     * 
     * @return the Schema Name
     */
    public String getSchemaName(int c) 
    throws SQLException
    {
        return realRSMD.getSchemaName( c );
    } // getSchemaName


    /**
     * Get the Column Count
     * 
     * @return the Column Count
     */
    public int getColumnCount() 
    throws SQLException
    {
        return realRSMD.getColumnCount();
    } // getColumnCount


    /**
     * Is Nullable?
     * 
     * @param col    Which column 
     * 
     * @return the nullability of the column
     */
    public int isNullable(int col)
    throws SQLException
    {
        return realRSMD.isNullable(col);
    } // isNullable


    /**
     * Get the Column Name
     * 
     * @param col    Which column 
     * 
     * @return the Column Name
     */
    public String getColumnName(int col)
    throws SQLException
    {
        return realRSMD.getColumnName(col);
    } // getColumnName


    /**
     * Get the Column Label
     * 
     * @param col    Which column 
     * 
     * @return the Column Label
     */
    public String getColumnLabel(int col)
    throws SQLException
    {
        return realRSMD.getColumnLabel(col);
    } // getColumnLabel


    /**
     * Get the Column Display Size
     * 
     * @param col    Which column 
     * 
     * @return the Column Display Size
     */
    public int getColumnDisplaySize(int col)
    throws SQLException
    {
        return realRSMD.getColumnDisplaySize(col);
    } // getColumnDisplaySize


    /**
     * Get the Scale
     * 
     * @param col    Which column 
     * 
     * @return the Scale
     */
    public int getScale(int col)
    throws SQLException
    {
        return realRSMD.getScale(col);
    } // getScale


    /**
     * Is signed?
     * 
     * @param col    Which column 
     * 
     * @return true signed
     */
    public boolean isSigned(int col)
    throws SQLException
    {
        return realRSMD.isSigned(col);
    } // isSigned


    /**
     * Is currency?
     * 
     * @param col    Which column 
     * 
     * @return true currency
     */
    public boolean isCurrency(int col)
    throws SQLException
    {
        return realRSMD.isCurrency(col);
    } // isCurrency

} // class DB2eResultSetMetaData
