package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ConflictReader;
import com.ibm.mobileservices.isync.ISyncException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Conflict reader of the db2j driver. Built either from the column descriptions of a table whose
 * rows the server rejected (each rejected row is loaded with setColumnData), or around a live
 * ResultSet of local rows that could not be uploaded.
 */
class ConflictReaderImpl implements ConflictReader
{
    private SyncService service;
    private String schema;
    private String tableName;
    private int operation;
    private int numCols;
    private String[] colNames;
    private short[] types;
    private String[] typeNames;
    private int[] colLens;
    private String[] pkColNames;
    private String encoding;
    private ResultSet crrs;
    private ResultSet pkrs;

    /** conflict type and reason the server gave for the current row */
    private String conflictType;
    private String conflictReason;

    /** what the live rows are: "Upload Conflicts" or "ReadOnly Table" */
    private String what;

    ConflictReaderImpl(SyncService service, String schema, String tableName, int operation,
                       int numCols, String[] colNames, short[] types, String[] typeNames,
                       int[] colLens, String[] pkColNames)
    {
        this.service = service;
        this.schema = schema;
        this.tableName = tableName;
        this.operation = operation;
        this.numCols = numCols;
        this.colNames = colNames;
        this.types = types;
        this.typeNames = typeNames;
        this.colLens = colLens;
        this.pkColNames = pkColNames;
        // With a null service the encoding stays null and is passed on as null to CRResultSet.
        if (service != null)
            encoding = service.getCharEncoding();
        // In this form crrs is always a CRResultSet, which the cast in setColumnData relies on.
        crrs = new CRResultSet(service, schema, tableName, numCols, colNames, types, typeNames,
                               colLens, pkColNames, encoding, CRResultSet.RSTYPE_DEFAULT);
    }

    ConflictReaderImpl(SyncService service, String schema, String tableName, ResultSet rs,
                       int operation, String what)
    {
        this.service = service;
        this.schema = schema;
        this.tableName = tableName;
        this.operation = operation;
        this.what = what;
        // colNames stays null here, so getPrimaryKeys asks the database metadata; the cast in
        // setColumnData fails unless rs is a CRResultSet.
        crrs = rs;
    }

    /**
     * Loads the next rejected row; its values are read through getRejectedRows().
     */
    void setColumnData(String conflictType, String conflictReason, Object[] columnValues)
    {
        this.conflictType = conflictType;
        this.conflictReason = conflictReason;
        ((CRResultSet) crrs).setColumnValues(columnValues);
        // the next getPrimaryKeys() starts the key columns anew for this row
        pkrs = null;
    }

    public String getTableName() throws ISyncException
    {
        return tableName;
    }

    public int getOperation() throws ISyncException
    {
        return operation;
    }

    /**
     * The key columns: from the column descriptions, or for live rows from the database's
     * metadata.
     */
    public synchronized ResultSet getPrimaryKeys() throws ISyncException
    {
        // The key result set is built once and reused until setColumnData clears it for the next
        // row.
        if (pkrs == null)
        {
            if (colNames != null)
                pkrs = new CRResultSet(service, schema, tableName, numCols, colNames, types,
                                       typeNames, colLens, pkColNames, encoding,
                                       CRResultSet.RSTYPE_PK);
            else
                try
                {
                    // A null catalog means the catalog is not used to narrow the key lookup.
                    pkrs = crrs.getStatement().getConnection().getMetaData()
                               .getPrimaryKeys(null, schema, tableName);
                }
                catch (SQLException e)
                {
                    // The SQLException is reduced to its text; the cause is not attached.
                    throw new ISyncException(e.toString());
                }
        }
        return pkrs;
    }

    public synchronized ResultSet getRejectedRows() throws ISyncException
    {
        // The same ResultSet is returned on each call, so a caller's cursor position carries over.
        return crrs;
    }
}
