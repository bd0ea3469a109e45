package uk.ac.calrolor.itinnovation.wssecit.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecXMLSignatureException;

public class PolicyEnforcementTest {

    private static final String ACTOR = "http://processor.example/soap-actor";

    private static final String MESSAGE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Body><ns1:store xmlns:ns1=\"urn:test-service\"><file href=\"cid:att1\"/><name>Hello</name></ns1:store>"
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Document parse(String xml) throws Exception {
        return WSSecITUtil.loadDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static BasicBodyX509PolicyEnforcer signer() throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(new FileInputStream("test/unit/java/uk/ac/calrolor/itinnovation/wssecit/signatures/test.keystore.jks"),
                "changeit".toCharArray());
        return new BasicBodyX509PolicyEnforcer(ACTOR, (PrivateKey) keystore.getKey("mykey", "changeit".toCharArray()),
                (X509Certificate) keystore.getCertificate("mykey"));
    }

    private static BasicBodyX509PolicyEnforcer checker(final boolean trusting) {
        return new BasicBodyX509PolicyEnforcer(ACTOR, cert -> trusting);
    }

    private Map attachment(String content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        Map attachments = new HashMap();
        attachments.put("att1", new DataHandler(new FileDataSource(file)));
        return attachments;
    }

    @Test
    public void attachmentIsCoveredByTheBodySignature() throws Exception {
        Document signed = signer().enforce(parse(MESSAGE), attachment("attached bytes"));

        assertTrue(checker(true).process(signed, attachment("attached bytes")));
        assertFalse(checker(true).process(signed, attachment("other bytes")));
    }

    @Test
    public void bodyChangedAfterEnforcementFailsProcessing() throws Exception {
        Document signed = signer().enforce(parse(MESSAGE));
        signed.getElementsByTagName("name").item(0).setTextContent("Changed");

        assertFalse(checker(true).process(signed));
    }

    @Test(expected = WSSecXMLSignatureException.class)
    public void certificateThatIsNotTrustedIsRefused() throws Exception {
        checker(false).process(signer().enforce(parse(MESSAGE)));
    }

    @Test
    public void eachDirectionNeedsItsCredentials() throws Exception {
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
