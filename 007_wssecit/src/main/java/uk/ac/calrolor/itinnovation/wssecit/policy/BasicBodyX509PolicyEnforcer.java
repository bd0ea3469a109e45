package uk.ac.calrolor.itinnovation.wssecit.policy;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;
import uk.ac.calrolor.itinnovation.wssecit.encoding.BinarySecurityToken;
import uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecHeader;
import uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecSOAPMessage;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecX509TrustManager;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecXMLSignature;

/**
 * Signs the SOAP Body of outgoing messages using an X509 certificate carried as a binary security
 * token. It checks incoming messages by verifying every signature in every security header. An
 * instance serves one direction only: each constructor leaves the other direction's fields null,
 * and calling that direction then throws.
 */
public class BasicBodyX509PolicyEnforcer implements PolicyEnforcer{
    
    private static Logger mLogger = Logger.getLogger("uk.ac.calrolor.itinnovation.wssecit.policy.BasicBodyX509PolicyEnforcer");    
    
    /* The private key to use for signing */
    private PrivateKey mPrivateKey;
    
    /* The certificate to use for signing */
    private X509Certificate mCert;
            
    /* The trust manager for x509 certs */
    private WSSecX509TrustManager mTrustManager;

    /* The SOAP actor namespace URI */
    private String mActorURI;
    
    /**
    * Create a new instance of a basic body supported, X509 certificate based
    * policy enforcer.  This can be used either take the policy of ensuring that
    * outgoing messages meet the target of having the SOAP Body signed by using
    * an X509 certificate in the security header or check the policy to ensure
    * that incoming message meet that criteria.
    *
    * When using this for enforcing policy on outgoing messages then the private 
    * key and corresponding X509 certificate are used to sign the body.
    *
    * When using this for checking policy on incoming messages then the trust 
    * manager used to do the signature checking.
    * 
    * @param soapActorURI The actor URI to use when creating a new security header
    * @param privateKey The key to sign the SOAP with
    * @param cert The x.509 certificate to assert for later checking (for outgoing messages)
    */
    public BasicBodyX509PolicyEnforcer(String soapActorURI, PrivateKey privateKey, X509Certificate cert){
        // The trust manager stays null here, so process on this instance always throws a
        // WSSecPolicyException.
        mPrivateKey = privateKey;
        mCert = cert;
        mActorURI = soapActorURI;
    }
    
    /**
    * Create a new instance of a basic body supported, X509 certificate based
    * policy enforcer.  This can be used either take the policy of ensuring that
    * outgoing messages meet the target of having the SOAP Body signed by using
    * an X509 certificate in the security header or check the policy to ensure
    * that incoming message meet that criteria.
    *
    * When using this for enforcing policy on outgoing messages then the private 
    * key and corresponding X509 certificate are used to sign the body.
    *
    * When using this for checking policy on incoming messages then the trust 
    * manager used to do the signature checking.
    * 
    * @param soapActorURI The actor URI to use when creating a new security header
    * @param trustManager The trust manager to utilise when processing incoming messages to
    * check they conform with the policy
    */
    public BasicBodyX509PolicyEnforcer(String soapActorURI, WSSecX509TrustManager trustManager){
        // The key and certificate stay null here, so enforce on this instance always throws a
        // WSSecPolicyException.
        mActorURI = soapActorURI;
        mTrustManager = trustManager;
    }
    
