<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Password synchronization</title></head><body>
<c:if test="${not empty sSTATUS}"><p class="success"><c:out value="${sSTATUS}"/></p></c:if>
<c:if test="${not empty eSTATUS}"><p class="error"><c:out value="${eSTATUS}"/></p></c:if>
<c:if test="${not empty PROVIDERS}">
<h2>Applications</h2>
<ul>
<c:forEach var="p" items="${PROVIDERS.toList()}">
  <li><a href="PasswordSyncAction.do?methodToCall=view&amp;APP_ID=${p.APP_ID}&amp;PROVIDER_NAME=${p.APP_NAME}"><c:out value="${p.DISPLAY_NAME}"/></a>
    (<a href="PasswordSyncAction.do?methodToCall=add&amp;APP_ID=${p.APP_ID}&amp;PROVIDER_NAME=${p.APP_NAME}">add</a>)</li>
</c:forEach>
</ul>
</c:if>
<c:if test="${not empty HOSTS}">
<h2>Targets</h2>
<table>
<tr><th>Id</th><th>Host</th><th>Description</th><th>Enabled</th><th></th></tr>
<c:forEach var="h" items="${HOSTS.toMap()}">
  <tr id="host${h.key}"><td><c:out value="${h.key}"/></td><td><c:out value="${h.value.HOST_NAME}"/></td>
    <td><c:out value="${h.value.DESCRIPTION}"/></td><td><c:out value="${h.value.IS_ENABLED}"/></td>
    <td><a href="PasswordSyncAction.do?methodToCall=edit&amp;HOST_ID=${h.key}&amp;APP_ID=${h.value.APP_ID}&amp;PROVIDER_NAME=${h.value.APP_NAME}">edit</a>
      <a href="PasswordSyncAction.do?methodToCall=status&amp;HOST=${h.key}&amp;STATUS=${!h.value.IS_ENABLED}&amp;APP_ID=${h.value.APP_ID}&amp;PROVIDER_NAME=${h.value.APP_NAME}">${h.value.IS_ENABLED ? 'disable' : 'enable'}</a>
      <a href="PasswordSyncAction.do?methodToCall=delete&amp;HOST_ID=${h.key}&amp;APP_ID=${h.value.APP_ID}">delete</a></td></tr>
</c:forEach>
</table>
</c:if>
</body></html>
