<%-- Whether the signed-in user may use the resource (id) for the operation (op: 0 read, 1 write). --%>
<%@ page import="com.adventnet.iam.mickey.IAMAccessControl" %>
<html><body><p>Allowed: <%= new IAMAccessControl().isResourceAllowed(Long.parseLong(request.getParameter("id")), Integer.parseInt(request.getParameter("op"))) %></p></body></html>
