<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="f" value="${connectionForm.map}"/>
<html><head><title>Connection</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="Connection.do?methodToCall=openSSLTool">SSL tool</a> | <a href="logout.do">Sign out</a></p>
<c:forEach var="s" items="HTTPPort,SSLStatus,SessionExpiryStatus,errMsg">
  <c:if test="${not empty requestScope[s] and requestScope[s] != '0'}"><p class="status" id="${s}"><c:out value="${requestScope[s]}"/></p></c:if>
</c:forEach>
<form method="post" action="Connection.do">
  <input type="hidden" name="methodToCall" value="connection"/>
  <label>Port <input type="text" name="PORT_NUMBER" value="${f.PORT_NUMBER}"/></label>
  <label>Session timeout <select name="SESSION_EXPIRY_TIME">
    <c:forEach var="t" items="${f.times}"><option value="${t}"<c:if test="${t == f.SESSION_EXPIRY_TIME}"> selected</c:if>>${t}</option></c:forEach>
  </select></label>
  <label>HTTPS <input type="checkbox" name="enableSSL" value="true"<c:if test="${f.enableSSL}"> checked</c:if>/></label>
  <label>HTTPS port <input type="text" name="SSLPortNo" value="${f.SSLPortNo}"/></label>
  <label>LDAP over SSL <input type="checkbox" name="enableLDAPSSL" value="true"<c:if test="${f.enableLDAPSSL == 'true'}"> checked</c:if>/></label>
  <label>Keystore password <input type="password" name="keystorePass"/></label>
  <label>Encrypt it <input type="checkbox" name="ENABLE_ENCRYPTION" value="true"/></label>
  <input type="submit" name="saveProtocol" value="Save"/>
</form>
<h3>Linked products</h3>
<ul>
<c:forEach var="p" items="${serverList}">
  <li class="product"><c:out value="${p.productName}"/> <c:out value="${p.PROTOCOL}://${p.HOST}:${p.PORT}"/>
    <a href="Connection.do?methodToCall=connection&amp;operation=modify&amp;ACCESS_URL=&amp;pdtName=<c:out value='${p.productName}'/>">Modify</a>
    <a href="Connection.do?methodToCall=connection&amp;operation=delete&amp;ACCESS_URL=&amp;pdtName=<c:out value='${p.productName}'/>">Remove</a></li>
</c:forEach>
</ul>
<form method="post" action="Connection.do">
  <input type="hidden" name="methodToCall" value="connection"/>
  <input type="hidden" name="operation" value="add"/>
  <label>Product <select name="productName">
    <c:forEach var="p" items="${f.products}"><option<c:if test="${p == f.productName}"> selected</c:if>><c:out value="${p}"/></option></c:forEach>
  </select></label>
  <label>Protocol <select name="PRO_PROTOCOL">
    <c:forEach var="p" items="${f.protocols}"><option<c:if test="${p == f.PRO_PROTOCOL}"> selected</c:if>>${p}</option></c:forEach>
  </select></label>
  <label>Host <input type="text" name="PRO_HOST" value="<c:out value='${f.PRO_HOST}'/>"/></label>
  <label>Port <input type="text" name="PRO_PORT" value="${f.PRO_PORT}"/></label>
  <label>API key <input type="text" name="TECHNICIAN_KEY"/></label>
  <input type="submit" value="Link"/>
</form>
</body></html>
