package uk.ac.calrolor.itinnovation.wssecit.encoding;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.w3c.dom.Document;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;

/**
 * This class provides tests for operations upon WS-Security SOAP Message objects.
 * 
 *
 */
public class TestWSSecSOAPMessage extends TestCase {
	
	/**
	 * Logger for the class.
	 */
	private static Logger mLogger = Logger.getLogger("uk.ac.calrolor.itinnovation.wssecit.encoding.TestWSSecSOAPMessage");
	
	/**
	 * SOAP message file used for tests.
	 */
	private static final String SOAP_MSG_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/encoding/soap.xml";    
	
	/**
	 * Namespace identifier for the SOAP actor that the security header is directed towards.
	 */
	private static final String ACTOR = "http://localhost:8080/axis/services/TestService";
	
	/**
	 * Constructor.
	 * 
	 * @param s the test case name.
	 */
	public TestWSSecSOAPMessage(String s) {
		super(s);
	}
	
	
	/**
	 * Execute the test suite.
	 * 
	 * @param args command line arguments (ignored).
	 */
	public static void main(String[] args) {
		TestRunner.run(suite());	
	}
	
	/**
	 * Create the test suite.
	 * 
	 * @return the test case suite.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite(TestWSSecSOAPMessage.class);
		return suite;
	}

	/**
     * Called each time a test case is run.
     */
	protected void setUp() {
	}
	
	/**
     * Called each time a test case has run.
     */
	protected void tearDown() {
	}
	
	/**
	 * This is the typical test of the class. It ensures that a WS-Security SOAP meessage
	 * correctly inserts a new WS-Security Header element into a simpleMessage and that the 
	 * header element inserted (and returned by the WSSecSOAPMessage remains valid for the
	 * simpleMessage (e.g. correct actor name).
	 */
	public void testCreateEmptyWSSecurityHeader(){
		
		try{
			// The path is relative, so it is resolved against the working directory. The test must
			// run from the directory that contains test/unit.
			FileInputStream inStream = new FileInputStream(SOAP_MSG_FILE);
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // Namespace awareness is turned on so parsed elements carry their namespace URIs.
	        factory.setNamespaceAware(true);
	        factory.setValidating(false);		
	
	        DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(inStream);
			inStream.close();

					
			// Create a WSSec soap message.
			WSSecSOAPMessage wsSOAPMsg = new WSSecSOAPMessage(doc);
			
			// Create a WSSec SOAP header for some actor name
			WSSecHeader secHeader = wsSOAPMsg.createEmptyWSSecurityHeader(ACTOR);
			
			//Create a new binary security token.
			BinarySecurityToken binToken = new BinarySecurityToken("binaryToken", Constants.WS_BINARY_SECURITY_TOKEN_ENCODING_STYLE_QNAME_BASE64,
															"wsse:X509v3","MIIEZDLSIFHSH..");
			
			// Add the new security token to the header
			secHeader.prependSecurityToken(binToken);
			
			// Check the actor name is correct.
			String actorURI = secHeader.getActor();
			
			// getActor() must return exactly the string given to createEmptyWSSecurityHeader.
			if ( null==actorURI || !actorURI.equals(ACTOR) ){
				mLogger.log(Level.SEVERE,"Test Failed since actor uris don't match");
				fail();
			}
			
			// Ensure the correct security header was created by checking that we can obtain the security token from it.
			if ( !((BinarySecurityToken)secHeader.getOrderedSecurityTokens()[0]).getId().equals("binaryToken") ){
				// Index 0 is expected to hold the token prepended above, since it is the only
				// token in the new header.
				mLogger.log(Level.SEVERE,"Test failed since security token ids don't match");
				fail();
			}
			
			// Serialize the message.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The output is logged for inspection only; nothing is asserted on it.
			WSSecITUtil.serializeDocument(out,doc);			
			
			mLogger.log(Level.INFO,new String(out.toByteArray()));
				
		}catch(Exception ex){
			// A FileNotFoundException for the message file also lands here and fails the test. So
			// does a ClassCastException or ArrayIndexOutOfBoundsException from the token check.
			mLogger.log(Level.SEVERE,"Test Failed",ex);
			fail();
		}
		
	}

}
