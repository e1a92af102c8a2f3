<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="f" value="${logonForm.map}"/>
<html><head><title>Logon page</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="LogonCustomization.do?form=mob">Mobile</a> | <a href="logout.do">Sign out</a></p>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<c:choose><c:when test="${form == 'mob'}">
<form method="post" action="LogonCustomization.do?form=mob" enctype="multipart/form-data">
  <c:forEach var="e" items="${MOBILE_SETTINGS.keySet()}">
    <c:if test="${MOBILE_SETTINGS.get(e) == true or MOBILE_SETTINGS.get(e) == false}"><label>${e} <input type="checkbox" name="${e}" value="true"<c:if test="${MOBILE_SETTINGS.get(e)}"> checked</c:if>/></label></c:if>
  </c:forEach>
  <label>Home view <input type="text" name="HOME_VIEW_PROPERTIES" value="<c:out value='${MOBILE_SETTINGS.opt("HOME_VIEW_PROPERTIES")}'/>"/></label>
  <label>Mobile access <input type="text" name="RESTRICT_MOBILE_ACCESS" value="${MOBILE_SETTINGS.optInt("RESTRICT_MOBILE_ACCESS")}"/></label>
  <c:forEach var="d" items="${logonList}"><label><c:out value="${d.DOMAIN_NAME}"/> <input type="checkbox" name="${d.DOMAIN_NAME}_MCHK" value="true"<c:if test="${d.MOBILE_DISPLAY_STATUS == 1}"> checked</c:if>/></label></c:forEach>
  <label>Logo <input type="file" name="image"/></label>
  <input type="submit" name="Save" value="Save"/>
</form>
</c:when><c:otherwise>
<form method="post" action="LogonCustomization.do">
  <c:forEach var="e" items="hideAdminLogin,enableSSO,showDomainBox,selectDomainOption,SHOW_CAPTCHA_LOGIN_PAGE,SHOW_CAPTCHA_RUL_PAGE,HIDE_DU_HELP,HIDE_MACCESS_BUTTON,audioCaptcha">
    <label>${e} <input type="checkbox" name="${e}" value="true"<c:if test="${f[e] == 'true'}"> checked</c:if>/></label>
  </c:forEach>
  <label>Other login attributes <input type="text" name="otherLoginAttributes" value="<c:out value='${f.otherLoginAttributes}'/>"/></label>
  <label>Captcha after failed logins <input type="checkbox" name="CUSTOM_CAPTCHA" value="true"<c:if test="${f.CUSTOM_CAPTCHA}"> checked</c:if>/></label>
  <label>Failed logins <input type="text" name="MAX_INVALID_LOGIN" value="${f.MAX_INVALID_LOGIN}"/></label>
  <label>Within minutes <input type="text" name="RESET_TIME" value="${f.RESET_TIME}"/></label>
  <label>Access control <input type="text" name="ACCESS_CONTROL" value="<c:out value='${f.ACCESS_CONTROL}'/>"/></label>
  <c:forEach var="d" items="${logonList}"><label><c:out value="${d.DOMAIN_NAME}"/> <input type="checkbox" name="${d.DOMAIN_NAME}_CHK" value="true"<c:if test="${d.DISPLAY_STATUS == 1}"> checked</c:if>/></label>
    <c:if test="${domainSSOProps.has(d.DOMAIN_NAME)}"><span class="sso"><c:out value="${d.DOMAIN_NAME}: ${domainSSOProps.getJSONObject(d.DOMAIN_NAME).get('ACCOUNT_NAME')}"/></span></c:if></c:forEach>
  <c:forEach var="a" items="${loginAttrList}"><label><c:out value="${a.LDAP_NAME}"/> <input type="checkbox" name="${a.LDAP_NAME}_LCHK" value="true"<c:if test="${a.ENABLE_STATUS}"> checked</c:if>/></label></c:forEach>
  <input type="submit" name="Save" value="Save"/>
</form>
</c:otherwise></c:choose>
</body></html>
