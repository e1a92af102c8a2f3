<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Configuration</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="ConfigController.do">Configuration</a> | <a href="logout.do">Sign out</a></p>
<c:forEach var="category" items="${categories}">
  <h3><c:out value="${category}"/></h3>
  <ul>
  <c:forEach var="tile" items="${ConfigProperties[category]}">
    <li id="${tile.tileName}"<c:if test="${tile.tileName == selectedTile}"> class="selected"</c:if>><a href="<c:out value='${tile.actionUrl}'/>"><c:out value="${tile.actionName}"/></a></li>
  </c:forEach>
  </ul>
</c:forEach>
</body></html>
