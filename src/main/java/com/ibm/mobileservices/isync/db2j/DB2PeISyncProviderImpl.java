package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncProvider;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.JavaCommonISync;

class DB2PeISyncProviderImpl implements ISyncProvider {

  private static final String deviceName = JavaCommonISync.PE_CLIENT;
  private static final String protoVersion = "8.1.4";
  private ISyncService service;

  private static final int MAJOR_VERSION = 8;
  private static final int MINOR_VERSION = 2;
  private static final int MOD_VERSION = 0;

  /**
   * Returns version of the ISync package
   * @return 32-bit encoded version-id (major << 24 | minor << 16 | mod)
   */
  public int getVersion() {
    // This is 8 << 24 | 2 << 16 | 0, matching MAJOR_VERSION, MINOR_VERSION and MOD_VERSION; change
    // them together.
    return 134348800;
  }

  // See comments in SPI javadoc
  public String getBuildDate() throws ISyncException {
    return "05/03/2004 07:13 AM";
  }

  /**
   * Creates an instance of SyncService with the network parameters passed
   * into it.
   * @param host     java.lang.String - name or IP address of the server system
   * @param port     java.lang.String
   * @param user     java.lang.String
   * @param password java.lang.String
   * @return instance of SyncService
   */

  public ISyncService createSyncService(String host,
                                        String port,
                                        String user,
                                        String password) {
    // Each call replaces the held service, so only the latest one is kept.
    service = new SyncService(deviceName, protoVersion,
                              host, port, user, password);
    return service;
  }

  // See comments on SPI javadoc

  public ISyncService createSyncService(String uri,
                                        Object propObj)
      throws ISyncException {
    String realUrl = uri;

    if (acceptsURL(uri)) {
      // strip off isync:db2:

      int index = uri.indexOf(":");
      // The second colon must exist, so "isync:db2:host" becomes "host" while "isync:db2" is
      // impossible here because acceptsURL needs the trailing colon.
      if (index < 0 || ((index = uri.indexOf(":", index + 1)) < 0)) {
        throw new ISyncException(8,
                                 "Bad format uri " +
                                 uri);
      }
      // URIs without the "isync:db2:" prefix are passed through unchanged.
      realUrl = uri.substring(index + 1);
    }

    service = new SyncService(deviceName, protoVersion, realUrl, propObj);
    return service;
  }

  // See comments on SPI javadoc

  public boolean acceptsURL(String url) {
    if (url != null && url.startsWith("isync:db2:")) {
      return true;
    }

    return false;
  }
}
