/*
 * An HTML parser visitor that, in "update" mode, rewrites the tag whose id is LogoDiv_Image from
 * the given Properties. It points that image at LogoName and applies ImageWidth and ImageHeight,
 * or removes both when either is -1. Other tags, non-image tags and other modes are left
 * unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.htmlparser.Tag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.visitors.NodeVisitor;

public class DULUpdateVisitor extends NodeVisitor 
{
	private String type  = null;
	
	private Properties prop = null;
	
	private static Logger logger = Logger.getLogger(DULUpdateVisitor.class.getName());
	
	public DULUpdateVisitor(String type , Properties p)
	{
		this.type = type;
		this.prop = p;
	}
	
 	/**
 	 * The parser calls this for each tag it walks. The id is matched without regard to case.
 	 */
 	public void visitTag(Tag tag)
 	{
 		String elemId = tag.getAttribute("id");
 		tag.getTagName();
 		
 		if("update".equalsIgnoreCase(this.type))
 		{
	 		if("LogoDiv_Image".equalsIgnoreCase(elemId))
	 		{
	 			String logo = (String)this.prop.get("LogoName");
	 			
	 			logger.log(Level.INFO,"Logo Name : "+logo); // NO I18N
	 			
	 			if(logo != null && !logo.equals(""))
	 			{
	 				if(tag instanceof ImageTag)
	 				{
	 					((ImageTag)tag).setImageURL(logo);
	 					
	 					// When a logo is set, both sizes must be stored as Integer values. A value
	 					// of -1 in either means the image is shown at its natural size.
	 					Integer imageWidth = (Integer)this.prop.get("ImageWidth");
	 					Integer imageHeight = (Integer)this.prop.get("ImageHeight");
	 					
	 					if(imageWidth.intValue() != -1 && imageHeight.intValue() != -1)
	 					{
	 						((ImageTag)tag).setAttribute("width",imageWidth.toString());
		 					((ImageTag)tag).setAttribute("height",imageHeight.toString());
	 					}
	 					else
	 					{
	 						((ImageTag)tag).removeAttribute("width");
	 						((ImageTag)tag).removeAttribute("height");
	 					}
	 				}	 				
	 			}
	 		}
 		}
 	}
}
