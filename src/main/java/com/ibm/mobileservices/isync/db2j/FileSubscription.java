/*
 * Describes one file download: the server file named by the source name goes to the destination
 * file name, with an adapter id and counters of bytes read and I/O time that callers set and read
 * back.
 */
package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISync;

/**
 * File subscription: the server's file named by the source name is downloaded into the target
 * directory under the destination name.
 */
public class FileSubscription extends ISyncSubscriptionImpl
{
    private static final long serialVersionUID = 1L;

    private String destFileName;
    private String adapterId;
    private int bytesRead;
    private int bytesSent;
    private long ioTime;

    public FileSubscription(String id, String destFileName, String srcFileName, String adapterId)
    {
        // The source file name is passed to the superclass as its name argument, with the id
        // second.
        super(srcFileName, id);
        this.destFileName = destFileName;
        this.adapterId = adapterId;
    }

    public String getDestFileName()
    {
        return destFileName;
    }

    public String getAdapterId()
    {
        return adapterId;
    }

    public int getSubscriptionType()
    {
        // Two type codes are kept apart: the inherited SUB_FILE here, and ISync.SUBSTYPE_FILE from
        // getSubsType.
        return SUB_FILE;
    }

    public int getSubsType()
    {
        return ISync.SUBSTYPE_FILE;
    }

    public int getBytesRead()
    {
        return bytesRead;
    }

    public void setBytesRead(int n)
    {
        // Overwrites the count rather than adding to it.
        bytesRead = n;
    }

    public int getBytesSent()
    {
        return bytesSent;
    }

    public long getIOTime()
    {
        return ioTime;
    }

    public void setIOTime(long t)
    {
        ioTime = t;
    }
}
