<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Employee search</title></head><body>
<c:if test="${not empty statusMessage}"><p class="message"><c:out value="${statusMessage}"/></p></c:if>
<form method="post" action="ConfigureSearchAction.do">
  <input type="hidden" name="methodToCall" value="save"/>
  <c:forEach var="flag" items="IS_ENABLED,SHOW_ON_LOGIN_PAGE,ENABLE_OU_CHART">
    <label><c:out value="${flag}"/> <input type="checkbox" name="${flag}" value="1"<c:if test="${SEARCH_PROFILE_DETAILS[flag] == '1'}"> checked</c:if>/></label>
  </c:forEach>
  <h3>Containers searched (none: every domain)</h3>
  <c:forEach var="dn" items="${SEARCH_PROFILE_DETAILS.SEARCH_BASE}">
    <label><input type="checkbox" name="SEARCH_BASE" value="<c:out value='${dn}'/>" checked/> <c:out value="${dn}"/></label><br/>
  </c:forEach>
  <c:forEach var="domain" items="${DOMAINS_AND_OUS.domainList}">
    <label><input type="checkbox" name="SEARCH_BASE" value="<c:out value='${domain.DEFAULT_NAMING_CONTEXT}'/>"/> <c:out value="${domain.DOMAIN_NAME}"/></label><br/>
  </c:forEach>
  <label>Container (DN) <input name="SEARCH_BASE"/></label><br/>
  <input type="submit" value="Save"/>
</form>
</body></html>
