package uk.ac.calrolor.itinnovation.wssecit.signatures;

/**  Interface that abstracts out the use of a truststore in the verification of 
  * signatures inside the WS-Security header of a SOAP message.
	* Classes implementing this interface will decide for themselves how they determine if they trust a certificate.
	*/
public interface WSSecX509TrustManager
{
	/**  Determines whether the given certificate should be trusted.
    *
		* @param cert The certificate that needs to be checked to see if the client trusts it.
		* @return true if the certificate is trusted.
	  */
	public boolean isTrusted(java.security.cert.X509Certificate cert);
}
