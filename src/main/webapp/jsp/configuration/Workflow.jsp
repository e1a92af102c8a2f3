<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Help-desk workflows</title></head><body>
<c:if test="${not empty sSTATUS}"><p class="success"><c:out value="${sSTATUS}"/></p></c:if>
<c:if test="${not empty wSTATUS}"><p class="warning"><c:out value="${wSTATUS}"/></p></c:if>
<c:if test="${not empty eSTATUS}"><p class="error"><c:out value="${eSTATUS}"/></p></c:if>
<c:if test="${not empty STATUS}"><p class="policies"><c:out value="${STATUS}"/></p></c:if>
<c:if test="${not empty WF_RESET_UNLOCK_DETAILS}"><p>Reset and unlock requests: <c:out value="${WF_RESET_UNLOCK_DETAILS}"/></p>
<form method="post" action="WorkflowConfiguration.do">
  <input type="hidden" name="methodToCall" value="updateConfiguration"/><input type="hidden" name="type" value="add_update"/>
  <label>Question <input name="QTEXT"/></label> <label>AD attribute <input name="ATTRIB_LDAP_NAME"/></label>
  <input type="submit" value="Add"/>
</form></c:if>
<c:if test="${not empty workflowProviders}">
<p>Mail server: <c:out value="${MAIL_SERVER}"/></p>
<p>Providers: <c:out value="${workflowProviders}"/></p>
<p>Configuration: <c:out value="${workflowConfigs}"/></p>
<form method="post" action="WorkflowConfiguration.do">
  <input type="hidden" name="methodToCall" value="update"/>
  <label>Workflows {providerId:{policies:[{policyId, configurations:[...]}]}} <textarea name="PROVIDER_OBJECT"><c:out value="${workflowConfigs}"/></textarea></label>
  <input type="submit" value="Save"/>
</form>
<p><a href="WorkflowConfiguration.do?methodToCall=viewConfiguration">Questions asked in requests</a></p></c:if>
</body></html>
