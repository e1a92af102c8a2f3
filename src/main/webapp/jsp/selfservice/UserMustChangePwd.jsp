<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Change password</title></head><body>
<pre id="response"><c:out value="${RESPONSE}"/></pre>
<form method="post" action="UserMustChangePwd.cc">
  <input type="hidden" name="methodToCall" value="changePassword"/>
  <input type="hidden" name="umcp" value="true"/>
  <input type="hidden" name="AD" value="enable"/>
  <input type="hidden" name="loginId" value="<c:out value="${RESPONSE.get('LOGIN_ID')}"/>"/>
  <input type="hidden" name="loginName" value="<c:out value="${param.loginName}"/>"/>
  <input type="hidden" name="domainName" value="<c:out value="${param.domainName}"/>"/>
  <label>Old password <input type="password" name="oldPassword"/></label>
  <label>New password <input type="password" name="newPassword"/></label>
  <input type="submit" value="Change"/>
</form>
</body></html>
