package uk.ac.calrolor.itinnovation.wssecit.signatures;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolver;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;
import uk.ac.calrolor.itinnovation.wssecit.encoding.BinarySecurityToken;
import uk.ac.calrolor.itinnovation.wssecit.encoding.Reference;
import uk.ac.calrolor.itinnovation.wssecit.encoding.SecurityTokenReference;

/**
 * An XML signature that also supports trust processing.
 *
 */
public class WSSecXMLSignature
{
    //static initializer (ensure the XML security library is initialised and the key resolver registered)
    static
    {
        Init.init();
        KeyResolver.register(WSSecKeyResolver.class.getName());
    }
	private static final String XML_SIGNATURE_BASE_URI = "";
    /** logger */
    private static Logger mLogger = Logger.getLogger(WSSecXMLSignature.class.getName());
    /** internal XML signature object */
    private XMLSignature mSignature;
    
    private Map mAttachments;
    
    /**
     * Constructor taking a DOM <code>Document</code> that will contain the signature (but not necessarily
     * already contain the <code>Element</code> that is to be signed) and a <code>BinarySecurityToken</code>.
     * The constructor will then use the DOM <code>Document</code> to form a basic, unsigned XML signature
     * with references to the security token and to the element to sign.
     * @param doc the <code>Document</code> that will hold the signature
     * @param elementToSign the <code>Element</code> to sign - for no attachments
     * @param securityToken the <code>BinarySecurityToken</code> that contains the information that will be used
     * to create a <code>&lt;SecurityTokenReference&gt;</code>
     * @throws WSSecurityException if anything goes wrong...
     */
    public WSSecXMLSignature(Document doc, Element elementToSign, BinarySecurityToken securityToken)
                      throws WSSecurityException
    {
        initSignatureElement(doc, elementToSign, securityToken);
    }
    
    public WSSecXMLSignature(Document doc, Element elementToSign, BinarySecurityToken securityToken, Map attachmentMap)
                      throws WSSecurityException
    {
    	mAttachments = attachmentMap;
        initSignatureElement(doc, elementToSign, securityToken);
    }    
    
    /**
     * Constructor taking an existing, parsed signature element.
     * @param signatureElement the <code>Element</code> containing the <code>&lt;Signature&gt;</code> element
     * @throws WSSecXMLSignatureException if anything goes wrong
     */
    public WSSecXMLSignature(Element signatureElement) throws WSSecXMLSignatureException
    {
        try
        {
            //try to create a signature from the supplied DOM element
            mSignature = new XMLSignature(signatureElement, XML_SIGNATURE_BASE_URI);
            //add the attachment dereferencing resolver to the signature
            mSignature.addResourceResolver(new WSUtilityIdResolver());

        }
        catch(IOException ex)
        {
            mLogger.log(Level.SEVERE, "Unable to create XML signature, please consult the logs", ex);
            throw new WSSecXMLSignatureException("Unable to create XML signature, please consult the logs", ex);
        }
        catch(XMLSecurityException ex)
        {
            mLogger.log(Level.SEVERE, "Unable to create XML signature, please consult the logs", ex);
            throw new WSSecXMLSignatureException("Unable to create XML signature, please consult the logs", ex);
        }
    }

    /**
     * Constructor taking an existing signature element
     * @param signatureElement the <code>Element</code> containing the <code>&lt;Signature&gt;</code> element
     * @param attachmentMap the attachments map for the resolver
     * @throws WSSecXMLSignatureException if anything goes wrong
     */
    public WSSecXMLSignature(Element signatureElement, Map attachmentMap) throws WSSecXMLSignatureException
    {
    	
        try
        {
	        //try to create a signature from the supplied DOM element
	        mSignature = new XMLSignature(signatureElement, XML_SIGNATURE_BASE_URI);
	        //add the attachment dereferencing resolver to the signature
	        mSignature.addResourceResolver(new WSUtilityIdResolver(attachmentMap));

        }
        catch(IOException ex)
        {
            mLogger.log(Level.SEVERE, "Unable to create XML signature, please consult the logs", ex);
            throw new WSSecXMLSignatureException("Unable to create XML signature, please consult the logs", ex);
        }
        catch(XMLSecurityException ex)
        {
            mLogger.log(Level.SEVERE, "Unable to create XML signature, please consult the logs", ex);
            throw new WSSecXMLSignatureException("Unable to create XML signature, please consult the logs", ex);
        }
    }
    
