package com.ibm.mobileservices.isync;

/**
 * Offers access to ISyncService instances.
*/
public interface ISyncProvider {

	// ISyncService methods.
	/**
	 * Get an instance of {@link ISyncService} from the specified path using userid and password.
	 * 
	 * @param url Url to ISyncProvider.
	 * @param userid userid to ISyncService.
	 * @param password password to userid.
	 * @param encoding Char encoding of the ISyncService.
	 * 
	 * @return an instance of {@link ISyncService} from the specified path.
	 */
	ISyncService createSyncService(String url, String userid, String password, String encoding)
		throws ISyncException;

	/**
	* Create a ISyncService from the specified connection handle.
	*
	* @param url Url to ISyncProvider.
	*
	* @param conn connection handle
	*
	* @return the ISyncService
	*/
	ISyncService createSyncService(String url, Object conn) throws ISyncException;


	// getVersion
	/**
	* Returns iSync driver version.
	*
	* @return iSync driver version
	*/
	int getVersion() throws ISyncException;

	// getBuildDate
	/**
	* Returns the build date of the driver.
	*
	* @return iSync driver build date
	*/

	String getBuildDate() throws ISyncException;

	// check if an url is valid for iSync provider
	/**
	* Tests whether an URL belongs to iSync Provider
	*
	* @return true if the URL is accepted by this provider
	*/
	boolean acceptsURL(String url) ;
}
