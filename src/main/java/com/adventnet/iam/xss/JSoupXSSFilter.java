/*
 * Cleans HTML values with jsoup against a whitelist picked by configuration. init maps the
 * configured type name to an enum constant whose string names a static Whitelist factory method,
 * and initWhitelist calls that method reflectively to build the whitelist that filterXSS then
 * applies.
 */
package com.adventnet.iam.xss;

import com.adventnet.iam.security.IAMSecurityException;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class JSoupXSSFilter extends XSSFilter{
    
    Logger currentlogger = Logger.getLogger(JSoupXSSFilter.class.getName());

    @Override
    public String filterXSS(String domain, String value, String encoding) {
        // A null type means init never saw the property, so input passes through unfiltered.
        if(whitelistType == null) {
            logger.log(Level.SEVERE,"No Whitelist Configuration for XSS Filtering");
            return value;
        }
        SET_ALTERED();
        return Jsoup.clean(value, whitelist);
    }

    // Filter Configuration
    private Whitelist whitelist = null;
    
    @Override
    void init(Properties props, XSSFilterConfiguration xssFilterConfig) {
        if(props.containsKey("jsoup-htmltags-whitelist-type")){
    	    // The property must hold the constant name in any case, e.g. "basic_with_images"
    	    // becomes BASIC_WITH_IMAGES; any other name makes valueOf throw
    	    // IllegalArgumentException.
    	    whitelistType = WhitelistType.valueOf(props.getProperty("jsoup-htmltags-whitelist-type").toUpperCase());
    	    initWhitelist();
        }
    }
    WhitelistType whitelistType = null;
    
    private  static enum WhitelistType{
        BASIC("basic"),BASIC_WITH_IMAGES("basicWithImages"),NONE("none"),RELAXED("relaxed"),SIMPLETEXT("simpleText");
        /**
         * Exact name of the Whitelist factory method, such as relaxed, looked up in initWhitelist.
         */
        final String factory;
        WhitelistType(String factory) { this.factory = factory; }
    }
    
    public void initWhitelist()throws IAMSecurityException  {
        try {
            // A missing method raises NoSuchMethodException, which the catch wraps in
            // IAMSecurityException.
            Method method = Whitelist.class.getDeclaredMethod(whitelistType.factory, null);
            if(method != null) {
                // Whitelist factory methods are static, so no instance is needed
                whitelist = (Whitelist)method.invoke(null,null);
                return;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"",e);
            throw new IAMSecurityException("UNSUPPORTED WHITELIST :"+whitelistType +" Exception : "+e.getMessage());
        }
        throw new IAMSecurityException("UNSUPPORTED WHITELIST :"+whitelistType);
    }
    
    @Override
    public String balanceHTMLContent(String content, String encoding) {
        // Logs, then always throws, so no caller gets content back.
        logger.log(Level.SEVERE,"Does not support balanceHTMLContent. Returning string without processing");
        throw new IAMSecurityException("BALANCE HTML UNSUPPORTED by JSoup Filter");
    }
}
