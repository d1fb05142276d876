/*
 * Presents stored column values to JDBC callers as a read-only, forward-only ResultSet, with each
 * cell held in a ColumnInfo and most values kept as text that is parsed when read. The constructor
 * picks one of two layouts. In default mode the caller's column array is a single row. In
 * primary-key mode there is a fixed six-column key description with one row per column whose pkseq
 * is positive, sorted by name, and next() copies the current key column into the descriptor cells.
 * Every typed getter follows the same order: index range check, then require next(), reject size
 * -1, record null for wasNull, then cast or parse, mapping failures to SQLState 07006. Name-based
 * getters resolve through indexOf; getObject dispatches on the column's JDBC type; the remaining
 * ResultSet methods throw DB2eISyncUnsupportedOperationException.
 */
package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISync;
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

/**
 * CR ResultSet implementation
 */
final class CRResultSet implements ResultSet
{
    private SyncDriver driver;
    /**
     * Table name given by the caller; passed to the metadata and, in primary-key mode, published
     * as TABLE_NAME on every row.
     */
    private String tableName;
    /**
     * Number of addressable columns, so valid indexes are 1..numCols; in primary-key mode this is
     * six whatever count was passed in, and for any other rstype it stays 0.
     */
    private int numCols;
    /**
     * Cells the getters read: in default mode the caller's own array, not a copy; in primary-key
     * mode the six descriptor cells whose data next() overwrites row by row.
     */
    private ColumnInfo[] cols;
    /**
     * Character encoding given at construction; only handed to the metadata and returned by
     * getCharEncoding.
     */
    private String encoding;
    /**
     * Null flag set by the latest typed getter that got as far as the null test; wasNull returns
     * it.
     */
    private boolean bIsNull;
    /**
     * Chooses between the one-row layout and the primary-key layout; next() checks it again to
     * decide whether to refill the descriptor cells.
     */
    private int rstype;
    /**
     * Metadata built once from the final layout, so in primary-key mode it describes the six
     * descriptor columns rather than the table's columns.
     */
    private CRResultSetMetaData crmd;
    /**
     * Rows next() will return: 1 in default mode, the count of columns with a positive pkseq in
     * primary-key mode, and 0 for any other rstype.
     */
    private int nRows;
    /**
     * Used only in primary-key mode: the key columns sorted by name, one per row; it stays null in
     * default mode, where next() never reads it.
     */
    private ColumnInfo[] data;

    /**
     * Set by the first next() call, even one that returns false, and never cleared, so after
     * close() the getters do not raise 24504 again.
     */
    private boolean bFetched;
    /**
     * Count of rows already returned; in primary-key mode also the index into data of the row
     * next() will publish. close() sets it back to 0.
     */
    private int pos;

    /**
     * SQLState for a column index outside 1..numCols and for a column name indexOf cannot match.
     */
    private static final String SQLSTATE_OUT_OF_BOUND = "HY002";
    /**
     * SQLState for any getter or wasNull called before next().
     */
    private static final String SQLSTATE_CURSOR_NOT_POS = "24504";
    /**
     * SQLState for a cell whose Java type or text does not fit the requested getter; unwrap also
     * raises it.
     */
    private static final String SQLSTATE_INVALID_CONV = "07006";

    /**
     * Width of the key-description layout: TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME,
     * KEY_SEQ, PK_NAME, the same names and order as the JDBC DatabaseMetaData.getPrimaryKeys
     * result.
     */
    private static final int MAX_PK_RS_COLUMNS = 6;

