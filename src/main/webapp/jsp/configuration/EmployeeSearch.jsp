<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Employee search</title></head><body>
<form method="post" action="EmployeeSearch.cc">
  <input type="hidden" name="actionId" value="Search"/>
  <select name="searchBy"><c:forEach var="a" items="displayName,sAMAccountName,mail,telephoneNumber,mobile,title,department"><option<c:if test="${a == searchBy}"> selected</c:if>><c:out value="${a}"/></option></c:forEach></select>
  <select name="searchType"><option>startsWith</option><option<c:if test="${searchType == 'contains'}"> selected</c:if>>contains</option></select>
  <input name="searchString" value="<c:out value='${param.searchString}'/>"/>
  <input type="hidden" name="RANGE" value="<c:out value='${range}'/>"/>
  <input type="submit" value="Search"/>
</form>
<p id="progress" data-generation="<c:out value='${GENERATION_ID}'/>"><c:out value="${totalCount}"/> found<c:if test="${isCompleted == false}">, searching</c:if> (<a href="EmployeeSearch.cc?actionId=showList&amp;RANGE=<c:out value='${range}'/>">refresh</a>)</p>
<table>
<c:forEach var="row" items="${reportRows}">
  <tr><td><c:out value="${row.displayName}"/></td><td><c:out value="${row.sAMAccountName}"/></td><td><c:out value="${row.mail}"/></td><td><c:out value="${row.telephoneNumber}"/></td><td><c:out value="${row.department}"/></td></tr>
</c:forEach>
</table>
</body></html>
