package uk.ac.calrolor.itinnovation.wssecit.signatures;

import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

/**
 * An exception raised when creating, signing or verifying an XML signature.
 *
 */
public class WSSecXMLSignatureException extends WSSecurityException
{
    /** the originating exception */
    private Exception originalException;
    
    /**
     * Constructor taking a message.
     * @param msg the <code>String</code> detail
     */
    public WSSecXMLSignatureException(String msg)
    {
        super(msg);
    }
    
    /**
     * Constructor taking a message and the originating exception.
     * @param msg the <code>String</code> detail
     * @param ex the originating exception
     */
    public WSSecXMLSignatureException(String msg, Exception ex)
    {
        super(msg);
        originalException = ex;
    }
    
    /**
     * Accessor for originating exception
     * @return the originating exception
     */
    public Exception getOriginalException()
    {
        return originalException;  
    }
}
