package com.ibm.mobileservices.isync;

/**
 * raised when synchronization driver encounters an unsupported operation.
*/
public class ISyncUnsupportedOperationException extends RuntimeException {

	/**
	 * Unchecked, so callers need no throws clause.
	 */
	public ISyncUnsupportedOperationException(){
		super();
	}

	public ISyncUnsupportedOperationException(String text){
		super(text);
	}

}
