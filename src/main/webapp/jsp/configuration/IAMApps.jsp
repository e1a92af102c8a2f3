<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Applications</title></head><body>
<c:if test="${not empty sSTATUS}"><p class="success"><c:out value="${sSTATUS}"/></p></c:if>
<c:if test="${not empty eSTATUS}"><p class="error"><c:out value="${eSTATUS}"/></p></c:if>
<c:if test="${not empty SHOW_AD_PROVIDER_ERROR}"><p class="error"><c:out value="${SHOW_AD_PROVIDER_ERROR}"/></p></c:if>
<c:if test="${not empty PROVIDERS}">
<h2>Applications</h2>
<ul>
<c:forEach var="p" items="${PROVIDERS.toList()}">
  <li><a href="IAMAction.do?methodToCall=view&amp;APP_ID=${p.APP_ID}&amp;APP_NAME=${p.APP_NAME}"><c:out value="${p.DISPLAY_NAME}"/></a>
    (<a href="IAMAction.do?methodToCall=add&amp;APP_ID=${p.APP_ID}&amp;APP_NAME=${p.APP_NAME}">add</a>)</li>
</c:forEach>
</ul>
</c:if>
<c:if test="${not empty HOSTS}">
<h2>Targets</h2>
<table>
<tr><th>Id</th><th>Host</th><th>Description</th><th>Modules</th><th>Enabled</th><th></th></tr>
<c:forEach var="h" items="${HOSTS.toMap()}">
  <tr id="host${h.key}"><td><c:out value="${h.key}"/></td><td><c:out value="${h.value.HOST_NAME}"/></td>
    <td><c:out value="${h.value.DESCRIPTION}"/></td><td><c:out value="${h.value.MODULES}"/></td><td><c:out value="${h.value.IS_ENABLED}"/></td>
    <td><a href="IAMAction.do?methodToCall=edit&amp;APP_CONFIG_ID=${h.key}&amp;APP_ID=${h.value.APP_ID}&amp;APP_NAME=${h.value.APP_NAME}">edit</a>
      <a href="IAMAction.do?methodToCall=setStatus&amp;APP_CONFIG_ID=${h.key}&amp;STATUS=${!h.value.IS_ENABLED}&amp;APP_ID=${h.value.APP_ID}&amp;APP_NAME=${h.value.APP_NAME}">${h.value.IS_ENABLED ? 'disable' : 'enable'}</a>
      <a href="IAMAction.do?methodToCall=delete&amp;APP_CONFIG_ID=${h.key}&amp;APP_ID=${h.value.APP_ID}">delete</a>
      <a href="IAMAction.do?methodToCall=getAccMappingDetails&amp;APP_CONFIG_ID=${h.key}">account linking</a></td></tr>
</c:forEach>
</table>
<form method="post" action="IAMAction.do">
  <input type="hidden" name="methodToCall" value="updateAccMappingDetails"/>
  <input type="hidden" name="APP_ID" value="<c:out value='${param.APP_ID}'/>"/>
  <label>Target id <input name="APP_CONFIG_ID"/></label>
  <label>Account name from (AD attributes and text, joined by ;;;) <input name="AD_ACC_FORMAT" value="sAMAccountName"/></label>
  <label>Link users automatically <input type="checkbox" name="AUTO_LINK_USER" value="true"/></label>
  <input type="submit" value="Save account linking"/>
</form>
</c:if>
<h2>Single sign-on</h2>
<p>Sign-in URL: <c:out value="${SAML_LOGIN_URL}"/></p>
<p>Issuer: <c:out value="${SAML_ISSUER}"/></p>
<pre><c:out value="${SAML_CERTIFICATE}"/></pre>
<p><a href="IAMAction.do?methodToCall=downloadCertificate">Download the certificate</a></p>
</body></html>
