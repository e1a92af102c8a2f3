<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Single sign-on</title></head>
<c:choose>
<c:when test="${not empty SAML_RESPONSE}">
<body onload="document.forms[0].submit()">
<form method="post" action="<c:out value="${SERVICE_URL}"/>">
  <input type="hidden" name="SAMLResponse" value="<c:out value="${SAML_RESPONSE}"/>"/>
  <input type="hidden" name="RelayState" value="<c:out value="${RELAY_STATE}"/>"/>
  <noscript><input type="submit" value="Continue"/></noscript>
</form>
</c:when>
<c:otherwise>
<body>
<c:if test="${not empty login_status}"><p class="error"><c:out value="${login_status}"/></p></c:if>
<form method="post" action="SSOSAMLAuthenticator.cc">
  <input type="hidden" name="SAMLRequest" value="<c:out value="${SAMLRequest}"/>"/>
  <input type="hidden" name="RelayState" value="<c:out value="${RelayState}"/>"/>
  <label>User name <input name="j_username"/></label>
  <label>Password <input type="password" name="j_password"/></label>
  <label>Domain <input name="domainName"/></label>
  <input type="submit" value="Sign in"/>
</form>
</c:otherwise>
</c:choose>
</body></html>
