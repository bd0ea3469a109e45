package uk.ac.calrolor.itinnovation.wssecit.signatures;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.encoding.BinarySecurityToken;
import uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecHeader;
import uk.ac.calrolor.itinnovation.wssecit.encoding.WSSecSOAPMessage;

/**  Tests the class WSSecXMLSignature.
  */
public class TestWSSecXMLSignature extends TestCase implements WSSecX509TrustManager
{
	/**  Logger of this class. */
	private static Logger mLogger = Logger.getLogger(TestWSSecXMLSignature.class.getName());
		
	/**  Files used to load SOAP messages from disk, either a plain old one, a secured one or a secured one with messed up designed to check verification. */
	private final static String SOAP_MSG_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/encoding/soap.xml";
	private final static String SIGNED_SOAP_MSG_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/encoding/securedsoap.xml";
	private final static String SIGNED_SOAP_MSG_FILE_2 = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/encoding/securedsoap2.xml";
	
  /**  The key store holding private certificates. */
	private final static String KEY_STORE_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/signatures/test.keystore.jks";
	/**  The trust store used to manage public certificates. */
	private final static String TRUST_STORE_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/signatures/test.truststore.jks";
  /**  Password for the keystore. */
	private final static String KEYSTORE_PASSWORD = "changeit";
  /**  Alias used for private certificate. */
	private final static String PRIVATE_KEY_ALIAS = "mykey";
  /**  Password used for private certificate. */
	private final static String PRIVATE_KEY_PASS = "changeit";
	
	/**  Handle on the keystore holding the signing key and its certificate. */
	private static KeyStore mKeystore = null;
	
	/**  Constructor, with specified title.
	  *
		* @param      title     the title for the test.
		*/
	public TestWSSecXMLSignature(String title) {
		super(title);
	}
	
	/**  Tests are run from here.
		*/
	public static void main(String[] rArgs)
	{
		TestRunner.run(suite());
	}
	
	/**  Cached class object of this test class. */
  static Class sThisClass; 

	/**  Used by junit to determine which methods are tests.
	  */
	public static Test suite() {
		Class thisClass;  
		// Caches the class after the first lookup so later suite() calls reuse it.
		if (sThisClass == null) 
		{ 
			thisClass = classForName("uk.ac.calrolor.itinnovation.wssecit.signatures.TestWSSecXMLSignature");
			sThisClass = thisClass; 
		} 
		else 
		{
			thisClass = sThisClass; 
		} 
		TestSuite suite= new TestSuite(thisClass);
		return suite;
	}
	
	/**  Performs any actions that must be taken before running any of the tests.
	  */
	protected void setUp()
	{
		//Load the given keystore file.
		FileInputStream lKeyStoreFileStream = null;
		try
		{
			// The path is relative, so tests must run from the directory that holds the test tree.
			// Each test reloads the shared static keystore before it runs.
			lKeyStoreFileStream = new FileInputStream(new File(TestWSSecXMLSignature.KEY_STORE_FILE));
			mKeystore = KeyStore.getInstance("JKS");
			mKeystore.load(lKeyStoreFileStream, TestWSSecXMLSignature.KEYSTORE_PASSWORD.toCharArray());
			lKeyStoreFileStream.close();
		}
		catch(IOException fNFE)
		{
			mLogger.log(Level.SEVERE, "Unable to find or read keystore file ' " + TestWSSecXMLSignature.KEY_STORE_FILE + "'", fNFE);
			// fail() throws, so a keystore that cannot be loaded aborts the current test before
			// its body runs.
			this.fail();
		}
		catch(NoSuchAlgorithmException fNSAE)
		{
			mLogger.log(Level.SEVERE, "No supported algorithm when loading keystore '" + TestWSSecXMLSignature.KEY_STORE_FILE + "'", fNSAE);
			this.fail();
		}
		catch(KeyStoreException fKSE)
		{
			mLogger.log(Level.SEVERE, "Unrecognised keystore failure", fKSE);
			this.fail();
		}
		catch(CertificateException fCE)
		{
			mLogger.log(Level.SEVERE, "Unrecognised problem with certificate when loading keystore '" + TestWSSecXMLSignature.KEY_STORE_FILE + "'", fCE);
			this.fail();
		}
	}
	/**  Performs any action that needs to be taken after all tests have been completed.
	  * This is not curently used.
	  */
	protected void tearDown()
	{
		
	}

