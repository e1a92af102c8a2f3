<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>External answer sources</title></head><body>
<c:if test="${not empty statusMessage}"><p class="<c:out value='${errorType}'/>"><c:out value="${statusMessage}"/></p></c:if>
<c:if test="${not empty failureList}"><p>Not imported:</p><ul><c:forEach var="f" items="${failureList}"><li><c:out value="${f}"/></li></c:forEach></ul></c:if>
<ul><c:forEach var="n" items="${VERIFICATION_NAMES}"><li><c:out value="${n}"/></li></c:forEach></ul>
<table><c:forEach var="row" items="${FETCHED_DATA}"><tr><td><c:out value="${row.key}"/></td><td><c:out value="${row.value}"/></td></tr></c:forEach></table>
<form method="post" action="SQAVerification.do">
  <select name="methodToCall"><option>fetchData</option><option>populate</option><option>add</option><option>update</option><option>delete</option></select>
  <input type="hidden" name="VERIFICATION_ID" value="<c:out value='${SQAVerification.VERIFICATION_ID}'/>"/>
  <label>Name <input name="VERIFICATION_NAME" value="<c:out value='${SQAVerification.VERIFICATION_NAME}'/>"/></label>
  <label>Data source (JDBC URL) <input name="DSID" value="<c:out value='${SQAVerification.DSID}'/>"/></label>
  <label>Policy <input name="POLICY_ID" value="<c:out value='${SQAVerification.POLICY_ID}'/>"/></label>
  <label>Query <input name="QUERY" value="<c:out value='${SQAVerification.QUERY}'/>"/></label>
  <label>Columns <input name="IMPORT_COLUMNS" value="<c:out value='${SQAVerification.COLUMN_FLAGS}'/>"/></label>
  <label>Overwrite <input type="checkbox" name="OVERWRITE"<c:if test="${OVERWRITE}"> checked</c:if>/></label>
  <label>Rows <input name="SELCTED_IDS"/></label>
  <input type="submit" value="Apply"/>
</form>
</body></html>
