package com.ibm.mobileservices.isync;

/**
 * Signals an error performing an ISync function.
 */
public class ISyncException extends Exception {
	/**
	 * Stays 0 when a constructor without an error code is used, so 0 means no code was given.
	 */
	private int errCode;
	/**
	 * Held here rather than passed to the superclass, so only getCause returns it.
	 */
	private Throwable cause;

	/**
	 * Constructs a new ISyncException with null as its detail message.
	 */
	public ISyncException() {
		super();
	} 

	/**
	* Constructs a new ISyncException class with an argument indicating the
	* error code.
	*
	* @param errorCode a code indicating the cause of the error
	* 
	*/
	public ISyncException(int errorCode){
		// The message is just the code as text, for example 304 gives "304".
		super(Integer.toString(errorCode));
		errCode = errorCode;
	} 

	/**
	* Constructs a new ISyncException class with the specified detail message.
	*
	* @param msg an argument indicating what caused the error
	* 
	*/
	public ISyncException(String msg) {
		super(msg);
	}

	/**
	* Creates a new ISyncException class with the specified message
	* and error code.
	*
	* @param errorCode an argument indicating the cause of the error
	* @param msg an argument indicating the error message
	*
	*/
	public ISyncException(int errorCode, String msg) {
		// The code is appended to the message, for example "Auth: 304".
		super(msg + ": " + errorCode );
		errCode = errorCode;
	}

	/**
	* Creates a new ISyncException class with the specified cause
	* and error code.
	*
	* @param t represents the throwable that caused this exception
	* @param errorCode an argument indicating the cause of the error. Values for code are defined in class ISync
	*
	*/
	public ISyncException(Throwable t, int errorCode){
		// Throws NullPointerException when t is null, because toString is called on it.
		super( t.toString() + ": " + errorCode );
		errCode = errorCode;
		cause = t;
	}

	/**
	* Returns the code.
	*
	* @return the code
	*/
	public int getCode() {
		return errCode;
	} 

	/**
	* Returns the cause of this exception.
	*
	* @return the cause for this throwable, or null if the cause is nonexistent or unknown. 
	*/
	public Throwable getCause() {
		// Overrides Throwable.getCause so the cause stored by this class is returned.
		return cause;
	}
}
