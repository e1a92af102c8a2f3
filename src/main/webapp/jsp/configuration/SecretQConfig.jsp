<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Security questions</title></head><body>
<c:if test="${not empty statusMessage}"><p class="error"><c:out value="${statusMessage}"/></p></c:if>
<table>
  <tr><th>Question</th><th>Type</th><th>Mandatory</th></tr>
  <c:forEach var="q" items="${sessionScope.PolicyConfigBean.map.QUESTIONS}">
    <tr id="q${q.QUESTION_ID}"><td><c:out value="${q.QUESTION_TEXT}"/></td><td><c:out value="${q.QUESTION_TYPE}"/></td><td><c:out value="${q.MANDATORY}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="SecretQConfig.do">
  <input type="hidden" name="policyId" value="${policyId}"/>
  <input type="hidden" name="operation" value="addQue"/>
  <label>New question <input name="addQuest"/></label> <input type="submit" value="Add"/>
</form>
<form method="post" action="SecretQConfig.do">
  <input type="hidden" name="policyId" value="${policyId}"/>
  <label>Question ids <input name="queIds"/></label>
  <label>Texts (separated by ;;;) <input name="ques"/></label>
  <select name="operation"><option>edit</option><option>delete</option><option>mandatory</option><option>removeMan</option></select>
  <input type="submit" value="Apply"/>
</form>
</body></html>
