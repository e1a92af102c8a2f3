<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<% Hashtable aaa = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
   Long[] ids = aaa == null ? null : (Long[]) aaa.get("ACTION_TEXT");
   pageContext.setAttribute("fields", ids == null ? new ArrayList() : AddUserHandler.getInstance().getAttributeDetailsForActionIds(new ArrayList<Long>(Arrays.asList(ids)))); %>
<html><head><title>My details</title></head><body>
<c:if test="${not empty statusProps.STATUS_MESSAGE}"><p class="${empty messageType ? 'success' : messageType}"><c:out value="${statusProps.STATUS_MESSAGE}"/></p></c:if>
<c:if test="${not empty statusMessage}"><p class="${empty messageType ? 'success' : messageType}"><fmt:message key="${statusMessage}"/></p></c:if>
<form method="post" action="SelfService.do">
  <input type="hidden" name="methodToCall" value="selfService"/>
  <c:forEach var="f" items="${fields}">
    <label><fmt:message key="${f.ATTRIB_DISP_NAME}"/> <input name="${f.ATTRIB_COLUMN_NAME}" value="<c:out value="${SelfServiceBean.map[f.ATTRIB_COLUMN_NAME]}"/>"/></label>
  </c:forEach>
  <c:forEach var="c" items="${SelfServiceBean.map.CUSTOM_ID_VS_VALUE}">
    <input type="hidden" name="ldapName" value="${c.key}"/><input type="hidden" name="ldapValue" value="${c.key}"/>
    <label><c:out value="${c.key}"/> <input name="${c.key}" value="<c:out value="${c.value}"/>"/></label>
  </c:forEach>
  <input type="submit" name="Update User" value="Update"/> <input type="submit" name="removePhoto" value="Remove photo"/>
</form>
<c:if test="${not empty OBJECT_GUID}"><a href="PhotoUploadAction.do?methodToCall=photoDiv&amp;objGuid=<c:out value="${OBJECT_GUID}"/>">Photo</a></c:if>
</body></html>
