<%-- Each field as its XSS policy cleaned it. --%>
<html><body>
<% for(String name : new String[]{"basic", "images", "none", "relaxed", "simpletext"}) { %>
<div id="<%= name %>"><%= request.getParameter(name) %></div>
<% } %></body></html>
