/*
 * Tests that BasicBodyX509PolicyEnforcer signs a SOAP message with an X.509 key and that its
 * processing accepts the result only when the body, the attachment it references, the signature's
 * coverage and the certificate's trust all hold. Helpers build a signing enforcer from a JKS
 * keystore, a checking enforcer whose trust decision is a fixed flag, and attachment maps keyed by
 * the content id the body points at. Each test parses a fresh message, enforces it, may tamper
 * with the resulting document, and then processes it with a checker.
 */
package uk.ac.calrolor.itinnovation.wssecit.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.apache.xml.security.Init;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.encoding.BinarySecurityToken;
import uk.ac.calrolor.itinnovation.wssecit.encoding.Reference;
import uk.ac.calrolor.itinnovation.wssecit.encoding.SecurityTokenReference;
import uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecHeader;
import uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecSOAPMessage;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecXMLSignature;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecXMLSignatureException;

public class PolicyEnforcementTest {

    /**
     * The signer, every checker and the hand-built header all use this one actor value, so they
     * address the same Security header.
     */
    private static final String ACTOR = "http://processor.example/soap-actor";

    /**
     * The body's file element refers to cid:att1, which matches the "att1" key in both attachment
     * maps; the name element's text is what the tampering test changes.
     */
    private static final String MESSAGE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Body><ns1:store xmlns:ns1=\"urn:test-service\"><file href=\"cid:att1\"/><name>Hello</name></ns1:store>"
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Document parse(String xml) throws Exception {
        return WSSecITUtil.loadDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * The keystore path is relative, so it resolves only when the tests run from the directory
     * that contains the test tree.
     */
    private static KeyStore keystore() throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(new FileInputStream("test/unit/java/uk/ac/calrolor/itinnovation/wssecit/signatures/test.keystore.jks"),
                "changeit".toCharArray());
        return keystore;
    }

    /**
     * Holds only a private key and certificate, so it can enforce but cannot process, as the last
     * test checks.
     */
    private static BasicBodyX509PolicyEnforcer signer() throws Exception {
        KeyStore keystore = keystore();
        return new BasicBodyX509PolicyEnforcer(ACTOR, (PrivateKey) keystore.getKey("mykey", "changeit".toCharArray()),
                (X509Certificate) keystore.getCertificate("mykey"));
    }

    /**
     * Has no key; the lambda answers every certificate with the same flag, and false makes
     * processing throw.
     */
    private static BasicBodyX509PolicyEnforcer checker(final boolean trusting) {
        return new BasicBodyX509PolicyEnforcer(ACTOR, cert -> trusting);
    }

    /**
     * Each call writes to a new temporary file, so equal content gives equal bytes from a distinct
     * file.
     */
    private Map attachment(String content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        Map attachments = new HashMap();
        attachments.put("att1", new DataHandler(new FileDataSource(file)));
        return attachments;
    }

