package com.ibm.mobileservices.isync.db2j;

/**
 * Holds column info.  Allows String data type but is up to caller
 * to interpret the data appropriately
 **/
class ColumnInfo
{
    /**
     * Fields are public and mutable so native code and callers can fill them directly; data's real
     * type must be known from type.
     */
    public String name;
    public int pos;
    public int pkseq;
    public int type;
    public int size;
    public Object data;
    
    private static final boolean debug = false;

    /**
     * The no-argument constructor leaves every field at its default (null or 0) for later filling.
     */
    ColumnInfo()
    {
    }

    /**
     * The references are stored as given; data is neither copied nor converted to match type.
     */
    ColumnInfo(
            String  aName,
            int     aPos,
            int     aPkseq,
            int     aType,
            int     aSize,
            Object  aData )
    {
        name  = aName;
        pos   = aPos;
        pkseq = aPkseq;
        type  = aType;
        size  = aSize;
        data  = aData;
    }

}
