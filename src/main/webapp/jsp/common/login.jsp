<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.sym.adsm.common.server.DomainUtil" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<% pageContext.setAttribute("domains", DomainUtil.getDropDownDomains(false));
   // the Windows sign-on of domain users (NTLMAuthFilter) when it is enabled
   session.setAttribute("showDomainUserLogin", String.valueOf("true".equalsIgnoreCase(com.adventnet.sym.adsm.security.server.ADSMPersUtil.getSyMParameter("SingleSignOn")))); %>
<html><head><title>Sign in</title></head><body>
<c:if test="${not empty login_status}"><p class="error"><fmt:message key="${login_status}"/></p></c:if>
<c:if test="${login_status == 'adssp.login.common.error.must_change_pwd'}"><a href="UserMustChangePwd.cc?methodToCall=view&amp;loginName=<c:out value="${LOGIN_NAME}"/>&amp;domainName=<c:out value="${DOMAIN_NAME}"/>">Change password</a></c:if>
<form method="post" action="j_security_check">
  <label>User name <input name="j_username"/></label>
  <label>Password <input type="password" name="j_password"/></label>
  <label>Log on to <select name="domainName">
    <c:forEach var="d" items="${domains}"><option value="${d.DOMAIN_NAME}"><c:out value="${d.DOMAIN_DISPLAY_NAME}"/></option></c:forEach>
    <option value=""<c:if test="${requestScope['javax.servlet.forward.servlet_path'] == '/adminLogin.cc'}"> selected</c:if>>Local authentication</option>
  </select></label>
  <input type="submit" value="Sign in"/>
</form>
</body></html>
