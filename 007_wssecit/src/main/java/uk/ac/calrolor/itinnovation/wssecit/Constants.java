package uk.ac.calrolor.itinnovation.wssecit;

/**
 * This class holds miscellaneous constants used to create work with the
 * elements and attributes that can appear in WS-Security SOAP headers. Some of
 * the constants relate to the schemas that the WS-Security security headers are
 * adhere to (e.g. WSSEC SECEXT and WSSEC UTILITY). Constants that represent
 * values encoded of valid fields (as opposed to element and attribute names)
 * are either qualified names (QNames) or simple strings.
 * 
 */
public final class Constants {

	/**
	 * The namespace URI for XMLNamespace attributes.
	 */
	public static final String XML_NAMESPACE_NAMESPACE_URI = "http://www.w3.org/2000/xmlns/";

	/**
	 * The XML prefix for elements in the XML Namespace.
	 */
	public static final String XML_NAMESPACE_NAMESPACE_PREFIX = "xmlns";

	/**
	 * The href XML attribute name.
	 */
	public static final String XML_HREF_ATTRIBUTE_NAME = "href";

	
	/**
	 * The namespace URI that defines SOAP names.
	 */
	public static final String SOAP_ENV_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * The XML prefix for elements and attribute in the SOAP namespace.
	 */
	public static final String SOAP_ENV_NAMESPACE_PREFIX = "SOAP-ENV";

	/**
	 * The SOAP Envelope tag name.
	 */
	public static final String SOAP_ENVELOPE_TAG_NAME = "Envelope";
	
	/**
	 * The SOAP Header tag name.
	 */
	public static final String SOAP_HEADER_TAG_NAME = "Header";
	
	/**
	 * The SOAP Body tag name.
	 */
	public static final String SOAP_BODY_TAG_NAME = "Body";

	/**
	 * The namespace URI for WSSEC security extension elements.
	 */
	public static final String WSSEC_SECEXT_NAMESPACE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	/**
	 * The namespace URI for WSSEC security utility elements.
	 */
	public static final String WSSEC_UTILITY_NAMESPACE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/**
	 * The XML prefix for elements and attribute in the secext namespace.
	 */
	public static final String WSSEC_SECEXT_PREFIX = "wsse";

	/** 
	 * The XML prefix for elements and attribute in the utility namespace.
	 */
	public static final String WSSEC_UTILITY_NAMESPACE_PREFIX = "wsu";

	/**
	 * The XML dig sig namespace name.
	 */
	public static final String XML_DIG_SIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * The XML prefix for elements and attributes in the XML digital signature namespace.
	 */
	public static final String XML_DIG_SIG_PREFIX = "ds";
	
	/**
	 * The XML encryption namespace name.
	 */
	public static final String XML_ENC_NAMESPACE = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * The XML prefix for elements and attributes in the XML encryption namespace.
	 */
	public static final String XML_ENC_PREFIX = "xenc";
	
	/**
	 * The SOAP security header element tag name.
	 */
	public static final String WS_SECURITY_HEADER_TAG_NAME = "Security";

	/**
	 * The binary security token element tag name.
	 */
	public static final String WS_SECURITY_BINARY_SECURITY_TOKEN_TAG_NAME = "BinarySecurityToken";
	
	/**
	 * The security token reference element tag name
	 */
	public static final String WS_SECURITY_SECURITY_TOKEN_REFERENCE_TAG_NAME = "SecurityTokenReference";
	
	/**
	 * The reference element tag name
	 */
	public static final String WS_SECURITY_REFERENCE_TAG_NAME = "Reference";
	
	/**
	 * The SOAP security header element actor name.
	 */
	public static final String WS_SECURITY_HEADER_ROLE_ATTRIBUTE_NAME = "actor";

	/**
	 * The SOAP security header element must understand attribute.
	 */
	public static final String WS_SECURITY_HEADER_MUSTUNDERSTAND_ATTRIBUTE_NAME = "mustUnderstand";
	
	/**
	 * The value type attribute for security token element.
	 */
	public static final String WS_SECURITY_VALUETYPE_ATTRIBUTE_NAME = "ValueType";
	
	/**
	 * The encoding type attribute for security token element.
	 */
	public static final String WS_SECURITY_ENCODINGTYPE_ATTRIBUTE_NAME = "EncodingType";
	
	/**
	 * The URI attribute of a {@link uk.ac.calrolor.itinnovation.wssecit.encoding.Reference Reference} Security Token Reference.
	 */
	public static final String WS_SECURITY_REFERENCE_URI_ATTRIBUTE_NAME = "URI";
	
	/**
	 * The id attribute for elements in the WS-Security utility namespace.
	 */
	public static final String WS_UTILITY_ID_ATTRIBUTE_NAME = "Id";
	
	/**
	 * The X509v3 value type for binary security tokens.
	 */
	public static final String WS_BINARY_SECURITY_TOKEN_VALUE_TYPE_QNAME_X509V3 = WSSEC_SECEXT_PREFIX + ":X509v3";
	
	/**
	 * The Base64 encoding type for binary security tokens.
	 */
	public static final String WS_BINARY_SECURITY_TOKEN_ENCODING_STYLE_QNAME_BASE64 = WSSEC_SECEXT_PREFIX + ":Base64Binary";
	
	
}
