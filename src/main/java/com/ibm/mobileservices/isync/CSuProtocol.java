package com.ibm.mobileservices.isync;

/**
 * Constants for the iSync binary replication stream. Field markers above 0x7F are cast to byte and
 * so are negative in Java; compare them against a byte, not an int literal such as 0xdf.
 */
public interface CSuProtocol
{
  //**************************************************************************
  // iSync replication protocol definition.
  //**************************************************************************

  // Protocol magic number.
  static public final int PROTOCOL_MAGIC = 0xdeadbabe;

  // Indicates protocol version for structure of the header.
  static public final byte PROTOCOL_VERSION = 0;

  // FS_JAVA <---> FS_JAVA
  static public final byte FS_JAVA = 10;

  // FS_PALM <---> FS_PALM
  static public final byte FS_PALM = 1;

  // Protocol header size.
  static public final short PROTOCOL_HEADER_SIZE = 6;

  // row source (operation application)
  static public final byte ROW_FROM_SERVLET = 1;
  // row source (operation application)
  static public final byte ROW_TARGET_NEW = 2;
  // row source (operation application)
  static public final byte ROW_UPDATED = 3;
  // row source (operation application)
  static public final byte ROW_DELETED = 4;


  // (Field Marker) Device ID
  static public final byte CMD_DEVICE_ID = (byte) 0xdf;
  // (Field Marker) APPLICATION START (also see CMD_APPLICATION_END)
  static public final byte CMD_APPLICATION_START = (byte) 0xe0;
  // (Field Marker) APPLICATION END (also see CMD_APPLICATION_START)
  static public final byte CMD_APPLICATION_END = (byte) 0x70;
  // (Field Marker) unique for each message from client
  static public final byte CMD_MSGID = (byte) 0xe1;
  // (Field Marker) user, group, session
  static public final byte CMD_IDENTITY = (byte) 0xe2;
  // (Field Marker) servlet session number
  static public final byte CMD_SESSION_NUMBER = (byte) 0xe3;
  // (Field Marker) begin protocol
  static public final byte CMD_PROTOCOL_BEGIN = (byte) 0x68;
  // (Field Marker) end protocol
  static public final byte CMD_PROTOCOL_END = (byte) 0x78;
  // beginning of configuration
  static public final byte CMD_CONFIG_BEGIN = (byte) 0xd0;
  // end of configuration
  static public final byte CMD_CONFIG_END = (byte) 0x67;
  //***********************************************************************
  // (Operation) CMD_CONFIG_BEGIN operation, renew
  //***********************************************************************
  static public final short CFG_RENEW = 1;
  //***********************************************************************
  // (Operation) CMD_CONFIG_BEGIN operation, differential
  //***********************************************************************
  static public final short CFG_DIFFERENTIAL = 2;
  //***********************************************************************
  // Configuration flags: message id and session number
  //***********************************************************************
  static public final byte CFG_MESSAGE_ID = 1;
  /**
   * CFG_MESSAGE_ID and CFG_SESSION are distinct bits, so both can be set together in one flags
   * byte.
   */
  static public final byte CFG_SESSION = 2;
  // Subscription Set
  static public final byte CMD_SUBSCRIPTION_SET = (byte) 0xd1;
  /**
   * The SS_ values are single bits of a subscription set flags word and are meant to be OR-ed
   * together; a new flag must take an unused power of two.
   */
  static public final short SS_MODE = 1;
  static public final short SS_NAME = 2;
  static public final short SS_ID = 4;
  static public final short SS_SIGNATURE = 8;
  static public final short SS_CONFIG = 0x10;
  static public final short SS_CONFIG_ONLY = 0x20;
  /**
   * The DIFF_CONF_OP bit is 0x40 in the SS_, S_ and TAB_ groups alike, so the same test works for
   * all three records.
   */
  static public final short SS_DIFF_CONF_OP = 0x40;	// 0x40 if difftab changed

  /*
   * Subscription
   */
  static public final byte CMD_SUBSCRIPTION = (byte) 0xd2;
  /**
   * Bit flags for a CMD_SUBSCRIPTION record; 0x08 through 0x20 are unused here.
   */
  static public final short S_NAME = 1;
  static public final short S_ID = 2;
  static public final short S_TARGET = 4;
  static public final short S_DIFF_CONF_OP = 0x40;		// 0x40 if difftab changed


