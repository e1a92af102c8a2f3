<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Enrolment</title></head><body>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<p class="response"><c:out value="${RESPONSE}"/></p>
<form method="post" action="mEnrollment.do">
  <input type="hidden" name="methodToCall" value="register"/>
  <h2>Security questions</h2>
  <c:forEach var="q" items="${preDefinedSet}">
    <label><input type="checkbox" name="preQue" value="<c:out value="${q.QUESTION_TEXT}"/>"/> <c:out value="${q.QUESTION_TEXT}"/></label> <input name="preAns"/>
  </c:forEach>
  <label>Your question <input name="userQue"/></label> <input name="userAns"/>
  <input type="submit" name="SAVE_SQA" value="Save"/>
  <h2>Verification mail and mobile</h2>
  <input name="otherMailAddress"/> <input name="otherMobile"/>
  <input type="submit" name="SAVE_VC" value="Save"/>
  <h2>Authenticator app</h2>
  <p>Key: <span class="secretKey"><c:out value="${SecretKey}"/></span></p>
  <input name="AUTH_CODE"/> <input type="hidden" name="time"/>
  <input type="submit" name="SAVE_AUTH" value="Save"/>
</form>
</body></html>
