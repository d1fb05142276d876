/*
 * Turns numeric MDSP tag, attribute and value ids into readable names for debug output. A static
 * initializer fills three Hashtables once when the class loads, and only if ServletDebug.DEBUG is
 * true at that moment; the lookup methods then mask the id to its low byte and read the matching
 * table. mdspIDtoString picks the table from a symbol-map type constant. When debugging is off,
 * every public lookup returns the NODEBUG marker instead of a name.
 */
package com.ibm.mobileservices.isync.debug;

import com.ibm.mobileservices.isync.MDSPSymbols;

import java.util.Hashtable;

/**
 * MDSP Symbol Table
 *
 * Maps MDSP tag, attribute and value ids to their names for debugging.
 */
public class MDSPSymDebug {

    /**
     * These stay null unless the static initializer ran with debugging on; the lookup methods read
     * them only behind the same DEBUG check.
     */
    private static Hashtable MDSPTagTable = null;
    private static Hashtable MDSPAttrTable = null;
    private static Hashtable MDSPValueTable = null;
    /**
     * Returned in place of a name whenever debugging is off, so callers get a non-null string in
     * that case.
     */
    private static final String NODEBUG = "NoDebug";

    static{
        // Tag id 1 maps to END and ids 10 through 43 follow without gaps, 35 entries in all,
        // matching the initial capacity given.
        if(ServletDebug.DEBUG) {
            if(MDSPTagTable == null) {
                MDSPTagTable = new Hashtable(35);
                MDSPTagTable.put(new Integer(1), "END");

                /* MDSP Table Tags */
                MDSPTagTable.put(new Integer(10), "t_ADD");
                MDSPTagTable.put(new Integer(11), "t_ALERT");
                MDSPTagTable.put(new Integer(12), "t_ATOMIC");
                MDSPTagTable.put(new Integer(13), "t_COPY");
                MDSPTagTable.put(new Integer(14), "t_DATA");
                MDSPTagTable.put(new Integer(15), "t_DATA_COL");
                MDSPTagTable.put(new Integer(16), "t_DESCRIPTION");
                MDSPTagTable.put(new Integer(17), "t_DATA_ELEM");
                MDSPTagTable.put(new Integer(18), "t_DATA_ID");
                MDSPTagTable.put(new Integer(19), "t_ERROR");
                MDSPTagTable.put(new Integer(20), "t_ERROR_LIST");
                MDSPTagTable.put(new Integer(21), "t_EXECUTE");
                MDSPTagTable.put(new Integer(22), "t_GET");
                MDSPTagTable.put(new Integer(23), "t_GET_RESULT");
                MDSPTagTable.put(new Integer(24), "t_MAP");
                MDSPTagTable.put(new Integer(25), "t_MAP_ELEM");
                MDSPTagTable.put(new Integer(26), "t_MAP_OP");
                MDSPTagTable.put(new Integer(27), "t_MDSP_MESSAGE");
                MDSPTagTable.put(new Integer(28), "t_OPERATIONS");
                MDSPTagTable.put(new Integer(29), "t_PROPERTY");
                MDSPTagTable.put(new Integer(30), "t_PROPERTY_MAP");
                MDSPTagTable.put(new Integer(31), "t_REFRESH");
                MDSPTagTable.put(new Integer(32), "t_REFRESH_RESULT");
                MDSPTagTable.put(new Integer(33), "t_REMOVE");
                MDSPTagTable.put(new Integer(34), "t_SEARCH");
                MDSPTagTable.put(new Integer(35), "t_SEARCH_RESULT");
                MDSPTagTable.put(new Integer(36), "t_STATUS");
                MDSPTagTable.put(new Integer(37), "t_STRUCTURED_DATA");
                MDSPTagTable.put(new Integer(38), "t_SYNCHRONIZE");
                MDSPTagTable.put(new Integer(39), "t_UPDATE");
                MDSPTagTable.put(new Integer(40), "t_VECTOR");
                MDSPTagTable.put(new Integer(41), "t_VERSION");
                MDSPTagTable.put(new Integer(42), "t_RELATION_DATA_BLOCK");
                MDSPTagTable.put(new Integer(43), "t_SUBSET");
            }
        }

        // Each table is built in its own guarded block, but all three depend on the same flag, so
        // after class loading they are either all present or all null.
        if(ServletDebug.DEBUG) {
            if(MDSPAttrTable == null) {
                // Attribute ids run without gaps from 10 to 49, 40 entries; the initial capacity
                // of 34 is only a hint and the Hashtable grows as they are added.
                MDSPAttrTable = new Hashtable(34);
                MDSPAttrTable.put(new Integer(10), "a_archive");
                MDSPAttrTable.put(new Integer(11), "a_count");
                MDSPAttrTable.put(new Integer(12), "a_data");
                MDSPAttrTable.put(new Integer(13), "a_dimensions");
                MDSPAttrTable.put(new Integer(14), "a_error");
                MDSPAttrTable.put(new Integer(15), "a_format");
                MDSPAttrTable.put(new Integer(16), "a_id");
                MDSPAttrTable.put(new Integer(17), "a_map");
                MDSPAttrTable.put(new Integer(18), "a_mark");
                MDSPAttrTable.put(new Integer(19), "a_message");
                MDSPAttrTable.put(new Integer(20), "a_message_id");
                MDSPAttrTable.put(new Integer(21), "a_name");
                MDSPAttrTable.put(new Integer(22), "a_operation");
                MDSPAttrTable.put(new Integer(23), "a_operation_id");
                MDSPAttrTable.put(new Integer(24), "a_reply");
                MDSPAttrTable.put(new Integer(25), "a_replace");
                MDSPAttrTable.put(new Integer(26), "a_return_address");
                MDSPAttrTable.put(new Integer(27), "a_size");
                MDSPAttrTable.put(new Integer(28), "a_source");
                MDSPAttrTable.put(new Integer(29), "a_target");
                MDSPAttrTable.put(new Integer(30), "a_type");
                MDSPAttrTable.put(new Integer(31), "a_version");
                MDSPAttrTable.put(new Integer(32), "a_version_format");
                MDSPAttrTable.put(new Integer(33), "a_ID");
                MDSPAttrTable.put(new Integer(34), "a_password");
                MDSPAttrTable.put(new Integer(35), "a_unique_id");
                MDSPAttrTable.put(new Integer(36), "a_session");
                MDSPAttrTable.put(new Integer(37), "a_last_message");
                MDSPAttrTable.put(new Integer(38), "a_xml_lang");
                MDSPAttrTable.put(new Integer(39), "a_verb");

                MDSPAttrTable.put(new Integer(40), "a_data_after");
                MDSPAttrTable.put(new Integer(41), "a_data_before");
                MDSPAttrTable.put(new Integer(42), "a_max_message_size");
                MDSPAttrTable.put(new Integer(43), "a_sequence");

                MDSPAttrTable.put(new Integer(44), "a_client_version");
                MDSPAttrTable.put(new Integer(45), "a_svrgrp_id");
                MDSPAttrTable.put(new Integer(46), "a_binary_length");
                MDSPAttrTable.put(new Integer(47), "a_binary_format");
                MDSPAttrTable.put(new Integer(48), "a_first_sub_in_sync");
                MDSPAttrTable.put(new Integer(49), "a_new");
            }
        }

        if(ServletDebug.DEBUG) {
            if(MDSPValueTable == null) {
                // Value ids start at 140, above the signed byte range, so a value held in a Java
                // byte arrives negative; masking in mdspGetValue turns it back, as in (byte)0x8C =
                // -116 becoming 140, which maps to v_user. The 30 entries run from 140 to 169.
                MDSPValueTable = new Hashtable(30);
                MDSPValueTable.put(new Integer(140), "v_user");
                MDSPValueTable.put(new Integer(141), "v_device");
                MDSPValueTable.put(new Integer(142), "v_cumulative");
                MDSPValueTable.put(new Integer(143), "v_unitary");
                MDSPValueTable.put(new Integer(144), "v_mdsp_operation_not_supported");
                MDSPValueTable.put(new Integer(145), "v_mdsp_format_not_supported");
                MDSPValueTable.put(new Integer(146), "v_mdsp_not_found");
                MDSPValueTable.put(new Integer(147), "v_mdsp_not_authorized");
                MDSPValueTable.put(new Integer(148), "v_mdsp_update_conflict");
                MDSPValueTable.put(new Integer(149), "v_mdsp_already_exists");
                MDSPValueTable.put(new Integer(150), "v_mdsp_atomic_failed");
                MDSPValueTable.put(new Integer(151), "v_mdsp_ok");
                MDSPValueTable.put(new Integer(152), "v_mdsp_in_progress");
                MDSPValueTable.put(new Integer(153), "v_mdsp_string");
                MDSPValueTable.put(new Integer(154), "v_mdsp_short");
                MDSPValueTable.put(new Integer(155), "v_mdsp_integer");
                MDSPValueTable.put(new Integer(156), "v_mdsp_real");
                MDSPValueTable.put(new Integer(157), "v_mdsp_double");
                MDSPValueTable.put(new Integer(158), "v_mdsp_decimal");
                MDSPValueTable.put(new Integer(159), "v_mdsp_date");
                MDSPValueTable.put(new Integer(160), "v_mdsp_time");
                MDSPValueTable.put(new Integer(161), "v_xml_mdsp");
                MDSPValueTable.put(new Integer(162), "v_xml_db2");
                MDSPValueTable.put(new Integer(163), "v_xml_notes");
                MDSPValueTable.put(new Integer(164), "v_char");
                MDSPValueTable.put(new Integer(165), "v_int");
                MDSPValueTable.put(new Integer(166), "v_base64");
                MDSPValueTable.put(new Integer(167), "v_null");
                MDSPValueTable.put(new Integer(168), "v_true");
                MDSPValueTable.put(new Integer(169), "v_false");
            }
        }
    }

