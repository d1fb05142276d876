/*
 * Holds process-wide static switches and levels for five trace areas, which setFlag sets by a
 * case-insensitive name, and turns WBXML tag numbers into names for trace output.
 */
package com.ibm.mobileservices.isync.debug;

import com.ibm.mobileservices.isync.MDSPSymbols;

/**
 * Debugging variables of the sync engine
 */
public class ServletDebug
{
    public static boolean DEBUG = false;
    public static int LEVEL = 1;

    public static boolean PROTO_DEBUG = false;
    public static int PROTO_LEVEL = 1;

    public static boolean PERF_DEBUG = false;
    /**
     * PERF starts at level 0, while every other area starts at 1.
     */
    public static int PERF_LEVEL = 0;

    public static boolean JDBC_DEBUG = false;
    public static int JDBC_LEVEL = 1;

    public static boolean RESUME_DEBUG = false;
    public static int RESUME_LEVEL = 1;

    /**
     * Set a debug flag by name together with its level; names without a flag here are ignored.
     */
    public static void setFlag(String flag, int level)
    {
        // A null flag throws NullPointerException here; any unmatched name changes nothing.
        if (flag.equalsIgnoreCase("DEBUG"))
        {
            // A level of 0 or below stores the level but never clears the flag: setFlag("DEBUG",
            // 2) then setFlag("DEBUG", 0) leaves DEBUG true with LEVEL 0.
            if (level > 0) DEBUG = true;
            LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("PROTO"))
        {
            if (level > 0) PROTO_DEBUG = true;
            PROTO_LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("PERF"))
        {
            if (level > 0) PERF_DEBUG = true;
            PERF_LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("JDBC"))
        {
            if (level > 0) JDBC_DEBUG = true;
            JDBC_LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("RESUME"))
        {
            if (level > 0) RESUME_DEBUG = true;
            RESUME_LEVEL = level;
        }
    }

    /**
     * Name of a WBXML tag, for traces.
     */
    public static String lookupTag(int tag)
    {
        return MDSPSymDebug.mdspIDtoString(MDSPSymbols.WBXMLSYMMAP_TAG, tag);
    }
}
