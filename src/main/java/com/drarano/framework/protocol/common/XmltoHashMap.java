/*
 * Turns an XML document into nested HashMaps. The result maps the root tag to its contents: each
 * element becomes a map from tag to child content, a repeated tag turns that level into a list of
 * single-entry maps, and a text-only element becomes its string. getHashMap reads a stream into
 * one string for getMapWithString, which parses it and walks the tree through getChildObject and
 * putChildToSelf. The last result is kept in params, which both public methods share.
 */
package com.drarano.framework.protocol.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmltoHashMap {
	private ArrayList<String> tagList;
	private HashMap<String, Object> params;
	
	/**
	 * Example: children <a>1</a><b>2</b><a>3</a> give {a:1,b:2} after two calls, and the third
	 * turns this into [{a:1},{b:2},{a:3}], with the first two in HashMap order rather than
	 * document order. A tag whose earlier value is null counts as absent, so two empty <a/> leave
	 * one key. A String selfObject is returned unchanged.
	 */
	private Object putChildToSelf(Object selfObject, String tag, Object childObject) {
		try {
			Object child_Object = selfObject;
			if (child_Object == null) {
				child_Object = new HashMap<String, Object>();
			}
			if (HashMap.class.isInstance(child_Object)) {
				// first child with this tag
				HashMap<String, Object> childHashMap = (HashMap<String, Object>) child_Object;
				if (childHashMap.get(tag) == null) {
					childHashMap.put(tag, childObject);
					selfObject = childHashMap;
				} else {
					// repeated tag: replace the map by a list of single-entry maps
					ArrayList<HashMap<String, Object>> childArrayList = new ArrayList<HashMap<String, Object>>();
					for (String key : childHashMap.keySet()) {
						HashMap<String, Object> firstChildHashMap = new HashMap<String, Object>();
						firstChildHashMap.put(key, childHashMap.get(key));
						childArrayList.add(firstChildHashMap);
					}
					HashMap<String, Object> secondChildHashMap = new HashMap<String, Object>();
					secondChildHashMap.put(tag, childObject);
					childArrayList.add(secondChildHashMap);
					selfObject = childArrayList;
				}
			} else if (ArrayList.class.isInstance(child_Object)) {
				ArrayList<HashMap<String, Object>> thisArrayList = (ArrayList<HashMap<String, Object>>) child_Object;
				HashMap<String, Object> nextChildHashString = new HashMap<String, Object>();
				nextChildHashString.put(tag, childObject);
				thisArrayList.add(nextChildHashString);
			}
		} catch (Exception e) {
			// keep the object as it was
		}
		return selfObject;
	}
	
	private Object getChildObject(NodeList childs) {
		Object tag_Child = null;
		if (childs != null) {
			try {
				int count = childs.getLength();
				for (int i = 0; i < count; i++) {
					Node child = childs.item(i);
					if (child != null) {
						short nodeType = child.getNodeType();
						String childNodeName = child.getNodeName();
						String childNodeValue = child.getNodeValue();
						if (nodeType == Node.ELEMENT_NODE) {
							// tag
							Object get_nextTag_Child = null;
							if (child.hasChildNodes()) {
								get_nextTag_Child = getChildObject(child.getChildNodes());
							}
							tag_Child = putChildToSelf(tag_Child, childNodeName, get_nextTag_Child);
						} else if (nodeType == Node.TEXT_NODE && (count == 1 || childNodeValue.trim().length() > 0)) {
							// Whitespace between sibling elements is skipped, but a lone text
							// child is kept even if it is blank. A kept text replaces the map
							// built so far, while elements after a string are dropped by
							// putChildToSelf.
							tag_Child = childNodeValue;
						}
					}
				}
			} catch (Exception e) {
				// return what was collected so far
			}
		}
		
		return tag_Child;
	}
	
	public HashMap<String, Object> getMapWithString(String result) {
		params = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPEs and external entities where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			// This sits apart from the DOCTYPE feature, so a parser lacking one still gets the
			// other. The two entity features share a try, so the second is not attempted if the
			// first is unsupported.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder documentBuilder;
			documentBuilder = factory.newDocumentBuilder();
			InputSource is;
			is = new InputSource(new StringReader(result));
			Document doc = documentBuilder.parse(is);
			Element root = doc.getDocumentElement();
			// A root with no children leaves params null, as does any parse failure, so callers
			// must check for null.
			if (root != null && root.hasChildNodes()) {
				String root_name = root.getTagName();
				tagList = new ArrayList<String>();
				params = new HashMap<String, Object>();
				Object root_object = getChildObject(root.getChildNodes());
				params.put(root_name, root_object);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return params;
	}

	public HashMap<String, Object> getHashMap(InputStream stream) {
		BufferedReader bIn;
		try {
			bIn = new BufferedReader(new InputStreamReader(stream));
			String line = "";
			String buffer = "";
			// readLine drops line breaks, so text that spans lines is joined with no separator;
			// InputStreamReader without a charset uses the platform default.
			while ((line = bIn.readLine()) != null) {
				buffer += line;
			}
			params = getMapWithString(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return params;
	}
	
}
