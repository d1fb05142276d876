package com.ibm.mobileservices.isync.db2j.vti;

import com.ibm.db2j.vti.VTITemplate20;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Wbxml Reader
 *
 * Deserialize incoming data stream into a resultset.
 *
 */
public class DB2eWbxmlReader extends VTITemplate20 {

    private static final String copyrightNotice =
                        "(c) Copyright IBM Corp. 2001. All Rights Reserved.";


    private final ResultSetMetaData rsmd;
    private final ResultSetMetaData realRSMD;

    private DataInputStream din;
    private int datalen;
    private byte[] rowData;
    private int saveLen;

    private boolean isNull;


    /**
     * Ctor
     * 
     * @param conn      The connection
     * @param tableName The table
     * @param din       The input data stream
     * @param datalen   The length of the data 
     */
    public DB2eWbxmlReader( Connection conn,
                            String tableName, 
                            DataInputStream din, 
                            int datalen ) 
    throws SQLException
    {
        Statement s = conn.createStatement();
        try
        {
            // The "where false" predicate returns no rows, so this query is used only to get the
            // table's column metadata. The tableName is pasted into the SQL unchanged.
            ResultSet rs = s.executeQuery( "select * from "+tableName+" where false" );
            realRSMD = rs.getMetaData();
            // The result set and statement are closed here, or on failure. Only the metadata
            // object is kept afterwards.
            rs.close();
        }
        finally
        {
            s.close();
        }

        this.din = din;
        this.datalen = datalen;

        // Callers see the restricted metadata, while realRSMD keeps the true column types.
        rsmd = new DB2eResultSetMetaData( realRSMD );
    } // DB2eWbxmlReader


    /**
     * Read the next row
     * 
     * @return false if no more rows
     */
    public boolean next() 
    {
        // More rows remain while unread bytes are left in the stream length. Each readData call
        // lowers datalen, so this turns false once every declared byte has been consumed.
        return ( datalen > 0 );
    } // next


    /**
     * Get the resultset metadata
     * 
     * @return the resultset metadata
     */
    public ResultSetMetaData getMetaData() 
    { 
        return rsmd; 
    } // getMetaData


    /** 
     * Close; nothing to release
     */
    public void close()
    {
    } // close


    /**
     * Was the last column NULL?
     * 
     * @return true or false
     */
    public boolean wasNull()
    { 
        return isNull; 
    } // wasNull


    /**
     * Get the column as a String
     * 
     * @param c    Which column
     * 
     * @return the column as a String
     */
    public String getString(int c) 
    throws SQLException
    {
        // isNull is reset on each call, so wasNull reflects only the most recent getString or
        // getBytes.
        isNull = false;

        byte[] data = readData( c );

        if ( null == data )
        {
            isNull = true;
            return null;
        }

        // The bytes are decoded with the platform default charset. Only the first saveLen bytes
        // are used, because rowData can be longer than the column.
        return new String( rowData, 0, saveLen );
    } // getString


    /**
     * Get the column as a byte array
     * 
     * @param c    Which column
     * 
     * @return the column as a byte array
     */
    public byte[] getBytes(int c) 
    throws SQLException
    {
        isNull = false;

        byte[] data = readData( c );

        if ( null == data )
        {
            isNull = true;
            return null;
        }

        // The bytes are copied out because rowData is reused and overwritten by the next column
        // read.
        byte[] myData = new byte[saveLen];
        System.arraycopy( rowData, 0, myData, 0, saveLen );

        return myData;

    } // getBytes

    /**
     * A one-element array is used as an out-parameter: getWbInt32 stores here the number of
     * length-prefix bytes it consumed.
     */
    private byte[] cntRead = new byte[1];

    /**
     * Read some bytes
     * 
     * private method to pull the current column's bytes from 
     * the inputstream.
     * 
     * @param c    Which column
     * 
     * @return the column's byte array
     */
    private byte[] readData( int c )
    throws SQLException
    {
        try
        {
            // get the column length
            int colLen = getWbInt32( din, cntRead );
            // The length prefix bytes count against the remaining data length, along with the
            // column bytes.
            datalen -= cntRead[0];
            // A lone 0x80 byte marks a NULL column; a length of 128 takes two bytes
            if ( ( colLen == 128 ) && ( cntRead[0] == 1 ) )
            {
                return null;
            }

            // A length longer than the remaining data, or negative after the shifts overflow, is
            // rejected before any allocation or read.
            if ( ( colLen < 0 ) || ( colLen > datalen ) )
            {
                throw new IOException( "invalid column length: " + colLen );
            }

            // get our row data buffer
            if ( ( null == rowData ) || ( colLen > rowData.length ) )
            {
                // 256 bytes of headroom are added so that slightly longer later columns can reuse
                // the buffer without reallocating.
                rowData = new byte[colLen+256];
            }

            datalen -= colLen;
            saveLen = colLen;

            // Columns must be read in stream order; reading them out of order or twice takes the
            // wrong bytes.
            din.readFully( rowData, 0, colLen );

            return rowData; 
        }
         catch( Exception e )
        {
            // Every failure, including end of stream, is reported as an SQLException carrying the
            // exception text.
            throw new SQLException( e.toString() );
        }
    } // readData


    /**
     * Read a wbxml multi-byte integer
     * 
     * @param din   Which input stream
     * @param cntRead   The number of bytes read
     * 
     * @return the integer value, or 128 for the NULL marker
     */
    private int getWbInt32( DataInputStream din, byte[] cntRead )
    throws IOException
    {
        int ret = 0;
        int i = 0;
        byte numRead = 0;
        do 
        {
            i = din.readByte();
            // A lone first byte of 0x80 is the NULL marker and ends the read. It would otherwise
            // be the start of a multi-byte value with zero high bits.
            if ( ( 0 == numRead ) && ( ( i & 0xFF ) == 128 ) )
            {
                numRead++;
                ret = 128;
                break;
            }
            numRead++;
            if ( ( i & 0x80 ) != 0 ) 
            {
                // Each byte adds 7 bits, high bits first. For example, 0x81 0x05 gives (1<<7)|5 =
                // 133.
                ret <<= 7;
                ret |= ( i & 0x7F );
            } 
            else
            {
                ret <<= 7;
                // On the last byte the high bit is clear, so i (a sign-extended readByte) is
                // non-negative and can be OR'd in directly.
                ret |= i;
            }
        } while ( ( i & 0x80 ) != 0 );
        // numRead is a byte, so a prefix longer than 127 bytes would wrap around, which makes
        // datalen wrong.
        cntRead[0] = numRead;
        return ret;
    } // getWbInt32

} // class DB2eWbxmlReader
