package uk.ac.calrolor.itinnovation.wssecit.encoding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecXMLSignature;

/**
 * Handles the details of the SOAP header blocks that relate to WS-Security. Note that an 
 * instance of this object only handles the processing of one header block. A client must therefore
 * discover if there are more than one header block. If so, they must create more than one 
 * WSSecHeader object to handle the processing of each one.
 */
public class WSSecHeader
{
	/**
	 * Define some statics  to keep the code clean elsewhere
	 */
	private static Logger mLogger = Logger.getLogger("uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecHeader");
	
	/**
	 * Member variables
	 */
	private Element             mHeaderElement;
	private String              mSOAPEnvNamespaceURI;
	private String				mSOAPEnvNamespacePrefix;
	private Map 				mAttachmentMap;
	
	/**
	 * Constructor
	 */
	public WSSecHeader(Element headerElement, String SOAPEnvelopeNamespaceURI, String SOAPEnvelopeNamespacePrefix)
	{
		// Nothing is checked here. Every method dereferences the header element, so a null one
		// fails on first use.
		mHeaderElement = headerElement;
		mSOAPEnvNamespaceURI = SOAPEnvelopeNamespaceURI;
		mSOAPEnvNamespacePrefix = SOAPEnvelopeNamespacePrefix;
	}
	
	/**
	 * Gets the actor that the header block targets
	 * 
	 * @return the actor URI that the header block targets
	 */
	public String getActor() throws WSSecurityException
	{
		String actor = mHeaderElement.getAttributeNS(mSOAPEnvNamespaceURI, Constants.WS_SECURITY_HEADER_ROLE_ATTRIBUTE_NAME);
		// getAttributeNS gives an empty string for an absent attribute, so this turns absence into
		// null for callers.
		if (actor != null && actor.equals("")) { return null; }
		return actor;
	}
	
	/**
	 * Sets the actor that the header block will target
	 * 
	 * @param actor the URI of the actor who next processes the block
	 */
	public synchronized void setActor(String actor)
	{
		// create the attribute
		Document parentDoc = mHeaderElement.getOwnerDocument();
		// The attribute has namespace but no prefix. setAttributeNodeNS replaces any existing
		// actor attribute with the same namespace and local name, so repeated calls overwrite it.
		Attr att = parentDoc.createAttributeNS(mSOAPEnvNamespaceURI, Constants.WS_SECURITY_HEADER_ROLE_ATTRIBUTE_NAME);
		att.setNodeValue(actor);
		mHeaderElement.setAttributeNodeNS(att);
	}
	
	/**
	 * Retrieves the mustUnderstand field from the header block
	 * 
	 * @return the boolean value of the mustUnderstand attribute. Note that an absent attribute is 
	 * treated as though the value were false anyway.
	 */
	public boolean mustUnderstand()
	{
		boolean mustUnderstand = true;
		String val = mHeaderElement.getAttributeNS(
			mSOAPEnvNamespaceURI, Constants.WS_SECURITY_HEADER_MUSTUNDERSTAND_ATTRIBUTE_NAME);
		if (val == null)
			{ mustUnderstand = false; }
		else
			{ mustUnderstand = Boolean.valueOf(val).booleanValue(); }
		return mustUnderstand;
	}
	
	/**
	 * Sets the mustUnderstand field for the header block
	 * 
	 * @param value the boolean value of the mustUnderstand term
	 */
	public synchronized void setMustUnderstand(boolean value)
	{
		// create the role attribute
		Document doc = mHeaderElement.getOwnerDocument();
		// The qualified name carries the envelope prefix. An existing attribute with the same
		// namespace and local name is replaced rather than duplicated.
		Attr roleAtt = doc.createAttributeNS(
			mSOAPEnvNamespaceURI, new StringBuffer()
			.append(mSOAPEnvNamespacePrefix).append(":")
			.append(Constants.WS_SECURITY_HEADER_MUSTUNDERSTAND_ATTRIBUTE_NAME).toString());
		
		// set the value
		if (value) { roleAtt.setNodeValue("true"); }
		else { roleAtt.setNodeValue("false"); }
		
		// update the document
		mHeaderElement.setAttributeNodeNS(roleAtt);
	}
	
