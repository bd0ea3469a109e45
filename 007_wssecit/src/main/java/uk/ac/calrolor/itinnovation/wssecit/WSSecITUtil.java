package uk.ac.calrolor.itinnovation.wssecit;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

/**
 * Helpers for building WS-Security elements and attributes in their namespaces, and for reading
 * and writing DOM documents.
 */
public final class WSSecITUtil
{
    /**
     * Creates a <code>wsse:</code> element in the secext namespace, declaring that namespace on it.
     */
    public static Element createElementInWSSecNamespace(Document doc, String localName)
    {
        Element e = doc.createElementNS(Constants.WSSEC_SECEXT_NAMESPACE_URI,
                                        Constants.WSSEC_SECEXT_PREFIX + ":" + localName);
        declareNamespace(e, Constants.WSSEC_SECEXT_PREFIX, Constants.WSSEC_SECEXT_NAMESPACE_URI);
        return e;
    }

    /**
     * Sets a <code>wsse:</code> attribute in the secext namespace, declaring that namespace on the element.
     */
    public static void setAttributeInWSSecNamespace(Element e, String name, String value)
    {
        declareNamespace(e, Constants.WSSEC_SECEXT_PREFIX, Constants.WSSEC_SECEXT_NAMESPACE_URI);
        e.setAttributeNS(Constants.WSSEC_SECEXT_NAMESPACE_URI, Constants.WSSEC_SECEXT_PREFIX + ":" + name, value);
    }

    /**
     * Sets a <code>wsu:</code> attribute in the utility namespace, declaring that namespace on the element.
     */
    public static void setAttributeInWSUtilNamespace(Element e, String name, String value)
    {
        declareNamespace(e, Constants.WSSEC_UTILITY_NAMESPACE_PREFIX, Constants.WSSEC_UTILITY_NAMESPACE_URI);
        e.setAttributeNS(Constants.WSSEC_UTILITY_NAMESPACE_URI, Constants.WSSEC_UTILITY_NAMESPACE_PREFIX + ":" + name, value);
    }

    /**
     * Sets an attribute in the SOAP 1.1 envelope namespace under the envelope's prefix.
     */
    public static void setAttributeInSOAP11Namespace(Element e, String prefix, String name, String value)
    {
        e.setAttributeNS(Constants.SOAP_ENV_NAMESPACE_URI, prefix + ":" + name, value);
    }

    /**
     * Writes the document to the stream as XML.
     */
    public static void serializeDocument(OutputStream out, Document doc)
    {
        DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation();
        LSOutput output = ls.createLSOutput();
        output.setByteStream(out);
        ls.createLSSerializer().write(doc, output);
    }

    /**
     * Parses a document with namespace support.
     */
    public static Document loadDocument(InputStream in) throws WSSecurityException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception ex) {
            throw new WSSecurityException("Unable to load document", ex);
        }
    }

    private static void declareNamespace(Element e, String prefix, String uri)
    {
        e.setAttributeNS(Constants.XML_NAMESPACE_NAMESPACE_URI,
                         Constants.XML_NAMESPACE_NAMESPACE_PREFIX + ":" + prefix, uri);
    }
}
