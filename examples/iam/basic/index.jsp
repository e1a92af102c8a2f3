<html><body><h1>Signed in with HTTP Basic</h1><%@ include file="/WEB-INF/user.jspf" %></body></html>
