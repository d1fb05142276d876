package com.ibm.mobileservices.isync.filterISync;

import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;

/**
 * Table description built from the binary schema of the configuration (device "10").
 */
public class FilterTableMetaData extends TableMetaData
{
    private Log log;

    public FilterTableMetaData(String name, byte[] binarySchema, Log log, boolean readOnlyTable)
    {
        // Name, schema bytes and the read-only flag go to TableMetaData; only the log is kept
        // here.
        super(name, binarySchema, readOnlyTable);
        this.log = log;
    }
}