    /**
     * Get a new Document Object Model tree that encodes a SOAP Message that
     * is formed from the original but adds the appropriate elements (such as
     * a security header and signature) to ensure the SOAP Message complies
     * with a default policy.  This method does not consider attachments.
     * @param originalSOAPMsg The original SOAP message to secure
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public Document enforce(Document originalSOAPMsg) throws WSSecurityException{
        return enforceMsg(originalSOAPMsg, null);
    }    
    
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
    public Document enforce(Document originalSOAPMsg, Map attachmentMap) throws WSSecurityException {
        // A null map behaves exactly like enforce(Document): enforceMsg then picks the
        // attachment-free message and signature constructors.
        return enforceMsg(originalSOAPMsg, attachmentMap);
    }

    /**
     * This method checks the supplied Document instance against the policy to
     * see if the SOAP Message contained within the document complies.  This
     * method is for SOAP messages with attachments which are part of the map parameter.
     * @param originalSOAPMsg The message to check the policy against.
     * @param attachmentMap A map of strings against MIME body parts.
     * @return True when the message complies with the policy and false otherwise
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public boolean process(Document originalSOAPMsg, Map attachmentMap) throws WSSecurityException{
        return processMsg(originalSOAPMsg, attachmentMap);
    }    
    
    /**
     * This method checks the supplied Document instance against the policy to
     * see if the SOAP Message contained within the document complies.  This
     * method is for SOAP messages without attachments.
     * @param securedSOAPMsg The message to check the policy against.
     * @return True when the message complies with the policy and false otherwise
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public boolean process(Document securedSOAPMsg) throws WSSecurityException{
        return processMsg(securedSOAPMsg, null);
    }
    
    /**
     * Needs both the key and the certificate. Every failure ends up in the catch below, including
     * the policy exceptions thrown inside this try. It leaves as a WSSecPolicyException with the
     * generic message and the original exception as its cause.
     */
    private Document enforceMsg(Document originalSOAPMsg, Map attachmentMap) throws WSSecurityException{
        try{
            if (mPrivateKey == null){
                mLogger.log(Level.SEVERE, "Unable to enforce message security policy because do not have a suitable private key");
                throw (new WSSecPolicyException("Unable to enforce message security policy because do not have a suitable private key"));
            }        
            if (mCert == null){
                mLogger.log(Level.SEVERE, "Unable to enforce message security policy because do not have a " +
                        "suitable X509 certificate");
                throw (new WSSecPolicyException("Unable to enforce message security policy because do not have a " +
                        "suitable X509 certificate"));
            }     

            /* Create a SOAP message from the loaded document */
            WSSecSOAPMessage wsSOAPMsg = null;
            if (attachmentMap != null){
                wsSOAPMsg = new WSSecSOAPMessage(originalSOAPMsg, attachmentMap);
            }
            else{
                wsSOAPMsg = new WSSecSOAPMessage(originalSOAPMsg);
            }

            /* Get the first WS Security header */       
            WSSecHeader[] secHeaders = wsSOAPMsg.getWSSecurityHeaders();
            WSSecHeader secHeader = null;
            // With no existing header, a new one is created for mActorURI. Otherwise the first
            // header is reused and mActorURI is ignored, whatever actor that header has.
            if (secHeaders.length == 0){               
                secHeader = wsSOAPMsg.createEmptyWSSecurityHeader(mActorURI);
            }
            else{
                secHeader = secHeaders[0];
            }

            /* Add binary security token based on key store cert */
            Base64 base64 = new Base64();
            // getEncoded gives the DER form of the certificate. Base64 output is plain ASCII, so
            // the default charset used by new String does not change the text.
            String encodedData = new String(base64.encode(mCert.getEncoded()));         
            // The token must exist before the signature, because the signature is constructed with
            // it.
            BinarySecurityToken binToken = new BinarySecurityToken("X509CertBinaryToken",Constants.WS_BINARY_SECURITY_TOKEN_ENCODING_STYLE_QNAME_BASE64, Constants.WS_BINARY_SECURITY_TOKEN_VALUE_TYPE_QNAME_X509V3, encodedData);
            secHeader.prependSecurityToken(binToken);
                                    
            /* Now sign SOAP Body */
            Element rootE = wsSOAPMsg.getSOAPMessage().getDocumentElement();        
            // The lookup is namespace-aware. If the document was parsed without namespace support,
            // Body has no namespace URI and is not found. Any descendant matches, and item(0) is
            // the first Body in document order.
            NodeList nodeList = rootE.getElementsByTagNameNS(wsSOAPMsg.getSOAPEnvelopeNamespaceURI(), Constants.SOAP_BODY_TAG_NAME);

            Element elementToSign = (Element)nodeList.item(0);
            // item(0) returns null on an empty list, so a message without a Body is rejected here.
            if (elementToSign == null){
                mLogger.log(Level.SEVERE, "Unable to find the Body element within the SOAP message as target for signing");
                throw (new WSSecPolicyException("Unable to find the Body element within the SOAP message as target for signing"));
            }

            WSSecXMLSignature xmlSignature = null;
            if (attachmentMap != null){
                xmlSignature = new WSSecXMLSignature(wsSOAPMsg.getSOAPMessage(), elementToSign, binToken, attachmentMap);
            }
            else{
                xmlSignature = new WSSecXMLSignature(wsSOAPMsg.getSOAPMessage(), elementToSign, binToken);
            }
            // The signature is placed in the header before sign runs. This call is the only place
            // the private key is used.
            secHeader.prependXMLSignature(xmlSignature);
            xmlSignature.sign(mPrivateKey);     
            return wsSOAPMsg.getSOAPMessage();
        }
        catch (Exception ex){
            mLogger.log(Level.SEVERE, "Unexpected failure whilst attempting to enforce the selected message security policy", ex);
            throw (new WSSecPolicyException("Unexpected failure whilst attempting to enforce the selected message security policy", ex));
        }        
    }
        
