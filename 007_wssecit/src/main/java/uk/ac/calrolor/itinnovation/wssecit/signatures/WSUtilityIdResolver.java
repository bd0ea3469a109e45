package uk.ac.calrolor.itinnovation.wssecit.signatures;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.utils.URI;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.calrolor.itinnovation.wssecit.Constants;

/**
 * A resource resolver that resolves signature references by their <code>wsu:Id</code> attribute,
 * including digests of any attachments referenced from the SOAP body.
 *
 */
public class WSUtilityIdResolver extends ResourceResolverSpi
{
    /** logger */
    private static Logger mLogger = Logger.getLogger(WSUtilityIdResolver.class.getName());
    
    /** current attachments map */
    private Map mAttachments;
    
      
    /**
     * Empty constructor.
     */
    public WSUtilityIdResolver()
    {
    }
        
    
    public WSUtilityIdResolver(Map attachmentMap)
    {
    	mAttachments = attachmentMap;
    }
    
    
    
    /**
     * Resolves the element referenced by a <code>#id</code> URI through its <code>wsu:Id</code> attribute.
     * @param uri the URI attribute to resolve
     * @param BaseURI the base URI
     * @return the resolved signature input
     * @throws ResourceResolverException if the reference cannot be resolved
     */
    public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException
    {	
        try
        {          
        	Set infoSet = null;
        	    	
            mLogger.log(Level.INFO, "Using WS-Security Utility Id to resolve URI");
            //check that the supplied URI looks like an XML pointer
            if (engineCanResolve(uri, BaseURI) == false)
            {
                mLogger.log(Level.SEVERE, "Cannot resolver infoset from URI that does not start with '#'");
                throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);
            }
            //set up the xml pointer URI
            Document ownerDoc = uri.getOwnerDocument();
            XMLUtils.circumventBug2650(ownerDoc);
            //convert to a string
            String attValue = uri.getNodeValue();         
            //remove the leading #
            String Id = attValue.substring(1, attValue.length());
            //reject ids that would break out of the quoted XPath literal
            if (Id.indexOf('\'') >= 0)
            {
                mLogger.log(Level.SEVERE, "Invalid wsu:Id reference '" + Id + "'");
                throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);
            }
            Element nscontext = XMLUtils.createDSctx(ownerDoc, "wsu",
                                                     Constants.WSSEC_UTILITY_NAMESPACE_URI);
            CachedXPathAPI cXPathAPI = new CachedXPathAPI();      
            //get a nodelist of the elements from xpath
            NodeList idedNodeList = cXPathAPI.selectNodeList(ownerDoc, "//*[@wsu:Id='" + Id + "']", nscontext);
            //this should be a node list of only one element...
            if(idedNodeList == null || idedNodeList.getLength() != 1)
            {
                mLogger.log(Level.SEVERE, "Could not uniquely fine element with attribute 'wsu:Id=" + "'" + Id + "'");
                throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);
            }
            Element selectedE = (Element)idedNodeList.item(0);   
            XMLSignatureInput result = null;
            //look for attachments
            List attachmentList = new ArrayList();
            //if the selected element is the SOAP Body, collect the attachments referenced by its parameters
            if ( (selectedE.getLocalName().equals(Constants.SOAP_BODY_TAG_NAME)) && (selectedE.getNamespaceURI().equals(Constants.SOAP_ENV_NAMESPACE_URI))){
            	NodeList bodyChildren = selectedE.getChildNodes();
            	for (int j = 0; j < bodyChildren.getLength(); j++){
            		Node node = bodyChildren.item(j);
            		if(node instanceof Element){
            			//this is the method name
            			Element methodE = (Element)node;
            			NodeList methodChildren = methodE.getChildNodes();
            			for (int i = 0; i < methodChildren.getLength(); i++){
            				Node nde = methodChildren.item(i);
            				if (nde instanceof Element){
            					//this is a parameter
            					Element paramE = (Element)nde;
                				String hrefAttr = paramE.getAttribute(Constants.XML_HREF_ATTRIBUTE_NAME);
                    			if (hrefAttr != null && !hrefAttr.equals("") && mAttachments != null){
                    				//we have an attachment
                    				Set keySet = mAttachments.keySet();
                        			Iterator keyIterator = keySet.iterator();
                        			while (keyIterator.hasNext()){
                        				String key = (String)keyIterator.next();
                        				if (hrefAttr.length() >= 4 && key.equals(hrefAttr.substring(4))){
                        					attachmentList.add(mAttachments.get(key));
                        				}
                        			}
                				}            						
            				}
            			}
            		}            		
            	}
            }
            if (attachmentList.size() > 0){
        		//we have attachments
			 	//canonicalise the element selectedE
        		Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
            	byte[] inBytes = c14n.canonicalizeSubtree(selectedE);
            	ByteArrayInputStream byteStream = new ByteArrayInputStream(inBytes);
        		//then create a sequence stream
            	Iterator attIterator = attachmentList.iterator();
            	InputStream last = byteStream;
            	while (attIterator.hasNext()){
            		DataHandler dH = (DataHandler)attIterator.next();
            		//MessageDigest algorithm here
            		MessageDigest md = java.security.MessageDigest.getInstance("SHA");
            		/* Read the attachment and digest it */
            		try (InputStream originalStream = dH.getInputStream())
            		{
                    	byte[] bytes = new byte[1024];
                    	/* read to the end, digesting the bytes each read returns */
                    	for (int count; (count = originalStream.read(bytes)) != -1; )
                    	{
                        	md.update(bytes, 0, count);
                    	}
            		}
                	byte[] attDigest = md.digest();               	
                	//now attDigest holds the digested byte[]
                	last = (new SequenceInputStream(last, new ByteArrayInputStream(attDigest)));
            	}
        		result = new XMLSignatureInput(last);          
        	}else{
            	//select the element and its descendants, stripping out comments
            	NodeList selectedEAndChildren = cXPathAPI.selectNodeList(selectedE, "(.//. | .//@* | .//namespace::*)[not(self::comment())]");
	    		infoSet = XMLUtils.convertNodelistToSet(selectedEAndChildren);
            	result = new XMLSignatureInput(infoSet,cXPathAPI);
            	result.setMIMEType("text/xml");  
        	}
            try
            {
                URI uriNew = new URI(new URI(BaseURI), uri.getNodeValue());
                result.setSourceURI(uriNew.toString());
            } 
            catch(URI.MalformedURIException ex)
            {
                result.setSourceURI(BaseURI);
            }
            return result;
        }
        catch(TransformerException ex)
        {
            //just couldn't find it
            mLogger.log(Level.SEVERE, "Could not find the element with attribute '" + uri.getNodeValue() + "'", ex);
            throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);        
        }
        catch(NoSuchAlgorithmException ex)
        {
            mLogger.log(Level.SEVERE, "Could not retrieve suitable algorithm for attachment digest '" + uri.getNodeValue() + "'", ex);
            throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);
        }
        catch(IOException ex)
        {
            mLogger.log(Level.SEVERE, "Could not find the element with attribute '" + uri.getNodeValue() + "'", ex);
            throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);        
        }
        catch(InvalidCanonicalizerException ex)
        {
            mLogger.log(Level.SEVERE, "Could not find the element with attribute '" + uri.getNodeValue() + "'", ex);
            throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);        
        }
        catch(CanonicalizationException ex)
        {
            mLogger.log(Level.SEVERE, "Could not find the element with attribute '" + uri.getNodeValue() + "'", ex);
            throw new ResourceResolverException("signature.Verification.MissingID", uri, BaseURI);        
        }
    }
    
    /**
     * Tells whether this resolver can resolve the supplied URI.
     * @param uri the URI attribute
     * @param BaseURI the base URI
     * @return true if the URI starts with '#'
     */
    public boolean engineCanResolve(Attr uri, String BaseURI)
    {
        //it can resolve the URL only if it starts with '#'
        if(uri.getNodeValue().startsWith("#")) return true;
        return false;
    }
}
