package com.ibm.mobileservices.isync.db2j;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Holds one index definition: its name, its CREATE INDEX statement, the table name and an
 * operation string.
 */
public class
CSIndex implements Serializable
{
  /**
   * This number is written ahead of the fields when an index is serialized.
   */
  private static final int CLASS_VERSION = 1;

  private int		version;

  private String	indexName;
  private String	createStmt;
  private String	tableName;
  private String	operation;

  /**
   * Takes the table name from the statement and rewrites the statement with that name in double
   * quotes. A null statement throws from StringTokenizer.
   */
  public CSIndex( String indexName, String create, String op )
  {
	this.version = CLASS_VERSION;

	this.indexName = indexName;
	this.createStmt = create;
	this.operation = op;

	// We will be supplied the following string for create index:

	// CREATE INDEX ACCOUNT_NAME ON CSACCOUNT (LAST_NAME, FIRST_NAME)

	// So, we want to save the table name, CSACCOUNT
	StringTokenizer tok = new StringTokenizer( createStmt, " \t()" );
	int i = 0;
	while ( tok.hasMoreElements() )
	{
	  String val = tok.nextToken();
	  if ( i == 4 )
	  {
		// found it.
		this.tableName = val;
		break;
	  }
	  ++i;
	}

	// We also want the table name quoted in the create stmt, so we add the quotes.
	tok = new StringTokenizer( createStmt, " \t()", true );
	String newStmt = "";
	int word = 0;
	while ( tok.hasMoreElements() )
	{
	  String val = tok.nextToken();
	  if ( val.charAt( 0 ) == ' ' || val.charAt( 0 ) == '\t' )
		newStmt = newStmt + val;
	  else
	  {
		++word;
		// 5 means we've reached the table name
		if ( word == 5 )
		  newStmt = newStmt + "\"" + val + "\"";
		else
		  newStmt = newStmt + val;
	  }
	}
	this.createStmt = newStmt;
  }

  /**
   * Uses the given statement and table name as they are, with no parsing or quoting.
   */
  public CSIndex( String tableName, String indexName, String create, String op )
  {
	this.version = CLASS_VERSION;

	this.tableName = tableName;
	this.indexName = indexName;
	this.createStmt = create;
	this.operation = op;
  }

  public String getTableName()
  {
	return this.tableName;
  }

  public String getIndexName()
  {
	return this.indexName;
  }

  public String getCreateStatement()
  {
	return this.createStmt;
  }

  public String getOperation()
  {
	return this.operation;
  }

  public String toString()
  {
	String s = "";
	s = this.indexName + " " + this.createStmt;
	if ( this.tableName != null )
	  s += " table=" + this.tableName;

	if ( this.operation != null )
	  s += " op=" + this.operation;

	return s;
  }

  /**
   * Writes only the version, index name, statement and table name, in that order; readObject must
   * read them back in the same order.
   */
  private void writeObject( ObjectOutputStream out ) throws IOException
  {
	out.writeInt( this.version );
	out.writeObject( this.indexName );
	out.writeObject( this.createStmt );
	out.writeObject( this.tableName );
  }

  /**
   * The operation is not stored, so a deserialized index returns null from getOperation().
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
	this.version = CLASS_VERSION;
	// stored class version is read and ignored
	in.readInt();
	this.indexName = (String) in.readObject();
	this.createStmt = (String) in.readObject();
	this.tableName = (String) in.readObject();
  }
}
