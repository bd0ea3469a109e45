package uk.ac.calrolor.itinnovation.wssecit.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;

import org.junit.Test;
import org.w3c.dom.Element;

import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;

public class WSSecHeaderHandlingTest {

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
        assertEquals("Header", envelope.getFirstChild().getLocalName());
    }

    @Test
    public void secondHeaderForTheSameActorIsRefused() throws Exception {
        WSSecSOAPMessage msg = message();
        msg.createEmptyWSSecurityHeader("urn:actor");
        try {
            msg.createEmptyWSSecurityHeader("urn:actor");
            fail();
        } catch (InvalidWSSecurityEncodingException expected) {
        }
    }

    @Test
    public void secondHeaderWithoutActorIsRefusedButNotBesideAnActorsHeader() throws Exception {
        WSSecSOAPMessage msg = message();
        msg.createEmptyWSSecurityHeader("urn:actor");
        WSSecHeader header = msg.createEmptyWSSecurityHeader();
        assertEquals(null, header.getActor());
        try {
            msg.createEmptyWSSecurityHeader();
            fail();
        } catch (InvalidWSSecurityEncodingException expected) {
        }
    }
}
