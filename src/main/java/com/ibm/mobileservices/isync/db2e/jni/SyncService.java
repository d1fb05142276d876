package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncService;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
DB2e SyncService class that services <code>ISyncService</code> interface 
implementation.

*/

class SyncService extends SyncBase implements ISyncService {
	private int serviceType;
	private String host, 
			port,
			user,
			password;
	private String encoding;

	/**
	 * Zero means no open session; every public accessor below checks it first and close() resets
	 * it to zero.
	 */
	private int hSvc;    // keeps handle of service session

	private native int nvSvcOpen(String host, String port, String user, String password, int service,
        String charEncoding) throws UnsupportedEncodingException;
	private native int nvSvcExOpen(String uri, int numSyncConfig, String[] propName,
        String[] propValue, int service, String charEncoding) throws UnsupportedEncodingException;

	private native int nvSvcClose(int hSvc);

    /**
    Constructor that accepts information necessary for it to connect
    to remote service.
    
    @param host host name
    @param port external port number
    
    @throws  ISyncException thrown when an error condition is encountered.
    */
    
    public SyncService(String host, String port, String user, String password) throws ISyncException {
        // Defaults to service type 1 and a null encoding, which leaves the encoding field unset.
        this(host, port, user, password, ISync.SERVICETYPE_DB2e, null);
    }
    
    public SyncService(String host, String port, String user, String password, int service, String encoding) throws ISyncException {
        // All four values must be present before any native call is made.
        if ( host == null || port == null || user == null || password == null)
            throw new ISyncException(ISync.EXC_ILLEGAL_ARG, "host, port, user, or password is null");

        try {
			hSvc = nvSvcOpen( 
				host,
				port,
				user,
				password,
				service,
				encoding );
        }
        catch (UnsupportedEncodingException e) {
            // An encoding name the platform does not support surfaces as error code 18 instead of
            // the checked exception.
            throw new ISyncException(e, ISync.EXC_UNSUPPORTED_ENCODING);        	
        }
		// A zero handle from native code means the open failed, so no fields are stored and the
		// object is unusable.
		if (hSvc==0)
			throw new ISyncException(ISync.EXC_ILLEGAL_STATE);

		this.host = host;
		this.port = port;
		this.serviceType = service;
		this.user = user;
		this.password = password;
		if (encoding != null)  {
			this.encoding = encoding;
		}
	}
    public SyncService(String uri, Hashtable props, int service, String encoding) throws ISyncException {
      // Throws a NullPointerException if props is null; an empty table is rejected just below.
      int propCount = props.size();
      int count = 0;
      
      if (propCount == 0) {
        throw new ISyncException(ISync.EXC_ILLEGAL_ARG);
      }
      
      //Check to see if the user is specified
      this.user = (String) props.get("isync.user");
      if (user == null) {
        throw new ISyncException(ISync.EXC_ILLEGAL_ARG, "user is null");
      }
      // The password may be absent from the table and stay null; only the user is required.
      this.password = (String) props.get("isync.password");
      this.serviceType = service;
      this.encoding = encoding;
      // Host and port are empty rather than null here, so getHost and getPort return "" for a
      // URI-based service.
      this.host = "";
      this.port = "";
      
      if (uri == null) {
        throw new ISyncException(ISync.EXC_ILLEGAL_ARG, "uri is null");
      }
      
      // Both arrays are sized from props.size(), so each key's name and value sit at the same
      // index for the native call.
      String[] names = new String[propCount];
      String[] values = new String[propCount];
      
      Enumeration propEnum = props.keys();
      
      while (propEnum.hasMoreElements()) {
        // Copy the properties to separate arrays to pass to native code
        names[count] = (String)propEnum.nextElement();
        // Every key and value is cast to String, so a non-String entry throws ClassCastException.
        values[count] = (String)props.get(names[count]);
        count++;
      }
      
      try {
        hSvc = nvSvcExOpen(uri,propCount,names,values,this.serviceType,encoding);
      } catch (UnsupportedEncodingException e) {
        throw new ISyncException(e,ISync.EXC_UNSUPPORTED_ENCODING);
      }
      
      if (hSvc == 0) {
        throw new ISyncException(ISync.EXC_ILLEGAL_STATE);
      }
    }
    
    /**
    return the service's host name.
    
    @return <code>String</code> representing the service host name.
    
    @throws ISyncException thrown when an error condition is encountered.
    */
	public final String getHost() throws ISyncException {
		if (hSvc==0)
			throw new ISyncException(ISync.EXC_ILLEGAL_STATE);
		return host;
	}

    /**
    return the service's port number.
    
    @return <code>String</code> representing the service port number.
    
    @throws ISyncException thrown when an error condition is encountered.
    */
	public final String getPort() throws ISyncException {
		if (hSvc==0)
			throw new ISyncException(ISync.EXC_ILLEGAL_STATE);
		return port;
	}

	final int getServiceType() {
		return this.serviceType;
	}
	
	final String getUser() {
		return this.user;
	}
	
	final String getPassword() {
		return this.password;
	}
	
	/**
	 * Synchronized with close() so callers never read a handle while it is being reset.
	 */
	final synchronized int getNativeHandle() {
		return hSvc;
	}

    /**
    return an instance of ConfigStore {@link ISyncConfigStore} class
    pointed to by the Configstore Id argument.
    
    @param csName name of of config store on service.

    @return <code>ISyncConfigStore</code> representing remote config store.
    
    @throws ISyncException thrown when an error condition is encountered.
    */
	public final synchronized ISyncConfigStore getConfigStore(String csName) throws ISyncException {
		if (hSvc==0)
			throw new ISyncException(ISync.EXC_ILLEGAL_STATE);

		// The new store shares this service and its encoding, which may be null.
		return new ConfigStore(
			csName,
			this,
			encoding);
	}

    /**
    Close communication with remote service. If one is 
    already closed, the <code>ISyncException</code> exception is thrown.

    @throws ISyncException thrown when an error condition is encountered.
    */
	public final synchronized void close() throws ISyncException {
		// Closing twice throws error 9 instead of being ignored.
		if (hSvc==0)
			throw new ISyncException(ISync.EXC_ILLEGAL_STATE);	

		nvSvcClose(hSvc);
		// Reset after the native close so later calls see the session as closed.
		hSvc = 0;
	}

	public final synchronized String getCharEncoding() throws ISyncException {
		if (hSvc == 0)
			throw new ISyncException(ISync.EXC_ILLEGAL_STATE);
		return encoding;
	}
	
	
	protected void finalize() throws Throwable {
		// Only an open session is closed here, which keeps close() from throwing on an already
		// closed service.
		if (this.hSvc!=0){
			try {
				this.close();
			} finally {
				super.finalize();
			}
		}
	}
}
