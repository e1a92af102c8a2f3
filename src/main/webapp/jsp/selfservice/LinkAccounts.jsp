<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Link accounts</title></head><body>
<c:if test="${not empty sSTATUS}"><p class="success"><c:out value="${sSTATUS}"/></p></c:if>
<c:if test="${not empty eSTATUS}"><p class="error"><c:out value="${eSTATUS}"/></p></c:if>
<c:forEach var="h" items="${HOST_LIST.toList()}">
<h2 id="link${h.APP_CONFIG_ID}"><c:out value="${h.HOST_NAME}"/> (<c:out value="${h.PROVIDER_NAME}"/>)</h2>
<form method="post" action="LinkAccounts.do">
  <input type="hidden" name="methodToCall" value="linkAccount"/>
  <input type="hidden" name="HOST_NAME" value="<c:out value='${h.HOST_NAME}'/>"/>
  <input type="hidden" name="APP_CONFIG_ID" value="${h.APP_CONFIG_ID}"/>
  <input type="hidden" name="APP_ID" value="${h.APP_ID}"/>
  <input type="hidden" name="SelectedLink" value="link${h.APP_CONFIG_ID}"/>
  <label>User name <input name="username"/></label>
  <label>Password <input type="password" name="password"/></label>
  <input type="submit" value="Link"/>
</form>
<form method="post" action="LinkAccounts.do">
  <input type="hidden" name="HOST_NAME" value="<c:out value='${h.HOST_NAME}'/>"/>
  <input type="hidden" name="APP_CONFIG_ID" value="${h.APP_CONFIG_ID}"/>
  <input type="hidden" name="APP_ID" value="${h.APP_ID}"/>
  <input type="hidden" name="SelectedLink" value="link${h.APP_CONFIG_ID}"/>
  <label>User name <input name="username"/></label>
  <label>Code mailed to the user name at the host <input name="VERIFICATION_CODE"/></label>
  <button type="submit" name="methodToCall" value="linkAccountUsingOTP">Link with the code</button>
  <button type="submit" name="methodToCall" value="sendVerificationCode">Mail the code</button>
</form>
<a href="LinkAccounts.do?methodToCall=unlinkAccount&amp;APP_CONFIG_ID=${h.APP_CONFIG_ID}&amp;HOST_NAME=<c:out value='${h.HOST_NAME}'/>">Unlink</a>
</c:forEach>
</body></html>
