package com.ibm.mobileservices.isync.db2e.jni;

/**
 * This object simply acts as a holder for a return value
 * and a return code returned from native methods.
 **/
class NVResult
{
    /**
     * rc 0 means val is meaningful; other codes leave val to be ignored.
     */
    public String val;
    public int rc;

    public NVResult( String aVal, int aRc )
    {
        val = aVal;
        rc  = aRc;
    }

}
