<%-- The upload, scanned by SecurityFilter; its files are read from the body the filter's wrapper keeps. --%>
<%@ page import="org.apache.commons.fileupload.FileItem, org.apache.commons.fileupload.disk.DiskFileItemFactory, org.apache.commons.fileupload.servlet.ServletFileUpload" %>
<html><body><p>Note: <%= request.getParameter("note") %></p>
<% for(FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) { if(!item.isFormField()) { %>
<p>Received <%= item.getName() %> (<%= item.getSize() %> bytes)</p>
<% } } %></body></html>
