/*
 * Signals a security policy failure as a WSSecurityException subtype, so handlers of
 * WSSecurityException also catch it.
 */
package uk.ac.calrolor.itinnovation.wssecit.policy;

import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

public class WSSecPolicyException extends WSSecurityException{
    public WSSecPolicyException(String msg) {
        super(msg);
    }
    /**
     * Passes the underlying exception up with the message so the original failure is kept.
     */
    public WSSecPolicyException(String msg, Exception ex){
        super(msg, ex);
    }
}
