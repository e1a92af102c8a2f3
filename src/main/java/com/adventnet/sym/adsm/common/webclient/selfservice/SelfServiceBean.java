package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.struts.validator.DynaValidatorForm;

/**
 * The self-update page's form: the user's values of the layout's fields (properties named after
 * their attributes' columns) and what the page needs beside them (groups, logon name, account status,
 * mail settings, custom attributes). While privileges are checked, a field that the signed-in user's
 * layout does not show cannot be set.
 */
public class SelfServiceBean extends DynaValidatorForm
{
	private boolean checkPrivilege;
	/** The columns of the fields the user's layout shows, read by initSecurity. */
	private final ArrayList<String> allowed = new ArrayList<String>();

	public void setCheckPrivilege(boolean checkPrivilege)
	{
		this.checkPrivilege = checkPrivilege;
	}

	/** Reads the fields that the session's layout (ADMP_AAA_DETAILS, ACTION_TEXT) lets the user change. */
	public void initSecurity(HttpServletRequest request) throws Exception
	{
		allowed.clear();
		Hashtable aaaDetails = (Hashtable) request.getSession().getAttribute("ADMP_AAA_DETAILS");
		Long[] ids = aaaDetails == null ? null : (Long[]) aaaDetails.get("ACTION_TEXT");
		if(ids != null)
		{
			for(Hashtable field : AddUserHandler.getInstance().getAttributeDetailsForActionIds(new ArrayList<Long>(Arrays.asList(ids))))
			{
				allowed.add((String) field.get("ATTRIB_COLUMN_NAME"));
			}
		}
	}

	/** Sets the property; when checked, only a field the user's layout shows. */
	public void set(String name, Object value, boolean check)
	{
		if(!check || allowed.contains(name))
		{
			set(name, value);
		}
	}

	/**
	 * The user's details as posted, over those the page was shown with (the session's CLONE_BEAN): a
	 * property that was not posted and holds nothing, or (privileges checked) a posted field outside the
	 * user's layout, takes the shown value.
	 */
	public void saveUserDetails(HttpServletRequest request) throws Exception
	{
		SelfServiceBean shown = (SelfServiceBean) request.getSession().getAttribute("CLONE_BEAN");
		if(checkPrivilege)
		{
			initSecurity(request);
		}
		for(DynaProperty property : getDynaClass().getDynaProperties())
		{
			String name = property.getName();
			boolean posted = request.getParameter(name) != null;
			if(shown != null && (posted ? checkPrivilege && !allowed.contains(name) : get(name) == null))
			{
				set(name, copy(shown.get(name)));
			}
		}
	}

	/** The form a page may hand its changes to; the self-update page has none, the action makes its own. */
	public Object getListener()
	{
		return null;
	}

	/** A new form of the same kind holding copies of the bean's values (lists and tables copied). */
	public SelfServiceBean getClone(SelfServiceBean bean) throws Exception
	{
		SelfServiceBean clone = (SelfServiceBean) bean.getDynaClass().newInstance();
		for(DynaProperty property : bean.getDynaClass().getDynaProperties())
		{
			clone.set(property.getName(), copy(bean.get(property.getName())));
		}
		return clone;
	}

	private static Object copy(Object value)
	{
		if(value instanceof ArrayList)
		{
			return ((ArrayList) value).clone();
		}
		if(value instanceof Hashtable)
		{
			return ((Hashtable) value).clone();
		}
		return value instanceof String[] ? ((String[]) value).clone() : value;
	}

	/** The mail protocols enabled ("true") among Outlook web access (owaccess), POP3 (pop) and IMAP4 (imap). */
	public ArrayList<String> getProtocolSettings(String owaccess, String pop, String imap)
	{
		ArrayList<String> settings = new ArrayList<String>();
		String[][] protocols = {{"owaccess", owaccess}, {"pop", pop}, {"imap", imap}};
		for(String[] protocol : protocols)
		{
			if("true".equalsIgnoreCase(protocol[1]))
			{
				settings.add(protocol[0]);
			}
		}
		return settings;
	}
}
