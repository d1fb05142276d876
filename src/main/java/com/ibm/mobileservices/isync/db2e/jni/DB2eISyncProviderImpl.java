package com.ibm.mobileservices.isync.db2e.jni;

import com.ibm.mobileservices.isync.ISync;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncProvider;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.oti.vm.VM;

import java.io.IOException;
import java.util.Hashtable;

/**
 *
 DB2eISyncProviderImpl implements ISyncProvider interface
 @see com.ibm.mobileservices.isync.ISyncProvider
 *
 **/

class DB2eISyncProviderImpl implements ISyncProvider {
	
	private static final boolean debug = false;
	
	protected static final String NATIVE_ISYNCORE = "isyncore";
	protected static final String NATIVE_ISYNC4J = "isync4j";
	protected static final String NATIVE_ISYNC4J_PALM = "isync4jnative";

	/**
	 * This is the current version of the runtime and is set by the native method call nvGetVersion();
	 */
	private static int version;

	// The following code takes care of loading the native libraries.
	// The steps used depend on the configuration of the JVM.
	
	
	static {
		boolean useSystemLoader = false;
		
		// Determine how to load our native shared libraries,
		// depending on the JVM configuration
		String javaConfig = System.getProperty("com.ibm.oti.configuration");
		// Without the property the standard System.loadLibrary path is used.
		if (javaConfig == null) { // no configuration set, use the
								  // default library loading
			useSystemLoader = true;
										 
		} else {
			
			javaConfig = javaConfig.toLowerCase();

			if ((javaConfig.indexOf("cldc", 0) != -1)
					|| (javaConfig.indexOf("midp", 0) != -1)) {

				
				// CLDC or MIDP configurations other than exactly cldc20 or midp20 load no library
				// here and do not fall back to the system loader.
				if (javaConfig.equals("cldc20")||javaConfig.equals("midp20")) {

					try {

						// A failure to load the core library is ignored; only the later library
						// calls can make the class fail.
						VM.loadLibrary(NATIVE_ISYNCORE);

					} catch (Throwable ocl) {

					}

					try {

						VM.loadLibrary(NATIVE_ISYNC4J);

					} catch (IOException ioe) {

					}

					try {

						VM.loadLibrary(NATIVE_ISYNC4J_PALM);

					} catch (IOException ioe2) {

					}

				}

			} else {

				// Not a CLDC/MIDP configuration, use the default
				// library loading
				useSystemLoader = true;

			}

		}

		
		if (useSystemLoader) {
			
			try {

				System.loadLibrary(NATIVE_ISYNCORE);

			} catch (Throwable ocl) {

			}

			// Unlike the core library, a failure here is not caught, so class initialization fails
			// when this library is missing.
			System.loadLibrary(NATIVE_ISYNC4J);

		}

		// Now that the libraries have been loaded, get the version of
		// the native runtime.
		version = nvGetVersion();

	}

	/**
	 * Create a new synchronization service
	 *
	 * @param URL
	 *            URL of the synchronization server
	 * @param userID
	 *            unique ID of the user
	 * @param password
	 *            password associated with this ID
	 * @param cfgServName
	 *            name of the configuration service
	 * @return sync service
	 * @exception ISyncException
	 * @see com.ibm.mobileservices.isync.ISyncService
	 * @see com.ibm.mobileservices.isync.ISyncException
	 *
	 */
	public final synchronized ISyncService createSyncService(String URL,
			String userID, String password, String cfgServName)

	throws ISyncException {

		String charEncoding;

		charEncoding = nvGetCharEncoding();
		return new SyncService(URL, userID, password, cfgServName,
				ISync.SERVICETYPE_DB2e, charEncoding);

	}

	/**
	 * Create a new synchronization service
	 *
	 * @param URL
	 *            URL of the synchronization server
	 * @param props
	 *            a properties object from which service attributes are
	 *            retrieved
	 * @return sync service
	 * @exception ISyncException
	 * @see com.ibm.mobileservices.isync.ISyncService
	 * @see com.ibm.mobileservices.isync.ISyncException
	 *
	 */
	public ISyncService createSyncService(String URL, Object props)

	throws ISyncException {
		String charEncoding;

		charEncoding = nvGetCharEncoding();
		// The encoding is fetched before the arguments are checked, so a native call happens even
		// for rejected input.
		if ((URL == null) || (!(props instanceof Hashtable))) {

			throw new ISyncException(ISync.EXC_ILLEGAL_ARG,
					"uri is null or prop not hashtable");

		}

		String _URL = URL;
		if (acceptsURL(URL)) {

			// For "isync:db2e:host/path" pos1 is 5, pos2 is 10, and the service gets "host/path".
			int pos1 = URL.indexOf(":");

			int pos2 = URL.indexOf(":", pos1 + 1);

			if ((pos1 < 0) || (pos2 < 0)) {

				throw new ISyncException(ISync.EXC_ILLEGAL_ARG,
						"Bad format uri " + URL);

			}

			// URLs without the "isync:db2e:" prefix are passed through unchanged.
			_URL = URL.substring(pos2 + 1);

		}

		return new SyncService(_URL, (Hashtable) props,
				ISync.SERVICETYPE_DB2e, charEncoding);

	}

	/**
	 * Native method for getting the version
	 *
	 * @return version
	 */
	private static native int nvGetVersion();

	/**
	 * Return character encoding by the runtime
	 *
	 * @return character encoding
	 **/
	private static native String nvGetCharEncoding();

	/**
	 * Get build date
	 *
	 * @return build date
	 **/
	private static native String nvGetBuildDate();
	
	/**
	 * getVersion Get the version of the native runtime
	 *
	 * @return version
	 *
	 */

	public final synchronized int getVersion() {

		return version;

	}

	/**
	 * getBuildDate gets the buildDate at runtime
	 *
	 * @return buildDate
	 */

	public final synchronized String getBuildDate() {

		return nvGetBuildDate();

	}

	/**
	 *
	 * @see com.ibm.mobileservices.isync.ISyncProvider
	 */
	public boolean acceptsURL(String uri) {
		// The prefix check is case-sensitive.
		return uri != null
				&& uri.length() > 0
				&& uri.startsWith("isync:db2e:");
	}

}