    /**
     * @param tableName       name of table being queried
     * @param numCols         number of columns in CRResultSet
     * @param cols            array of ColumnInfo describing the columns
     * @param encoding        character encoding
     * @param rstype          identifies if this query is for a PK or regular data
     */
    CRResultSet(SyncDriver driver, String tableName, int numCols, ColumnInfo[] cols,
                String encoding, int rstype)
    {
        this.driver = driver;
        this.tableName = tableName;
        this.encoding = encoding;
        this.rstype = rstype;
        // Start before the first row; a getter called now fails with 24504 until next() runs.
        pos = 0;

        // regular data
        if (rstype == ConflictReader.RSTYPE_DEFAULT)
        {
            // The passed cells are the one row itself, so next() returns true once and the getters
            // read their data values directly.
            nRows = 1;
            this.numCols = numCols;
            this.cols = cols;
        }
        // primary key description
        else if (rstype == ConflictReader.RSTYPE_PK)
        {
            // Build fresh descriptor cells; next() only ever assigns data to TABLE_NAME,
            // COLUMN_NAME and KEY_SEQ, so TABLE_CAT, TABLE_SCHEM and PK_NAME keep whatever a new
            // ColumnInfo holds.
            ColumnInfo[] pkCols = new ColumnInfo[MAX_PK_RS_COLUMNS];

            for (int i=0; i<MAX_PK_RS_COLUMNS; i++)
            {
                pkCols[i] = new ColumnInfo();
                switch(i)
                {
                    case 0 : pkCols[i].name = "TABLE_CAT"; pkCols[i].type = Types.VARCHAR; break;
                    case 1 : pkCols[i].name = "TABLE_SCHEM"; pkCols[i].type = Types.VARCHAR; break;
                    case 2 : pkCols[i].name = "TABLE_NAME"; pkCols[i].type = Types.VARCHAR; break;
                    case 3 : pkCols[i].name = "COLUMN_NAME"; pkCols[i].type = Types.VARCHAR; break;
                    case 4 : pkCols[i].name = "KEY_SEQ"; pkCols[i].type = Types.SMALLINT; break;
                    case 5 : pkCols[i].name = "PK_NAME"; pkCols[i].type = Types.VARCHAR; break;
                }
                // Positions are 1-based, matching JDBC column numbering.
                pkCols[i].pos = i+1;
            }

            // First pass counts key columns to size data; second pass copies references to them in
            // table order. Example: ID (pkseq 0), ORDER_NO (pkseq 1), CUST (pkseq 2) give nRows 2
            // and data [ORDER_NO, CUST].
            nRows = 0;
            for (int i=0; i<numCols; i++)
            {
                // Only a positive pkseq marks a key column; zero and negative values are left out.
                if (cols[i].pkseq > 0)
                {
                    nRows++;
                }
            }

            data = new ColumnInfo[nRows];
            int j = 0;
            for (int i=0; i<numCols; i++)
            {
                if (cols[i].pkseq > 0)
                {
                    data[j++] = cols[i];
                }
            }

            // Rows come out in name order, not key-sequence order: the example becomes [CUST,
            // ORDER_NO], so the first row carries KEY_SEQ 2.
            bsort(data);

            // From here on the getters, indexOf and the metadata see the six descriptor columns,
            // whatever numCols the caller passed.
            this.numCols = MAX_PK_RS_COLUMNS;
            this.cols = pkCols;
        }
        // Built from the fields, not the parameters, so it reflects the substituted layout; for an
        // unknown rstype those fields are 0 and null.
        crmd = new CRResultSetMetaData(this.tableName, this.numCols, this.cols, this.encoding);
    }

    /**
     * Bubble sort, ascending by name, using String.compareTo, which is case-sensitive and compares
     * UTF-16 code units, so "Zed" sorts before "abc". It swaps only on a strict greater-than, so
     * equal names keep their order. Arrays of length 0 or 1 skip the outer loop because
     * data.length - 1 is at most 0.
     */
    private static void bsort(ColumnInfo[] data)
    {
        ColumnInfo tmp = null;
        for (int i=0; i < (data.length - 1); i++)
        {
            // After pass i the largest i+1 names sit at the end, so each pass stops one element
            // earlier.
            for (int j=0; j < (data.length - i - 1); j++)
            {
                if (data[j].name.compareTo(data[j+1].name) > 0)
                {
                    tmp = data[j];
                    data[j] = data[j+1];
                    data[j+1] = tmp;
                }
            }
        }
    }

    /**
     * Resolves the name case-insensitively to a 1-based index, so an unknown name raises HY002
     * just as a bad index does.
     */
    public final int getInt(String columnName) throws SQLException
    {
        return getInt(indexOf(columnName));
    }

