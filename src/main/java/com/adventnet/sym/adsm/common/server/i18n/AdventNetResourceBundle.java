package com.adventnet.sym.adsm.common.server.i18n;

import com.manageengine.ads.fw.i18n.ADSResourceBundle;

import java.util.Locale;

/** The program's own text (adssp/ApplicationResources) in one language; an unknown key reads as itself. */
public class AdventNetResourceBundle extends ADSResourceBundle
{
	public AdventNetResourceBundle(Locale locale)
	{
		super("adssp/ApplicationResources", locale);	// No I18N
	}
}
