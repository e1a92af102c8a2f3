<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Logon agent installation</title></head><body>
<c:set var="listener" value="${sessionScope.GinaBean.map.ginaListener}"/>
<c:if test="${isResumedProcess}"><p>The installation started earlier is still running.</p></c:if>
<c:if test="${isAnotherSessAvail}"><p>Another installation is running.</p></c:if>
<p id="progress"><c:choose><c:when test="${empty listener}">Not started.</c:when><c:when test="${listener.completed}">Completed.</c:when><c:otherwise>Running.</c:otherwise></c:choose></p>
<p id="results"><c:out value="${listener.entries}"/></p>
<form method="post" action="GinaAction.do">
  <select name="installAction"><option>Install</option><option>Uninstall</option></select>
  <select name="installWith"><option>dNSHostName</option><option>sAMAccountName</option></select>
  <input type="submit" name="action" value="Generate"/> <input type="submit" name="action" value="Stop"/>
</form>
</body></html>
