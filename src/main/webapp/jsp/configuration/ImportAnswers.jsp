<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Import answers</title></head><body>
<c:if test="${not empty statusMessage}"><p class="message"><c:out value="${statusMessage}"/></p></c:if>
<c:if test="${not empty failureList}"><p>Not imported:</p><ul><c:forEach var="f" items="${failureList}"><li><c:out value="${f}"/></li></c:forEach></ul></c:if>
<form method="post" action="ImportAnswersAction.do" enctype="multipart/form-data">
  <select name="policyId"><c:forEach var="id" items="${PolicyProps.POLICY_IDS}" varStatus="s"><option value="${id}"<c:if test="${id == policyId}"> selected</c:if>><c:out value="${PolicyProps.DOMAIN_NAMES[s.index]}"/></option></c:forEach></select>
  <label>Columns (1 question, 2 answer, 4 mobile, 8 mail) <input name="IMPORT_COLUMNS" value="<c:out value='${importColumn}'/>"/></label>
  <label>Question <select name="questionId"><c:forEach var="q" items="${queList}"><option value="${q.QUESTION_ID}"<c:if test="${q.QUESTION_ID == qId}"> selected</c:if>><c:out value="${q.QUESTION_TEXT}"/></option></c:forEach></select></label>
  <label>Overwrite <input type="checkbox" name="overWrite" value="true"<c:if test="${overWrite}"> checked</c:if>/></label>
  <label>Encoding <input name="fileEncoding" value="UTF-8"/></label>
  <input type="file" name="browsefile"/>
  <input type="submit" name="Save" value="Import"/>
</form>
<p><a href="ImportAnswersAction.do?methodToCall=saveSampleCSV&amp;IMPORT_COLUMNS=<c:out value='${importColumn}'/>">Write the sample CSV</a>, then <a href="html/sample.csv">download it</a>.</p>
</body></html>