    /**
     * Checks this signature's value, using a <code>WSSecX509TrustManager</code> to do full trust checking
     * on the certificate used to sign the message.
     * @param trustManager the <code>WSSecX509TrustManager</code> to test the signing certificate against
     * @return true if the signature was verified, false otherwise
     * @throws WSSecurityException if anything goes wrong
     */
    public boolean checkSignatureValue(WSSecX509TrustManager trustManager)
                 throws WSSecurityException
    {
        try
        {
            //get the key info of the signature
            KeyInfo keyInfo = mSignature.getKeyInfo();
            //now, try to get the X509certificate that was used to sign the message
            X509Certificate cert = keyInfo.getX509Certificate();
            if(cert == null)
            {
                mLogger.log(Level.SEVERE, "Could not obtain the X509Certificate used to sign the message");
                throw new WSSecXMLSignatureException("Could not obtain the X509Certificate used to sign the message");
            }
            else
            {
            	//check the time range of the certificate
              cert.checkValidity();
            	//test the certificate for trust against the X509 trust manager
            	if (!trustManager.isTrusted(cert))
            	{
            	    //raise an exception
            	    mLogger.log(Level.SEVERE, "X509 Certificate with Subject DN '" + cert.getSubjectDN().getName() + "' is not trusted.");
                    throw new WSSecXMLSignatureException("X509 Certificate with Subject DN '" + cert.getSubjectDN().getName() + "' is not trusted.");
            	}
            	else
            	{
                    //we can check the signature
                    boolean verify = mSignature.checkSignatureValue(cert);
                    if(verify) mLogger.log(Level.INFO, "Verified signature for X509 Certificate with Subject DN '" + cert.getSubjectDN().getName() + "'");
                    else mLogger.log(Level.INFO, "Invalid signature for X509 Certificate with Subject DN '" + cert.getSubjectDN().getName() + "'");
                    //and return the flag
                    return verify;
            	}
            }
        }
        catch(XMLSecurityException ex)
        {
            mLogger.log(Level.SEVERE, "Unable to resolve X509Certificate for verifying signature, please consult logs", ex);
            throw new WSSecXMLSignatureException("Unable to resolve X509Certificate for verifying signature, please consult logs");
        }
        catch(CertificateNotYetValidException ex)
        {
            mLogger.log(Level.SEVERE, "X509Certificate for verifying signature is not yet valid", ex);
            throw new WSSecXMLSignatureException(ex.getMessage());
        }
        catch(CertificateExpiredException ex)
        {
            mLogger.log(Level.SEVERE, "X509Certificate for verifying signature has expired", ex);
            throw new WSSecXMLSignatureException(ex.getMessage());
        }
        catch(Exception ex)
        {
              mLogger.log(Level.SEVERE, "Unexpected failure - could be a bug, check logs", ex);
              throw new WSSecXMLSignatureException(ex.getMessage());
        }
            
    }
    
