/*
 * Issues, stores, checks and revokes API auth tokens kept in the SSPMobileAuthToken table.
 * generateAuthToken creates a random UUID and records it through saveAuthToken with the user's
 * login ID, the directory pwdLastSet value and the creation time. It then hands the caller an
 * encrypted, Base64 form of the token. The table holds the plain UUID, so a token coming back from
 * a client or session must pass through decryptAuthToken before lookup or removal, as both
 * invalidate methods do. The persistence methods print failures and return a neutral value instead
 * of throwing.
 */
package com.adventnet.sym.adsm.common.webclient.api.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.manageengine.ads.fw.jni.ADSNativeHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Handler for generation, renewal and validation of auth tokens for API access
 * 
 **/
public class AuthTokenHandler implements AuthConstants
{
	private static Logger authTokenLogger =
	    Logger.getLogger(AuthTokenHandler.class.getName());

	public static void saveAuthToken(String newAuthToken, String oldAuthToken, 
		Long loginId, Long pwdLastSet, Long generatedDate)
	{
		try
		{
			// Looks up the row keyed by the old token; whether one is found decides between
			// inserting a new row and renewing the existing one.
			Criteria oldAuthExistence =
			    new Criteria(Column.getColumn("SSPMobileAuthToken", "AUTH_TOKEN"),
			                 oldAuthToken, 0);
			DataObject dataObj =
			    CommonUtil.getPersistence().get("SSPMobileAuthToken", oldAuthExistence);
			if(dataObj.isEmpty())
			{
				// No row holds the old token, so a fresh row is inserted; this is the only path
				// that sets LOGIN_ID.
				dataObj = CommonUtil.getPersistence().constructDataObject();
				Row newAuthTokenRow =
				    new Row("SSPMobileAuthToken");
				newAuthTokenRow.set("AUTH_TOKEN", newAuthToken);
				newAuthTokenRow.set("LOGIN_ID", loginId);
				newAuthTokenRow.set("GENERATED_DATE", generatedDate);
				newAuthTokenRow.set("PWD_LAST_SET", pwdLastSet);
				dataObj.addRow(newAuthTokenRow);
				CommonUtil.getPersistence().add(dataObj);
			}
			else //For renewal
			{
				// Renewal rewrites the token, pwdLastSet and date on the first matching row in
				// place, and LOGIN_ID keeps its stored value, so the loginId argument is not
				// applied here.
				Row userAuthTokenRow =
				    dataObj.getFirstRow("SSPMobileAuthToken");
				userAuthTokenRow.set("AUTH_TOKEN", newAuthToken);
				userAuthTokenRow.set("PWD_LAST_SET", pwdLastSet);
				userAuthTokenRow.set("GENERATED_DATE", generatedDate);
				dataObj.updateRow(userAuthTokenRow);
				CommonUtil.getPersistence().update(dataObj);
			}
		}
		catch(Exception e)
		{
			// Failures are printed and not rethrown, so generateAuthToken still returns a token
			// even when it was not saved.
			e.printStackTrace();
		}
	}

