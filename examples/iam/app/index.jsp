<html><body><h1>Signed in at the IAM server</h1>
<%@ include file="/WEB-INF/user.jspf" %>
<form method="post" action="upload.jsp?uploadid=1" enctype="multipart/form-data">
<p>File <input type="file" name="file"> Note <input name="note"> <input type="submit" value="Upload"></p></form>
<form method="post" action="xss.jsp">
<p>HTML <input name="basic"> PIN <input name="pin"> <input type="submit" value="Clean"></p></form>
<p><a href="IAMCompleteLogout">Sign out</a></p>
</body></html>