  /**
   * Bit flags for a table definition record follow; TAB_RO_TABLE marks a read-only table.
   */
  static public final byte CMD_TABLE_DEF = (byte) 0xd3;
  static public final short TAB_NAME = 1;
  static public final short TAB_INFO = 2;
  static public final short TAB_SCHEMA = 4;
  static public final short TAB_RO_TABLE = 0x08;
  static public final short TAB_DIFF_CONF_OP = 0x40;	// 0x40 if difftab changed

  /**
   * Per-column flag bits, so a column can be both nullable and part of the primary key.
   */
  static public final byte COL_NULLABLE = 0x01;
  static public final byte COL_PK = 0x02;

  // refresh / syncronize
  static public final byte CMD_APP_REFRESH = (byte) 0x72;
  /**
   * Refresh, synchronize and resume share the byte space of the other CMD_ codes, so every CMD_
   * value must stay unique.
   */
  static public final byte CMD_APP_SYNCHRONIZE = (byte) 0x73;
  static public final byte CMD_APP_RESUME = (byte) 0xe7;
  // (Field Marker) session id
  static public final byte CMD_JSESSIONID = (byte) 0xf2;
  static public final byte CMD_SET_SOURCE_ADDRESS = (byte) 0xe4;
  static public final byte CMD_WRITE_METASTORE = (byte) 0x69;
  // (Field Marker) user defined parameter key
  static public final byte CMD_PARAM_KEY = (byte) 0xe5;
  // (Field Marker) user defined parameter value string terminated
  static public final byte CMD_PARAM_VALUE = (byte) 0xe6;
  // (Field Marker) beginning of group of subsets
  static public final byte CMD_SUBSET_START = (byte) 0xf6;
  // (Field Marker) code page
  static public final byte CMD_CODE_PAGE = (byte) 0xf7;
  // end of all subsets
  static public final byte CMD_SUBSET_END = (byte) 0x66;
  // (Field Marker) beginning of a table within a subscription
  static public final byte CMD_TABLE_START = (byte) 0xe8;
  // (Operation) open table
  static public final byte CMD_TABLE_OPEN = (byte) 0x79;
  // (Operation) end of all rows for table
  static public final byte CMD_TABLE_END = (byte) 0x74;
  // (Operation) create table
  static public final byte CMD_TABLE_CREATE = (byte) 0x75;
  // (Operation) drop table
  static public final byte CMD_TABLE_DROP = (byte) 0x76;
  // (Operation) truncate table
  static public final byte CMD_TABLE_TRUNCATE = (byte) 0x77;
  // (Field Marker) list of record IDs for conflict log
  static public final byte CMD_TABLE_CONFLICT_ROWS = (byte) 0x65;
  // (Operation) new row to be inserted
  static public final byte CMD_ROW_INSERT = (byte) 0xe9;
  // (Operation) row id to be deleted
  static public final byte CMD_ROW_DELETE = (byte) 0xea;
  // (Operation) replace row
  static public final byte CMD_ROW_REPLACE = (byte) 0xeb;
  // (Operation) replace row columns
  static public final byte CMD_ROW_REPLACE_COLUMNS = (byte) 0xec;
  // (Field Marker) Data Format returned by query or query row
  static public final byte CMD_DATA_FORMAT = (byte) 0xef;
  // (Field Marker) informational message
  static public final byte CMD_INFO_MESSAGE = (byte) 0xf0;
  // (Field Marker) error condition
  static public final byte CMD_ERROR = (byte) 0xf1;
  // (Field Marker) number of commands in this packet
  static public final byte CMD_NUMBER_COMMANDS = (byte) 0xf3;
  // (Field Marker) end of packet
  static public final byte CMD_END_PACKET = (byte) 0xf4;
  // (Field Marker) send another packet and return the response
  static public final byte CMD_SEND_NEXT_PACKET = (byte) 0xf5;
  /**
   * Protocol error codes are carried as strings, not numbers, so compare them with equals().
   */
  static public final String PERR_BADMAGIC = "702";
  static public final String PERR_BADVERSION = "703";
  static public final String PERR_UNSUPP_STRUCTFMT = "704";
  static public final String PERR_CANT_TBLOP_NOSTART = "809";
}