    /**
     * Parses the current row's cell as a decimal int. Checks run in a fixed order: index range
     * (HY002), cursor positioned (24504), size -1 (no SQLState), null, then conversion (07006).
     */
    public final int getInt(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        // Refused even in default mode, where the single row's values already sit in cols before
        // next() is called.
        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        // Index 1 maps to array slot 0.
        ColumnInfo d = cols[columnIndex-1];

        // Column size should never be -1
        if (d.size == -1)
        {
            // Checked before the null test, so a size -1 cell fails even when its data is null;
            // this exception carries an empty SQLState.
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        // SQL NULL comes back as 0; only wasNull tells it apart from a stored zero.
        if (d.data == null)
        {
            bIsNull = true;
            return 0;
        }

        // Cleared before parsing, so a failed conversion still leaves wasNull reporting false.
        bIsNull = false;

        int n = 0;
        try
        {
            // The cell must hold a String: a byte[] cell fails the cast, and "12.5" or
            // "3000000000" fails parseInt, both raising 07006.
            n = Integer.parseInt((String)d.data);
        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        catch(NumberFormatException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return n;
    }

    /**
     * Name form; resolution and HY002 on no match work as in getInt(String).
     */
    public final short getShort(String columnName) throws SQLException
    {
        return getShort(indexOf(columnName));
    }

    /**
     * Same check order as getInt, parsed with Short.parseShort, whose range is -32768..32767, so
     * "40000" raises 07006 instead of wrapping.
     */
    public final short getShort(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        ColumnInfo d = cols[columnIndex-1];

        // Column size should never be -1
        if (d.size == -1)
        {
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        if (d.data == null)
        {
            bIsNull = true;
            // NULL reads as 0, distinguishable only through wasNull.
            return 0;
        }

        bIsNull = false;

        short n = 0;
        try
        {
            // In primary-key mode KEY_SEQ is stored as the decimal text of a short, so it parses
            // back here without loss.
            n = Short.parseShort((String)d.data);
        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        catch(NumberFormatException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return n;
    }

    /**
     * Name form of getString; an unknown name raises HY002 before any cell is read.
     */
    public final String getString(String columnName) throws SQLException
    {
        return getString(indexOf(columnName));
    }

    /**
     * Returns the stored text as is, except that TIMESTAMP cells are rewritten into the form
     * Timestamp.valueOf accepts, exactly as getTimestamp does.
     */
    public final String getString(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        ColumnInfo d = cols[columnIndex-1];

        // Column size should never be -1
        if (d.size == -1)
        {
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        if (d.data == null)
        {
            bIsNull = true;
            // Unlike the numeric getters, NULL comes back as a Java null here.
            return null;
        }

        bIsNull = false;

        String s = null;
        try
        {
            s = (String)d.data;

            // Example: "2004-07-21-16.59.21.001001" becomes "2004-07-21 16:59:21.001001000"; the
            // characters at positions 10, 13 and 16 are replaced, so the text must be at least 17
            // characters long and laid out as shown.
            if (d.type == Types.TIMESTAMP)
            {
                s = s.substring (0, 10) + " " + 
                    s.substring (11, 13) + ":" +
                    s.substring (14, 16) + ":" +
                    s.substring (17) +
                    "000";
            }

        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return s;
    }

    /**
     * Name form of getBigDecimal, resolved through indexOf.
     */
    public final BigDecimal getBigDecimal(String columnName) throws SQLException
    {
        return getBigDecimal(indexOf(columnName));
    }

    /**
     * Same check order as getInt; the text goes straight to the BigDecimal(String) constructor,
     * and NULL returns null.
     */
    public final BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        ColumnInfo d = cols[columnIndex-1];

        // Column size should never be -1
        if (d.size == -1)
        {
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        if (d.data == null)
        {
            bIsNull = true;
            return null;
        }

        bIsNull = false;

        String s = null;
        BigDecimal n = null;
        try
        {
            s = (String)d.data;
            // The scale comes from the text, so "12.50" has scale 2; exponent forms such as "1E3"
            // are accepted, and text such as "abc" raises 07006.
            n = new BigDecimal(s);
        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        catch(NumberFormatException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return n;
    }

    /**
     * Name form of getDate, resolved through indexOf.
     */
    public final java.sql.Date getDate(String columnName) throws SQLException
    {
        return getDate(indexOf(columnName));
    }

    /**
     * Same check order as getInt; the cell text is parsed with Date.valueOf, and NULL returns
     * null.
     */
    public final java.sql.Date getDate(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        ColumnInfo d = cols[columnIndex-1];

        // Size -1 is rejected before the null test, with an empty SQLState.
        if (d.size == -1)
        {
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        if (d.data == null)
        {
            bIsNull = true;
            return null;
        }

        bIsNull = false;

        java.sql.Date dt = null;
        // "2004-07-21" parses, while "2004/07/21" makes valueOf throw IllegalArgumentException,
        // which becomes 07006.
        try
        {
            // date format: yyyy-mm-dd
            dt = java.sql.Date.valueOf((String)d.data);
        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        catch(IllegalArgumentException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return dt;
    }

    /**
     * Name form of getTime, resolved through indexOf.
     */
    public final Time getTime(String columnName) throws SQLException
    {
        return getTime(indexOf(columnName));
    }

    /**
     * Same check order as getInt; NULL returns null.
     */
    public final Time getTime(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        ColumnInfo d = cols[columnIndex-1];

        // Column size should never be -1
        if (d.size == -1)
        {
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        if (d.data == null)
        {
            bIsNull = true;
            return null;
        }

        bIsNull = false;

        Time t = null;
        // Time.valueOf needs colons, so "16:59:21" parses but "16.59.21" throws
        // IllegalArgumentException and becomes 07006.
        try
        {
            // time format: hh:mm:ss
            t = Time.valueOf((String)d.data);
        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        catch(IllegalArgumentException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return t;
    }

    /**
     * Name form of getTimestamp, resolved through indexOf.
     */
    public final Timestamp getTimestamp(String columnName) throws SQLException
    {
        return getTimestamp(indexOf(columnName));
    }

    /**
     * Same check order as getInt; the stored value is first rewritten from its dash-and-dot layout
     * into the escape form Timestamp.valueOf parses, and NULL returns null.
     */
    public final Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        ColumnInfo d = cols[columnIndex-1];

        // Column size should never be -1
        if (d.size == -1)
        {
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        if (d.data == null)
        {
            bIsNull = true;
            return null;
        }

        bIsNull = false;

        Timestamp ts = null;

        try
        {
            // 2004-07-21-16.59.21.001001
            String data = (String)d.data;

            // Timestamp format: yyyy-mm-dd hh:mm:ss.fffffffff (pad the fraction with three zeros)
            data = data.substring(0,10) + " " + 
                data.substring(11, 13) + ":" +
                data.substring(14, 16) + ":" +
                data.substring(17) +
                "000";
            // Timestamp.valueOf allows up to nine fraction digits. Six stored digits plus the
            // three appended zeros give exactly nine, so ".001001" means 1,001,000 nanoseconds; a
            // longer stored fraction would exceed nine and raise 07006.
            ts = Timestamp.valueOf(data);
        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        catch(IllegalArgumentException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return ts;
    }

    /**
     * Name form of getBytes, resolved through indexOf.
     */
    public final byte[] getBytes(String columnName) throws SQLException
    {
        return getBytes(indexOf(columnName));
    }

    /**
     * Same check order as getInt; the cell must already hold a byte[], so a String cell raises
     * 07006.
     */
    public final byte[] getBytes(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        ColumnInfo d = cols[columnIndex-1];

        // Column size should never be -1
        if (d.size == -1)
        {
            throw new SQLException("", "", ISync.EXC_NO_DATA_FOUND);
        }

        if (d.data == null)
        {
            bIsNull = true;
            return null;
        }

        bIsNull = false;

        byte[] b= null;
        try
        {
            // The array is the cell's own object, returned without copying, so a caller that
            // writes into it changes what later reads of this cell return.
            b = (byte[])d.data;
        }
        catch(ClassCastException e)
        {
            throw new SQLException("", SQLSTATE_INVALID_CONV, ISync.EXC_CONVERSION_ERROR);
        }
        return b;
    }

    /**
     * Name form of getObject, resolved through indexOf.
     */
    public final Object getObject(String columnName) throws SQLException
    {
        return getObject(indexOf(columnName));
    }

    /**
     * Picks the typed getter from the column's JDBC type, boxing INTEGER and SMALLINT values. A
     * null cell returns null straight from the switch without touching bIsNull, and unlisted types
     * throw EXC_NOT_SUPPORTED.
     */
    public final Object getObject(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > numCols)
        {
            throw new SQLException("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
        }

        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }

        // Type and data are read before any size check; only the typed getter tests size -1, so a
        // size -1 cell whose data is null returns null here.
        int type = cols[columnIndex-1].type;
        Object o = cols[columnIndex-1].data;

        switch (type)
        {
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return (o == null ? null : getBytes(columnIndex));
            case Types.DECIMAL:
                return (o == null ? null : getBigDecimal(columnIndex));
            case Types.INTEGER:
                return (o == null ? null : new Integer(getInt(columnIndex)));
            case Types.SMALLINT:
                return (o == null ? null : new Short(getShort(columnIndex)));
            case Types.CHAR:
            case Types.VARCHAR:
                return (o == null ? null : getString(columnIndex));
            case Types.DATE:
                return (o == null ? null : getDate(columnIndex));
            case Types.TIME:
                return (o == null ? null : getTime(columnIndex));
            case Types.TIMESTAMP:
                return (o == null ? null : getTimestamp(columnIndex));
        }
        // Reached for any type outside the listed cases, such as BIGINT or DOUBLE, even when the
        // cell is null, because the null shortcut sits inside each case.
        throw new SQLException("", "", ISync.EXC_NOT_SUPPORTED);
    }

    /**
     * Requires a prior next() like the getters, then returns the flag left by the latest getter
     * that reached the null test; a getter that failed on the index check leaves the earlier value
     * in place.
     */
    public boolean wasNull() throws SQLException
    {
        if (bFetched == false)
        {
            throw new SQLException("", SQLSTATE_CURSOR_NOT_POS, ISync.EXC_NO_DATA_FOUND);
        }
        return bIsNull;
    }

    /**
     * Moves one row forward while pos < nRows, so default mode returns true once and then false.
     * In primary-key mode it first publishes data[pos] into the descriptor cells. bFetched is set
     * even when no row is left, so later getters read the last published values instead of raising
     * 24504.
     */
    public boolean next() throws SQLException
    {
        bFetched = true;
        if (nRows-pos > 0)
        {
            if (rstype == ConflictReader.RSTYPE_PK)
            {
                for (int i=0; i<MAX_PK_RS_COLUMNS; i++)
                {
                    // Cells 0 and 1 are never assigned. Example: data[pos] named CUST with pkseq 2
                    // publishes TABLE_NAME = tableName, COLUMN_NAME "CUST" and KEY_SEQ "2".
                    switch(i)
                    {
                        case 2 : cols[i].data = tableName; break;
                        case 3 : cols[i].data = data[pos].name; break;
                        case 4 :
                            // pkseq is narrowed to short and stored as text, matching the SMALLINT
                            // type of KEY_SEQ, so getShort and getObject parse it back.
                            Short s = new Short((short)(data[pos].pkseq));
                            cols[i].data = s.toString(); break;
                        // PK_NAME data stays null
                        case 5 : cols[i].type = Types.VARCHAR; break;

                    }
                }
            }
            // Advanced only after publishing, so pos always points at the next unpublished key
            // column.
            pos++;
            return true;
        }
        return false;
    }

    /**
     * Rewinds so that next() starts over from the first row; cell data and bFetched stay as they
     * are, and isClosed still reports false.
     */
    public void close() throws SQLException
    {
        pos = 0;
    }

    /**
     * Only the int, short, String, BigDecimal, date, time, timestamp, byte[] and Object accessors
     * read cells; this and the other index-based primitive getters throw.
     */
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public long getLong(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public float getFloat(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Stream accessors are not offered; binary cells are read through getBytes.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * The name-based forms throw before any lookup, so an unknown name gives the
     * unsupported-operation exception here, not HY002.
     */
    public boolean getBoolean(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public byte getByte(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public long getLong(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public float getFloat(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public double getDouble(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }
    
    /**
     * The scaled BigDecimal form is refused for names as well as indexes; the unscaled form keeps
     * the scale of the stored text.
     */
    @SuppressWarnings("deprecation")
	@Override
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public InputStream getAsciiStream(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public InputStream getBinaryStream(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Warnings are not kept; both warning methods throw rather than return null.
     */
    public SQLWarning getWarnings() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void clearWarnings() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Cursor names are not kept.
     */
    public String getCursorName() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Returns the metadata built in the constructor; unlike the getters it does not require
     * next().
     */
    public synchronized ResultSetMetaData getMetaData() throws SQLException
    {
        return crmd;
    }

    /**
     * Throws, although indexOf does the same case-insensitive lookup for the name-based getters.
     */
    public int findColumn(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public Reader getCharacterStream(String columnName) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Position queries throw; pos is not exposed.
     */
    public boolean isBeforeFirst() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean isAfterLast() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean isFirst() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean isLast() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Absolute and relative moves all throw; next() is the only way to move, and close() the only
     * way to rewind.
     */
    public void beforeFirst() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void afterLast() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean first() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean last() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public int getRow() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean absolute(int row) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean relative(int rows) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean previous() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Fetch direction and size cannot be set or read.
     */
    public void setFetchDirection(int direction) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public int getFetchDirection() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void setFetchSize(int size) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public int getFetchSize() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * getType and getConcurrency throw instead of reporting the cursor kind.
     */
    public int getType() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public int getConcurrency() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Row-change checks throw; the update methods below all throw as well.
     */
    public boolean rowUpdated() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean rowInserted() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public boolean rowDeleted() throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Each update method, by index or by label, throws; cell data changes only through next() in
     * primary-key mode.
     */
    public void updateNull(int columnIndex) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateShort(int columnIndex, short x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateInt(int columnIndex, int x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateLong(int columnIndex, long x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException
    {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Object updates throw like the typed updates.
     */
    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Label-based updates throw without resolving the label through indexOf.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Inserting, updating, deleting and refreshing rows, and moving to or from the insert row, all
     * throw.
     */
    @Override
    public void insertRow() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateRow() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * No owning Statement is recorded, so this throws.
     */
    @Override
    public Statement getStatement() throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * The type-map form of getObject throws; getObject(int) is the form that reads cells.
     */
    @Override
    public Object getObject(int columnIndex, Map map) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * The scaled form throws; getBigDecimal(int) reads the value with the scale of its text.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Ref, Blob, Clob and Array accessors throw; BLOB and LONGVARBINARY cells are read through
     * getBytes or getObject.
     */
    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Object getObject(String columnLabel, Map map) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Calendar-based date, time and timestamp getters throw; only the plain forms parse stored
     * text.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Returns the encoding passed to the constructor; this body raises no ISyncException.
     */
    String getCharEncoding() throws ISyncException 
    {
        return encoding;
    }

    /**
     * Returns the 1-based index of the first column whose upper-cased name equals the upper-cased
     * argument, using the default-locale toUpperCase. For example "table_name" finds TABLE_NAME at
     * 3 in primary-key mode. No match raises HY002.
     */
    private int indexOf(String col) throws SQLException
    {
        // Column names are matched case-insensitively by a linear search

        col = col.toUpperCase();
        // Scans in column order, so when names repeat the first match wins.
        for(int i=0; i<numCols; i++)
        {
            if (col.equals(cols[i].name.toUpperCase()))
            {
                return i+1;
            }
        }

        throw new SQLException ("", SQLSTATE_OUT_OF_BOUND, ISync.EXC_OUT_OF_BOUNDS);
    }

    /**
     * A fixed answer.
     */
    @Override
    public int getHoldability() throws SQLException {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // close() only rewinds the cursor
        return false;
    }

    /**
     * Any interface or class this object is an instance of, such as ResultSet, returns this same
     * object; anything else raises 07006.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("", SQLSTATE_INVALID_CONV);
    }

    /**
     * True exactly for the classes unwrap would accept.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * URL getters throw in both index and label forms.
     */
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Ref, Blob, Clob and Array updates throw like the other updates.
     */
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * RowId can be neither read nor written.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * National-character string access throws; getString is the string reader.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * National-character string updates throw.
     */
    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * NClob getters throw in both index and label forms.
     */
    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * SQLXML getters throw.
     */
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * SQLXML updates throw.
     */
    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * National character streams cannot be read.
     */
    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Updates from national character streams throw, with or without a length.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * NClob updates throw in every overload, whether given an NClob or a Reader.
     */
    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Stream-based updates with a long length or no length throw, like their int-length forms
     * above.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Binary-stream updates throw in every overload.
     */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Character-stream updates throw in every overload.
     */
    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Blob updates from an InputStream throw.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * Clob updates from a Reader throw.
     */
    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    /**
     * The class-typed getObject forms throw; callers use getObject without a class, or a specific
     * getter, and cast the result.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new DB2eISyncUnsupportedOperationException();
    }
}