	public static void removeAuthToken(String authToken)
	{
		try
		{
			Criteria removeCrit =
			    new Criteria(new Column("SSPMobileAuthToken", "AUTH_TOKEN"),
			                 authToken, 0);
			// Deletes every row carrying this exact token; the argument must be the plain token,
			// not the encrypted form handed to clients.
			CommonUtil.getPersistence().delete(removeCrit);
			authTokenLogger.log(Level.INFO, "Invalidated AuthToken");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isAuthTokenExist(String authToken,
	    JSONObject userProps)
	{
		try
		{
			Criteria authTokenMatchCrit =
			    new Criteria(Column.getColumn("SSPMobileAuthToken", "AUTH_TOKEN"),
			                 authToken, 0);
			DataObject dataObj =
			    CommonUtil.getPersistence().get("SSPMobileAuthToken", authTokenMatchCrit);
			// userProps receives the stored row's non-null columns, such as LOGIN_ID,
			// GENERATED_DATE and PWD_LAST_SET.
			if(getTableFirstRowAsJSON(dataObj, "SSPMobileAuthToken", userProps) != null)
			{
				// The user's DOMAINNAME and NAME are then added to the same object, so a true
				// result leaves userProps holding both the token row and the account identity.
				Long loginId = (Long)userProps.get("LOGIN_ID");
				//To get the user domain and name
				UserUtil.getUserDetailsFromLoginId(
				    loginId, new String[] {"DOMAINNAME", "NAME"}, userProps);
				authTokenLogger.log(Level.INFO, "AuthToken exist");
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached when no row matches or any step above threw; in the latter case userProps may
		// already hold partial data.
		authTokenLogger.log(Level.INFO, "AuthToken doesnt exist");
		return false;
	}

	public static JSONObject getTableFirstRowAsJSON(DataObject dataObj,
	    String tableName, JSONObject tableDataJSON)
	{
		try
		{
			// An empty result yields null, which isAuthTokenExist treats as a missing token.
			if(dataObj.isEmpty())
			{
				return null;
			}
			Row row = dataObj.getFirstRow(tableName);
			Iterator columnsIterator = row.getColumns().iterator();
			while(columnsIterator.hasNext())
			{
				String columnName = (String)columnsIterator.next();
				Object colValue = row.get(columnName);
				// Null columns are skipped, so a key absent from the JSON means null in the row.
				if(colValue != null)
				{
					tableDataJSON.put(columnName, colValue);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On failure null is returned, though columns copied before the failure stay in the
			// passed object.
			tableDataJSON = null;
		}
		return tableDataJSON;
	}

	public static String decryptAuthToken(String authToken)
	{
		// Reverses encryptAuthToken: the Base64 text is decoded to bytes and decrypted natively,
		// and the bytes become a String with the platform default charset, matching getBytes() on
		// the encrypting side.
		String decryptedAuthToken =
		    new String(ADSNativeHandler.decryptBytes(Base64.decodeBase64(authToken)));
		// Trimmed to line up with the trimmed token that saveAuthToken stores.
		return decryptedAuthToken.trim();
	}

	/*
	* To check whether the authToken has expired.
	* If expired, remove it from DB
	*/
	public static boolean isExpiredAuthToken(String authToken,
	    Long generatedDate)
	{
		Long todayDate = System.currentTimeMillis();
		// Expiry is derived from the stored creation time and the configured age; when no settings
		// row exists, getAuthTokenAge supplies -1, which is passed on unchanged.
		Long expiryDate =
		    TimeZoneUtil.getDateInMillis(generatedDate, getAuthTokenAge());
		// The comparison is strict, so a check landing exactly on the expiry millisecond still
		// counts as valid.
		if(todayDate > expiryDate)
		{
			removeAuthToken(authToken);
			authTokenLogger.log(Level.INFO, "AuthToken expired");
			return true;
		}
		return false;
	}

	public static boolean isMismatchedPasswordLastSet(Long pwdLastSet,
	    Long pwdLastSetAD)
	{
		// Both values are logged on every call, matching or not; a null pwdLastSet throws
		// NullPointerException at the comparison.
		authTokenLogger.log(Level.INFO, "AuthToken mismatched pwdLastSet :"+pwdLastSet+" From AD pwdLastSet:"+pwdLastSetAD);
		return (!pwdLastSet.equals(pwdLastSetAD));
	}

	public static String generateAuthToken(Long loginId, HttpSession session,
	    String oldAuthToken)
	    throws Exception
	{
		// A null old token becomes empty so that the trim() in the save call cannot throw.
		if(oldAuthToken == null)
		{
			oldAuthToken = "";
		}

		//Fetch the DOMAINNAME and NAME of the user
		JSONObject userObj = new JSONObject();
		UserUtil.getUserDetailsFromLoginId(
		    loginId, new String[] {"DOMAINNAME", "NAME"}, userObj);
		String domainName = userObj.getString("DOMAINNAME");
		String userName = userObj.getString("NAME");
		// Fetch the user's password last set Attribute in AD
		Properties userObjProp = UserUtil.getUserObjectDetails(userName,
		    domainName, new String[] {"pwdLastSet"});
		// Stays 0 when the directory lookup returns null; a present but non-numeric value throws
		// NumberFormatException out of this method.
		Long pwdLastSetAD = 0L;
		if(userObjProp != null)
		{
			pwdLastSetAD = Long.valueOf((String)userObjProp.get("pwdLastSet"));
		}

		// The plain UUID is what the table stores; only the encrypted Base64 form is returned.
		String newAuthToken = UUID.randomUUID().toString();
		saveAuthToken(newAuthToken.trim(), oldAuthToken.trim(), loginId,
		    pwdLastSetAD,
		    TimeZoneUtil.getDateInMillis(System.currentTimeMillis(), 0));
		newAuthToken = encryptAuthToken(newAuthToken);
		return newAuthToken;
	}

	public static String encryptAuthToken(String authToken)
	{
		// Null and empty input are returned as is, without encryption.
		if(authToken != null && !authToken.equals(""))
		{
			authToken =
			    Base64.encodeBase64String(ADSNativeHandler.encryptBytes(authToken.getBytes()));
		}
		return authToken;
	}

	public static void invalidateAuthToken(HttpSession session)
	{
		// The session attribute holds the encrypted form, so it is decrypted before deletion;
		// nothing happens when the attribute is absent.
		String authToken = (String)session.getAttribute("AUTH_TOKEN");
		if(authToken != null)
		{
			removeAuthToken(decryptAuthToken(authToken));
		}
	}

	public static void invalidateAuthToken(String authToken)
	{
		removeAuthToken(decryptAuthToken(authToken));
	}

	public static int getAuthTokenAge()
	{
		try
		{
			// A null Criteria fetches all rows, and only the first row's AUTH_TOKEN_AGE is used.
			DataObject dataObj = CommonUtil.getPersistence().get("SSPMobileAppSettings", (Criteria) null);
			if(dataObj.isEmpty())
			{
				return -1;
			}
			Row appSettingRow = dataObj.getFirstRow("SSPMobileAppSettings");
			// A value that is not a Long raises ClassCastException, which the catch below turns
			// into -1, the same as a missing row.
			return ((Long)appSettingRow.get("AUTH_TOKEN_AGE")).intValue();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
}
