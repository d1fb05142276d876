package com.ibm.mobileservices.isync.midp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class to hold table meta data, and schema related operations.
 * 
 */
public class TableMetaData {

	protected String tableName;

	protected int numcols;

	protected int numpk;

	private short[] types;

	private short[] flags;

	private String[] names;

	private boolean modified;

	/** Binary schema */
	protected byte[] binarySchema;

	protected int schemaLen;

	/** Flag to indicate if this is a read only table */
	protected boolean readOnlyTable;

	protected static final byte T_NULLABLE = 1;

	protected static final byte T_PRIMEKEY = 2;

	public String operation;

	protected TableMetaData() {
		// no-op
	}

	/**
	 * Ctor taking only the table name
	 * 
	 * @param tableName
	 */
	protected TableMetaData(String tableName) {
		// No schema is parsed, so numcols is 0 and every column accessor throws until setSchema is
		// called.
		super();
		this.tableName = tableName;
	}

	/**
	 * Ctor taking the whole binary schema array
	 * 
	 * @param tableName
	 * @param schema
	 * @param readOnlyTable
	 */
	protected TableMetaData(String tableName, byte[] schema,
			boolean readOnlyTable) {
		super();
		this.tableName = tableName;
		this.readOnlyTable = readOnlyTable;
		if (schema != null) {
			setSchema(schema);
		}
	}

	/**
	 * Ctor copying the first binarySchemaLen bytes of the schema.
	 * 
	 * @param tableName
	 *            cannot be null
	 * @param binarySchemaIn
	 *            schema, can be null, indicates schema not known.
	 * @param binarySchemaLen
	 *            number of schema bytes to use
	 * @param readOnlyTable
	 *            a flag to indicate if this is a read only table
	 */
	public TableMetaData(String tableName, byte[] binarySchemaIn,
			int binarySchemaLen, boolean readOnlyTable) throws IOException {
		this.tableName = tableName;
		this.readOnlyTable = readOnlyTable;
		if (binarySchemaIn == null) {
			schemaLen = 0;
			return;
		}

		schemaLen = binarySchemaLen;
		byte[] localSchema = new byte[schemaLen];
		System.arraycopy(binarySchemaIn, 0, localSchema, 0, schemaLen);
		binarySchema = localSchema;

		// Parsing happens on the private copy, so later changes to the caller's array do not
		// affect this object; binarySchemaLen must not exceed the input length or arraycopy
		// throws.
		convertBinarySchema();
	}

	void setSchema(byte[] binarySchemaIn) {
		String func = null;
		// The array is kept by reference, not copied, and a parse failure is swallowed, leaving
		// whatever fields were filled before the stream ran out.
		binarySchema = binarySchemaIn;
		schemaLen = binarySchema.length;
		try {
			convertBinarySchema();
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Parse the binary schema into column types, flags and names.
	 * 
	 * @throws IOException
	 */
	private void convertBinarySchema() throws IOException {
		String func = null;

		if (binarySchema == null) {
			return;
		}

		ByteArrayInputStream bin = new ByteArrayInputStream(binarySchema);
		DataInputStream din = new DataInputStream(bin);

		// number of columns
		numcols = din.readShort();
		// The version decides the layout: version 0 has only type and flag shorts per column,
		// version 1 and up also carry a modified UTF-8 column name.
		int version = din.readShort();

		// tracing disabled
		if (false) {
			traceln(func, "numcols " + numcols + " version " + version);
		}

		// A negative column count from the header makes these allocations throw; a zero count
		// leaves empty arrays and no primary keys.
		types = new short[numcols];
		flags = new short[numcols];
		// With version 0 names stays null, and getColumnName then returns null for every valid
		// column.
		if (version >= 1) {
			names = new String[numcols];
		}
		for (int c = 0; c < numcols; c++) {
			types[c] = din.readShort();
			flags[c] = din.readShort();

			// primary (lookup) key
			if ((flags[c] & T_PRIMEKEY) != 0) {
				// numpk is never reset, so parsing a second schema into the same object adds to
				// the earlier count.
				numpk++;
			}

			if (version >= 1) {
				names[c] = din.readUTF();
			}
		}
	}

	/**
	 * Return the number of primary key columns from the binary schema.
	 * 
	 * @return number of primary keys
	 */
	public int getNumPrimaryKeys() {
		return numpk;
	}

	/**
	 * Return the column type.
	 * 
	 * @param colnum
	 * @return short representing type.
	 * @throws Exception
	 */
	public short getType(int colnum) throws Exception {
		checkTypes(colnum);
		return types[colnum];
	}

	/**
	 * Return a boolean indicating if this column is nullable
	 * @param colnum
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isNullable(int colnum) throws Exception {
		checkTypes(colnum);
		return (flags[colnum] & T_NULLABLE) != 0;
	}

	/**
	 * Return a boolean indicating if this column is a primary key
	 * @param colnum
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isPrimaryKey(int colnum) throws Exception {
		checkTypes(colnum);
		return ((flags[colnum] & T_PRIMEKEY) != 0);
	}

	/**
	 * Every column accessor goes through this check, so a table built without a schema throws here
	 * rather than with a null pointer.
	 */
	private void checkTypes(int c) throws Exception {
		if (types == null || c < 0 || c >= types.length) {
			throw new Exception("TableMetaData.getType bad colnum " + types
					+ " " + c);
		}
	}

	/**
	 * Return the name of the column
	 * @param colnum column number
	 * @return Name of the column
	 * @throws Exception
	 */
	public String getColumnName(int colnum) throws Exception {
		checkTypes(colnum);
		if (names == null) {
			return null;
		}
		return names[colnum];
	}

	/**
	 * Return the String reference to the table name
	 * @return table name string
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Return the number of columns
	 * @return number of columns
	 */
	public int getNumCols() {
		return numcols;
	}

	/**
	 * Set the modified flag.
	 * 
	 * @param newModified
	 */
	protected void setModified(boolean newModified) {
		modified = newModified;
	}

	/**
	 * Return a boolean indicating if this table metadata is modified.
	 * @return modified flag
	 */
	protected boolean isModified() {
		return modified;
	}

	private final void traceln(String func, String message) {
	}
	
	/**
	 * Return a boolean indicating if the table is read only or not
	 * @return boolean
	 */
	public boolean isReadOnlyTable() {
		return readOnlyTable;
	}
	
	/**
	 * Gives the table name, with ":op=" and the operation appended when one is set, e.g.
	 * "T1:op=insert".
	 */
	public String toString() {
		String s = tableName;
		if (operation != null) {
			s += ":op=" + operation;
		}
		return s;
	}
}
