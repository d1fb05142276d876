/*
 * Builds the configuration store for a sync service. The constructor reads the device name,
 * protocol version and transfer limit from the service, picks a DB2j or DB2Pe sync driver by
 * device name, and has that driver open the store in the target directory. Later requests for
 * subscription sets and purges are passed on to the same driver.
 */
package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;
import com.ibm.mobileservices.isync.JavaCommonISync;

class ConfigStore implements ISyncConfigStore {

  private SyncService service;
  private String targetDir;
  private String deviceName;
  private String protoVersion;
  private ISyncDriver driver;
  private String transferMax;

  // changes to stream SS's to disk

  static final String CONFIG_NAME = "CONFIG";

  // end changes to stream SS's to disk
  private ISyncSubscriptionSet[] ssArray;

  /**
   * iservice must be a SyncService, or the cast below throws ClassCastException.
   */
  public ConfigStore(ISyncService iservice,
                     String targetDir)
      throws ISyncException {
    String func = "getConfigStore";

    service = (SyncService) iservice;
    this.targetDir = targetDir;

    deviceName = service.getDeviceName();
    protoVersion = service.getProtocolVersion();
    transferMax = service.getTransferMax();

    // deviceName must not be null here, and every name other than the DB2j client gets the DB2Pe
    // driver.
    if (deviceName.equals(JavaCommonISync.DB2J_CLIENT)) {
      driver = new DB2jSyncDriver(service, this,
                                  deviceName, protoVersion, transferMax);
    }
    else {
      driver = new DB2PeSyncDriver(service, this,
                                   deviceName, protoVersion, transferMax);
    }
    ((DB2jSyncDriver) driver).openConfigStore(targetDir);
  }

  String getTargetDir() {
    return targetDir;
  }

  public ISyncDriver getSyncDriver() {
    return driver;
  }

  public ISyncSubscriptionSet[] getSubscriptionSets() {
    String func = "getSubScriptionSets";

    // Returns whatever array the driver holds; the ssArray field is not filled here.
    return ((DB2jSyncDriver) driver).getSubscriptionSets();
  }

  public final void purge() {
    ((DB2jSyncDriver) driver).purge();
  }

  public void close() {
    // no buffers or non-java resources need to be freed
  }

}
