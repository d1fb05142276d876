/*
 * Supplies the db2j sync provider: it builds SyncService instances either from host, port and
 * credentials or from a URI plus a properties object, keeps the latest one in the service field,
 * and reports its packed version number and the URI prefix it accepts.
 */
package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncProvider;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.JavaCommonISync;

/**
 * An ISyncProvider for the db2j target.
 * Public method getVersion() reports the version of this provider.
 */
class DB2jISyncProviderImpl implements ISyncProvider
{
   private final static String deviceName = JavaCommonISync.DB2J_CLIENT;
   private final static String protoVersion = "8.1.4";
   private ISyncService service;

    private final static int  MAJOR_VERSION = 8;
    private final static int  MINOR_VERSION = 2;
    private final static int  MOD_VERSION = 0;
  
   public ISyncService createSyncService(String host, String port, String user, String password)
   {
      service = new SyncService(deviceName, protoVersion, host, port, user, password);
      return service;
   }

   
   // Properties version of createSyncService.
   public ISyncService createSyncService(String uri, Object propObj)
      throws ISyncException {
    
    String realUrl = uri;
    
    // extract out the url for isync from the uri 
    if (acceptsURL(uri)) {
      int index = uri.indexOf(":");
      if (index < 0 || (index = uri.indexOf(":", index+1)) < 0)
        throw new ISyncException (8, "Bad format uri " + uri);
      
      realUrl = uri.substring(index + 1);
    }
    
    service = new SyncService(deviceName, protoVersion, realUrl, propObj);
    return service;
  }


  public int getVersion() {
    // Major goes into the top byte and minor into the next one: 8<<24 plus 2<<16 plus 0 gives
    // 134348800.
    return (MAJOR_VERSION << 24) + (MINOR_VERSION << 16) + MOD_VERSION;
  }
  
 public String getBuildDate() throws ISyncException {
    return "05/03/2004 07:13 AM";
  }
  
 /**
  * Null or any other prefix is rejected, and the match is case sensitive.
  */
 public boolean acceptsURL (String url) {
    if ( url != null &&
         url.startsWith( "isync:db2j:") )
        return true;
    else
        return false;
  }
}
