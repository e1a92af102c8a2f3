<%-- The sign-in page of the ticket sign-in: the IAM server's, sent back here by an absolute URL. --%>
<%@ page import="com.adventnet.iam.IAMUtil, java.net.URLEncoder" %><%
String back = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getParameter("serviceurl");
response.sendRedirect(IAMUtil.getLoginURL() + "?serviceurl=" + URLEncoder.encode(back, "UTF-8"));
%>
