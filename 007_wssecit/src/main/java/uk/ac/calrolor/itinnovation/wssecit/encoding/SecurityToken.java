package uk.ac.calrolor.itinnovation.wssecit.encoding;

/**
 * Represents a generic security token that may comprise part of the security
 * header of a SOAP simpleMessage.
 *
 */
public interface SecurityToken {
	
	/**
	 * Integer key for USERNAME_TOKEN.
	 */
	public static final int USERNAME_TOKEN_TYPE = 0;
	
	/**
	 * Integer key for BINARY_TOKEN.
	 */
	public static final int BINARY_TOKEN_TYPE = 1;
	
	/**
	 * Get the type of this security token.
	 * 
	 * @return the type as a constant value.
	 */
	public int getType();

}
