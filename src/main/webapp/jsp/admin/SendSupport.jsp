<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Support</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="logout.do">Sign out</a></p>
<c:if test="${uploaded != null}"><p class="${uploaded ? 'success' : 'error'}">uploaded=<c:out value="${uploaded}"/></p></c:if>
<form method="post" action="SendSupportAction.do">
  <input type="hidden" name="methodToCall" value="uploadSupportFile"/>
  <input type="hidden" name="supportfile" value="<c:out value='${FileName}'/>"/>
  <p>File: <c:out value="${FileName}"/></p>
  <label>From <input type="text" name="fromAddress"/></label>
  <label>Message <textarea name="userMessage"></textarea></label>
  <input type="submit" value="Send"/>
</form>
<p><a href="SendSupportAction.do?methodToCall=cancelAction">Cancel</a></p>
</body></html>
