<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Not licensed</title></head><body>
<p class="error">This self-service is not licensed.</p>
</body></html>
