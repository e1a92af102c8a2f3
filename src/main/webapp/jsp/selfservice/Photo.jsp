<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Photo</title></head><body>
<form method="post" enctype="multipart/form-data" action="PhotoUploadAction.do?methodToCall=uploadImage&amp;seperatediv=true&amp;objGuid=<c:out value="${objGuid}"/>">
  <input type="file" name="photo"/> <input type="submit" value="Upload"/>
</form>
<form method="post" action="PhotoUploadAction.do">
  <input type="hidden" name="methodToCall" value="cropImage"/>
  <label>x <input name="x"/></label> <label>y <input name="y"/></label> <label>Width <input name="w"/></label> <label>Height <input name="h"/></label>
  <input type="submit" value="Crop"/>
</form>
</body></html>