	/**  Test signing.
	  */
	public void testSign()
	{
		try
		{
			mLogger.log(Level.INFO, "***** Testing Signing *****");
			
			FileInputStream lMessageIn = new FileInputStream(TestWSSecXMLSignature.SOAP_MSG_FILE);
			
			//Set up the builder and the document representing the xml.
			javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// Namespace awareness is kept on so the resolver's XPath queries can match the wsse
			// and wsu prefixes in this document.
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);
			javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document lDocument = db.parse(lMessageIn);
			
			//Represent document as WSSecSOAPMessage.
			WSSecSOAPMessage wsSOAPMsg = new WSSecSOAPMessage(lDocument);
			
			//Create an empty WSSecurity header.
			WSSecHeader secHeader = wsSOAPMsg.createEmptyWSSecurityHeader();
			
			//Fill it with an X509 security token.
			Certificate cert = mKeystore.getCertificate(PRIVATE_KEY_ALIAS);
			Base64 encoder = new Base64();
			String encodedData = new String(encoder.encode(cert.getEncoded()));
			// Encodes the certificate as Base64 text, the form WSSecKeyResolver decodes back with
			// Base64.decode.
			BinarySecurityToken binToken = new BinarySecurityToken("binaryToken", "wsse:Base64Binary", "wsse:X509v3", encodedData);
			secHeader.prependSecurityToken(binToken);
			
			//Locate the element you want to sign.
			Element rootE = wsSOAPMsg.getSOAPMessage().getDocumentElement();
			// This matches the qualified name literally, so the input file must use the SOAP-ENV
			// prefix; with any other prefix item(0) returns null.
			NodeList nodeList = rootE.getElementsByTagName("SOAP-ENV:Body");
			org.w3c.dom.Element elementToSign = (org.w3c.dom.Element)nodeList.item(0);
			
			//Create XMLSignature and add it to the headers.
			WSSecXMLSignature xmlSignature = new WSSecXMLSignature(wsSOAPMsg.getSOAPMessage(), elementToSign, binToken);
			secHeader.prependXMLSignature(xmlSignature);
			
			//Create PrivateKey from the mKeystore.
			java.security.PrivateKey privateKey = (java.security.PrivateKey)mKeystore.getKey(PRIVATE_KEY_ALIAS, PRIVATE_KEY_PASS.toCharArray());
			
			//Sign the document with your private key and the security token.
			xmlSignature.sign(privateKey);
			
			//Now test that the signed header can be found and the signature verified.
			wsSOAPMsg = new WSSecSOAPMessage(wsSOAPMsg.getSOAPMessage());
			WSSecHeader[] secHeaders = wsSOAPMsg.getWSSecurityHeaders();
			for(int j=0; j<secHeaders.length; j++)
			{
				//Now get any WS-Security signatures from that header and check them.
				WSSecXMLSignature[] signatures = secHeaders[j].getOrderedXMLSignatures();
				// A header that yields no signatures fails the test.
				if(signatures.length == 0)
				{
					this.fail();
				}
				for(int i=0; i<signatures.length; i++)
				{
					// The test class itself is passed as the WSSecX509TrustManager, so isTrusted
					// below answers for it.
					boolean valid = signatures[i].checkSignatureValue(this);
					//Now assert that the signature has been validated.
					if(!valid)
					{
						mLogger.log(Level.SEVERE, "Verification fails straight away");
						this.fail();
					}
					else
					{
						mLogger.log(Level.INFO, "Verification successful straight away");
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception becomes a plain failure. The fail() calls inside the try throw an
			// Error, which passes this catch untouched.
			mLogger.log(Level.SEVERE, "Test Failed", ex);
			this.fail();
		}
	}
	
	/**  Test verification of signatures.
	  */
	public void testCheckSignatureValue()
	{
		try
		{
			//First check that a normal signed SOAP message gets verified.
			mLogger.log(Level.INFO, "***** Testing Verification of Signature *****");
			
			FileInputStream stream = new FileInputStream(TestWSSecXMLSignature.SIGNED_SOAP_MSG_FILE);
			Document doc = WSSecITUtil.loadDocument(stream);
			WSSecSOAPMessage wsSOAPMsg = new WSSecSOAPMessage(doc);
			
			WSSecHeader[] secHeaders = wsSOAPMsg.getWSSecurityHeaders();
			// Zero headers fails the test here. Without this check the loop below would not run
			// and the test would pass.
			if(secHeaders.length == 0)
			{
				mLogger.log(Level.INFO, "*** FAILURE: Obtained " + secHeaders.length + " security headers from the messed up message - that is wrong!");
				this.fail();
			}
			for(int j=0; j<secHeaders.length; j++)
			{
				//Now get any WS-Security signatures from that header and check them.
				WSSecXMLSignature[] signatures = secHeaders[j].getOrderedXMLSignatures();
				if(signatures.length == 0)
				{
					this.fail();
				}
				for(int i=0; i<signatures.length; i++)
				{
					boolean valid = signatures[i].checkSignatureValue(this);
					//Now assert that the signature has been validated.
					if(!valid)
					{
						mLogger.log(Level.SEVERE, "Signature was not valid and it should be");
						this.fail();
					}
					else
					{
						mLogger.log(Level.INFO, "Signature valid, as it should be");
					}
				}
			}
			
			//Now check that a messed up signed SOAP message does not get verified.
			mLogger.log(Level.INFO, "Checking that messing up the signature leads to invalid signature");
			
			// This file must fail verification. A valid signature fails the test, and
			// checkSignatureValue must return false rather than throw, because a thrown exception
			// also ends in fail().
			stream = new FileInputStream(TestWSSecXMLSignature.SIGNED_SOAP_MSG_FILE_2);
			doc = WSSecITUtil.loadDocument(stream);
			WSSecSOAPMessage wsSOAPMsg2 = new WSSecSOAPMessage(doc);
			
			secHeaders = wsSOAPMsg2.getWSSecurityHeaders();
			if(secHeaders.length == 0)
			{
				mLogger.log(Level.INFO, "*** FAILURE: Obtained " + secHeaders.length + " security headers from the messed up message - that is wrong!");
				this.fail();
			}
			for(int j=0; j<secHeaders.length; j++)
			{
				//Now get any WS-Security signatures from that header and check them.
				WSSecXMLSignature[] signatures = secHeaders[j].getOrderedXMLSignatures();
				if(signatures.length == 0)
				{
					this.fail();
				}
				for(int i=0; i<signatures.length; i++)
				{
					boolean valid = signatures[i].checkSignatureValue(this);
					//Now assert that the signature has not been validated.
					if(!valid)
					{
						mLogger.log(Level.INFO, "Signature was not valid but that is as actually correct!");
					}
					else
					{
						mLogger.log(Level.SEVERE, "Signature valid, it should not be");
						this.fail();
					}
				}
			}
		}
		catch(Exception ex)
		{
			mLogger.log(Level.SEVERE, "Test Failed", ex);
			this.fail();
		}
	}
	
	/**  Provides a default method for working out whether a certificate presented to the server by a client should be trusted.
	  * This method is not relied on by the WSSecurity signature verification - it is only used for extar methods in TestCases.
		* This method needs to get a truststore.
    *
		* @param cert The certificate that needs to be checked to see if the client trusts it.
		* @return true if the certificate is inside the trusted certificates inside the truststore.
	  */
	public boolean isTrusted(X509Certificate cert)
	{
		try
  	{
			// fail() throws an Error, which neither catch below handles, so a null certificate
			// fails the calling test.
			if(cert == null)
			{
				this.fail();
			}

			// If the SunJSSE provider is absent, the exception lands in the generic catch and the
			// result is false.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
   	  //Get the trust store.
		  FileInputStream fIn = new FileInputStream(TestWSSecXMLSignature.TRUST_STORE_FILE);
		  KeyStore keystore = KeyStore.getInstance("JKS");
		  keystore.load(fIn, null);
		  fIn.close();
      tmf.init(keystore);

			TrustManager[] tms = tmf.getTrustManagers();
			// Exactly one trust manager is expected. More than one fails the test, and the cast
			// below assumes it is an X509TrustManager.
			if(tms.length > 1)
			{
				this.fail();
			}
			X509TrustManager x509tm = (X509TrustManager)tms[0];
			boolean trusted = false;
			
			X509Certificate[] certs= new X509Certificate[1];
			certs[0] = cert;
			// The chain holds only this certificate, so it passes only if the truststore can
			// anchor it directly.
			x509tm.checkServerTrusted(certs, "RSA");
			// Rejection is signalled by CertificateException, so reaching this line means the
			// certificate is trusted.
			return true;
		}
		catch(CertificateException ex)
		{
			mLogger.log(Level.SEVERE, "Certificate is not trusted", ex);
		}
		catch(Exception ex)
		{
			mLogger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return false;
	}

  /**
   * Loads the class with the given name, turning a missing class into a NoClassDefFoundError.
   */
  static Class classForName(String className) {
	try {
	  return Class.forName(className);
	} catch (ClassNotFoundException e) {
	  // Turns the checked ClassNotFoundException into an Error, so suite() needs no throws clause.
	  throw new NoClassDefFoundError(e.getMessage());
	}
  }
}
