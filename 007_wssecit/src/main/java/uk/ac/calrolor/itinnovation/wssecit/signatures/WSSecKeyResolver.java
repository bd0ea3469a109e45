package uk.ac.calrolor.itinnovation.wssecit.signatures;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.keys.keyresolver.KeyResolverSpi;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;
import uk.ac.calrolor.itinnovation.wssecit.encoding.BinarySecurityToken;

/**  A resolver for signatures in SOAP messages that are desined according to 
  * the Web Services Security 1.0 specification using references to SecurityTokens.
	* Note it only handles security tokens that consist of X509 certificates at present and
	* it only handles references that are to the local document.
	* It allows the file containing key information to be in the WS-Security header.
	*/
public class WSSecKeyResolver extends KeyResolverSpi
{
	/**  Logger of this class. */
	private static Logger mLogger = Logger.getLogger(WSSecKeyResolver.class.getName());
	
	/**  Nodelist, set each time the engineCanResolve method is called. */
	private NodeList mSecurityTokenReferences;

	/**  Method implementing abstract method defined in KeyResolverSpi API.
	  *
		* @param element The Element object of the KeyInfo element in a SOAP message or else null should the resolver not have received any.
		* @param BaseURI The URI of the signature.
		* @param storage A resolver to search for Certificates, not required by WSSecKeyResolver.
	  */
	public boolean engineCanResolve(Element element, String BaseURI, StorageResolver storage)
	{
		try
		{
			if(element == null) return false;
			//Use Xpath to find out if there are any wsse:SecurityTokenReferences.
			Element nscontext = XMLUtils.createDSctx(element.getOwnerDocument(), "wsse", Constants.WSSEC_SECEXT_NAMESPACE_URI);
			// Only the element handed in and its descendants are searched, not the whole document.
			// The result is stored for engineResolveX509Certificate.
			mSecurityTokenReferences = XPathAPI.selectNodeList(element, "descendant-or-self::wsse:SecurityTokenReference", nscontext);
			if((mSecurityTokenReferences == null) || (mSecurityTokenReferences.getLength() <= 0))
			{
				mLogger.log(Level.INFO, "WSSecKeyResolver cannot resolve KeyInfo information");
				return false;
			}
			else
			{
				mLogger.log(Level.INFO, "WSSecKeyResolver can resolve KeyInfo information");
				return true;
			}
		}
		catch(TransformerException fTE)
		{
			mLogger.log(Level.WARNING, "Failed to find out if can handle KeyInfo element", fTE);
			return false;
		}
	}
	
	/**  Method implementing abstract method defined in KeyResolverSpi API.
	  *
		* @param element The Element object of the KeyInfo element in a SOAP message or else null should the resolver not have received any.
		* @param BaseURI The URI of the signature.
		* @param storage A resolver to search for Certificates, not required by WSSecKeyResolver.
	  */
	public PublicKey engineResolvePublicKey(Element element, String BaseURI, StorageResolver storage)
	throws KeyResolverException
	{
		// Failures from resolution propagate as KeyResolverException instead of reaching the null
		// return below.
		X509Certificate cert = this.engineResolveX509Certificate(element, BaseURI, storage);
		if(cert != null)
		{
			PublicKey pubKey = cert.getPublicKey();
			if(pubKey != null)
			{
				return pubKey;
			}
		}
		return null;
	}

