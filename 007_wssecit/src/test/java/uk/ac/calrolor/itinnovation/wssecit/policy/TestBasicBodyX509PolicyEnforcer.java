package uk.ac.calrolor.itinnovation.wssecit.policy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.w3c.dom.Document;

import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecX509TrustManager;

/**
 * The test is also its own trust manager: testProcess passes this to the enforcer, so isTrusted
 * decides which signing certificates are accepted.
 */
public class TestBasicBodyX509PolicyEnforcer extends TestCase implements WSSecX509TrustManager{
    
    private static Logger mLogger = Logger.getLogger("uk.ac.calrolor.itinnovation.wssecit.policy.TestBasicBodyX509PolicyEnforcer");    
    
    /* Used for testing - Soap message without any WS Security elements 
     * directly under the Header or Body */
    private static final String SOAP_MSG_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/encoding/soap.xml";

    /* Used for testing - file contains message which has a signed body */
    private static final String SIGNED_SOAP_MSG_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/policy/securedsoap.xml";

    /* Key store containing password encrypted X509 certificate and private key */
    private static final String  KEY_STORE_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/signatures/test.keystore.jks";

    /* Key store containing trusted certs for testing */
    private static final String TRUST_STORE_FILE = "test/unit/java/uk/ac/calrolor/itinnovation/wssecit/signatures/test.truststore.jks";
    
    /* Password to open the key store */
    private static final String KEYSTORE_PASSWORD = "changeit";
    
    /* The entry for the private key inside the key store */
    private static final String PRIVATE_KEY_ALIAS = "mykey";
    
    /* The password to decrypt the private key */
    private static final String PRIVATE_KEY_PASS = "changeit";    
            
    /* The SOAP Actor URI to use */
    private static final String SOAP_ACTOR_URI = "http://processor.example/soap-actor";
    
    /* The key store instance to use */
    private static KeyStore mKeystore = null;
       
    public TestBasicBodyX509PolicyEnforcer(String name) {
        super(name);
    }
    
    public static void main(String[] args) {
        TestRunner.run(suite());
    }
    
    public static Test suite() {        
        // Resolves the class reflectively on the first call and caches it in testClass for later
        // calls.
        TestSuite suite = new TestSuite(testClass == null ? (testClass = classForName("uk.ac.calrolor.itinnovation.wssecit.policy.TestBasicBodyX509PolicyEnforcer")) : testClass);        
        return suite;
    }
    
    /**
     * Runs before each test and reloads the keystore into the static field. Any load failure fails
     * the test.
     */
    protected void setUp() {
        FileInputStream inStream = null;

        try{
            /* Read in the key store file as a stream */
            inStream = new FileInputStream(new File(KEY_STORE_FILE));
            mKeystore = KeyStore.getInstance("JKS");
            mKeystore.load(inStream, KEYSTORE_PASSWORD.toCharArray());            
            inStream.close();
        }
        catch(IOException ex){
            mLogger.log(Level.SEVERE, "Unable to find or read keystore file ' " + 
                    KEY_STORE_FILE + "'", ex);
            fail();
        }
        catch(NoSuchAlgorithmException ex){
            mLogger.log(Level.SEVERE, "No supported algorithm when loading keystore '" + 
                    KEY_STORE_FILE + "'", ex);
            fail();
        }
        catch(KeyStoreException ex){
            mLogger.log(Level.SEVERE, "Unrecognised keystore failure", ex);
            fail();
        }
        catch(CertificateException ex){
            mLogger.log(Level.SEVERE, "Unrecognised problem with certificate when loading keystore '" +
                    KEY_STORE_FILE + "'", ex);
            fail();
        }
    }
    
    protected void tearDown() {
    }
        
    public void testEnforce(){
        try{
            mLogger.log(Level.INFO, "**** Testing policy enforcement ****");
            FileInputStream inStream = new FileInputStream(SOAP_MSG_FILE);
            
            /* Load the document into a DOM tree */
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required because the enforcer finds Body with
            // getElementsByTagNameNS. Without it, enforce throws because no Body is found.
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(inStream);            
            inStream.close();
            
            /* Obtain the private key */
            PrivateKey privateKey = (PrivateKey) mKeystore.getKey(PRIVATE_KEY_ALIAS, PRIVATE_KEY_PASS.toCharArray());
            
            /* Obtain the certificate */
            X509Certificate cert = (X509Certificate) mKeystore.getCertificate(PRIVATE_KEY_ALIAS);
            
            /* Create enforcer instance */
            BasicBodyX509PolicyEnforcer policyEnforcer = new BasicBodyX509PolicyEnforcer(SOAP_ACTOR_URI, privateKey, cert);
            
            /* Enforce policy */
            policyEnforcer.enforce(doc);          
            
        }
        catch(Exception ex){
            mLogger.log(Level.SEVERE, "Test Failed", ex);
            fail();
        }
    }
    
    public void testProcess(){
        try{
            mLogger.log(Level.INFO, "**** Testing policy processing ****");
            FileInputStream inStream = new FileInputStream(SIGNED_SOAP_MSG_FILE);
            
            /* Load the document into a DOM tree */
            Document doc = WSSecITUtil.loadDocument(inStream);
            
            
            /* Create enforcer instance */
            BasicBodyX509PolicyEnforcer policyEnforcer = new BasicBodyX509PolicyEnforcer(SOAP_ACTOR_URI, this);
            
            /* Process the message against the policy */
            boolean valid = policyEnforcer.process(doc);     
            // false means no header, a header without a signature, or a rejected signature. The
            // stored message is expected to pass all three checks.
            if (!valid){
                mLogger.log(Level.SEVERE, "Signature was not valid and it should be");
                fail();
            }
            else{
                mLogger.log(Level.INFO, "Signature valid, as it should be");
            }
            
        }
        catch(Exception ex){
            mLogger.log(Level.SEVERE, "Test Failed", ex);
            fail();
        }
    }
    
    
    /**
     * The truststore is loaded again on every call. fail() throws an Error rather than an
     * Exception, so the failures below escape the catch blocks and end the test instead of
     * returning false.
     */
    public boolean isTrusted(X509Certificate cert){
        try{
            if (cert == null){
                fail();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
            FileInputStream fIn = new FileInputStream(TRUST_STORE_FILE);
            KeyStore keystore = KeyStore.getInstance("JKS");
            
            /* Load in the trust store */
            keystore.load(fIn, null);
            fIn.close();
            // With a null password the store is loaded without an integrity check.
            tmf.init(keystore);
            TrustManager[] tms = tmf.getTrustManagers();
            
            // Exactly one trust manager is expected, and it is cast to X509TrustManager.
            if (tms.length > 1){
                fail();
            }
            X509TrustManager x509tm = (X509TrustManager)tms[0];    
            boolean trusted = false;
            /* Create our own cert array from what we've been given, which should
               in normal circumstances be the full chain of the issuing place
               back to some CA */
            X509Certificate certs[] = new X509Certificate[1];
            // The chain is just this certificate. It passes only if the truststore holds it or the
            // CA that directly issued it.
            certs[0] = cert;
            
            /* This throws an exception if the certs are not trusted */
            x509tm.checkServerTrusted(certs, "RSA");  
            return true;
        }     
        catch(CertificateException ex){
            mLogger.log(Level.SEVERE, "Certificate is not trusted", ex);
            return false;
        }
        catch(Exception ex){
            mLogger.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so suite() needs no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /* Cached class of this test, resolved on first use by suite() */
    static Class testClass;
}
