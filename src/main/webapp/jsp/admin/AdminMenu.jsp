<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Admin</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="ConfigController.do">Configuration</a> | <a href="logout.do">Sign out</a></p>
<c:forEach var="heading" items="${headings}">
  <h3><c:out value="${heading}"/></h3>
  <ul>
  <c:forEach var="tile" items="${tilesTable[heading]}">
    <li id="${tile.id}"<c:if test="${tile.id == selectedTile}"> class="selected"</c:if>><a href="<c:out value='${tile.url}'/>"><c:out value="${tile.displayName}"/></a></li>
  </c:forEach>
  </ul>
</c:forEach>
</body></html>
