<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Logon agent texts</title></head><body>
<c:if test="${not empty message}"><p class="message"><c:out value="${message}"/></p></c:if>
<form method="post" action="GinaCustomization.do" enctype="multipart/form-data">
  <input type="hidden" name="methodToCall" value="saveValues"/>
  <label>Link text <input type="text" name="LINK_TEXT" value="<c:out value='${CustomProps.LINK_TEXT}'/>"/></label>
  <label>Frame title <input type="text" name="FRAME_TITLE" value="<c:out value='${CustomProps.FRAME_TITLE}'/>"/></label>
  <label>Icon (bmp) <input type="file" name="ICON"/></label>
  <c:if test="${not empty CustomProps.ICON_PATH}"><p class="icon"><c:out value="${CustomProps.ICON_PATH}"/></p></c:if>
  <input type="submit" value="Save"/>
</form>
</body></html>