    /**
     * Only the low 8 bits of iTag are used, so -246 and 266 both look up 10 and return t_ADD; an
     * id with no entry, such as 5, returns null.
     */
    public static String mdspGetTag(int iTag) {
        if( ServletDebug.DEBUG) {
            // This lookup relies on MDSPTagTable having been built, which holds when DEBUG was
            // already true during class initialization.
            return ( (String)MDSPTagTable.get(new Integer(0xFF & iTag)));
        }
        else
            return NODEBUG;
    }

    /**
     * Same masking as mdspGetTag; for example 16 returns a_id, and ids below 10 or above 49 return
     * null.
     */
    public static String mdspGetAttribute(int iAttr) {
        if(ServletDebug.DEBUG) {
            return ( (String)MDSPAttrTable.get(new Integer(0xFF & iAttr)));
        }
        else
            return NODEBUG;
    }

    /**
     * Values 140 to 169 are found after masking; anything else, including the tag-range ids 10 to
     * 43, returns null.
     */
    public static String mdspGetValue(int iVal) {
        if(ServletDebug.DEBUG) {
          return ( (String)MDSPValueTable.get(new Integer(0xFF & iVal)));
        }
        else
            return NODEBUG;
    }

    /**
     * Given an type and the Id, return as a String value
     * (type 1 = tag, 2 = attribute, 3 = value)
     */
    public static String mdspIDtoString(int iType, int iVal) {
        // When debugging is off the marker comes back before iType is examined, so even an unknown
        // type yields NODEBUG rather than null.
        if(!ServletDebug.DEBUG)
            return NODEBUG;
        else if(ServletDebug.DEBUG) {
            // iType selects the table by comparing it with the three MDSPSymbols symbol-map
            // constants; iVal is then masked by the chosen lookup.
            switch (iType) {
                case MDSPSymbols.WBXMLSYMMAP_TAG: {
                    return mdspGetTag(iVal);
                }

                case MDSPSymbols.WBXMLSYMMAP_ATTRIBUTE: {
                    return mdspGetAttribute(iVal);
                }

                case MDSPSymbols.WBXMLSYMMAP_VALUE: {
                    return mdspGetValue(iVal);
                }
            }
        }
        // Reached only with debugging on and an iType matching none of the three constants, so the
        // caller gets null.
        return null;
    }
}
