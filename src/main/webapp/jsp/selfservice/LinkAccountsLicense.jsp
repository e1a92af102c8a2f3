<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Link accounts</title></head><body>
<p class="error">Password synchronization is not licensed.</p>
</body></html>