    /** An attachment whose stream, as one from a network, cannot tell how many bytes are left. */
    private static Map streamedAttachment(final String content) {
        Map attachments = new HashMap();
        attachments.put("att1", new DataHandler(new DataSource() {
            public InputStream getInputStream() {
                // getBytes here uses the platform charset rather than UTF-8, which yields the same
                // bytes for the ASCII content these tests pass.
                return Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(content.getBytes())));
            }
            public OutputStream getOutputStream() { throw new UnsupportedOperationException(); }
            public String getContentType() { return "text/plain"; }
            public String getName() { return "att1"; }
        }));
        return attachments;
    }

    /**
     * Only the first matching element is renamed, and the new prefix is declared on it before the
     * rename so that the prefix is bound in the document.
     */
    private static void renamePrefix(Document doc, String namespace, String localName, String prefix) {
        Element e = (Element) doc.getElementsByTagNameNS(namespace, localName).item(0);
        e.setAttributeNS(Constants.XML_NAMESPACE_NAMESPACE_URI, "xmlns:" + prefix, namespace);
        doc.renameNode(e, namespace, prefix + ":" + localName);
    }

    @Test
    public void attachmentIsCoveredByTheBodySignature() throws Exception {
        Document signed = signer().enforce(parse(MESSAGE), attachment("attached bytes"));

        // The attachment bytes are digested, not the file, so the same text in a new file passes
        // and different text fails.
        assertTrue(checker(true).process(signed, attachment("attached bytes")));
        assertFalse(checker(true).process(signed, attachment("other bytes")));
        // Passing with a stream that cannot report its length shows that reading the attachment
        // does not depend on a known size.
        assertTrue(checker(true).process(signed, streamedAttachment("attached bytes")));
    }

    @Test
    public void bodyChangedAfterEnforcementFailsProcessing() throws Exception {
        Document signed = signer().enforce(parse(MESSAGE));
        // Changing the signed name text after enforcement must break the body digest.
        signed.getElementsByTagName("name").item(0).setTextContent("Changed");

        assertFalse(checker(true).process(signed));
    }

    @Test
    public void signatureThatLeavesTheBodyOutFailsProcessing() throws Exception {
        KeyStore keystore = keystore();
        WSSecSOAPMessage msg = new WSSecSOAPMessage(parse(MESSAGE));
        WSSecHeader header = msg.createEmptyWSSecurityHeader(ACTOR);
        BinarySecurityToken token = new BinarySecurityToken("X509CertBinaryToken", "wsse:Base64Binary", "wsse:X509v3",
                new String(org.bouncycastle.util.encoders.Base64.encode(keystore.getCertificate("mykey").getEncoded())));
        header.prependSecurityToken(token);
        Document doc = msg.getSOAPMessage();
        // The signature references only the name element, so it verifies on its own but leaves the
        // Body unsigned, which processing must reject.
        WSSecXMLSignature signature = new WSSecXMLSignature(doc, (Element) doc.getElementsByTagName("name").item(0), token);
        header.prependXMLSignature(signature);
        signature.sign((PrivateKey) keystore.getKey("mykey", "changeit".toCharArray()));

        assertFalse(checker(true).process(doc));
    }

    @Test
    public void signatureIsCheckedWithTheTokenOfItsOwnKeyInfo() throws Exception {
        Document signed = signer().enforce(parse(MESSAGE));
        Element header = (Element) signed.getElementsByTagNameNS(Constants.WSSEC_SECEXT_NAMESPACE_URI, "Security").item(0);
        // Appending an extra token reference aimed at "#elsewhere" after the signature must not
        // matter, because the key comes from the signature's own KeyInfo.
        header.appendChild(new SecurityTokenReference(new Reference("#elsewhere")).getElement(signed));

        assertTrue(checker(true).process(signed));
    }

    @Test
    public void signaturesReferencesAndTokensAreFoundUnderOtherPrefixes() throws Exception {
        // The signature prefix is a static, library-wide setting, so the finally block restores
        // "ds" to keep the other tests unaffected.
        Init.init();
        org.apache.xml.security.utils.Constants.setSignatureSpecNSprefix("dsig");
        Document signed;
        try {
            signed = signer().enforce(parse(MESSAGE));
        } finally {
            org.apache.xml.security.utils.Constants.setSignatureSpecNSprefix("ds");
        }
        // Renaming the wsse Reference to another prefix must still resolve, since lookups go by
        // namespace and local name.
        renamePrefix(signed, Constants.WSSEC_SECEXT_NAMESPACE_URI, "Reference", "sec");
        assertTrue(checker(true).process(signed));

        renamePrefix(signed, Constants.WSSEC_SECEXT_NAMESPACE_URI, "BinarySecurityToken", "sec");
        // After the token is renamed, the header must still count exactly one security token.
        assertEquals(1, new WSSecSOAPMessage(signed).getWSSecurityHeaders()[0].getOrderedSecurityTokens().length);
    }

    @Test(expected = WSSecXMLSignatureException.class)
    public void certificateThatIsNotTrustedIsRefused() throws Exception {
        checker(false).process(signer().enforce(parse(MESSAGE)));
    }

    @Test
    public void eachDirectionNeedsItsCredentials() throws Exception {
        // A checker has no private key to sign with, and a signer has no trust check to process
        // with, so each call must throw WSSecPolicyException.
        try {
            checker(true).enforce(parse(MESSAGE));
            fail();
        } catch (WSSecPolicyException expected) {
        }
        try {
            signer().process(parse(MESSAGE));
            fail();
        } catch (WSSecPolicyException expected) {
        }
    }
}
