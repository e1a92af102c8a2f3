<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>SSL tool</title></head><body>
<p><a href="Connection.do?methodToCall=connection">Connection</a> | <a href="logout.do">Sign out</a></p>
<c:if test="${not empty status}"><p class="status"><c:out value="${status}"/></p></c:if>
<form method="post" action="Connection.do">
  <input type="hidden" name="methodToCall" value="openSSLTool"/>
  <input type="hidden" name="action" value="generateCSR"/>
  <c:forEach var="field" items="NAME,OU,ORGANIZATION,LOCALITY,STATE,COUNTRY_CODE,KEY_LENGTH,VALIDITY">
    <label>${field} <input type="text" name="${field}"/></label>
  </c:forEach>
  <label>Password <input type="password" name="PASSWORD"/></label>
  <input type="submit" value="Create"/>
</form>
</body></html>