	/**
	 * Adds a new security token to the header block. The new token will be added to the front of
	 * the list of child elements so that order flows from top to bottom in the order of signing (first
	 * added = first signature etc.)
	 * 
	 * @param token the new security token to add to the message
	 */
	public synchronized void prependSecurityToken(SecurityToken token) 
		throws WSSecurityException
	{
		// build a new SOAP element that we can add to the header block
		Element SOAPe = createSecurityTokenSOAPElement(token);

		// to get the correct ordering we have to remove any existing child elements and then
		// append the new one first (at the start of the header block) and then add the old ones
		// back again in the correct order.
		NodeList children = mHeaderElement.getChildNodes();
		int numberChildren = children.getLength();
		// Elements are collected before any are removed because the NodeList is live. Removing
		// while walking it by index would shift the later items and skip some.
		List childElements = new ArrayList();
		for (int i = 0; i < numberChildren; i++)
		{
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				{ childElements.add(node); }
		}
		
		// Only element children are moved. Text and whitespace nodes stay where they are, so they
		// end up ahead of the new element. For example, [ws, A, ws, B] becomes [ws, ws] after
		// removal and then [ws, ws, X, A, B].
		if (childElements.size() == 0)
		{
			mHeaderElement.appendChild(SOAPe); // no other child elements yet
		}
		else
		{
			Iterator iterator = childElements.iterator();
			while (iterator.hasNext())
			{
				Node n = (Node)iterator.next();
				mHeaderElement.removeChild(n);
			}
			// With every old element detached, appending the new one first and then re-appending
			// the list in its saved order puts the new one ahead of all the others.
			mHeaderElement.appendChild(SOAPe); // this puts new token first
			iterator = childElements.iterator();
			while (iterator.hasNext())
			{
				Node node = (Node)iterator.next();
				mHeaderElement.appendChild(node);
			}
		}
	}
	
