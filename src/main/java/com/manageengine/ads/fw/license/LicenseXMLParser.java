package com.manageengine.ads.fw.license;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A suite licence file: the licences of the suite's products, each in a Component or Product
 * element with a Name attribute, and the parent application's own licence in a ParentAppLicense
 * element. A licence is the element's content: its first child element as XML text, else its text.
 */
public class LicenseXMLParser
{
	private final Document document;

	public LicenseXMLParser(String licenseFile) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = factory.newDocumentBuilder().parse(new File(licenseFile));
	}

	public boolean isComponentPresent(String componentName)
	{
		return getNamed("Component", componentName) != null;
	}

	/** The licence of the component; null when the file has none. */
	public String getComponentLicense(String componentName) throws Exception
	{
		Element component = getNamed("Component", componentName);
		return component == null ? null : getLicense(component);
	}

	/** The licence of the product; an exception when the file has none. */
	public String getProductLicense(String productName) throws Exception
	{
		Element product = getNamed("Product", productName);
		if(product == null)
		{
			throw new Exception("No licence of " + productName + " in the file");
		}
		return getLicense(product);
	}

	/** The parent application's licence; null when the file has none. */
	public String getParentAppLicense() throws Exception
	{
		NodeList list = document.getElementsByTagName("ParentAppLicense");
		return list.getLength() == 0 ? null : getLicense((Element) list.item(0));
	}

	private Element getNamed(String tagName, String name)
	{
		NodeList list = document.getElementsByTagName(tagName);
		for(int i = 0; i < list.getLength(); i++)
		{
			Element element = (Element) list.item(i);
			if(element.getAttribute("Name").equals(name))
			{
				return element;
			}
		}
		return null;
	}

	private static String getLicense(Element element) throws Exception
	{
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(child.getNodeType() == Node.ELEMENT_NODE)
			{
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter text = new StringWriter();
				transformer.transform(new DOMSource(child), new StreamResult(text));
				return text.toString();
			}
		}
		return element.getTextContent().trim();
	}
}
