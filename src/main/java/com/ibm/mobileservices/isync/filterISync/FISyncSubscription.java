package com.ibm.mobileservices.isync.filterISync;

import com.ibm.mobileservices.isync.db2j.ISyncSubscriptionImpl;
import com.ibm.mobileservices.servlet.Log;

/**
 * Subscription read from the configuration: a null name is the config subscription, any other
 * name a table subscription. The trace log is not written to the config file.
 */
public class FISyncSubscription extends ISyncSubscriptionImpl
{
    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the log is null in a subscription read back from the config file.
     */
    private transient Log log;

    public FISyncSubscription(String name, String id, Log log)
    {
        super(name, id);
        this.log = log;
    }
}
