<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Employee search</title></head><body>
<p class="error">The employee search is not licensed.</p>
</body></html>
