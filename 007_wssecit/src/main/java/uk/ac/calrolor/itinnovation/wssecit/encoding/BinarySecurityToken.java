package uk.ac.calrolor.itinnovation.wssecit.encoding;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import uk.ac.calrolor.itinnovation.wssecit.Constants;
import uk.ac.calrolor.itinnovation.wssecit.WSSecurityException;

/**
 * The class represents Binary Security Tokens that can be inserted into SOAP
 * WS-Security headers. A Binary Security Token is defined in the secext schema.
 * It stores encoded data (the fields all being encoded strings) and an ID. The
 * ID allows other sections of the header or body to reference the binary
 * security token.
 */
public class BinarySecurityToken implements SecurityToken {
	
	/**
	 * Logger for the class.
	 */
	private static Logger mLogger = Logger.getLogger("uk.ac.calrolor.itinnovation.wssecit.encoding.BinarySecurityToken");	
	
	/** 
	 * The id used by other elements and attributes in the header or body to reference this token.
	 */
	private String mId;

	/**
	 * Represents the style used to encode the binarySecurityToken stored in the mEncodedData field. 
	 * For example, X509v3_Encoding_Type defined in the X509 security profile spec.
	 */
	private String mEncodingStyle;

	/**
	 * Represents the data type of the binarySecurityToken stored in the mEncodedData field. 
	 * For example, X509v3_Token_Type defined in the X509 security profile spec.
	 */
	private String mValueType;

	/**
	 * An encoded ascii string of the security token. Encoding is specified by the mEncodingStyle field.
	 */
	private String mEncodedData;
	
	/**
	 * Create a binary security token element object. It is optimal that the Id 
	 * supplied to this constructor be unique within the context that the document
	 * which this element is placed within will be used.
	 * 
	 * @param Id the id attribute of the binary token.
	 * @param encodingStyle represents the style used to encode the binarySecurityToken stored in the mEncodedData field. 
	 * @param valueType represents the data type of the binarySecurityToken stored in the mEncodedData field. 
	 * @param encodedData an encoded ascii string of the security token.
	 * @throws WSSecurityException 
	 */
	public BinarySecurityToken(String Id, String encodingStyle, String valueType, String encodedData) throws WSSecurityException {	
		
		// Each argument must be non-null and non-empty. The checks run in parameter order, so only
		// the first missing value is logged at SEVERE and reported. Nothing is stored unless all
		// four pass.
		if ( null == Id || Id.equals("")) {
			mLogger.log(Level.SEVERE, "Tried to create a binary security token without an id value");
			throw new WSSecurityException("Tried to create a binary security token without an id value");
		}
		
		if ( null == encodingStyle || encodingStyle.equals("") ) {
			mLogger.log(Level.SEVERE, "Tried to create a binary security token without an EncodingStyle value");
			throw new WSSecurityException("Tried to create a binary security token without an EncodingStyle value");
		}
		
		if ( null == valueType || valueType.equals("") ) {
			mLogger.log(Level.SEVERE, "Tried to create a binary security token without a ValueType value");
			throw new WSSecurityException("Tried to create a binary security token without a ValueType  value");
		}
		
		if ( null == encodedData || encodedData.equals("") ) {
			mLogger.log(Level.SEVERE, "Tried to create a binary security token without any encoded data value");
			throw new WSSecurityException("Tried to create a binary security token without an encoded data value");
		}
		
		// OK store the information.
		mId = Id;
		mEncodingStyle = encodingStyle;
		mValueType = valueType;
		mEncodedData = encodedData;
		
	}
	
