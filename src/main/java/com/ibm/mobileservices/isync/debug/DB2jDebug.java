/*
 * Process-wide debug switches, a boolean and a level per area, plus helpers that print
 * subscription sets and byte dumps to a given PrintStream. The fields are public and static, so
 * setFlag and every other class share, and may change, the same values.
 */
package com.ibm.mobileservices.isync.debug;

import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncSubscription;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;
import com.ibm.mobileservices.isync.java.ISSSet;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Debugging variables
 *
 *
 */
public class DB2jDebug
{
    /**
     * Each area pairs an on/off flag with a level; all flags start off and every level starts at 1
     * except PERF_LEVEL, which starts at 0.
     */
    public static boolean CONFIG_DEBUG = false;
    public static int CONFIG_LEVEL = 1;

    public static boolean JDBC_DEBUG = false;
    public static int JDBC_LEVEL = 1;

    public static boolean DB2j_DEBUG = false;
    public static int DB2j_LEVEL = 1;

    public static boolean PERF_DEBUG = false;
    public static int PERF_LEVEL = 0;

    public static boolean TEST_DEBUG = false;

    /**
     * Utility to print a vector of subscription sets.
     */
    public static void dumpSubSets(Vector subscriptionSets,
                            String func, PrintStream os)
    {
        os.println( "dumpSubSets: " + func );
        // A null or empty vector prints the header and a single No SubSets line, nothing more.
        if (subscriptionSets == null || subscriptionSets.isEmpty())
        {
            os.println("\tNo SubSets");
            return;
        }

        for (int ss = 0; ss < subscriptionSets.size(); ss++)
        {
            // Every element must be an ISyncSubscriptionSet that is also an ISSSet, since it is
            // cast to both; any other element type ends the dump with a ClassCastException.
            ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)subscriptionSets.elementAt(ss);
            try
            {
                // An ISyncException from formatting the set is swallowed so that its subscriptions
                // are still listed.
                os.println(subSetToString(subSet));
            }
            catch (ISyncException  never) {;} // never
            Vector subs = ((ISSSet)subSet).getSubscriptions();
            if (subs != null)
            {
                for (int s = 0; s < subs.size(); s++)
                {
                    ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
                    os.println(sub.toString());
                }
            }
        }
    }

    private static String subSetToString(ISyncSubscriptionSet subSet)
                    throws ISyncException
    {
            String ret = "name: "+subSet.getName()+
                                    " mode: "+((ISSSet)subSet).getSyncMode();
            String id = subSet.getId();
            if (id != null)
                ret += " id: " + id;
            return ret;
    }


    /**
     * Utility conversion of a byte to hex
     */
    public static String byteToHex(byte b)
    {
        char[] hexDigit = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' ,
                            '8' , '9' , 'a' , 'b' , 'c' , 'd' , 'e' , 'f' };
        // The shift sign-extends a negative byte, so both nibbles are masked to 0..15 before
        // indexing; for b = -91 (0xA5) the high nibble is 10 and the low one 5, giving a5.
        char[] array = { hexDigit[(b >> 4) & 0x0f] , hexDigit[b & 0x0f] };
        return new String(array);
    }


    /**
     * Utility to dump an array of bytes
     */
    public static void printBytes(byte[] array, int len,
                            String name, PrintStream os)
    {
        printBytes( array, 0, len, name, os );

    }


    public static void printBytes(byte[] array, int start, int len,
                            String name, PrintStream os)
    {
        String s = "\t"+name+"\n\t";
        for ( int k = start; k < ( start + len ); k++ )
        {
                s = s + k + ":" + "0x" +
                    byteToHex(array[k]) + " ";
                // A line is flushed after indexes 8, 16 and so on, so the first line holds 9
                // entries. Bytes after the last multiple of 8 are printed after the loop.
                if (k != 0 && (k % 8) == 0)
                {
                    os.println("DB2jDebug.pb "+s);
                    s = "";
                }
        }
        // With len 0 only the indented name header is printed here; otherwise this prints whatever
        // followed the last flushed multiple of 8.
        if (!s.equals(""))
            os.println("DB2jDebug.pb "+s);

    }


    /**
     * Set a debug flag by name together with its level.
     */
    public static void setFlag(String flag, int level)
    {
        // Names are matched ignoring case, so jdbc and JDBC both work; an unknown name changes
        // nothing, and a null name throws NullPointerException.
        if (flag.equalsIgnoreCase("CONFIG"))
        {
            // A level of zero or less stores the level but leaves the flag as it was, so it cannot
            // switch an area off; the same holds for the other areas below, while TEST ignores the
            // level entirely.
            if (level > 0) CONFIG_DEBUG = true;
            CONFIG_LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("JDBC"))
        {
            if (level > 0) JDBC_DEBUG = true;
            JDBC_LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("DB2j"))
        {
            if (level > 0) DB2j_DEBUG = true;
            DB2j_LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("PERF"))
        {
            if (level > 0) PERF_DEBUG = true;
            PERF_LEVEL = level;
        }
        else if (flag.equalsIgnoreCase("TEST"))
        {
            TEST_DEBUG = true;
        }
    }

}
