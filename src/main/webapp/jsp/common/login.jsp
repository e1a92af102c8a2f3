<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Sign in</title></head><body>
<c:if test="${not empty login_status}"><p class="error"><c:out value="${login_status}"/></p></c:if>
<form method="post" action="j_security_check">
  <label>User name <input name="j_username"/></label>
  <label>Password <input type="password" name="j_password"/></label>
  <input type="submit" value="Sign in"/>
</form>
</body></html>
