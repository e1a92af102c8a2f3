<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="f" value="${BackupSchedulerBean.map}"/>
<html><head><title>Database backup</title></head><body>
<p><a href="AdminController.do">Admin</a> | <a href="logout.do">Sign out</a></p>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<form method="post" action="BackupScheduler.do">
  <input type="hidden" name="methodToCall" value="saveValues"/>
  <label>Schedule <select name="SCHEDULE_TYPE">
    <c:forEach var="t" items="Hourly,Daily,Weekly,Monthly"><option value="${t}"<c:if test="${t == f.SCHEDULE_TYPE}"> selected</c:if>>${t}</option></c:forEach>
  </select></label>
  <label>Every hours <input type="text" name="TIME_PERIOD" value="${f.TIME_PERIOD}"/></label>
  <label>At minute (hourly) <select name="HOURLY_MINS_OF_HOUR">
    <c:forEach var="v" items="${f.hourMinVals}" varStatus="i"><option value="${v}"<c:if test="${v == f.HOURLY_MINS_OF_HOUR}"> selected</c:if>>${f.hourMins[i.index]}</option></c:forEach>
  </select></label>
  <label>Day <select name="DAY_OF_WEEK">
    <c:forEach var="v" items="${f.dayValues}" varStatus="i"><option value="${v}"<c:if test="${v == f.DAY_OF_WEEK}"> selected</c:if>><c:out value="${f.days[i.index]}"/></option></c:forEach>
  </select></label>
  <label>Date <select name="DATE_OF_MONTH">
    <c:forEach var="v" items="${f.dateValues}" varStatus="i"><option value="${v}"<c:if test="${v == f.DATE_OF_MONTH}"> selected</c:if>>${f.date[i.index]}</option></c:forEach>
  </select></label>
  <label>Hour <select name="TIME_OF_DAY">
    <c:forEach var="v" items="${f.timeValues}" varStatus="i"><option value="${v}"<c:if test="${v == f.TIME_OF_DAY}"> selected</c:if>>${f.time[i.index]}</option></c:forEach>
  </select></label>
  <label>Minute <select name="MINS_OF_HOUR">
    <c:forEach var="v" items="${f.minValues}" varStatus="i"><option value="${v}"<c:if test="${v == f.MINS_OF_HOUR}"> selected</c:if>>${f.minutes[i.index]}</option></c:forEach>
  </select></label>
  <label>Backup folder <input type="text" name="BACKUP_LOCATION" value="<c:out value='${f.BACKUP_LOCATION}'/>"/></label>
  <input type="submit" value="Save"/>
</form>
<p><a href="BackupScheduler.do?methodToCall=doDBBackup">Back up now</a></p>
</body></html>
