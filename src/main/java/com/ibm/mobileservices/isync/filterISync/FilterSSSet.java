package com.ibm.mobileservices.isync.filterISync;

import com.ibm.mobileservices.isync.java.ISSSet;

/**
 * Subscription set handed in by a filtering servlet, with the CSuProtocol SS_* flags it was
 * described with (SS_CONFIG_ONLY 0x20 ends the sync after this set).
 */
public class FilterSSSet extends ISSSet
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept as given without checks; unlike ISSSet's transient fields, the flags are serialized
     * with the set.
     */
    private int flags;

    public FilterSSSet(String name, String id, int enabled, int syncMode, int flags)
    {
        super(name, id, enabled, syncMode);
        this.flags = flags;
    }

    public int getFlags()
    {
        return flags;
    }
}
