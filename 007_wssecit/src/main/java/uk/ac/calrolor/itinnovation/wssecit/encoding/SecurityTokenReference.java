package uk.ac.calrolor.itinnovation.wssecit.encoding;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

/**
 * A security token reference consists simply of a Reference to a binary
 * security token.
 * 
 *
 */
public class SecurityTokenReference {
	
	/**
	 * The {@link Reference Reference} contained within this SecurityTokenReference element.
	 */
	Reference mRef = null;
	
	/**
	 * Constructor.
	 * 
	 * @param e the DOM document element associated with this Reference.
	 * @throws WSSecurityException
	 */
	public SecurityTokenReference(Element e) throws WSSecurityException{
        NodeList nodeList = e.getChildNodes();
        int number = nodeList.getLength();
        
        boolean foundRef = false;
        // Non-element children such as whitespace text are skipped. Exactly one element child is
        // allowed and it must be a Reference. A second Reference or any other element throws.
        for (int i=0; i<number; i++) {  
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;

            Element refE = (Element) node;
            // The local name is compared, so a Reference under any prefix matches.
            if ( !foundRef && Constants.WS_SECURITY_REFERENCE_TAG_NAME.equals(refE.getLocalName())){
            	foundRef = true;
            	mRef = new Reference(refE);
            }
            else{
            	throw new WSSecurityException("Only support SecurityTokenReference elements with wsse:Reference children");
            }
        }
        
        // An element with no element children at all also throws, with the same message.
        if ( !foundRef ){
        	throw new WSSecurityException("Only support SecurityTokenReference elements with wsse:Reference children");
        }
	}
	
	/**
	 * Constructor.
	 * 
	 * @param ref the Refrence element to used to construct the Security Token reference with.
	 */
	public SecurityTokenReference(Reference ref){
		// Not checked for null here, but getElement dereferences it.
		mRef = ref;
	}
	
	/**
	 * @return the Reference element associated with this Security Token Reference.
	 */
	public Reference getReference(){
		return mRef;
	}
	
	/**
	 * @param doc the Document containing the Security Token Reference.
	 * @return an Element containing ths Security Token Reference.
	 */
	public Element getElement(Document doc){
		Element e = WSSecITUtil.createElementInWSSecNamespace(doc, Constants.WS_SECURITY_SECURITY_TOKEN_REFERENCE_TAG_NAME);
		
		e.appendChild(mRef.getElement(doc));
		
		return e;
	}
}
