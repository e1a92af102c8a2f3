<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Enrol your device</title></head><body>
<c:if test="${keystoreVerification != 'true'}"><p class="error">The server's certificate is not issued to this host name: the device will not trust the profile.</p></c:if>
<p id="status"></p>
<form id="enroll" method="post" action="mDeviceEnrollment.do">
  <input type="hidden" name="methodToCall" value="enroll"/>
  <label>User name <input name="userName"/></label>
  <label>Password <input type="password" name="password"/></label>
  <label<c:if test="${!showDomainList}"> hidden</c:if>>Domain <select name="domainName">
    <c:forEach var="d" items="${domainList}"><option value="${d.DOMAIN_NAME}"<c:if test="${d.IS_DEFAULT_DOMAIN == 'true'}"> selected</c:if>><c:out value="${d.DOMAIN_DISPLAY_NAME}"/></option></c:forEach>
  </select></label>
  <input type="submit" value="Install profile"/>
</form>
<script>
// the password is checked first (authenticate), then the profile is downloaded (enroll)
document.getElementById("enroll").onsubmit = function () {
  var form = this, data = new URLSearchParams(new FormData(form));
  data.set("methodToCall", "authenticate");
  fetch(form.action, {method: "POST", body: data}).then(function (r) { return r.json(); }).then(function (answer) {
    if (answer.status == "success") { form.submit(); } else { document.getElementById("status").textContent = answer.reason || "Invalid login"; }
  });
  return false;
};
</script>
</body></html>
