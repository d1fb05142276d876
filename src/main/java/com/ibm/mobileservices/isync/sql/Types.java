package com.ibm.mobileservices.isync.sql;

/**
The isync <code>Types</code> class contains a list of constants that define values
that indicate data types. The values for these constants match JDBC's standard constants.
*/

public interface Types {
	
	/**
	Indicates null data type.
	*/
	static final short NULL = 0;
	
	/**
	Indicates character data.
	*/
	static final short CHAR = 1;
	
	/**
	Indicate char long (variable char) data.
	*/
	static final short LONGVARCHAR = -1;
	
	/**
	Indicates numeric data.
	*/
	static final short NUMERIC = 2;
	
	/**
	Indicates decimal data.
	*/
	static final short DECIMAL = 3;
	
	/**
	Indicates integer data.
	*/
	static final short INTEGER = 4;
	
	/**
	Indicates small integer data.
	*/
	static final short SMALLINT = 5;
	
	/**
	Indicates 64-bit integer (long int) data.
	*/
	static final short BIGINT = -5;
	
	/**
	Indicates 8-bit integer (byte) data.
	*/
	static final short TINYINT = -6;
	
	/**
	Indicates float data.
	*/
	static final short FLOAT = 6;

	/**
	Indicates boolean data.
	*/
	static final short BIT = -7;
	
	/**
	Indicates real data.
	*/
	static final short REAL = 7;
	
	/**
	Indicates double-precision floating point data.
	*/
	static final short DOUBLE = 8;
	
	/**
	Indicates varchar data.
	*/
	static final short VARCHAR = 12;
	
	/**
	Indicates date data.
	*/
	static final short DATE = 91;
	
	/**
	Indicates time data.
	*/
	static final short TIME = 92;
	
	/**
	Indicates time stamp data.
	*/
	static final short TIMESTAMP = 93;

	/**
	Indicates binary large object (BLOB) data.
	*/
	static final int BLOB = 2004;

}
