package uk.ac.calrolor.itinnovation.wssecit.encoding;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;

/**
 * Test cases for the WS-Security header object model.
 *
 */
public class TestWSSecHeader extends TestCase {
	
	/**
	 * Logger for the class.
	 */
	private static Logger mLogger = Logger.getLogger("uk.ac.calrolor.itinnovation.wssecit.encoding.TestWSSecHeader");
	

	/**
	 * Attach the required security libraries.
	 */
	static {
		// Initialises the Apache XML Security library once, when the class loads, before any test
		// in it runs.
		Init.init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param s the test case name.
	 */
	public TestWSSecHeader(String s) {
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
		// The suite is built from the class, so every public test method is included.
		TestSuite suite = new TestSuite(TestWSSecHeader.class);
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
	 * Test the {@link WSSecHeader#prependSecurityToken(SecurityToken) prependSecurityToken()}
	 * and getOrderedSecurityTokens() operations. The test simply creates a new WS Header,
	 * prepends a security token and then checks that exactly one security token is retrieved.
	 */
	public void testPrependSecurityToken() {
		
		// The token arguments must all be non-empty or the constructor throws. "wsse:X509v3" is
		// the same string as WS_BINARY_SECURITY_TOKEN_VALUE_TYPE_QNAME_X509V3.
		try{			
			// Create a new binary security token.
			BinarySecurityToken binToken = new BinarySecurityToken("binaryToken", Constants.WS_BINARY_SECURITY_TOKEN_ENCODING_STYLE_QNAME_BASE64,
															"wsse:X509v3","MIIEZDLSIFHSH..");					
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			
			Element headerE = doc.createElementNS(Constants.WSSEC_SECEXT_NAMESPACE_URI, Constants.WSSEC_SECEXT_PREFIX+":"+Constants.WS_SECURITY_HEADER_TAG_NAME);
			
			WSSecHeader header = new WSSecHeader(headerE, Constants.SOAP_ENV_NAMESPACE_URI, Constants.SOAP_ENV_NAMESPACE_PREFIX);
			header.prependSecurityToken(binToken);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			if ( null==out )
				System.out.println("Output is null");
			
			WSSecITUtil.serializeDocument(out,doc);
			
			// The serialised document is only logged at INFO; the test asserts only on the token
			// count.
			mLogger.log(Level.INFO,new String(out.toByteArray()));
			
			// Retrieve the prepended token and ensure exactly one token exists.
			
			
			SecurityToken[] tokens = header.getOrderedSecurityTokens();
			
			// One prepend on a fresh header must give exactly one token.
			if ( tokens.length != 1 )
				fail("Incorrect token number exists");
			
			System.out.println("Retrieved Token of Type: " + tokens[0].getType());
			
		}catch(Exception ex){
			// Any exception is logged with its stack trace and reported as a plain failure with no
			// message.
			mLogger.log(Level.SEVERE,"Test Failed",ex);
			fail();
		}
		
		
	}

}
