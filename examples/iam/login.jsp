<%-- LocalAuthFilter's sign-in form: posts the credentials to the page asked for (a path here). --%>
<% String back = request.getParameter("serviceurl");
back = back != null && back.matches("/[-/._a-zA-Z0-9]*") ? back : request.getContextPath() + "/local/index.jsp"; %>
<html><body><h1>Sign in</h1><p><%= request.getParameter("cause") == null ? "" : "Not signed in." %></p>
<form method="post" action="<%= back %>"><input type="hidden" name="serviceurl" value="<%= back %>">
<p>Email <input name="j_username"> Password <input type="password" name="j_password"> <input type="submit" value="Sign in"></p>
</form></body></html>
