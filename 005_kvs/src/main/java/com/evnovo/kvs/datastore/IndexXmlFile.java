/*
 * Reads index definitions from an XML document whose "datastore-indexes" root carries an "auto"
 * attribute and holds "datastore-index" children, each listing "property" elements. The
 * constructor builds a fixed sample document in memory, writes it to "indexes_sample.xml" under
 * the datastore path, and parses that same file back. That parse sets autoIndex; the constructor
 * discards the returned definitions. Parsing turns each index element into an IndexDef, and each
 * property's comma-separated name attribute into a PropertyDef of trimmed names.
 */
package com.evnovo.kvs.datastore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class IndexXmlFile {
    
    Document parsedDocument = null;
    Document outputDocument = null;
    /**
     * Set only by parseIndexes, from the root element's auto attribute; it stays false until that
     * runs.
     */
    public boolean autoIndex = false;
    
    public IndexXmlFile(String datastorePath) throws IOException, ParserConfigurationException {
        // Plain concatenation, so datastorePath must end with a path separator.
        String filePath = datastorePath + "indexes_sample.xml";
        DocumentBuilder documentBuilder = DocumentBuilderFactory
                .newInstance().newDocumentBuilder();
        outputDocument = documentBuilder.newDocument();
        Element doc = outputDocument.createElement("datastore-indexes");
        doc.setAttribute("auto", "true");
        Node n1 = appendIndexElement(doc, "p_stat");
        appendPropertyElement(n1, "datetime");
        n1 = appendIndexElement(doc, "user");
        // A single property element naming two properties; parsing splits it into one PropertyDef
        // holding "first_name" and "last_name".
        appendPropertyElement(n1, "first_name, last_name");
        appendPropertyElement(n1, "score");
        outputDocument.appendChild(doc);
        // The file is written before it is parsed, so any existing file at this path is replaced
        // on every construction.
        writeToFile(serialize(outputDocument), filePath);
        parseIndexes(filePath);
    }
    
    /**
     * One group of property names from a property element. sortOrder is always 1, since parsing
     * never sets it.
     */
    public static final class PropertyDef {
        public PropertyDef(String[] namesIn) {
            names          = namesIn;
            sortOrder      = 1;
        }
        public   String[]      names        = null;
        public   int         sortOrder      = 1;
    }
    
    /**
     * Filled entirely by parseIndexDef from a datastore-index element's attributes and property
     * children.
     */
    public static final class IndexDef {
        public   String    kind             = null;
        public   boolean   ancestor         = false;
        public   boolean   auto             = false;
        public   PropertyDef[] properties   = null;
    }
        
    /**
     * Every generated index element gets ancestor and auto set to "true", whatever the kind.
     */
    private Node appendIndexElement(Node topNode, String kind) {
        Element indexElement = outputDocument.createElement("datastore-index");
        indexElement.setAttribute("kind", kind);
        indexElement.setAttribute("ancestor", "true");
        indexElement.setAttribute("auto", "true");
        
        topNode.appendChild(indexElement);
        return indexElement;
    }
    
    private void appendPropertyElement(Node indexNode, String value) {
        Element propElement = outputDocument.createElement("property");
        propElement.setNodeValue("pname");
        // The name attribute is the only part of a property element that parseIndexDef reads.
        propElement.setAttribute("name", value);
        indexNode.appendChild(propElement);        
    }

    /**
     * Uses a default identity transformer to write the DOM as XML bytes. On a transformer error it
     * prints the stack trace and returns null.
     */
    public static ByteArrayOutputStream serialize(Document doc) {
        try {            
            DOMSource domSource = new DOMSource(doc);
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            StreamResult output = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, output);
            return writer;
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * An IOException is printed and not rethrown, so the caller cannot tell whether the file was
     * written.
     */
    public static void writeToFile(ByteArrayOutputStream doc, String outputFilePath) {
        FileOutputStream output;
        try {
            output = new FileOutputStream(new File(outputFilePath));
            doc.writeTo(output);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Comments are dropped from the parsed tree. Any parse, I/O or configuration error is printed
     * and yields null, and parseIndexes then fails on getDocumentElement.
     */
    private static Document
            parseDocument(InputStream is) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory
                .newInstance();
        docFactory.setIgnoringComments(true);
        DocumentBuilder documentBuilder;
        Document document = null;
        try {
            // reject DTDs so no external entities are resolved
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilder = docFactory.newDocumentBuilder();
            document = documentBuilder.parse(is);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return document;
    }

    /**
     * The root must carry an auto attribute, or getNamedItem returns null and the next line
     * throws. Only direct children named datastore-index are read, so whitespace text nodes and
     * other elements are skipped.
     */
    public IndexDef[] parseIndexes(String filePath)
            throws IOException {
        FileInputStream docInput = new FileInputStream(filePath);
        Document document = parseDocument(docInput);
        document.getDocumentElement().normalize();
        Node docindexesNode = (Node) document.getDocumentElement();
        NamedNodeMap attribs = docindexesNode.getAttributes();
        Node autoNode = attribs.getNamedItem("auto");
        // Boolean.parseBoolean yields true only for "true" in any letter case; a
        // missing-but-present value such as "yes" gives false.
        autoIndex = Boolean.parseBoolean(autoNode.getNodeValue());
        NodeList docNodes = docindexesNode.getChildNodes();
        ArrayList<IndexDef> indexes = new ArrayList<IndexDef>();
        for (int temp = 0; temp < docNodes.getLength(); temp++) {
            Node docindexes = docNodes.item(temp);
            if ("datastore-index".equals(docindexes.getNodeName())) {
                indexes.add(parseIndexDef(docindexes));
            }
        }
        
        // Copying into a presized array keeps the definitions in document order.
        IndexDef[] result = new IndexDef[indexes.size()];
        indexes.toArray(result);
        docInput.close();
        return result;
    }

    /**
     * The kind, ancestor and auto attributes are all required: a missing one leaves a null node
     * that throws on getNodeValue. Each property child also needs a name attribute.
     */
    private static IndexDef parseIndexDef(Node index) {
        NamedNodeMap attribs          = index.getAttributes();
        Node         kindNode         = attribs.getNamedItem("kind");
        Node         ancestorNode     = attribs.getNamedItem("ancestor");
        Node         autoNode         = attribs.getNamedItem("auto");
        NodeList     propertiesList   = index.getChildNodes();
        ArrayList<PropertyDef> properties = new ArrayList<PropertyDef>();
        for(int i = 0; i < propertiesList.getLength(); i++){
            Node property = propertiesList.item(i);
            if("property".equals(property.getNodeName())) {
                attribs = property.getAttributes();
                Node namesNode = attribs.getNamedItem("name");
                // Example: "first_name, last_name" splits into "first_name" and " last_name", and
                // the trim below removes the leading space.
                String[] names = namesNode.getNodeValue().split("\\,");
                for(int k = 0; k < names.length; k++) {
                    names[k] = names[k].trim();
                }
                properties.add(new PropertyDef(names));
            }
        }
        IndexDef result = new IndexDef();
        result.kind         = kindNode.getNodeValue();
        result.ancestor     = Boolean.parseBoolean(ancestorNode.getNodeValue());
        result.auto         = Boolean.parseBoolean(autoNode.getNodeValue());
        result.properties   = new PropertyDef[properties.size()];
        properties.toArray(result.properties);
        return result;
    }
}
