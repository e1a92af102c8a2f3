<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Identity verification</title></head><body>
<c:if test="${not empty statusMessage}"><p class="${messageType}"><c:out value="${statusMessage}"/></p></c:if>
<c:if test="${not empty isSDconfpresent}"><p class="warning"><c:out value="${isSDconfpresent}"/></p></c:if>
<form method="get" action="IdentityVerify.do">
  <input type="hidden" name="methodToCall" value="show"/>
  <label>Policy <select name="policyId">
    <c:forEach var="p" items="${policies}"><option value="${p.key}"<c:if test="${p.key == policyId}"> selected</c:if>><c:out value="${p.value}"/></option></c:forEach>
  </select></label>
  <input type="submit" value="Show"/>
</form>
<c:set var="flags" value="${idVerifications.toMap()}"/>
<form method="post" action="IdentityVerify.do">
  <input type="hidden" name="methodToCall" value="update"/>
  <input type="hidden" name="policyId" value="${policyId}"/>
  <input type="hidden" name="policyName" value="<c:out value="${policies[policyId]}"/>"/>
  <h2>Verification methods</h2>
  <c:forEach var="f" items="${flags}">
    <label><input type="checkbox" name="${f.key}" value="1"<c:if test="${f.value == '1'}"> checked</c:if>/> <c:out value="${f.key}"/></label>
  </c:forEach>
  <h2>Security questions</h2>
  <c:forEach var="s" items="${policyProps}">
    <label><c:out value="${s.key}"/> <input name="${s.key}" value="${s.value}"/></label>
  </c:forEach>
  <ul id="questions">
    <c:forEach var="q" items="${sessionScope.PolicyConfigBean.map.QUESTIONS}"><li id="q${q.QUESTION_ID}"><c:out value="${q.QUESTION_TEXT}"/> (<c:out value="${q.MANDATORY}"/>)</li></c:forEach>
  </ul>
  <h2>Verification code</h2>
  <label><input type="checkbox" name="FORCE_SEC_MAIL" value="1"/> Own mail address only</label>
  <label><input type="checkbox" name="FORCE_SEC_MOBILE" value="1"/> Own mobile number only</label>
  <label><input type="checkbox" name="ENABLE_SEC_MAIL_MOBILE" value="1"/> Own addresses too</label>
  <label><input type="checkbox" name="MAIL_SECURE_LINK" value="1"/> Secure link by mail</label>
  <label><input type="checkbox" name="MAIL_VER" value="1"/> By mail</label>
  <label>Subject <input name="MAIL_SUB"/></label>
  <label>Mail <textarea name="MAIL_CONTENT"></textarea></label>
  <label><input type="checkbox" name="MOBILE_VER" value="1"/> By SMS</label>
  <label>SMS <textarea name="SMS_CONTENT"></textarea></label>
  <h2>Push and RADIUS servers</h2>
  <label><input type="checkbox" name="isDuoValuesChanged" value="true"/> Save push settings</label>
  <c:forEach var="k" items="${['I_KEY','S_KEY','A_KEY','HOST']}"><label><c:out value="${k}"/> <input name="DUOWEB_${k}" value="<c:out value="${duoTfaProps.opt(k)}"/>"/></label></c:forEach>
  <label><input type="checkbox" name="isRadiusValuesChanged" value="true"/> Save RADIUS settings</label>
  <c:forEach var="k" items="${['SERVER','PORT','SECRET']}"><label><c:out value="${k}"/> <input name="RADIUS_${k}" value="<c:out value="${radiusTfaProps.opt(k)}"/>"/></label></c:forEach>
  <input type="submit" value="Save"/>
</form>
<p><a href="SecretQConfig.do?policyId=${policyId}">Security questions</a></p>
</body></html>
