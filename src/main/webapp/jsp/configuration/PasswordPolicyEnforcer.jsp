<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Password policy</title></head><body>
<form method="post" action="PasswordPolicyEnforcer.do">
  <input type="hidden" name="methodToCall" value="saveValues"/>
  <label>Policy <input name="policyId" value="${defaultPolID}"/></label>
  <c:forEach var="k" items="${['min','max','spl','alpha','mixed','num','pal','rep_char','char_from_name','excluded','ginaEnforce','webEnforce','mobileEnforce','pLevel','showOrHide','minNoOfCond','passPhMin','unicodeChars','incremental','dict','dictCheckType']}">
    <label><c:out value="${k}"/> <input name="${k}"/></label>
  </c:forEach>
  <input type="submit" value="Save"/>
</form>
<h2>Dictionaries</h2>
<ul id="dictFiles">
  <c:forEach var="d" items="${dictFiles}"><li><c:out value="${d}"/></li></c:forEach>
</ul>
<form method="post" enctype="multipart/form-data" action="PasswordPolicyEnforcer.do?methodToCall=saveFile&amp;pID=${defaultPolID}">
  <label>Dictionary (.txt) <input type="file" name="dictFile"/></label> <input type="submit" value="Upload"/>
</form>
<form method="post" action="PasswordPolicyEnforcer.do">
  <input type="hidden" name="methodToCall" value="deleteDict"/>
  <label>Dictionary <input name="dictToDelete"/></label> <input type="submit" value="Delete"/>
</form>
</body></html>
