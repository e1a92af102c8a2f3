<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>License</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="ConfigController.do">Configuration</a> | <a href="logout.do">Sign out</a></p>
<c:if test="${not empty upgradestatus}"><p class="message"><fmt:message key="${upgradestatus}"/></p></c:if>
<table>
  <tr><th>Product</th><td><c:out value="${productName}"/> <c:out value="${productVersion}"/> (build <c:out value="${buildNumber}"/><c:if test="${not empty productArchitecture}">, <c:out value="${productArchitecture}"/></c:if>)</td></tr>
  <tr><th>License type</th><td><c:out value="${licenseType}"/></td></tr>
  <c:if test="${not empty licensedTo}"><tr><th>Licensed to</th><td><c:out value="${licensedTo}"/></td></tr></c:if>
  <c:if test="${not empty productExpiryDate}"><tr><th>Expires</th><td><c:out value="${productExpiryDate}"/></td></tr></c:if>
  <c:if test="${not empty noOfDaysToGo}"><tr><th>Days left</th><td><c:out value="${noOfDaysToGo}"/></td></tr></c:if>
  <tr><th>Domains</th><td><c:out value="${numberOfDomains}"/></td></tr>
  <c:if test="${not empty numberOfUsers}"><tr><th>Users</th><td><c:out value="${numberOfUsers}"/></td></tr></c:if>
  <c:if test="${not empty SMSGateway}"><tr><th>SMS</th><td><c:out value="${SMSGateway}"/></td></tr></c:if>
</table>
<p><c:out value="${upgradeMsg}"/></p>
<c:if test="${adminUser}">
<form method="post" action="LicenseUpgradeAction.do?methodToCall=upgrade" enctype="multipart/form-data">
  <label>License file <input type="file" name="browse"/></label>
  <input type="submit" value="Apply"/>
</form>
</c:if>
</body></html>
