package uk.ac.calrolor.itinnovation.wssecit.encoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

public class WSSecSOAPMessage
{

    private static Logger mLogger = Logger.getLogger("uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecSOAPMessage");

    /**
     * The DOM representation of the SOAP Envelope.  This is a parse of the
     * exclusive c14n form of the SOAP envelope passed to this class's constructors.
     */
    private Document mSOAPEnvelope = null;

    /**
     * List of DOM Element objects of the WS-Security headers within the SOAP message
     */
    private List mWSSecHeaderElements = null;

    /**
     * The SOAP Envelope namespace URI used by the SOAP Envelope
     */
    private String mSOAPEnvelopeNamespaceURI = null;

    /**
     * The SOAP Envelope namespace prefix used by the SOAP Envelope
     */
    private String mSOAPEnvelopeNamespacePrefix = null;

    /**
     * Attachment map associated with this message, passed on to each created header
     */
    private Map mAttachmentMap = null;

    /**
     * Constructor for encapsulating and perform the various boilerplate checks
     * required on SOAP Envelope objects for WS-Security encoding and decoding
     *
     * @param soapEnvelope The SOAP Envelope to be used as the basis for the WS-Security encoding
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public WSSecSOAPMessage(Document soapEnvelope) throws WSSecurityException
    {
        initialise(soapEnvelope);
    }

    /**
     * Constructor for encapsulating and perform the various boilerplate checks
     * required on SOAP Envelope objects for WS-Security encoding and decoding
     *
     * This version includes an attachment map, which is relevant for SOAP with
     * attachments scenario
     *
     * @param soapEnvelope The SOAP Envelope to be used as the basis for the WS-Security encoding
     * @param attachmentMap The map containing attachments
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public WSSecSOAPMessage(Document soapEnvelope, Map attachmentMap) throws WSSecurityException
    {
        initialise(soapEnvelope);
        // The map is stored by reference and handed to every WSSecHeader built afterwards, both
        // created and loaded ones. It is set only after initialise succeeds, because a failed
        // parse throws before this line.
        mAttachmentMap = attachmentMap;
    }

    /**
     * Returns the underlying DOM object of the SOAP Envelope, including any
     * WS-Security headers currently defined against it
     *
     * @return A SOAP message representation containing all the WS-Security headers
     */
    public Document getSOAPMessage()
    {
        return mSOAPEnvelope;
    }

    /**
     * Kills off this instance, will discard all WS-Security header elements
     */
    public void release()
    {
        // After release, getSOAPMessage returns null and getWSSecurityHeaders returns an empty
        // array, because the element list is null. The namespace fields and the attachment map are
        // kept.
        mSOAPEnvelope = null;
        mSOAPHeader = null;
        mWSSecHeaderElements = null;
    }

    public String getSOAPEnvelopeNamespaceURI()
    {
        return mSOAPEnvelopeNamespaceURI;
    }

    /**
     * Never null once construction succeeds, since verifyAndInitSOAPEnvelope rejects a root
     * element without a prefix.
     */
    public String getSOAPEnvelopeNamespacePrefix()
    {
        return mSOAPEnvelopeNamespacePrefix;
    }

    /**
     * Creates an empty WS-Security header without a role
     *
     * This will throw an exception is there is already an header without a role
     * defined
     *
     * @return An encoding helper object to aid in the manipulating the header
     * @throws InvalidWSSecurityEncodingException
     */
    public synchronized WSSecHeader createEmptyWSSecurityHeader()
            throws InvalidWSSecurityEncodingException
    {
        // If we have no header then create one, else we will need to use
        // the existing one
        if (mSOAPHeader == null) {
            // The Header is resolved lazily on the first create call and then reused, so a second
            // call does not search or create it again.
            setSOAPHeader();
        }

        // Make sure we don't have another header with no role defined
        Element[] WSSecHeaders = getSecurityHeaderElements();
        for (int i = 0; i < WSSecHeaders.length; i++) {
            // Get role
            String role = WSSecHeaders[i].getAttributeNS(mSOAPEnvelopeNamespaceURI,
                                                         Constants.WS_SECURITY_HEADER_ROLE_ATTRIBUTE_NAME);
            if (role == null || role.equals("")) {
                throw new InvalidWSSecurityEncodingException(
                        "You have tried to create WS-Security header element without "
                        + "a role but a header without a role already exists");
            }
        }

        Element headerElement = createEmptyHeader();

        // The element was already appended by createEmptyHeader. A DOM appendChild of a node that
        // is already a child moves it to the end, so it still appears exactly once. It is not
        // added to mWSSecHeaderElements.
        addToHeaderElements(headerElement);

        WSSecHeader header = new WSSecHeader(headerElement,
                                             mSOAPEnvelopeNamespaceURI,
                                             mSOAPEnvelopeNamespacePrefix);
        if (mAttachmentMap != null) {
            header.associatedWithAttachmentMap(mAttachmentMap);
        }
        return header;
    }

