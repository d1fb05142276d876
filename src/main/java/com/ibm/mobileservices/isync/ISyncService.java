package com.ibm.mobileservices.isync;

/**
 * The ISyncService provides a set of methods to connect to ISync.
 *
 */
public interface ISyncService {
    /**
    * Returns the remote host address of ISync.
    *
    * @return ISync host address
    */
    String getHost() throws ISyncException;

    /**
    * Returns the remote port of ISync.
    *
    * @return ISync port
    */
    String getPort() throws ISyncException;

    /**
     * Instantiates ISyncConfigStore using the occ file
	 *
     * @param occPath path to the occ file
     *
     * @return an instance of ISyncConfigStore from a given occ file
     */
    ISyncConfigStore getConfigStore(String occPath) throws ISyncException;

	/**
	* Returns character encoding of the service. For example, 8859_1.
	*
	* @return character encoding of the service
	*/
	String getCharEncoding() throws ISyncException;

	/**
	* Closes the service and releases any associated resources.
	*/
    void close()throws ISyncException;

}
