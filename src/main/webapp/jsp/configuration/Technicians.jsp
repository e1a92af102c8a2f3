<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Technicians</title></head><body>
<p>Each request answers with an XML status.</p>
<form method="post" action="TechnicianConfiguration.do">
  <select name="action"><option>create</option><option>changeRole</option><option>changePassword</option><option>delete</option><option>changePermission</option></select>
  <label>Domain (naming context) <input name="domainDN"/></label>
  <label>User DN <input name="userDN"/></label>
  <label>Login name <input name="loginName"/></label>
  <label>Login id <input name="loginId"/></label>
  <label>Role id <input name="roleId"/></label>
  <label>Password <input type="password" name="password"/></label>
  <label>Action id <input name="actionID"/></label>
  <label>Enable <input name="enable" value="true"/></label>
  <input type="submit" value="Apply"/>
</form>
</body></html>
