<html><body><h1>Signed in with the local form</h1><%@ include file="/WEB-INF/user.jspf" %></body></html>
