package com.branerix.xmg.inoutbox;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A utility class to encapsulate the creation of
 * DOM document objects for use in noun handlers.
 */
public class NounDOMCreator {

	/**
     *  Parsed documents may keep ignorable whitespace (line breaks and indentation)
     *  as text nodes, which adds blank lines to the output.
     * 
     *  The method removeIgnorableWSNodes removes these nodes from the tree, recursing
     *  into child elements.
     * @param parent
     */
    public static void removeIgnorableWSNodes(Element parent) {
	    // Each child is tested and removed in document order, and elements are cleaned depth
	    // first.
	    Node nextNode = parent.getFirstChild();
	    Node childNode = parent.getFirstChild();
	    while (nextNode != null) {
	        childNode = nextNode;
	        // The next sibling is read before the current node may be removed, because a removed
	        // node has no sibling and the loop would stop early.
	        nextNode = childNode.getNextSibling();
	        // Every text node is cast to the Xerces TextImpl, so the tree must come from the
	        // Xerces DOM implementation; text nodes from any other implementation throw
	        // ClassCastException.
	        if (childNode.getNodeType() == Node.TEXT_NODE) {
	            // remove the text node if it is ignorable whitespace
	        	TextImpl textNode = (TextImpl)childNode;
	            // Only text that the parser flagged as ignorable whitespace is dropped; other
	            // whitespace-only text stays.
	            if (textNode.isIgnorableWhitespace()) {
	                parent.removeChild(childNode);
	            }
	        } else if (childNode.getNodeType() == Node.ELEMENT_NODE) {
	        	// Recursion depth equals the element nesting depth of the document.
	        	removeIgnorableWSNodes((Element)childNode);
	        }
	    }
	   
	    return;
            
    }
    
    /** Creates a DOM Document Object of which the first and only child
     *  is the root element.
     *   Uses DocumentBuilderFactory
     * @param noun 
     * @return org.w3c.dom.Document
     */
    public static Document createDocument(String noun) {
        Document doc = null;
        Element root = null;
        
        // Building new Document
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	doc = db.newDocument();
            // The noun must be a legal XML element name; otherwise createElement throws a
            // DOMException, which is not caught here.
            root = doc.createElement(noun);
            doc.appendChild(root);
      
        }  catch(ParserConfigurationException e){
        	System.out.println("Error creating document: " + e.getMessage());
        	// A configuration failure yields null, so callers must check the result.
        	return null;
        }  
        
        return doc;
    }
    
    
    
    /** Writes an org.w3c.dom.Document to a string
     * 
     * @param doc 
     * @return String
     */
    public static String writeDocument(Document doc) {
        // Stays null if serialization fails. The document must have a root element, because
        // cleaning starts from getDocumentElement.
        String	documentString = null;
        
        // Modify the document to eliminate ignorable whitespace
        removeIgnorableWSNodes(doc.getDocumentElement());
        
    	org.apache.xml.serialize.OutputFormat	of = new org.apache.xml.serialize.OutputFormat();  
      	// Whitespace left after the cleaning above is written as it stands; no indentation is
      	// added.
      	of.setPreserveSpace (true);  
      	
		org.apache.xml.serialize.XMLSerializer serializer = new org.apache.xml.serialize.XMLSerializer (of);  
		java.io.StringWriter w = new java.io.StringWriter(); 
		try {

			serializer.setOutputCharStream(w);   
			// Now write the Document to the StringWriter    
			serializer.serialize(doc);  

			w.close(); 
			 
			documentString = w.toString();
		}  
		catch (java.io.UnsupportedEncodingException uee)
		{ 
			System.out.println(uee.getMessage());

		} 
		catch (java.io.IOException e)
		{ 
			System.out.println(e.getMessage());
		}
                
        return documentString;
    }
    
   /**
    * Parses the given xml. If parsing fails, the error message is put
    * into the map under the key "Error".
    * @param xmlThatWillNotParse
    * @param hm
    * @return the parsed document, or null on failure
    */
   public static org.w3c.dom.Document createErrorDocument(String xmlThatWillNotParse,HashMap hm) { 
        org.w3c.dom.Document doc = null;
      
        // Building new Document
        try {
           
         	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         	// do not resolve external entities or DTDs
         	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         	// This feature is specific to Xerces. A factory that does not support it throws
         	// ParserConfigurationException, which is recorded as an "Error" like a parse failure.
         	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	DocumentBuilder xmlParser = dbf.newDocumentBuilder();
            return xmlParser.parse(new InputSource(new StringReader(xmlThatWillNotParse)));
           
        } catch(javax.xml.parsers.ParserConfigurationException e){
        	System.out.println("NounDOMCreator: " + e.getMessage());
        	// Only one exception can occur per call, so the map gains at most one "Error" entry.
        	// The value may be null, but the key still makes the map non-empty.
        	hm.put("Error", e.getMessage());
        } catch(org.xml.sax.SAXException saxe){
        	System.out.println("NounDOMCreator: " + saxe.getMessage());
        	hm.put("Error", saxe.getMessage());
        } catch(java.io.IOException ioe){
        	System.out.println("NounDOMCreator: " + ioe.getMessage());
        	hm.put("Error", ioe.getMessage());
        }

        // Reached only after a failure, so a non-null result always means the text parsed.
        return doc;
    }
   
   /**
    * Uses the same parser settings as createErrorDocument, but failures are only printed and null
    * is the only signal.
    */
   public static org.w3c.dom.Document getDocument(String hasXml) {
     	try {
        	
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities or DTDs
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new InputSource(new StringReader(hasXml)));
        }  catch(javax.xml.parsers.ParserConfigurationException e){
        	System.out.println("NounDOMCreatorGetDocument:parse: " + e.getMessage());
        }  catch(org.xml.sax.SAXException saxe){
        	System.out.println("NounDOMCreatorGetDocument: " + saxe.getMessage());
        } catch(java.io.IOException ioe){
        	System.out.println("NounDOMCreatorGetDocument: io" + ioe.getMessage());
        }
        return null;    	
   }
    
}