	/**
	 * Create a binary security token from a xSOAP serialized (DOM) element. This
	 * allows parsed SOAP headers to create binary tokens automatically.
	 * 
	 * @param e an xml element corresponding to a SOAP encoded binary security token.
	 * @throws WSSecurityException
	 */
	public BinarySecurityToken(Element e) throws WSSecurityException {
		
		// Get the attribute nodes and the text node.
		Attr IdAtt = e.getAttributeNode(Constants.WSSEC_UTILITY_NAMESPACE_PREFIX + ":" + Constants.WS_UTILITY_ID_ATTRIBUTE_NAME);
		
		// Attributes are looked up by qualified node name, as "wsu:Id", "wsse:EncodingType" and
		// "wsse:ValueType". The element must use exactly those prefixes, because the same
		// namespace under another prefix is not found. Unlike the string constructor, empty
		// attribute values are accepted here.
		if ( null == IdAtt ) {
			mLogger.log(Level.SEVERE, "Could not retrieve Id attribute from binary security token");
			// All three missing-attribute cases throw the same message; only the log entry says
			// which attribute was absent.
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}
		
		Attr encAtt = e.getAttributeNode(Constants.WSSEC_SECEXT_PREFIX + ":" + Constants.WS_SECURITY_ENCODINGTYPE_ATTRIBUTE_NAME);
		
		if ( null == encAtt ) {
			mLogger.log(Level.SEVERE, "Could not retrieve EncodingStyle attribute from binary security token");
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}
		
		Attr valTypeAtt = e.getAttributeNode(Constants.WSSEC_SECEXT_PREFIX + ":" + Constants.WS_SECURITY_VALUETYPE_ATTRIBUTE_NAME);
		
		if ( null == valTypeAtt ) {
			mLogger.log(Level.SEVERE, "Could not retrieve ValueType attribute from binary security token");
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}
		
		// Work out the location of the text node from which the encoded data is stored.
		NodeList children = e.getChildNodes();
		int childrenNumber = children.getLength();
		Text content = null;
		
		// Only direct children are scanned and the first text node wins. Its data alone becomes
		// the encoded data, and any later text nodes are ignored.
		for (int j = 0; j < childrenNumber; j++){
			Node node = children.item(j);
			
			// Element, comment and CDATA children are skipped, since CDATA sections have their own
			// node type.
			if ( node.getNodeType() == Node.TEXT_NODE ) {
				content = (Text) node;
				break;
			}
		}
		
		if ( null == content ) {
			mLogger.log(Level.SEVERE, "Could not retrieve encoded data from binary security token");
			throw new WSSecurityException("Unable to retrieve a binary security token because part of the serialised form is missing");
		}
		
		// Assign the fields for the new object.
		mId = IdAtt.getValue();
		mEncodingStyle = encAtt.getValue();
		mValueType = valTypeAtt.getValue();
		mEncodedData = content.getData();		
		
	}
	
	/**
	 * Get the id used by other elements and attributes in the header or body to reference this token.
	 * 
	 * @return the token id.
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * Get the style used to encode the binarySecurityToken stored in the mEncodedData field. 
	 * For example, X509v3_Encoding_Type defined in the X509 security profile spec.
	 * 
	 * @return the encoding style of the contained token.
	 */
	public String getEncodingStyle() {
		return mEncodingStyle;
	}

	/**
	 * Gets the data type of the binarySecurityToken stored in the mEncodedData field. 
	 * For example, X509v3_Token_Type defined in the X509 security profile spec.
	 * 
	 * @return the token data type value.
	 */
	public String getValueType() {
		return mValueType;
	}

	/**
	 * An encoded ascii string of the security token. Encoding is specified by the mEncodingStyle field.
	 * 
	 * @return the encoded data.
	 */
	public String getEncodedData() {
		// Returned as stored; no decoding is done here.
		return mEncodedData;
	}
	
	/**
	 * Return the type of the token, in this case BINARY_TOKEN_TYPE..
	 * 
	 * @return the type of security token.
	 */
	public int getType() {
		// Always BINARY_TOKEN_TYPE, which lets a caller holding a SecurityToken cast it to this
		// class.
		return SecurityToken.BINARY_TOKEN_TYPE;
	}

}
