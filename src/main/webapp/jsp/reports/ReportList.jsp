<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The report pages: their status, the rows of the page (a ticked box per row) and a form back to the page's action. --%>
<html><head><title>Report</title></head><body>
<c:if test="${not empty statusMessage}"><p class="message"><c:out value="${statusMessage}"/></p></c:if>
<c:if test="${isDeleted == 'true' or isCompleted}"><p class="success">Done</p></c:if>
<p>Domain <c:out value="${domainName}"/>:
  <span id="total"><c:out value="${TOTAL_RECORDS}"/></span> users<c:if test="${not empty generationId}">, generation <span id="generationId"><c:out value="${generationId}"/></span></c:if></p>
<form method="post" action="<c:out value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>">
  <input type="hidden" name="methodToCall" value="<c:out value='${param.methodToCall}'/>"/>
  <table>
  <c:forEach var="row" items="${list}">
    <tr><td><input type="checkbox" name="selectedIds" value="<c:out value='${empty row.OBJECT_GUID ? (empty row.LOGIN_ID ? row.NAME : row.LOGIN_ID) : row.OBJECT_GUID}'/>"/></td>
    <c:forEach var="e" items="${row}"><td class="${e.key}"><c:out value="${e.value}"/></td></c:forEach></tr>
  </c:forEach>
  </table>
  <label>Action <input name="action"/></label>
  <label>All <input type="checkbox" name="SELECT_ALL" value="true"/></label>
  <input type="submit" value="Go"/>
</form>
</body></html>