	/**  Method implementing abstract method defined in KeyResolverSpi API.
	  *
		* @param element The Element object of the KeyInfo element in a SOAP message or else null should the resolver not have received any.
		* @param BaseURI The URI of the signature.
		* @param storage A resolver to search for Certificates, not required by WSSecKeyResolver.
		* @throws KeyResolverException
	  */
	public X509Certificate engineResolveX509Certificate(Element element, String BaseURI, StorageResolver storage)	throws KeyResolverException
	{
		X509Certificate cert = null;
		
		try
		{
			// Reruns the check so mSecurityTokenReferences reflects this element and not an
			// earlier call.
			if(!this.engineCanResolve(element, BaseURI, storage))
			{
				mLogger.log(Level.WARNING, "Failed to find out if can handle KeyInfo element");
				throw new KeyResolverException("Cannot resolve the supplied KeyInfo information");
			}
		
			mLogger.log(Level.INFO, "Trying to resolve certificate using WSSecKeyResolver");
			int numberOfReferences = mSecurityTokenReferences.getLength();
			
			// Every reference is resolved, and cert is overwritten each time, so the last
			// reference's certificate is returned. Any reference that fails aborts the whole call.
			for(int i=0; i<numberOfReferences; i++)
			{
				Element e = (Element)mSecurityTokenReferences.item(i);
			
				//First, obtain the Reference element.
				Element refE = null;
				NodeList eChildren = e.getChildNodes();
				int childNumber = eChildren.getLength();
				for(int j=0; j<childNumber; j++)
				{
					Node node = eChildren.item(j);
					if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element ePos = (Element)node;
						// Matched by namespace and local name, whatever the prefix. If several
						// Reference children exist, the last one wins.
						if(Constants.WSSEC_SECEXT_NAMESPACE_URI.equals(ePos.getNamespaceURI()) && Constants.WS_SECURITY_REFERENCE_TAG_NAME.equals(ePos.getLocalName()))
						{
							refE = ePos;
						}
					}
				}
				if(refE == null)
				{
					mLogger.log(Level.SEVERE, "KeyInfo element does not contain any wsse:Reference elements");
					throw new KeyResolverException("Unable to obtain true security tokens from references");
				}
				
				//Now obtain the value of the Id attribute of the Reference element.
				String refURI = refE.getAttribute(Constants.WS_SECURITY_REFERENCE_URI_ATTRIBUTE_NAME);
				if(!refURI.startsWith("#"))
				{
					mLogger.log(Level.SEVERE, "Only support wsse:References attribute value that point to the current document by starting with '#'");
					throw new KeyResolverException("Unable to obtain true security tokens from references");
				}
				// Strips the fragment marker, e.g. "#binaryToken" becomes "binaryToken".
				String Id = refURI.substring(1, refURI.length());
				Document doc = e.getOwnerDocument();
				
				//Obtain the SecurityToken element referenced by the current SecurityTokenReference.
				Element nscontext = XMLUtils.createDSctx(element.getOwnerDocument(), "wsu", Constants.WSSEC_UTILITY_NAMESPACE_URI);
				//Get all the elements with the given Id; an Id holding a quote cannot be put in the XPath safely, so it is only matched below.
				NodeList securityTokenList = null;
				int securityTokenNumber = 0;
				// An Id containing an apostrophe would end the quoted XPath literal early, so the
				// query is skipped. The count stays 0 and the scan below runs instead.
				if(Id.indexOf('\'') < 0)
				{
					securityTokenList = XPathAPI.selectNodeList(doc, "//*[@wsu:Id='" + Id + "']", nscontext);
					securityTokenNumber = securityTokenList.getLength();
				}
				Element securityTokenE = null;
				// Zero or several matches both fall back to a scan that takes the first element,
				// in document order, whose attribute is literally named wsu:Id.
				if(securityTokenNumber != 1)
				{
					//Not having 1 security token in the list might be because of using wsu: before the Id or 
					//it might be because of using a different namespace, so just look through elements for wsu:Id.
					Element context = XMLUtils.createDSctx(doc, "wsu", Constants.WSSEC_UTILITY_NAMESPACE_URI);
					NodeList list = XPathAPI.selectNodeList(doc, "//*", context);
					for(int j=0; j<list.getLength(); j++)
					{
						Element node = (Element)list.item(j);
						String attVal = node.getAttribute("wsu:Id");
						if((attVal != null) && (attVal.equals(Id)))
						{
							securityTokenE = node;
							break;
						}
					}
					if(securityTokenE == null)
					{
						mLogger.log(Level.SEVERE, "No security tokens matching reference Id '" + Id + "'");
						throw new KeyResolverException("Unable to obtain true security tokens from references");
					}
				}
				else
				{
					Node node = securityTokenList.item(0);
					if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						securityTokenE = (Element)node;
					}
					else
					{
						mLogger.log(Level.SEVERE, "Could not find the security token referenced by Id '" + Id + "'");
						throw new KeyResolverException("Unable to obtain true security tokens from references");
					}
				}
				
				//Convert the BinarySecurityToken XML element to a Certificate.
				BinarySecurityToken binToken = new BinarySecurityToken(securityTokenE);
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				
				// The token text is decoded from Base64 and parsed as an X.509 certificate. A
				// malformed value surfaces as CertificateException.
				cert = (X509Certificate)certFactory.generateCertificate(new java.io.ByteArrayInputStream(Base64.decode(binToken.getEncodedData().getBytes())));
			}
			if(cert == null)
			{
				mLogger.log(Level.SEVERE, "Unable to obtain X509Certificate from WS-Security message, null value returned");
				throw new KeyResolverException("Unable to obtain X509Certificate from WS-Security message");
			}
			return cert;
		}
		catch (TransformerException ex)
		{
			mLogger.log(Level.SEVERE, "Unable to obtain X509Certificate from WS-Security message", ex);
			// Every failure is rethrown as KeyResolverException, and the original cause is only
			// logged.
			throw new KeyResolverException("Unable to obtain X509Certificate from WS-Security message");
		}
		catch(WSSecurityException wsse)
		{
			mLogger.log(Level.SEVERE, "Unable to obtain X509Certificate from WS-Security message", wsse);
			throw new KeyResolverException("Unable to obtain X509Certificate from WS-Security message");
		}
		catch(CertificateException ce)
		{
			mLogger.log(Level.SEVERE, "Unable to obtain X509Certificate from WS-Security message", ce);
			throw new KeyResolverException("Unable to obtain X509Certificate from WS-Security message");
		}
	}
	
	/**  Method implementing abstract method defined in KeyResolverSpi API.
	  *
		* @param element The Element object of the KeyInfo element in a SOAP message or else null should the resolver not have received any.
		* @param BaseURI The URI of the signature.
		* @param storage A resolver to search for Certificates, not required by WSSecKeyResolver.
	  */
	public SecretKey engineResolveSecretKey(Element element, String BaseURI, StorageResolver storage) throws KeyResolverException
	{
		// Secret keys are never resolved, and this always returns null.
		return null;
	}
}
