<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>VPN settings</title></head><body>
<c:if test="${not empty message}"><p class="message"><c:out value="${message}"/></p></c:if>
<h2>VPN providers</h2>
<ul>
<c:forEach var="p" items="${VPN_SETTINGS.VPN_PROVIDER_LIST}"><li><c:out value="${p}"/></li></c:forEach>
</ul>
<h2>Provider settings</h2>
<c:forEach var="s" items="${VPN_SETTINGS.VPN_PROVIDER_SETTINGS}"><p><c:out value="${s}"/></p></c:forEach>
<form method="post" action="VpnSettingsAction.do">
  <input type="hidden" name="methodToCall" value="update"/>
  <label>Enabled <input type="checkbox" name="IS_VPN_ENABLED" value="true"/></label>
  <label>Provider <input name="PROVIDER_ID"/></label>
  <label>Type <input name="VPN_TYPE"/></label>
  <label>Server <input name="VPN_SERVER_NAME"/></label>
  <label>Port <input name="VPN_PORT_NO"/></label>
  <label>Client location <input name="VPN_CLIENT_LOCATION"/></label>
  <label>Client location (64-bit) <input name="VPN_CLIENT_LOCATION_64"/></label>
  <label>Pre-shared key <input name="PRE_SHARED_KEY"/></label>
  <label>Group <input name="VPN_GROUP_NAME"/></label>
  <label>Realm <input name="VPN_REALM_NAME"/></label>
  <input type="submit" value="Save"/>
</form>
</body></html>
