/*
 * Loads a sample SOAP envelope anew for each test and checks how WSSecSOAPMessage adds WS-Security
 * headers: where a new header goes, that mustUnderstand reads back, and that a second header for
 * the same actor, or a second one without an actor, is refused. It also round-trips a binary
 * security token and a security token reference through their DOM forms.
 */
package uk.ac.calrolor.itinnovation.wssecit.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

public class WSSecHeaderHandlingTest {

    /**
     * Each call parses the file again, so headers one test adds never reach another; the path is
     * relative to the working directory.
     */
    private static WSSecSOAPMessage message() throws Exception {
        return new WSSecSOAPMessage(WSSecITUtil.loadDocument(
                new FileInputStream("test/unit/java/uk/ac/calrolor/itinnovation/wssecit/encoding/soap.xml")));
    }

    @Test
    public void newHeaderIsTheEnvelopesFirstChildAndKeepsMustUnderstand() throws Exception {
        WSSecSOAPMessage msg = message();
        WSSecHeader header = msg.createEmptyWSSecurityHeader();
        header.setMustUnderstand(true);

        assertTrue(header.mustUnderstand());
        Element envelope = msg.getSOAPMessage().getDocumentElement();
        // getFirstChild returns any node, and a text node has a null local name, so this also
        // requires that no whitespace come before the Header element.
        assertEquals("Header", envelope.getFirstChild().getLocalName());
    }

    @Test
    public void secondHeaderForTheSameActorIsRefused() throws Exception {
        WSSecSOAPMessage msg = message();
        msg.createEmptyWSSecurityHeader("urn:actor");
        try {
            // Creating a header for "urn:actor" a second time must be refused.
            msg.createEmptyWSSecurityHeader("urn:actor");
            fail();
        } catch (InvalidWSSecurityEncodingException expected) {
        }
    }

    @Test
    public void secondHeaderWithoutActorIsRefusedButNotBesideAnActorsHeader() throws Exception {
        WSSecSOAPMessage msg = message();
        // A header for "urn:actor" does not stop a header without an actor; only a second header
        // without an actor is refused.
        msg.createEmptyWSSecurityHeader("urn:actor");
        WSSecHeader header = msg.createEmptyWSSecurityHeader();
        assertEquals(null, header.getActor());
        try {
            msg.createEmptyWSSecurityHeader();
            fail();
        } catch (InvalidWSSecurityEncodingException expected) {
        }
    }

    @Test
    public void tokenElementWithoutEncodedDataIsRefused() throws Exception {
        WSSecSOAPMessage msg = message();
        // The token has the Base64 encoding, the X509v3 value type and "AAAA" as data; prepending
        // puts its element into the document, where the lookup below finds it.
        msg.createEmptyWSSecurityHeader().prependSecurityToken(new BinarySecurityToken("token",
                Constants.WS_BINARY_SECURITY_TOKEN_ENCODING_STYLE_QNAME_BASE64, Constants.WS_BINARY_SECURITY_TOKEN_VALUE_TYPE_QNAME_X509V3, "AAAA"));
        Element token = (Element) msg.getSOAPMessage().getElementsByTagNameNS(Constants.WSSEC_SECEXT_NAMESPACE_URI, "BinarySecurityToken").item(0);
        // Removing the token's first child, which the test name treats as its encoded data, must
        // make reading the element back throw WSSecurityException.
        token.removeChild(token.getFirstChild());
        try {
            new BinarySecurityToken(token);
            fail();
        } catch (WSSecurityException expected) {
        }
    }

    @Test
    public void tokenReferenceReadsBackTheReferenceItWrites() throws Exception {
        Document doc = message().getSOAPMessage();
        // A reference to "#token" is written as an element and read back, and the URI attribute of
        // its reference element must still be "#token".
        SecurityTokenReference read = new SecurityTokenReference(new SecurityTokenReference(new Reference("#token")).getElement(doc));
        assertEquals("#token", read.getReference().getElement(doc).getAttribute("URI"));
    }
}