    /**
     * Creates an empty WS-Security header with actor <code>actor</code>
     *
     * This will throw an exception is there is already an header with actor
     * <code>actor</code> defined
     *
     * @param actor The actor of the header to create
     * @return An encoding helper object to aid in the manipulating the header
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public synchronized WSSecHeader createEmptyWSSecurityHeader(String actor)
            throws WSSecurityException
    {
        // If we have no header then create one, else we will need to use
        // the existing one
        if (mSOAPHeader == null) {
            setSOAPHeader();
        }

        // Make sure we don't have another header with the role defined
        Element[] WSSecHeaders = getSecurityHeaderElements();
        for (int i = 0; i < WSSecHeaders.length; i++) {
            // Get role
            String role = WSSecHeaders[i].getAttributeNS(mSOAPEnvelopeNamespaceURI,
                                                         Constants.WS_SECURITY_HEADER_ROLE_ATTRIBUTE_NAME);
            // An absent actor attribute reads as "", so asking for actor "" collides with a header
            // that has no actor. A null actor never equals anything, so it never throws here.
            if (role.equals(actor)) {
                // Have already got a header with a matching role, throw exception
                throw new InvalidWSSecurityEncodingException(
                        new StringBuffer().
                        append("You have tried to create WS-Security header element with the ").
                        append("actor '").append(actor).append("' but a header with a matching ").
                        append("role already exists").toString());
            }
        }

        Element headerElement = createEmptyHeader(actor);

        addToHeaderElements(headerElement);

        WSSecHeader header = new WSSecHeader(headerElement,
                                             mSOAPEnvelopeNamespaceURI,
                                             mSOAPEnvelopeNamespacePrefix);
        if (mAttachmentMap != null) {
            header.associatedWithAttachmentMap(mAttachmentMap);
        }
        return header;
    }

    /**
     * Returns a list of WS-Security headers, as derived from the underlying DOM
     * object, a wrapper utility around this object is returned.  Note that each
     * call to this will always result in a fresh set of utility helper objects
     *
     * @return An array of WS-Security header helper class object, one per header
     * loaded from the underlying DOM
     * @see WSSecHeader
     */
    public WSSecHeader[] getWSSecurityHeaders()
            throws WSSecurityException
    {
        // A message may not have any WS-Security headers defined
        WSSecHeader[] headers = null;
        // The list is filled only when a secured envelope is loaded. Headers added later through
        // createEmptyWSSecurityHeader are not in it and are not returned here. A null list yields
        // an empty array rather than an exception.
        if (mWSSecHeaderElements == null) {
            headers = new WSSecHeader[0];
        } else {
            // One and the same size as mWSSecHeaderElements.size()
            headers = new WSSecHeader[mWSSecHeaderElements.size()];

            // Populate the array
            Iterator iterator = mWSSecHeaderElements.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                WSSecHeader header = new WSSecHeader((Element) iterator.next(),
                                                     mSOAPEnvelopeNamespaceURI,
                                                     mSOAPEnvelopeNamespacePrefix);
                if (mAttachmentMap != null) {
                    header.associatedWithAttachmentMap(mAttachmentMap);
                }
                // A new helper object is built for each element on every call. Two calls therefore
                // return distinct WSSecHeader objects that wrap the same DOM elements.
                headers[index++] = header;
            }
        }

