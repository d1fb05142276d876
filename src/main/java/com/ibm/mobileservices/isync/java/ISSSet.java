package com.ibm.mobileservices.isync.java;

import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;

import java.io.Serializable;
import java.util.Vector;

/**
 * Subscription set of the Java sync engine: name, id, status, sync mode, enabled flag and the
 * subscriptions in the set. The driver writes the sets to its config file by serialization.
 */
public class ISSSet implements ISyncSubscriptionSet, Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    /** the set id (jobID); null for the CONFIG set */
    private String id;

    /** ISync.STATUS_*: 1 ready/running, 0 completed, -1 failed, -2 canceled */
    private int status;

    /** 2 refresh, 1 synchronize */
    private int syncMode;

    private boolean enabled;

    /**
     * Serialized with the set, so every subscription added must itself be Serializable.
     */
    private Vector subscriptions = new Vector();

    /** set by the mutators an application calls; the driver then rewrites its config */
    public transient boolean modified;

    /** differential config operation "A", "D", "U" or null */
    public transient String operation;

    /**
     * A new set is enabled when enabled is not 0. Its status is 0 until it is synced, so sync()
     * reports success while the sets it did not touch keep status 0.
     */
    public ISSSet(String name, String id, int enabled, int syncMode)
    {
        this.name = name;
        this.id = id;
        // Any non-zero value enables the set, e.g. 1 or -1.
        this.enabled = enabled != 0;
        this.syncMode = syncMode;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        modified = true;
    }

    public String getId()
    {
        return id;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isReset()
    {
        return syncMode == 2;
    }

    public void enable()
    {
        // Mode -1 keeps the current mode, so only the enabled flag changes.
        setSyncState(true, -1);
    }

    public void disable()
    {
        setSyncState(false, -1);
    }

    public void reset()
    {
        // A reset enables the set and puts it and all its subscriptions into refresh mode 2.
        setSyncState(true, 2);
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        // This does not set modified; the status is written by the sync, not by the application.
        this.status = status;
    }

    public int getSyncMode()
    {
        return syncMode;
    }

    public void setSyncMode(int syncMode)
    {
        // Unlike setSyncState, this changes only the set's own mode; its subscriptions keep
        // theirs.
        this.syncMode = syncMode;
        modified = true;
    }

    /**
     * Enables or disables the set; a mode other than -1 becomes the mode of the set and of its
     * subscriptions, since the protocol reads each subscription's mode.
     */
    public void setSyncState(boolean enabled, int mode)
    {
        this.enabled = enabled;
        if (mode != -1)
        {
            syncMode = mode;
            for (int s = 0; s < subscriptions.size(); s++)
                ((ISyncSubscription) subscriptions.elementAt(s)).setSyncMode(mode);
        }
        modified = true;
    }

    /** the live Vector of ISyncSubscription; never null */
    public Vector getSubscriptions()
    {
        // Elements added straight to this Vector bypass addSubscription, so modified is not set.
        return subscriptions;
    }

    public void addSubscription(ISyncSubscription sub)
    {
        subscriptions.addElement(sub);
        modified = true;
    }

    public String toString()
    {
        return name;
    }
}