    /**
     * A message complies when it has at least one security header, each header holds at least one
     * signature, checkSignatureValue accepts every signature with the trust manager, and one of
     * them references the Body by its wsu:Id. Any shortfall returns false; only a missing trust
     * manager throws. There is no try block, so exceptions from building or checking the message
     * propagate as thrown.
     */
    private boolean processMsg(Document securedSOAPMsg, Map attachmentMap) throws WSSecurityException{
        if (mTrustManager == null){
            mLogger.log(Level.SEVERE, "Cannot process secured message according to security policy because " +
                    "cannot establish trust");
            throw (new WSSecPolicyException("Cannot process secured message according to security policy because " +
                    "cannot establish trust"));            
        }
        
        WSSecSOAPMessage wsSOAPMsg = null;
        if (attachmentMap != null){
            wsSOAPMsg = new WSSecSOAPMessage(securedSOAPMsg, attachmentMap);
        }
        else{
            wsSOAPMsg = new WSSecSOAPMessage(securedSOAPMsg);
        }

        /* Get WS Security headers - each should hold at least one signature,
         and every signature must be valid */
        WSSecHeader[] secHeaders = wsSOAPMsg.getWSSecurityHeaders();
        if (secHeaders.length == 0){
            mLogger.log(Level.SEVERE, "Policy expects one security header, but this is not true");
            return false;
        }
        
        /* The policy is that the Body is signed, so a signature must reference its wsu:Id */
        Element body = (Element)wsSOAPMsg.getSOAPMessage().getElementsByTagNameNS(wsSOAPMsg.getSOAPEnvelopeNamespaceURI(), Constants.SOAP_BODY_TAG_NAME).item(0);
        String bodyURI = (body == null) ? null : "#" + body.getAttributeNS(Constants.WSSEC_UTILITY_NAMESPACE_URI, Constants.WS_UTILITY_ID_ATTRIBUTE_NAME);
        boolean bodySigned = false;

        WSSecXMLSignature[] signatures;
        // Every header is checked here, not just the first one that enforceMsg signs into.
        for (int j=0; j<secHeaders.length; j++){
            signatures = secHeaders[j].getOrderedXMLSignatures();
            if (signatures.length == 0){
                mLogger.log(Level.SEVERE, "Policy expects one signature within the secured message, " +
                        "but this is not true");
                return false;
            }
            
            boolean valid;
            for (int i=0; i<signatures.length; i++){
                // The first rejected signature ends the check, and later signatures are not
                // evaluated.
                valid = signatures[i].checkSignatureValue(mTrustManager);
                if (!valid){
                    mLogger.log(Level.SEVERE, "Signature was invalid");
                    return(false);
                }
                Element signedInfo = (Element)signatures[i].getSignatureElement().getElementsByTagNameNS(Constants.XML_DIG_SIG_NAMESPACE, "SignedInfo").item(0);
                NodeList references = signedInfo.getElementsByTagNameNS(Constants.XML_DIG_SIG_NAMESPACE, "Reference");
                for (int k=0; k<references.getLength(); k++){
                    bodySigned = bodySigned || ((Element)references.item(k)).getAttribute("URI").equals(bodyURI);
                }
            }
        }
        if (!bodySigned){
            mLogger.log(Level.SEVERE, "Policy expects the SOAP Body to be signed, but this is not true");
            return false;
        }

        /* Clear up what we have locally used */   
        wsSOAPMsg.release();
        wsSOAPMsg = null;
        secHeaders = null;
        return true;        
    }
}
