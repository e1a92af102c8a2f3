<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>Change password</title></head><body>
<c:if test="${not empty statusMsg}"><p class="success"><fmt:message key="${statusMsg}"/></p></c:if>
<c:if test="${not empty statusMessage}"><p class="error"><fmt:message key="${statusMessage}"/></p></c:if>
<pre id="response"><c:out value="${RESPONSE}"/></pre>
<form method="post" action="<c:out value="${requestScope['javax.servlet.forward.servlet_path']}"/>">
  <input type="hidden" name="AD" value="enable"/>
  <label>Old password <input type="password" name="oldPassword"/></label>
  <label>New password <input type="password" name="newPassword"/></label>
  <input type="submit" name="OK" value="Change"/>
</form>
</body></html>