    /**
     * Signs the signature in combination with the supplied <code>PrivateKey</code>.
     * Note the manner that this code signs the signature is different to the API of the 
     * XMLSignature.sign() method on purpose.  The way that we use the API is to first
     * construct a signature using an existing <code>Element</code> and a <code>Document</code>
     * using the second constructor.  We can use other (perhaps more idiomatic) methods of
     * the XMLSignature class to sign, but we can only use this method in this manner.
     * @param privateKey the <code>PrivateKey</code> to sign the message with
     * @throws WSSecXMLSignatureException if anything goes wrong when creating the signature
     */
    public void sign(PrivateKey privateKey)
                 throws WSSecXMLSignatureException
    {
        try
        {
            //fetch the <SignedInfo> element
            mSignature.getSignedInfo();
            //try to create the signature value             
            mSignature.sign(privateKey);
            mLogger.log(Level.INFO, "Signed signature successfully");
        }
        catch(XMLSecurityException ex)
        {
            mLogger.log(Level.SEVERE, "Unable to sign signature using supplied private key, please consult the logs", ex);
            throw new WSSecXMLSignatureException("Unable to sign signature using supplied private key, please consult the logs", ex);
        }
        catch(Exception ex)
        {
            mLogger.log(Level.SEVERE, "Unexpected failure - could be a bug, check logs", ex);
            throw new WSSecXMLSignatureException(ex.getMessage());
        }    
    }

    /**
     * Returns the underlying <code>Element</code> that represents the <code>&lt;Signature&gt;</code> element.
     * @return the underlying <code>Element</code> that represents the <code>&lt;Signature&gt;</code> element
     */
    public Element getSignatureElement()
    {
        return mSignature.getElement();
    }
    
    /**
     * Initialises the signature element.
     * @param doc the <code>Document</code> that will hold the signature
     * @param securityToken the <code>BinarySecurityToken</code> that contains the information that will be used
     * to create a <code>&lt;SecurityTokenReference&gt;</code>
     * @param elementToSign the <code>Element</code> to sign.
     * @throws WSSecurityException if anything goes wrong...
     */
    private void initSignatureElement(Document doc, Element elementToSign, BinarySecurityToken securityToken)
                 throws WSSecurityException
    {
        //first check the parameters
        if(doc == null) throw new WSSecXMLSignatureException("Supplied DOM Document for signing is null");
        if(elementToSign == null) throw new WSSecXMLSignatureException("Supplied Element to sign is null");
        if(securityToken == null) throw new WSSecXMLSignatureException("Supplied security token is null");
        try
        {
            //instantiate the signature element
            mSignature = new XMLSignature(doc, XML_SIGNATURE_BASE_URI, XMLSignature.ALGO_ID_SIGNATURE_RSA);
            //add the attachment dereferencing resolver to the signature
            if (mAttachments == null)
            	mSignature.addResourceResolver(new WSUtilityIdResolver());
            else
            	mSignature.addResourceResolver(new WSUtilityIdResolver(mAttachments));
            //then, create a <KeyInfo> element to hold the <SecurityTokenReference>
            KeyInfo keyInfo = mSignature.getKeyInfo();
            //create a Reference from the local URL to the X509Certificate
            Reference ref = new Reference("#" + securityToken.getId());
            //create a SecurityTokenReference object from the reference
            SecurityTokenReference secRef = new SecurityTokenReference(ref);
            keyInfo.addUnknownElement(secRef.getElement(doc));
            //now set the ID of the signed element to the document so we don't need to pass the local part
            //and namespace around
            WSSecITUtil.setAttributeInWSUtilNamespace(elementToSign, Constants.WS_UTILITY_ID_ATTRIBUTE_NAME, elementToSign.getTagName());
            //and add a reference to the security token
            mSignature.addDocument("#" + securityToken.getId());
            //now add a reference to the element to sign
            mSignature.addDocument("#" + elementToSign.getTagName());
        }
        catch(XMLSignatureException ex)
        {
            //something went wrong
            mLogger.log(Level.SEVERE, "Could not create a signature for the supplied information, please consult the logs for more information", ex);
            throw new WSSecXMLSignatureException("Could not create a signature for the supplied information, please consult the logs for more information");
        }
        catch(XMLSecurityException ex)
        {
            //something went wrong
            mLogger.log(Level.SEVERE, "Could not create a signature for the supplied information, please consult the logs for more information", ex);
            throw new WSSecXMLSignatureException("Could not create a signature for the supplied information, please consult the logs for more information");
        }        
    }
}