	/**
	 * Retrieves a set of security tokens from the SOAP header block. These security tokens must be
	 * ordered in the order that they were expressed in the SOAP header block so that the sequence
	 * of XML signatures will match the order correctly.
	 * 
	 * @return a list of security tokens found in the referenced header block.
	 */	
	public SecurityToken[] getOrderedSecurityTokens() throws WSSecurityException
	{
		NodeList nodeList = mHeaderElement.getChildNodes();
		int nodeNumber = nodeList.getLength();
		List tokenList = new ArrayList();
		for (int i = 0; i < nodeNumber; i++)
		{
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)node;
				// The match is on the namespace and local name, so any prefix is accepted.
				if (Constants.WSSEC_SECEXT_NAMESPACE_URI.equals(e.getNamespaceURI()) 
					&& e.getLocalName().equals(Constants.WS_SECURITY_BINARY_SECURITY_TOKEN_TAG_NAME))
					{ tokenList.add(retrieveSecurityTokenFromSOAPElement(e)); }
			}
		}
		// The array keeps document order and is empty, never null, when nothing matches.
		SecurityToken[] tokens = new SecurityToken[tokenList.size()];
		int index = 0;
		Iterator iterator = tokenList.iterator();
		while (iterator.hasNext())
			{ tokens[index++] = (SecurityToken)iterator.next(); }
		return tokens;
	}
	
	/**
	 * Adds a new XML Signature to the header block. The new XML Signature will be added to the 
	 * front of the list of child elements so that order flows from top to bottom in the order of 
	 * signing (first added = first signature etc.)
	 * 
	 * @param signature the new XML Signature to add to the message
	 */
	public synchronized void prependXMLSignature(WSSecXMLSignature signature)
		throws WSSecurityException
	{
		// build a new SOAP element that we can add to the header block
		Element SOAPe = createXMLSignatureSOAPElement(signature);

		// to get the correct ordering we have to remove any existing child elements and then
		// append the new one first (at the start of the header block) and then add the old ones
		// back again in the correct order.
		NodeList children = mHeaderElement.getChildNodes();
		int numberChildren = children.getLength();
		List childElements = new ArrayList();
		for (int i = 0; i < numberChildren; i++)
		{
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				{ childElements.add(node); }
		}
		
		if (childElements.size() == 0)
		{
			mHeaderElement.appendChild(SOAPe); // no other child elements yet
		}
		else
		{
			Iterator iterator = childElements.iterator();
			while (iterator.hasNext())
			{
				Node n = (Node)iterator.next();
				mHeaderElement.removeChild(n);
			}
			// Appending the signature element takes it out of any parent it already has. An
			// element from a different owner document makes the DOM throw WRONG_DOCUMENT_ERR.
			mHeaderElement.appendChild(SOAPe); // this puts new signature first
			iterator = childElements.iterator();
			while (iterator.hasNext())
			{
				Node node = (Node)iterator.next();
				mHeaderElement.appendChild(node);
			}
		}
	}
	
	/**
	 * Retrieves a set of xml signatures from the SOAP header block. These xml signatures must be
	 * ordered in the order that they were expressed in the SOAP header block so that the sequence
	 * of XML signatures will match the order correctly.
	 * 
	 * @return a list of xml signatures found in the referenced header block.
	 */
	public WSSecXMLSignature[] getOrderedXMLSignatures() throws WSSecurityException
	{
		NodeList nodeList = mHeaderElement.getChildNodes();
		int nodeNumber = nodeList.getLength();
		List signatureList = new ArrayList();
		for (int i = 0; i < nodeNumber; i++)
		{
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)node;
				// As with tokens, a Signature in the XML Signature namespace is picked up under
				// any prefix.
				if (Constants.XML_DIG_SIG_NAMESPACE.equals(e.getNamespaceURI()) 
					&& e.getLocalName().equals("Signature"))
					{ signatureList.add(retrieveXMLSignatureFromSOAPElement(e)); }
			}
		}
		
		int index = 0;
		Iterator iterator = signatureList.iterator();
		WSSecXMLSignature[] signatures = new WSSecXMLSignature[signatureList.size()];
		while (iterator.hasNext())
			{ signatures[index++] = (WSSecXMLSignature)iterator.next(); }
		return signatures;
	}
	
	/**
	 * Associates the supplied attachment map with this header. Any future retrieval of XML 
	 * signatures uses this map.
	 * 
	 * @param attachmentMap a map of the message attachments
	 */
	public void associatedWithAttachmentMap(Map attachmentMap)
	{
		// The map is held by reference and read each time signatures are retrieved, so it must be
		// set before getOrderedXMLSignatures. Passing null goes back to building signatures
		// without attachments.
		mAttachmentMap = attachmentMap;
	}
	
	/**
	 * Helper routine to create a DOM Element containing a security token prior to adding it to 
	 * this header object's message part.
	 * 
	 * @return an element ready for use in the message.
	 */
	private Element createSecurityTokenSOAPElement(SecurityToken token) throws WSSecurityException
	{
		Element binE = null;

		// build the DOM element (type 0 = username token, type 1 = binary token)
		if (token.getType() == SecurityToken.USERNAME_TOKEN_TYPE)
		{
			mLogger.log(Level.SEVERE, "Trying to add a username security token but they are not yet supported");
			throw new WSSecurityException("Trying to add a username security token but they are not yet supported");
		}
		else if (token.getType() == SecurityToken.BINARY_TOKEN_TYPE)
		{
			// The cast relies on type 1 tokens always being BinarySecurityToken instances.
			BinarySecurityToken binToken = (BinarySecurityToken)token;
			
			if (binToken.getValueType().equals(Constants.WS_BINARY_SECURITY_TOKEN_VALUE_TYPE_QNAME_X509V3))
			{
				Document doc = mHeaderElement.getOwnerDocument();
				
				binE = WSSecITUtil.createElementInWSSecNamespace(doc, Constants.WS_SECURITY_BINARY_SECURITY_TOKEN_TAG_NAME);
				// retrieveSecurityTokenFromSOAPElement reads Id from the utility namespace and
				// EncodingType and ValueType from secext. Whatever is written here has to stay
				// where that method reads it.
				WSSecITUtil.setAttributeInWSUtilNamespace(binE, Constants.WS_UTILITY_ID_ATTRIBUTE_NAME, binToken.getId());
				WSSecITUtil.setAttributeInWSSecNamespace(binE, Constants.WS_SECURITY_ENCODINGTYPE_ATTRIBUTE_NAME, binToken.getEncodingStyle());
				WSSecITUtil.setAttributeInWSSecNamespace(binE, Constants.WS_SECURITY_VALUETYPE_ATTRIBUTE_NAME, binToken.getValueType());
				Text content = doc.createTextNode(binToken.getEncodedData());
				binE.appendChild(content);
			}
			else
			{
				mLogger.log(Level.SEVERE, new StringBuffer()
					.append("Trying to add a binary security token with value type '")
					.append(binToken.getValueType())
					.append("' but they are not yet supported").toString());
				throw new WSSecurityException(new StringBuffer()
					.append("Trying to add a binary security token with value type '")
					.append(binToken.getValueType())
					.append("' but they are not yet supported").toString());
			}
		}
		else
		{
			mLogger.log(Level.SEVERE, "Trying to add a security token that is not yet supported");
			throw new WSSecurityException("Trying to add a security token that is not yet supported");
		}
		
		return binE;
	}
	
	/**
	 * Performs the opposite process to that of the previous routine; given a security token held
	 * in a SOAP element a real security token object is returned (though in reality, it could be
	 * any one of potentially many different types so clients will have to worry about how to treat
	 * the class once instantiation has occurred).
	 * 
	 * @param e the SOAP element that houses the object
	 * @return the security token embedded in the element
	 */
	private SecurityToken retrieveSecurityTokenFromSOAPElement(Element e) throws WSSecurityException
	{
		// The attributes are checked in order Id, EncodingType, ValueType, and the first missing
		// one stops the read with an exception.
		Attr IdAtt = e.getAttributeNodeNS(Constants.WSSEC_UTILITY_NAMESPACE_URI, Constants.WS_UTILITY_ID_ATTRIBUTE_NAME);
		if (IdAtt == null) 
		{ 
			mLogger.log(Level.SEVERE, "Could not retrieve Id attribute from binary security token");
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}
		Attr encAtt = e.getAttributeNodeNS(Constants.WSSEC_SECEXT_NAMESPACE_URI, Constants.WS_SECURITY_ENCODINGTYPE_ATTRIBUTE_NAME);
		if (encAtt == null) 
		{ 
			mLogger.log(Level.SEVERE, "Could not retrieve EncodingStyle attribute from binary security token");
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}
		Attr valTypeAtt = e.getAttributeNodeNS(Constants.WSSEC_SECEXT_NAMESPACE_URI, Constants.WS_SECURITY_VALUETYPE_ATTRIBUTE_NAME);
		if (valTypeAtt == null) 
		{ 
			mLogger.log(Level.SEVERE, "Could not retrieve ValueType attribute from binary security token");
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}

		// need to find the content text node too
		NodeList children = e.getChildNodes();
		int childrenNumber = children.getLength();
		Text content = null;
		// Only the first direct text child is taken. CDATA sections are a different node type and
		// are not matched.
		for (int j = 0; j < childrenNumber; j++)
		{
			Node node = children.item(j);
			if (node.getNodeType() == Node.TEXT_NODE)
			{
				content = (Text)node;
				break;
			}
		}
		
		if (content == null)
		{
			mLogger.log(Level.SEVERE, "Could not retrieve encoded data from binary security token");
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}
		// create the binary token
		return new BinarySecurityToken(
			IdAtt.getValue(), encAtt.getValue(), valTypeAtt.getValue(), content.getData());
	}
	
	/**
	 * Takes a previously created signature and returns the DOM element containing the XML Signature
	 * so that it can be added to the header block.
	 * 
	 * @param signature the signature to add to the header block
	 * @return an element ready for use in the message.
	 */
	private Element createXMLSignatureSOAPElement(WSSecXMLSignature signature)
	{
		// The signature's own element is returned as is, not a copy, so prepending it inserts that
		// same node into this header.
		return signature.getSignatureElement();
	}
	
	/**
	 * Performs the opposite process to that of the previous routine; given a SOAP element 
	 * containing an XML Signature it creates the wrapper object that it represents.
	 * 
	 * @param e the DOM element that houses the XML Signature
	 * @return the XML Signature embedded in the element
	 */
	private WSSecXMLSignature retrieveXMLSignatureFromSOAPElement(Element e) 
		throws WSSecurityException
	{
		// create the signature with the attachment map if one has been associated
		if (mAttachmentMap == null)
			{ return new WSSecXMLSignature(e); }
		else
			{ return new WSSecXMLSignature(e, mAttachmentMap); }
	}
}
