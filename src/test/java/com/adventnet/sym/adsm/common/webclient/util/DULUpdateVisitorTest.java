/*
 * Parses a fixed fragment holding a logo image and one other image, runs the update visitor over
 * it with a new logo name and size, and checks the re-serialized HTML. The tag with the logo id
 * must get the new source and size, and a size of -1 must drop its width and height attributes,
 * while the other image keeps its own source.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;
import org.junit.jupiter.api.Test;

/** Replacing the logo image of a page template. */
class DULUpdateVisitorTest
{
	/**
	 * Width and height go into the Properties as Integer objects, not strings. The result is the
	 * whole node list written back to HTML, so the test can check both images in one string.
	 */
	static String update(String logo, int width, int height) throws Exception
	{
		Parser parser = Parser.createParser("<div><img id=\"LogoDiv_Image\" src=\"old.png\" width=\"10\" height=\"20\"><img id=\"Other\" src=\"x.png\"></div>", "UTF-8");
		NodeList nodes = parser.parse(null);
		Properties p = new Properties();
		p.put("LogoName", logo);
		p.put("ImageWidth", width);
		p.put("ImageHeight", height);
		nodes.visitAllNodesWith(new DULUpdateVisitor("update", p));
		return nodes.toHtml();
	}

	@Test
	void theLogoTagGetsTheNewImageAndSizeOrLosesTheSize() throws Exception
	{
		String sized = update("images/new-logo.png", 120, 40);
		assertTrue(sized.contains("src=\"images/new-logo.png\"") && sized.contains("width=\"120\"") && sized.contains("height=\"40\""), sized);
		assertTrue(sized.contains("src=\"x.png\""), sized);
		String unsized = update("images/new-logo.png", -1, -1);
		assertTrue(unsized.contains("src=\"images/new-logo.png\"") && !unsized.contains("width") && !unsized.contains("height"), unsized);
	}
}
