<%@ page import="com.adventnet.iam.security.UploadProgressListener" %>
<html><body><p>Read <%= session.getAttribute(UploadProgressListener.getBytesReadVariable(request)) %>
of <%= session.getAttribute(UploadProgressListener.getTotalSizeVariable(request)) %> bytes,
items <%= session.getAttribute(UploadProgressListener.getFileItemNumberVariable(request)) %></p></body></html>
