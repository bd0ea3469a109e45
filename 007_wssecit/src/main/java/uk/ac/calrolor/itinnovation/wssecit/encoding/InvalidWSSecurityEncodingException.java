package uk.ac.calrolor.itinnovation.wssecit.encoding;

import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

/**
 * An exception that represents an error the encoding of information.
 * 
 *
 */
public class InvalidWSSecurityEncodingException extends WSSecurityException {
	/**
	 * The original exception that caused this error.
	 */
	private Exception originalException;
	
	/**
	 * Constructor.
	 * 
	 * @param msg the description of the exception.
	 */
	public InvalidWSSecurityEncodingException(String msg){
		super(msg);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param msg the description of the exception.
	 * @param ex The original exception that caused this one to be raised.
	 */
	public InvalidWSSecurityEncodingException(String msg, Exception ex){
		// super(msg, ex) already records ex, so getOriginalException() returns the same exception
		// this class also keeps in its own field.
		super(msg,ex);
		originalException = ex;
	}
	
}
