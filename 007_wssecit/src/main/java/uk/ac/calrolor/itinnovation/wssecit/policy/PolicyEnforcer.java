package uk.ac.calrolor.itinnovation.wssecit.policy;

import java.util.Map;

import org.w3c.dom.Document;

import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

/**
 * Applies a message security policy in two directions. enforce returns a message carrying what the
 * policy requires, and process reports whether a received message meets it. Each comes with and
 * without an attachment map of string keys to MIME body parts. The shown implementation treats a
 * null map the same as the single-argument form. It throws when it lacks the credentials for the
 * requested direction and returns false for a non-compliant message.
 */
public interface PolicyEnforcer {
    
    /**
     * Get a new Document Object Model tree that encodes a SOAP Message that
     * is formed from the original but adds the appropriate elements (such as
     * a security header and signature) to ensure the SOAP Message complies
     * with a default policy.  This method does not consider attachments.
     * @param originalSOAPMsg The original SOAP message to secure
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public Document enforce(Document originalSOAPMsg) throws WSSecurityException;
    
    /**
     * Get a new Document Object Model tree that encodes a SOAP Message that
     * is formed from the original but adds the appropriate elements (such as
     * a security header and signature) to ensure the SOAP Message complies
     * with a default policy.  This method does consider attachments.
     * @param originalSOAPMsg The original SOAP message to secure
     * @param attachmentMap The map of attachments that are associated with this
     * message.  The map should consist of string keys against MIME body parts.  
     * These may then be used in place of the element contents being signed in 
     * line.
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */        
    public Document enforce(Document originalSOAPMsg, Map attachmentMap) throws WSSecurityException;
    
    /**
     * This method checks the supplied Document instance against the policy to
     * see if the SOAP Message contained within the document complies.  This
     * method is for SOAP messages without attachments.
     * @param originalSOAPMsg The message to check the policy against.
     * @return True when the message complies with the policy and false otherwise
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public boolean process(Document originalSOAPMsg) throws WSSecurityException;

    /**
     * This method checks the supplied Document instance against the policy to
     * see if the SOAP Message contained within the document complies.  This
     * method is for SOAP messages with attachments which are part of the map parameter.
     * 
     * @param originalSOAPMsg The message to check the policy against.
     * @param attachmentMap - a map of strings against mime body parts.
     * @return True when the message complies with the policy and false otherwise
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */    
    public boolean process(Document originalSOAPMsg, Map attachmentMap) throws WSSecurityException;
}
