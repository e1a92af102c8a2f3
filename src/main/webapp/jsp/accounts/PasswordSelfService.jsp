<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Reset password / unlock account</title></head><body>
<c:if test="${TokenExpire == 'true'}"><p class="error">The link has expired.</p></c:if>
<c:if test="${not empty statusMessage}"><p class="${status}"><c:out value="${statusMessage}"/></p></c:if>
<p class="response"><c:out value="${RESPONSE}"/></p>
<form method="post" action="PasswordSelfService.do">
  <c:forEach var="q" items="${LoginBean.map.FORWARD == 'SecurityQA' ? LoginBean.map.SEC_QUE_ANSWERED : null}"><label><c:out value="${q}"/> <input name="answer"/></label></c:forEach>
  <label>User <input name="userName"/></label> <label>Domain <input name="domainName"/></label>
  <label>Code <input name="CONFIRMATION_CODE"/></label> <label>New password <input type="password" name="password"/></label>
  <c:if test="${not empty TFA_MODE}"><p class="tfa"><c:out value="${TFA_MODE} ${TFA_PROPS}"/></p> <label>RADIUS password <input type="password" name="radiusPassword"/></label>
    <label>Passcode <input type="password" name="passCode"/></label> <label>Push response <input name="sig_response"/></label>
    <c:forEach var="key" items="I_KEY,S_KEY,A_KEY"><input type="hidden" name="${key}" value="<c:out value="${TFA_PROPS.optString(key)}"/>"/></c:forEach></c:if>
  <input type="submit" name="save" value="Continue"/>
</form>
</body></html>
