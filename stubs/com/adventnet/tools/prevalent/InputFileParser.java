/*
 * Stand-in for the maker's licence tools: reads a licence file when there is one. No licence file
 * ships and none is made. The file is XML: User elements with the attributes Name and
 * NumberOfDays, anywhere under the root. A missing or unreadable file throws.
 */
package com.adventnet.tools.prevalent;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InputFileParser {

    private final DataClass dataClass = new DataClass();

    public InputFileParser(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList users = factory.newDocumentBuilder().parse(new File(path)).getElementsByTagName("User");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            dataClass.add(user.getAttribute("Name"), new User(user.getAttribute("NumberOfDays")));
        }
    }

    public DataClass getDataClass() {
        return dataClass;
    }
}
