/*
 * Takes six arguments: a SOAP file, a keystore, a truststore, one password, a key alias and an
 * output file. A first enforcer built from the alias's private key and certificate turns the
 * loaded document into a signed one, which is serialised to the output file. A second enforcer,
 * given a trust callback instead of key material, parses that file again and reports whether it is
 * valid. Both are given the same SOAP actor URI.
 */
package uk.ac.calrolor.itinnovation.wssecit.policy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;

import uk.ac.calrolor.itinnovation.wssecit.WSSecITUtil;
import uk.ac.calrolor.itinnovation.wssecit.signatures.WSSecX509TrustManager;

/**
 * Does what a caller of the library does: signs the Body of a SOAP message with a key and
 * certificate from a JKS keystore, writes the signed message out, then checks it against the
 * certificates of a JKS truststore.
 */
public class PolicyEnforcerExample {

    /**
     * Passed to both enforcers, so signer and checker are set up for one actor.
     */
    private static final String SOAP_ACTOR_URI = "http://processor.example/soap-actor";

    /**
     * KeyStore.load checks the store's integrity with the password; main also uses that password
     * to unlock the private key.
     */
    private static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(file);
        store.load(in, password);
        in.close();
        return store;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("Usage: PolicyEnforcerExample soap-file keystore truststore password alias signed-file");
            System.exit(1);
        }
        // One password serves both stores and the key entry.
        char[] password = args[3].toCharArray();
        KeyStore keystore = load(args[1], password);
        // Declared final because the anonymous trust manager below reads it.
        final KeyStore truststore = load(args[2], password);

        PolicyEnforcer signer = new BasicBodyX509PolicyEnforcer(SOAP_ACTOR_URI,
                (PrivateKey) keystore.getKey(args[4], password), (X509Certificate) keystore.getCertificate(args[4]));
        Document signed = signer.enforce(WSSecITUtil.loadDocument(new FileInputStream(args[0])));
        OutputStream out = new FileOutputStream(args[5]);
        WSSecITUtil.serializeDocument(out, signed);
        out.close();

        // A certificate counts as trusted when the truststore holds an entry with an equal
        // certificate; getCertificateAlias returns null otherwise, and a KeyStoreException, thrown
        // for a store that was never loaded, counts as untrusted.
        PolicyEnforcer checker = new BasicBodyX509PolicyEnforcer(SOAP_ACTOR_URI, new WSSecX509TrustManager() {
            public boolean isTrusted(X509Certificate cert) {
                try {
                    return truststore.getCertificateAlias(cert) != null;
                } catch (KeyStoreException ex) {
                    return false;
                }
            }
        });
        // The check reads the written file rather than reusing the document in memory, so it also
        // covers serialising and parsing again.
        boolean valid = checker.process(WSSecITUtil.loadDocument(new FileInputStream(args[5])));
        System.out.println("Signed message written to " + args[5] + "; signature valid: " + valid);
    }
}