        return headers;
    }

    /**
     * Obtains only the WS-Security headers with a certain role
     *
     * @param role The <code>role</code> of the headers desired
     * @return A list of security headers associated with the desired role
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    public WSSecHeader[] getWSSecurityHeaders(String role) throws WSSecurityException
    {

        List matchingHeaders = new ArrayList();

        WSSecHeader header = null;

        // Unlike the no-argument overload, a message without any loaded Security element is
        // treated as an error here, not as an empty result.
        if (mWSSecHeaderElements == null) {
            mLogger.log(Level.SEVERE, "There are no WS-Security headers defined, the message is not secure and should be rejected");
            throw new WSSecurityException("There are no WS-Security headers defined, the message is not secure and should be rejected");
        }

        Iterator iterator = mWSSecHeaderElements.iterator();

        boolean matchedRole = false;

        while (iterator.hasNext()) {
            Element e = (Element) iterator.next();
            // The actor is always read in the SOAP 1.1 envelope namespace, whatever namespace the
            // envelope itself uses. An absent attribute reads as "", so role "" matches headers
            // without an actor, while a null role matches nothing and ends in the exception below.
            String roleAttrVal = e.getAttributeNS(Constants.SOAP_ENV_NAMESPACE_URI,
                                                  Constants.WS_SECURITY_HEADER_ROLE_ATTRIBUTE_NAME);
            if (roleAttrVal.equals(role)) {
                header = new WSSecHeader(e,
                                         mSOAPEnvelopeNamespaceURI,
                                         mSOAPEnvelopeNamespacePrefix);
                if (mAttachmentMap != null) {
                    header.associatedWithAttachmentMap(mAttachmentMap);
                }
                matchingHeaders.add(header);
                matchedRole = true;
            }
        }

        // Did we locate this security header
        if (!matchedRole) {
            // Reaching this point without a match throws, so a returned array always holds at
            // least one header.
            mLogger.log(Level.SEVERE, new StringBuffer().append("Failed to find security header associated with role '").append(role).append("'").toString());
            throw new WSSecurityException(new StringBuffer().append("Failed to find security header associated with role '").append(role).append("'").toString());
        }

        // One and the same size as matchingHeaders.size()
        WSSecHeader[] headers = new WSSecHeader[matchingHeaders.size()];

        // The loop copies matches in list order, which is the document order of the loaded
        // Security elements.
        iterator = matchingHeaders.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            headers[index] = (WSSecHeader) iterator.next();
            index++;
        }

        return headers;
    }

    /**
     * Re-parses the given SOAP Envelope from its exclusive canonical form,
     * verifies it and loads any WS-Security headers it contains
     *
     * @param soapEnvelope
     */
    private void initialise(Document soapEnvelope) throws WSSecurityException
    {
        // Serialize the given SOAP Envelope to a byte array in exclusive
        // canonical form
        try {
            // The Santuario library must be initialised before Canonicalizer.getInstance can
            // resolve the algorithm URI below, so this has to stay ahead of it on every
            // construction path.
            Init.init();
            Canonicalizer canonicalizer = Canonicalizer.getInstance(
                    Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS);

            // Canonicalising the whole Document and reparsing the bytes gives mSOAPEnvelope its
            // own DOM tree. Later edits, such as new Header or Security elements, land in this
            // copy and never in the caller's Document, so callers must read the result back
            // through getSOAPMessage.
            ByteArrayInputStream bais = new ByteArrayInputStream(canonicalizer.canonicalizeSubtree(soapEnvelope));

            // Now we can reparse.  This will result in a new DOM object which is
            // a sensible fix to the aliasing problems
            InputSource in = new InputSource(bais);
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required: without it getNamespaceURI, getPrefix and
            // getElementsByTagNameNS return null or match nothing, and no envelope or Security
            // element would be recognised.
            dfactory.setNamespaceAware(true);
            dfactory.setValidating(false);
            DocumentBuilder db = dfactory.newDocumentBuilder();
            mSOAPEnvelope = db.parse(in);

        } catch (InvalidCanonicalizerException ex) {
            mLogger.log(Level.SEVERE, "Unable to create WS-Security message.", ex);
            throw new WSSecurityException("Unable to create WS-Security message, please consult logs");
        } catch (CanonicalizationException ex) {
            mLogger.log(Level.SEVERE, "Unable to create WS-Security message.", ex);
            throw new WSSecurityException("Unable to create WS-Security message, please consult logs");
        } catch (ParserConfigurationException ex) {
            mLogger.log(Level.SEVERE, "Unable to create WS-Security message.", ex);
            throw new WSSecurityException("Unable to create WS-Security message, please consult logs");
        } catch (IOException ex) {
            mLogger.log(Level.SEVERE, "Unable to create WS-Security message.", ex);
            throw new WSSecurityException("Unable to create WS-Security message, please consult logs");
        } catch (SAXException ex) {
            mLogger.log(Level.SEVERE, "Unable to create WS-Security message.", ex);
            throw new WSSecurityException("Unable to create WS-Security message, please consult logs");
        }

        // Verify the envelope and extract a few items
        verifyAndInitSOAPEnvelope(mSOAPEnvelope);

        // Check if this message has already been security headers and based on
        // this info load the necessary values into the relevant data members
        if (isSecured(mSOAPEnvelope)) {
            // isSecured and loadSecureSOAPEnvelope build the "prefix:Header" tag from
            // mSOAPEnvelopeNamespacePrefix, so verifyAndInitSOAPEnvelope must have run first to
            // set it.
            mLogger.log(Level.INFO, "Message is secured using WS-Security");
            loadSecureSOAPEnvelope(mSOAPEnvelope);
        } else {
            mLogger.log(Level.INFO, "Message is not secured using WS-Security");
        }
    }

    /**
     * DOM Element representing the SOAP header
     */
    private Element mSOAPHeader = null;

    /**
     * Sets the DOM element for the SOAP header within an existing SOAP
     * envelope.  If no such header exists it one will be created within the
     * SOAP envelope
     *
     * @throws InvalidWSSecurityEncodingException
     */
    private void setSOAPHeader() throws InvalidWSSecurityEncodingException
    {
        // SOAP Header and extract info from the SOAP Envelope
        NodeList nodeList = mSOAPEnvelope.getElementsByTagName(
                new StringBuffer().
                append(mSOAPEnvelopeNamespacePrefix).
                append(":").
                append(Constants.SOAP_HEADER_TAG_NAME).
                toString());
        // Only this first count decides the outcome. For example, 0 creates a new Header, 1 reuses
        // it and 2 or more throws. getElementsByTagName matches the qualified name at any depth,
        // so a Header written with a different prefix is not counted.
        int numberHeaders = nodeList.getLength();

        if (numberHeaders == 0) {
            nodeList = mSOAPEnvelope.getElementsByTagName(
                    new StringBuffer().
                    append(mSOAPEnvelopeNamespacePrefix).
                    append(":").
                    append(Constants.SOAP_HEADER_TAG_NAME).
                    toString());
        }

        if (numberHeaders == 0) {
            // No SOAP header exists, create one with the envelope's namespace
            // and prefix
            mSOAPHeader = mSOAPEnvelope.createElementNS(
                    mSOAPEnvelopeNamespaceURI,
                    new StringBuffer().
                            append(mSOAPEnvelopeNamespacePrefix).
                            append(":").
                            append(Constants.SOAP_HEADER_TAG_NAME).
                            toString());
            // Insert as the SOAP Envelope's first child
            Element envelope = mSOAPEnvelope.getDocumentElement();
            envelope.insertBefore(mSOAPHeader, envelope.getFirstChild());
        } else if (numberHeaders == 1) {
            // The match is by qualified name anywhere below the document root, so a nested element
            // with the same name counts toward the total above.
            mSOAPHeader = (Element) nodeList.item(0);
        } else {
            mLogger.log(Level.SEVERE, "The passed SOAP Envelope object has more than one header element, which is not allowed");
            throw new InvalidWSSecurityEncodingException("The passed SOAP Envelope object has more than one header element, which is not allowed");
        }
    }

    /**
     * Appends the passed <code>headerE</code> to those elements contained
     * within the mSOAPHeader data member
     *
     * @param headerE The header to append
     */
    private void addToHeaderElements(Element headerE)
    {
        // The element is not added to mWSSecHeaderElements here, which is only
        // filled when loading a secured envelope

        // Append
        mSOAPHeader.appendChild(headerE);
    }

    /**
     * Gets all the WS-Security headers elements defined in the SOAP header
     *
     * Compliance Issue: we are *not* checking if the schema type is correct,
     * to do so is possible but may degrade performance due to the large number
     * of nodes which will have to iterated over.
     *
     * @return A list of WS-Security headers
     */
    private Element[] getSecurityHeaderElements()
    {
        Element[] elements = null;

        NodeList nodeList = mSOAPHeader.getElementsByTagNameNS(
                Constants.WSSEC_SECEXT_NAMESPACE_URI,
                Constants.WS_SECURITY_HEADER_TAG_NAME);
        // The NodeList is live. Copying it into an array fixes the set before the caller appends a
        // new Security element to the same Header.
        int length = nodeList.getLength();
        elements = new Element[length];
        for (int i = 0; i < length; i++) {
            elements[i] = (Element) nodeList.item(i);
        }

        return elements;
    }

    /**
     * Creates an empty header and appends it to the SOAP header, note that
     * this element is not added to the list of loaded header elements
     *
     * @return The created header element
     */
    private Element createEmptyHeader()
    {
        Element e = WSSecITUtil.createElementInWSSecNamespace(mSOAPEnvelope,
                                                              Constants.WS_SECURITY_HEADER_TAG_NAME);
        mSOAPHeader.appendChild(e);

        return e;
    }

    /**
     * Creates an empty WS-Security header with role <code>role</code>
     * within the underlying SOAP Envelope
     *
     * @param role The WS-Security role that the header should have
     * @return The created header element
     * @throws WSSecurityException
     */
    private Element createEmptyHeader(String role) throws WSSecurityException
    {
        Element e = WSSecITUtil.createElementInWSSecNamespace(mSOAPEnvelope,
                                                              Constants.WS_SECURITY_HEADER_TAG_NAME);

        WSSecITUtil.setAttributeInSOAP11Namespace(e,
                                                  mSOAPEnvelopeNamespacePrefix,
                                                  Constants.WS_SECURITY_HEADER_ROLE_ATTRIBUTE_NAME,
                                                  role);

        mSOAPHeader.appendChild(e);

        return e;
    }

    /**
     * Check if this is a secured message, i.e has one or more WS-Security
     * headers defined
     *
     * Compliance issue: A more rigorous approach is to validate against the WS-Security
     * schema, however for efficiency an informal, value based determination of
     * security is used
     *
     * @param soapMessage The SOAP Message to check for WS-Security headers
     * @return true if it has one or more Security elements in the WS-Security
     * namespace in the header element, false otherwise
     */
    private boolean isSecured(Document soapMessage)
    {
        // Get the root element (i.e the SOAP Envelope) and based on this
        // obtain the associated SOAP Header element
        Element soapEnv = soapMessage.getDocumentElement();
        soapEnv.getChildNodes();
        NodeList headerList = soapEnv.getElementsByTagName(
                new StringBuffer().
                        append(mSOAPEnvelopeNamespacePrefix).
                        append(":").
                        append(Constants.SOAP_HEADER_TAG_NAME).
                        toString());

        // Exactly one Header element is required. With zero or with several, the message is
        // reported as not secured, and loadSecureSOAPEnvelope is skipped.
        if (headerList.getLength() == 1) {
            Element headerE = (Element) headerList.item(0);
            NodeList wsSecNodeList = headerE.getElementsByTagNameNS(Constants.WSSEC_SECEXT_NAMESPACE_URI,
                                                                    Constants.WS_SECURITY_HEADER_TAG_NAME);
            // Security is matched by namespace URI and local name at any depth inside the Header,
            // so nested Security elements also count.
            if (wsSecNodeList.getLength() != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Initialises the mWSSecHeaderElements list by loading the elements defined
     * in the <code>soapMessage</code> argument
     *
     * Compliance Issue: As pointed out isSecured() above, we are not validating
     * elements against a schema but based on a value (i.e wsse:Security namespace
     * for WS-Security 1.0)
     *
     * @param soapMessage The SOAP message that is WS-Security secured
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    private void loadSecureSOAPEnvelope(Document soapMessage) throws WSSecurityException
    {
        // Get the root element (i.e the SOAP Envelope) and based on this
        // obtain the associated SOAP Header element
        Element soapEnv = soapMessage.getDocumentElement();
        soapEnv.getChildNodes();
        NodeList headerList = soapEnv.getElementsByTagName(
                new StringBuffer().
                        append(mSOAPEnvelopeNamespacePrefix).
                        append(":").
                        append(Constants.SOAP_HEADER_TAG_NAME).
                        toString());
        // This runs only after isSecured found exactly one Header containing a Security element.
        // The null check and the empty check below therefore guard direct calls only.
        Element headerE = (Element) headerList.item(0);

        if (headerE != null) {
            // Extract the WS-Security headers
            NodeList wsSecNodeList = headerE.getElementsByTagNameNS(Constants.WSSEC_SECEXT_NAMESPACE_URI,
                                                                    Constants.WS_SECURITY_HEADER_TAG_NAME);
            if (wsSecNodeList.getLength() == 0) {
                mLogger.log(Level.SEVERE, "An apparent secured message has no security headers");
                throw new WSSecurityException("An apparent secured message has no security headers");
            }

            for (int j = 0; j < wsSecNodeList.getLength(); j++) {
                // The list stays null until the first element is found. getWSSecurityHeaders
                // relies on null meaning that no Security headers were loaded.
                if (mWSSecHeaderElements == null) {
                    mWSSecHeaderElements = new ArrayList();
                }
                // Elements are kept in document order, which fixes the order of the arrays that
                // getWSSecurityHeaders returns.
                mWSSecHeaderElements.add(wsSecNodeList.item(j));
            }

        } else {
            mLogger.log(Level.SEVERE, "Could not obtain header element for SOAP message");
            throw new WSSecurityException("Could not obtain header element for SOAP message");
        }
    }

    /**
     * Checks that the given Document, <code>soapMessage</code>, has a SOAP
     * Envelope as its root element and records the envelope's namespace URI
     * and prefix
     *
     * Only the tag name of the root element is checked; a more detailed
     * approach would be to perform validation against a schema
     *
     * @param soapMessage The SOAP Envelope to convert to real a WS-Security
     * enabled SOAP Envelope
     * @throws uk.ac.calrolor.itinnovation.wssecit.WSSecurityException
     */
    private void verifyAndInitSOAPEnvelope(Document soapMessage) throws WSSecurityException
    {
        // Extract the root element and determine the namespace
        Element rootE = soapMessage.getDocumentElement();
        mSOAPEnvelopeNamespaceURI = rootE.getNamespaceURI();
        // An unprefixed root has a null prefix, which StringBuffer appends as the text "null". The
        // tag comparison below then fails for a plain "Envelope", so after a successful
        // construction the prefix is never null.
        mSOAPEnvelopeNamespacePrefix = rootE.getPrefix();

        // Is it a SOAP Envelope
        if (!rootE.getTagName().equals(
                new StringBuffer().
                append(mSOAPEnvelopeNamespacePrefix).
                append(":").
                append(Constants.SOAP_ENVELOPE_TAG_NAME).toString())) {
            mLogger.log(Level.SEVERE, new StringBuffer().
                    append("Supplied SOAP Message does not contain a SOAP Envelope, ").
                    append("in contrast the root element is '").append(rootE.getTagName()).
                        append("'").toString());
            throw new WSSecurityException("Supplied SOAP Message does not contain a SOAP Envelope");
        }
    }

    /**
     * Copies the namespace declarations of each element onto its child
     * elements that do not declare them, recursively
     *
     * @param node
     */

    private void circumventBug2650(Node node) {

        // Handle children
        if(node.getNodeType() == Node.ELEMENT_NODE) {

            Element element = (Element)node;

            // get the element's attributes
            NamedNodeMap attributes = element.getAttributes();
            int attributesLength = attributes.getLength();

            NodeList children = element.getChildNodes();
            int childrenLength = children.getLength();
            for(int j = 0; j < childrenLength; j++) {
                Node child = children.item(j);
                if(child.getNodeType() == Node.ELEMENT_NODE) {

                    Element childElement = (Element)child;
                    for(int i = 0; i < attributesLength; i++) {

                        Attr currentAttr = (Attr)attributes.item(i);
                        boolean isNamespace = Constants.XML_NAMESPACE_NAMESPACE_URI.equals(currentAttr.getNamespaceURI());

                        /*
                          * - if the child element does not have such defined namespaces, add it
                          */
                        if(isNamespace) {

                            // the childElement has to inherit the given namespace declaration
                            boolean mustBeDefinedInChild = !childElement.hasAttributeNS(Constants.XML_NAMESPACE_NAMESPACE_URI,
                                                                                        currentAttr.getLocalName());
                            if(mustBeDefinedInChild) {

                                childElement.setAttributeNS(Constants.XML_NAMESPACE_NAMESPACE_URI,
                                        currentAttr.getName(),
                                        currentAttr.getNodeValue());
                            }
                        }
                    }
                }
            }
        }
        // traverse children
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.DOCUMENT_NODE:
                this.circumventBug2650(child);
                break;
            }
        }
    }

}
