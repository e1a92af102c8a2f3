package com.adventnet.sym.adsm.common.webclient.admin;

import org.xml.sax.helpers.DefaultHandler;

/** The reader of a feed's reply; the caller uses none of its content, so it reads and keeps nothing. */
public class RetreiveFeedHandler extends DefaultHandler
{
}
