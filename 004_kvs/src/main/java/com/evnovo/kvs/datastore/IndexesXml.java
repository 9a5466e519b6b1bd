/*
 * Reads and writes the XML file of declared indexes. The file has a root element holding index
 * elements, and each index element has kind and auto attributes and property children. A
 * property's name attribute lists one or more comma-separated names. Reading parses the file into
 * a DOM with external DTD and schema access disabled, then turns each index element into a
 * KindConfigs.DeclaredIndex. Writing builds a DOM, serializes it to bytes with a Transformer and
 * writes those bytes to a file. The constructor writes a sample file and parses it straight back.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.KindConfigs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IndexesXml {
	public static final String SAMPLE_FILE_NAME = "indexes_sample.xml";
	public static final String INDEX_FILE_NAME = "indexes.xml";
	public static final String ROOT_TAG = "datastore-indexes";
	public static final String INDEX_TAG = "datastore-index";
	public static final String PROPERTY_TAG = "property";
	public static final String KIND_ATTR = "kind";
	public static final String NAME_ATTR = "name";
	private static final String ANCESTOR_ATTR = "ancestor";
	private static final String AUTO_ATTR_UNUSED = "auto";
	public static final String AUTO_ATTR = "auto";
	Document document = null;
	Document sampleDocument = null;

	/**
	 * The path is joined to the file name with no separator, so it must end with one. The sample
	 * file is overwritten on every construction, and construction fails with DatastoreException if
	 * the file cannot be read back.
	 */
	public IndexesXml(String path) throws ParserConfigurationException {
		String file_ex = path + SAMPLE_FILE_NAME;
		writeSampleIndexes(file_ex);
		System.out.println("KindConfigsXml file_ex: " + file_ex);
		KindConfigs.DeclaredIndex[] conf = readIndexes(file_ex);
	}

	public void printIndexes(KindConfigs.DeclaredIndex[] in) {
		System.out.println("==============================");
		for (int i = 0; i < in.length; i++) {
			System.out.println("-------------------------");
			in[i].print();
		}
	}

	/**
	 * Every failure becomes an unchecked DatastoreException wrapping the cause. This covers a
	 * missing file, a parse error (parseStream then returns null and getDocumentElement throws)
	 * and a missing attribute in parseIndex.
	 */
	public KindConfigs.DeclaredIndex[] readIndexes(String file_name) {
		try {
			InputStream iss = new FileInputStream(file_name);
			Document doc = parseStream(iss);
			doc.getDocumentElement().normalize();

			Node root = doc.getDocumentElement();
			NamedNodeMap att = root.getAttributes();
			NodeList nlist = root.getChildNodes();

			List<KindConfigs.DeclaredIndex> nl = new ArrayList<KindConfigs.DeclaredIndex>();
			// Only direct children named datastore-index count; whitespace text nodes and other
			// elements are skipped, and a root with none of them yields an empty array.
			for (int i = 0; i < nlist.getLength(); i++) {
				Node n2 = nlist.item(i);
				if (INDEX_TAG.equals(n2.getNodeName())) {
					nl.add(parseIndex(n2));
				}
			}
			KindConfigs.DeclaredIndex[] in = new KindConfigs.DeclaredIndex[nl.size()];
			nl.toArray(in);

			iss.close();
			return in;
		} catch (Exception e) {
			throw new DatastoreException("error reading indexes.xml", e);
		}
	}

	/**
	 * Both kind and auto are required. If one is absent, getNamedItem returns null and the later
	 * getNodeValue call throws, which readIndexes wraps.
	 */
	private KindConfigs.DeclaredIndex parseIndex(Node n) {
		NamedNodeMap att = n.getAttributes();
		Node an1 = att.getNamedItem(KIND_ATTR);
		Node an2 = att.getNamedItem(AUTO_ATTR);
		NodeList proplist = n.getChildNodes();
		List<KindConfigs.DeclaredIndexProperty> plist = new ArrayList<KindConfigs.DeclaredIndexProperty>();
		for (int i = 0; i < proplist.getLength(); i++) {
			Node pnode = proplist.item(i);
			if (PROPERTY_TAG.equals(pnode.getNodeName())) {
				NamedNodeMap ps = pnode.getAttributes();
				Node psn = ps.getNamedItem(NAME_ATTR);
				String pnameval = psn.getNodeValue();
				// A name attribute like "first_name, last_name" is split on commas and trimmed
				// into ["first_name", "last_name"], giving one compound property. "score" gives a
				// one-element array.
				String[] s1 = pnameval.split("\\,");
				for (int j = 0; j < s1.length; j++) {
					s1[j] = s1[j].trim();
				}
				System.out.println("s1: " + Arrays.toString(s1));
				KindConfigs.DeclaredIndexProperty dip = new KindConfigs.DeclaredIndexProperty(s1);
				plist.add(dip);
			}
		}
		KindConfigs.DeclaredIndex in = new KindConfigs.DeclaredIndex();
		in.kind = an1.getNodeValue();
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
		// as "yes", gives false.
		in.auto = Boolean.parseBoolean(an2.getNodeValue());
		in.properties = new KindConfigs.DeclaredIndexProperty[plist.size()];
		plist.toArray(in.properties);

		return in;
	}

	/**
	 * Overwrites the file with a document that holds only an empty root element, which readIndexes
	 * turns into an empty array.
	 */
	public void writeEmptyIndexes(String file_name) throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		docBuilder = docFactory.newDocumentBuilder();
		// root elements
		document = docBuilder.newDocument();
		Element rootElement = document.createElement(ROOT_TAG);
		document.appendChild(rootElement);
		saveToFile(toBytes(document), file_name);
	}

	/**
	 * Builds two sample indexes: kind p_stat with a datetime property, and kind user with a
	 * compound first_name, last_name property plus score. sampleDocument must be assigned first,
	 * because appendIndex and appendProperty create their elements from that field.
	 */
	private void writeSampleIndexes(String file_name) throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		docBuilder = docFactory.newDocumentBuilder();
		// root elements
		sampleDocument = docBuilder.newDocument();
		Element rootElement = sampleDocument.createElement(ROOT_TAG);

		Node lin1 = appendIndex(rootElement, "p_stat");
		appendProperty(lin1, "datetime");

		Node lin2 = appendIndex(rootElement, "user");
		appendProperty(lin2, "first_name, last_name");
		appendProperty(lin2, "score");
		sampleDocument.appendChild(rootElement);
		saveToFile(toBytes(sampleDocument), file_name);
	}

	/**
	 * Every generated index element gets auto="false", so parseIndex reads the sample indexes as
	 * not auto.
	 */
	private Node appendIndex(Node rootElement, String kind) {
		Element line = sampleDocument.createElement(INDEX_TAG);
		line.setAttribute(KIND_ATTR, kind);
		line.setAttribute(AUTO_ATTR, "false");
		rootElement.appendChild(line);

		return line;
	}

	private void appendProperty(Node line, String prop_name) {
		Element property = sampleDocument.createElement(PROPERTY_TAG);
		property.setNodeValue("pname");
		property.setAttribute(NAME_ATTR, prop_name);
		line.appendChild(property);
	}

	/**
	 * On a configuration or transform error, this prints the stack trace and returns null instead
	 * of throwing.
	 */
	public ByteArrayOutputStream toBytes(Document d) {
		try {
			DOMSource domSource = new DOMSource(d);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(baos);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return baos;
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * An IOException while opening or writing is printed and swallowed, so callers cannot tell
	 * that the file was not written.
	 */
	public void saveToFile(ByteArrayOutputStream baos, String file_name) {
		try {
			FileOutputStream fo = new FileOutputStream(new File(file_name));
			baos.writeTo(fo);
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps comment nodes. Any parse, I/O or configuration error is printed and null is returned.
	 */
	public static Node parseSource(InputSource is) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external DTDs or schemas
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		Document d = null;
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			d = db.parse(is);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Same as parseSource but reads a raw stream and drops comment nodes, so the child loops in
	 * readIndexes and parseIndex never see comments.
	 */
	public static Document parseStream(InputStream istream) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		// no external DTDs or schemas
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		Document d = null;
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			d = db.parse(istream);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return d;
	}

}
