package uk.ac.calrolor.itinnovation.wssecit;

/**
 * An exception that represents an error in segregating/un-segregating
 * messages.
 *
 */
public class WSSecurityException extends Exception {
	
	/**
	 * The original exception that caused this error.
	 */
	private Exception originalException;
	
	/**
	 * Constructor.
	 * 
	 * @param msg the description of the exception.
	 */
	public WSSecurityException(String msg){
		super(msg);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param msg the description of the exception.
	 * @param ex The original exception that caused this one to be raised.
	 */
	public WSSecurityException(String msg, Exception ex){
		// The cause is kept only in originalException and is not passed to Exception, so
		// getCause() returns null. Callers read it through getOriginalException().
		super(msg);
		originalException = ex;
	}

	/**
	 * Get the original exception that caused this exception to occur.
	 * 
	 * @return The exception that previously occurred.
	 */
	public Exception getOriginalException() {
		return originalException;
	}

	
}
