<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.sym.adsm.common.webclient.admin.UICustomizationAction,com.adventnet.sym.adsm.security.server.ADSMPersUtil" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<% pageContext.setAttribute("locales", ADSMPersUtil.getLocaleSettings().toList());
   pageContext.setAttribute("fonts", UICustomizationAction.fntFamValArr);
   pageContext.setAttribute("sizes", UICustomizationAction.fntSizeArr); %>
<html><head><title>Settings</title></head><body>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<form method="post" action="UserLocale.do">
  <label>Language <select name="localeId">
    <c:forEach var="l" items="${locales}"><option value="${l.LOCALE_ID}"><fmt:message key="${l.LOCALE_DISPLAY}"/></option></c:forEach>
  </select></label>
  <label>Theme color <input name="THEME_COLOR" value="${THEME_COLOR}"/></label>
  <label>Font <select name="THEME_FONT_FAMILY">
    <c:forEach var="v" items="${fonts}"><option<c:if test="${v == THEME_FONT_FAMILY}"> selected</c:if>><c:out value="${v}"/></option></c:forEach>
  </select></label>
  <label>Font size <select name="THEME_FONT_SIZE">
    <c:forEach var="v" items="${sizes}"><option<c:if test="${v == THEME_FONT_SIZE}"> selected</c:if>><c:out value="${v}"/></option></c:forEach>
  </select></label>
  <label>Naming format <select name="NAMING_FORMAT_ID">
    <c:forEach var="n" items="${namingFormats.toList()}"><option value="${n.FORMAT_ID}"<c:if test="${n.SELECTED}"> selected</c:if>><c:out value="${n.FORMAT_VALUE}"/></option></c:forEach>
  </select></label>
  <input type="submit" name="Save" value="Save"/> <input type="submit" name="Reset" value="Reset"/>
</form>
</body></html>
