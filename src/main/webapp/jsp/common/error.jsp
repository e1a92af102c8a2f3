<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Error</title></head><body>
<p class="error">The page could not be shown.<c:if test="${not empty message}"> <c:out value="${message}"/></c:if></p>
<a href="authorization.do">Home</a>
</body></html>
