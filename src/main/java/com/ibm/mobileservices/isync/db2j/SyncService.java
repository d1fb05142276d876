/*
 * Carries the settings for one sync session: the server address and user credentials, the target
 * database's jdbc url, driver and login, plus trace level, character encoding and message size.
 * One constructor takes host and port and builds an http uri; the other takes a uri and reads the
 * rest from a Properties object, checking some values as it goes. Package getters hand these
 * values to ConfigStore, which getConfigStore builds around this service.
 */
package com.ibm.mobileservices.isync.db2j;

import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncService;

import java.util.Properties;

class SyncService implements ISyncService {
    private ConfigStore  config;
    private String host;
    private String port;
  
    private String user;                   // credentials
    private String password;
    private Properties props;
    private String codepage;
  
    private String uri;
    private String jdbcUrl;
    private String jdbcDriver;
    private String dbUserName;
    private String dbPassword;
    private String transferMax;
    private String trace;
    private String protoVersion;
    private String deviceName;

    SyncService (String deviceName, 
                 String protoVersion,
                 String host, 
                 String port, 
                 String user, 
                 String password) {
        
        uri="http://" + host;
        if (port != null) {
            uri = uri + ":" + port;
        }
        
        this.deviceName = deviceName;
        this.protoVersion = protoVersion;
        this.host     = host;
        this.port     = port;
        this.user     = user;
        this.password = password;
    } // end ctor

    SyncService (String deviceName, String protoVersion, String uri, Object propObj)
    throws ISyncException {

        String func = "createSyncService";

        this.deviceName = deviceName;
        this.protoVersion = protoVersion;

        this.uri      = uri;

        // Any other kind of object, or null, is ignored, so every property-derived field stays
        // null.
        if (propObj != null && propObj instanceof Properties ) {
            Properties p = (Properties) propObj;
            props = p;
            this.user = p.getProperty("isync.user");
            this.password = p.getProperty("isync.password");
            this.dbUserName = p.getProperty("target.db.user");
            this.dbPassword = p.getProperty("target.db.password");
            this.jdbcUrl = p.getProperty("target.db.url");
            this.jdbcDriver = p.getProperty("target.db.driver");

            String x = p.getProperty("isync.trace");
            if (x != null) {
                trace = x;
                // Only default, detailed or debug are accepted, in any letter case; any other
                // value raises ISyncException with code 8 and the rejected value as its message.
                if (!x.equalsIgnoreCase("default") && !x.equalsIgnoreCase("detailed") && !x.equalsIgnoreCase("debug")) {
                    throw new ISyncException(8, trace);
                }
            }

            x = p.getProperty("isync.encoding");
            if (x != null) {

                // The two named Windows code pages are mapped to numeric strings; any other value
                // is kept as given.
                if (x.equalsIgnoreCase("Cp1252")) 
                    x = "2252";
                if (x.equalsIgnoreCase("Cp1250")) 
                    x = "2250";
                codepage = x;
            }

            x = p.getProperty("isync.messagesize");
            // A blank value leaves transferMax null; otherwise it must parse as an int, and the
            // original string, not the parsed number, is stored.
            if (x != null && x.trim().length() > 0) {
                try {
                    Integer.parseInt(x); // validates the number
                    transferMax = x;   
                } catch (NumberFormatException nfe) {
                    throw new ISyncException("messagesize " + nfe.toString());
                }
            }
        }
    }
    
    /** Create the config store for <i>targetDir</i>
      @param targetDir the ISyncSubscription target directory
      @return the config store.
      @throws ISyncException if an exception occurs
    */
    public ISyncConfigStore getConfigStore(String targetDir)
    throws ISyncException {
        // Each call creates a fresh ConfigStore and replaces the one kept before.
        config =  new ConfigStore(this, targetDir);
        return config;
    }

    /**
     * Set only by the host and port constructor; the uri constructor leaves host and port null.
     */
    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getCharEncoding() {
        return codepage;
    }

    public void close() {
    }

    /********* package methods *******/
    String getUri() {
        return uri;
    }
    String getUser() {
        return user;
    }
    String getPassword() {
        return password;
    }
  
    String getJdbcUrl() {
        return jdbcUrl;
    }
    String getJdbcDriver() {
        return jdbcDriver;
    }

    String getDbUserName() {
        return dbUserName;
    }

    String getDbPassword() {
        return dbPassword;
    }

    String getTrace() {
        return trace;
    }

    String getDeviceName() {
        return deviceName;
    }

    String getProtocolVersion() {
        return protoVersion;
    }

    Properties getProperties() {
        return props;
    }

    String getTransferMax()
    {
        return transferMax;
    }
}
