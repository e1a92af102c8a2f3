<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Password-sync target</title></head><body>
<c:if test="${not empty eSTATUS}"><p class="error"><c:out value="${eSTATUS}"/></p></c:if>
<form method="post" action="PasswordSyncAction.do">
  <input type="hidden" name="methodToCall" value="update"/>
  <input type="hidden" name="APP_ID" value="<c:out value='${param.APP_ID}'/>"/>
  <input type="hidden" name="PROVIDER_NAME" value="<c:out value='${param.PROVIDER_NAME}'/>"/>
  <c:if test="${not empty param.HOST_ID}"><input type="hidden" name="HOST_ID" value="<c:out value='${param.HOST_ID}'/>"/></c:if>
  <label>Host <input name="HOST_NAME" value="<c:out value='${HOST.opt("HOST_NAME")}'/>"/></label>
  <label>Description <input name="DESCRIPTION" value="<c:out value='${HOST.opt("DESCRIPTION")}'/>"/></label>
  <label>Administrator <input name="USER_NAME" value="<c:out value='${HOST.opt("USER_NAME")}'/>"/></label>
  <label>Password <input type="password" name="PASSWORD"/></label>
  <label>Settings (JSON, e.g. {"FQ_DOMAIN_NAME":"example.com","LDAP_PORT":"389","SSL_PORT":""}) <input name="PARAMS"/></label>
  <label>Link users automatically <input type="checkbox" name="AUTO_LINK_USER" value="true"/></label>
  <label>Policies (JSON array of ids; empty for all)
    <input name="POLICY_ARRAY"/></label>
  <p>Policies: <c:forEach var="p" items="${POLICIES}"><c:out value="${p}"/> </c:forEach></p>
  <input type="submit" value="Save"/>
</form>
</body></html>
