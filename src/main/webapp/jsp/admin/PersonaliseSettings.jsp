<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.sym.adsm.common.webclient.admin.UICustomizationAction" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% pageContext.setAttribute("dateFormats", UICustomizationAction.dateFormats);
   pageContext.setAttribute("timeFormats", UICustomizationAction.timeFormats); %>
<c:set var="f" value="${personaliseForm.map}"/>
<html><head><title>Personalize</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="ConfigController.do">Configuration</a> | <a href="logout.do">Sign out</a></p>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<form method="post" action="personalisePage.do">
  <input type="hidden" name="methodToCall" value="personaliseSettings"/>
  <label>Old password <input type="password" name="OLD_PASSWORD"/></label>
  <label>New password <input type="password" name="NEW_PASSWORD"/></label>
  <label>Language <select name="localeId">
    <c:forEach var="id" items="${f.localeIds}" varStatus="i"><option value="${id}"<c:if test="${id == f.localeId}"> selected</c:if>><c:out value="${f.localeName[i.index]}"/></option></c:forEach>
  </select></label>
  <label>Time zone <select name="TIME_ZONE">
    <c:forEach var="id" items="${f.timeZoneId}" varStatus="i"><option value="${id}"<c:if test="${id == f.TIME_ZONE}"> selected</c:if>><c:out value="${f.timeZoneDisplayName[i.index]}"/></option></c:forEach>
  </select></label>
  <label>Date format <select name="DATE_FORMAT">
    <c:forEach var="d" items="${dateFormats}"><option value="${d.key}"><c:out value="${d.value}"/></option></c:forEach>
  </select></label>
  <label>Time format <select name="TIME_FORMAT">
    <c:forEach var="t" items="${timeFormats}"><option value="${t.key}"><c:out value="${t.value}"/></option></c:forEach>
  </select></label>
  <label>Naming format <select name="NAMING_FORMAT_ID">
    <c:forEach var="n" items="${namingFormats.toList()}"><option value="${n.FORMAT_ID}"<c:if test="${n.IS_DEFAULT}"> selected</c:if>><c:out value="${n.FORMAT_VALUE}"/></option></c:forEach>
  </select></label>
  <input type="submit" name="Submit" value="Save"/>
</form>
</body></html>
