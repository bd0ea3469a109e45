package uk.ac.calrolor.itinnovation.wssecit.encoding;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

/**
 * 
 * A reference is held within a Security Token Reference and identifies the 
 * security token it points to via a URI attribute.
 * 
 *
 */
public class Reference {
	
	/**
	 * The URI attribute of the reference element (may be in the form of anchor or URL).
	 */
	private String mURI = null;
	
	/**
	 * Constructor.
	 * 
	 * @param e the document element representing a WS-Sec Reference
	 * @throws WSSecurityException
	 */
	public Reference(Element e) throws WSSecurityException{
		// The URI is read by its unqualified name "URI", the same name getElement writes, so an
		// element produced by getElement reads back the same value.
		mURI = e.getAttribute(Constants.WS_SECURITY_REFERENCE_URI_ATTRIBUTE_NAME);
		
		if ( !e.hasAttribute(Constants.WS_SECURITY_REFERENCE_URI_ATTRIBUTE_NAME) )
			throw new WSSecurityException("Invalid WS-Security Reference Element");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param URI the URI attribute of the new Refrence element.
	 */
	public Reference(String URI){
		// Stored as given without checks; getElement writes it verbatim.
		mURI = URI;
	}
	
	/**
	 * Get a DOM element representation of this Reference
	 * 
	 * @param doc the root of the DOM tree to contain the representation.
	 * @return a DOM element representation of this Reference.
	 */
	public Element getElement(Document doc){
		Element e = WSSecITUtil.createElementInWSSecNamespace(doc,Constants.WS_SECURITY_REFERENCE_TAG_NAME);
		e.setAttribute(Constants.WS_SECURITY_REFERENCE_URI_ATTRIBUTE_NAME, mURI);
		
		return e;
	}
}
