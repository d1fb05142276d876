/*
 * Holds the byte tokens for writing and reading MDSP messages as WBXML: a version byte and global
 * tokens, then three numbered code spaces for tags, attributes and attribute values. Tag and
 * attribute codes overlap, so a reader must know which kind of token it expects before looking a
 * byte up. Constants above 0x7F are cast to byte and so hold negative Java values.
 */
package com.ibm.mobileservices.isync;

//***********************************************************************
//* Filename:        MDSPSymbols.java (source code)
//* Project: Ibm Mobile Data Synchronization Protocol Version 1
//***********************************************************************
//* DESCRIPTION
//*	This File defines  MDSP WBXML Symbols required
//* 
//***********************************************************************
public
interface MDSPSymbols
{

	/** Protocol Version */
	public final static String _MDSP_VERSION = "1.0";


	/**
	 * These name the three kinds a symbol can be. Because the code spaces overlap (10 is t_ADD as
	 * a tag and a_archive as an attribute), a byte must be read against the table for its kind.
	 */
	public final static int WBXMLSYMMAP_TAG = 1;
	public final static int WBXMLSYMMAP_ATTRIBUTE = 2;
	public final static int WBXMLSYMMAP_VALUE = 3;


	/**
	 * This is the WBXML version byte; the standard keeps major version minus one in the high
	 * nibble and minor in the low, so 0x02 reads as 1.2.
	 */
	public final static byte WBXML_v12 = 0x02;
	/**
	 * This is the global END token, which closes the innermost open tag or ends an attribute list.
	 */
	public final static byte END = 0x01;
	/**
	 * This is the global inline-string token; the string bytes follow it and end at a zero byte.
	 */
	public final static byte STR_I = 0x03;
	/**
	 * This is the global OPAQUE token, used here for CDATA; a length follows, then that many raw
	 * bytes. 0xC3 is 195, which is past the byte range, so the cast stores -61; compare read bytes
	 * as bytes or mask with 0xFF.
	 */
	public final static byte OPAQUE_CDATA = (byte) (0xc3);       /*CDATA*/

	/*Begin Tags*/
	public final static byte t_ADD = 0x0A;
	/**
	 * Tag codes run without gaps from 10 (t_ADD) to 43 (t_SUBSET), 34 in all, each below 0x40,
	 * which leaves the WBXML flag bits 0x40 (content) and 0x80 (attributes) free to combine with
	 * them.
	 */
	public final static byte t_ALERT = 11;
	public final static byte t_ATOMIC = 12;
	public final static byte t_COPY = 13;
	public final static byte t_DATA = 14;
	public final static byte t_DATA_COL = 15;
	public final static byte t_DESCRIPTION = 16;
	public final static byte t_DATA_ELEM = 17;
	public final static byte t_DATA_ID = 18;
	public final static byte t_ERROR = 19;
	public final static byte t_ERROR_LIST = 20;
	public final static byte t_EXECUTE = 21;
	public final static byte t_GET = 22;
	public final static byte t_GET_RESULT = 23;
	public final static byte t_MAP =24;
	public final static byte t_MAP_ELEM = 25;
	public final static byte t_MAP_OP = 26;
	public final static byte t_MDSP_MESSAGE = 27;
	public final static byte t_OPERATIONS = 28;
	public final static byte t_PROPERTY = 29;
	public final static byte t_PROPERTY_MAP = 30;
	public final static byte t_REFRESH = 31;
	public final static byte t_REFRESH_RESULT = 32;
	public final static byte t_REMOVE = 33;
	public final static byte t_SEARCH = 34;
	public final static byte t_SEARCH_RESULT = 35;
	public final static byte t_STATUS = 36;
	public final static byte t_STRUCTURED_DATA = 37;
	public final static byte t_SYNCHRONIZE = 38;
	public final static byte t_UPDATE = 39;
	public final static byte t_VECTOR = 40;
	public final static byte t_VERSION = 41;
	public final static byte t_RELATION_DATA_BLOCK = 42;
	public final static byte t_SUBSET= 43;
	/*Begin Attributes*/
	public final static byte a_archive = 10;
	/**
	 * Attribute-start codes run from 10 (a_archive) to 49 (a_new), 40 in all, each below 0x80 as
	 * WBXML requires for attribute starts.
	 */
	public final static byte a_count = 11;
	public final static byte a_data = 12;
	public final static byte a_dimensions = 13;
	public final static byte a_error = 14;
	public final static byte a_format = 15;
	public final static byte a_id = 16;
	public final static byte a_map = 17;
	public final static byte a_mark = 18;
	public final static byte a_message = 19;
	public final static byte a_message_id =	20;
	public final static byte a_name = 21;
	public final static byte a_operation =	22;
	public final static byte a_operation_id	= 23;
	public final static byte a_reply = 24;
	public final static byte a_replace = 25;
	public final static byte a_return_address =	26;
	public final static byte a_size = 27;
	public final static byte a_source =	28;
	public final static byte a_target = 29;
	public final static byte a_type = 30;
	public final static byte a_version = 31;
	public final static byte a_version_format =	32;
	public final static byte a_ID = 33;
	public final static byte a_password	= 34;
	public final static byte a_unique_id = 35;
	public final static byte a_session = 36;
	public final static byte a_last_message =	37;
	public final static byte a_xml_lang	= 38;
	public final static byte a_verb	= 39;
	public final static byte a_data_after =	40;
	public final static byte a_data_before = 41;
	public final static byte a_max_message_size = 42;
	public final static byte a_sequence = 43;
	public final static byte a_client_version =	44;
	public final static byte a_svrgrp_id =		45;
	public final static byte a_binary_length =	46;
	public final static byte a_binary_format = 47;
	public final static byte a_first_sub_in_sync     =  48;       /*first-subscription-in-sync*/
	public final static byte a_new                   =  49;       /*new*/
	
