<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Application target</title></head><body>
<c:if test="${not empty eSTATUS}"><p class="error"><c:out value="${eSTATUS}"/></p></c:if>
<form method="post" action="IAMAction.do">
  <input type="hidden" name="methodToCall" value="update"/>
  <input type="hidden" name="APP_ID" value="<c:out value='${param.APP_ID}'/>"/>
  <input type="hidden" name="APP_NAME" value="<c:out value='${param.APP_NAME}'/>"/>
  <c:if test="${not empty param.APP_CONFIG_ID}"><input type="hidden" name="APP_CONFIG_ID" value="<c:out value='${param.APP_CONFIG_ID}'/>"/></c:if>
  <label>Host <input name="HOST_NAME" value="<c:out value='${HOST.opt("HOST_NAME")}'/>"/></label>
  <label>Description <input name="DESCRIPTION" value="<c:out value='${HOST.opt("DESCRIPTION")}'/>"/></label>
  <label>Administrator <input name="USER_NAME" value="<c:out value='${HOST.opt("USER_NAME")}'/>"/></label>
  <label>Password <input type="password" name="PASSWORD"/></label>
  <label>Settings (JSON with MODULES "PASSWORD_SYNC", "SSO" or both, e.g. {"MODULES":"PASSWORD_SYNC","FQ_DOMAIN_NAME":"example.com","LDAP_PORT":"389","SSL_PORT":""})
    <input name="PARAMS"/></label>
  <label>Policies (ids, comma-separated; empty for all) <input name="POLICY" value="<c:forEach var="p" items="${EDIT_POLICY_DETAILS.toList()}" varStatus="s"><c:if test="${!s.first}">,</c:if>${p}</c:forEach>"/></label>
  <p>Policies: <c:forEach var="p" items="${POLICIES}"><c:out value="${p}"/> </c:forEach></p>
  <input type="submit" value="Save"/>
</form>
</body></html>
