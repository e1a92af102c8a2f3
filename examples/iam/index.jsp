<html><body><h1>IAM agent example</h1>
<ul>
<li><a href="app/index.jsp">Sign in at the IAM server</a> (alice@example.com / Alice-123)</li>
<li><a href="local/index.jsp">Sign in with the local form</a></li>
<li><a href="basic/index.jsp">Sign in with HTTP Basic</a></li>
</ul></body></html>