	/*Attribute Values*/
	public final static byte v_user = (byte) (0x8C);
	/**
	 * Attribute-value codes run from 0x8C (140, stored as -116) to 0xA9 (169, stored as -87), 30
	 * in all; WBXML puts value tokens at 0x80 and above, which is why each needs a byte cast.
	 */
	public final static byte v_device =(byte) 0x8D;
	public final static byte v_cumulative =(byte) 0x8E;
	public final static byte v_unitary =(byte) 0x8F;
	public final static byte v_mdsp_operation_not_supported =	(byte)0x90;
	public final static byte v_mdsp_format_not_supported= (byte)0x91;
	public final static byte v_mdsp_not_found =			(byte)0x92;
	public final static byte v_mdsp_not_authorized =	(byte)0x93;
	public final static byte v_mdsp_update_conflict=	(byte)0x94;
	public final static byte v_mdsp_already_exists	=	(byte)0x95;
	public final static byte v_mdsp_atomic_failed=      (byte)0x96;
	public final static byte v_mdsp_ok =				(byte)0x97;
	public final static byte v_mdsp_in_progress	=		(byte)0x98;
	public final static byte v_mdsp_string =			(byte)0x99;
	public final static byte v_mdsp_short =				(byte)0x9A;
	public final static byte v_mdsp_integer =			(byte)0x9B;
	public final static byte v_mdsp_real	=			(byte)0x9C;
	public final static byte v_mdsp_double	=			(byte)0x9D;
	public final static byte v_mdsp_decimal	=			(byte)0x9E;
	public final static byte v_mdsp_date	=			(byte)0x9F;
	public final static byte v_mdsp_time	=			(byte)0xA0;
	public final static byte v_xml_mdsp	            =	(byte)0xA1;
	public final static byte v_xml_db2	            =	(byte)0xA2;
	public final static byte v_xml_notes	        =	(byte)0xA3;
	public final static byte v_char	                =	(byte)0xA4;
	public final static byte v_int         	        =	(byte)0xA5;
	public final static byte v_base64	            =	(byte)0xA6;
	public final static byte v_null     	        =	(byte)0xA7;
	public final static byte v_true  	            =	(byte)0xA8;
	public final static byte v_false   	            =	(byte)0xA9;


}
