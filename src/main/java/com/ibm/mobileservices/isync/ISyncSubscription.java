/*
 * Declares what a subscription exposes: its name, id, target and adapter name; the table metadata
 * it carries as a Vector, with lookup by table name; and settable type, directory, JDBC URL, sync
 * mode and operation values.
 */
package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.midp.TableMetaData;

import java.util.Vector;

public
interface ISyncSubscription
{
	//Members

	public static final int SUB_NORMAL = 0;
	public static final int SUB_UPLOAD = 1;
	public static final int SUB_FILE = 2;

	public static final String CONFIG_ADAPTER = "ConfigAdapter";
	public static final String RDB_ADAPTER = "rdbadapter";

	//Methods
	public String getName();

	public String getId();

	public String getTarget();

	public String getAdapterName();

	public TableMetaData getTableMetaDataByName(String tabname);

	public void addTableMetaData(TableMetaData tmd);

	/**
	 * The raw Vector yields Object elements, so callers must cast each one to TableMetaData.
	 */
	public Vector getTableMetaDataVector();

	public void setTableMetaDataVector( Vector  vec);



	public int getSubsType();
	public void setSubscriptionType( int type );
	public int getSubscriptionType();

	public  String getSubscriptionDir();
	public  void setSubscriptionDir(String dir);

	public String getSubsDirJdbcUrl();
	public void setSubsDirJdbcUrl(String url);

	public void setSyncMode(int mode);
	public int getSyncMode();

	public void setOperation(String operation);
	public String getOperation();

}
