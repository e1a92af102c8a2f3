<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="f" value="${AgentSchedulerBean.map}"/>
<html><head><title>Logon agent schedules</title></head><body>
<c:if test="${not empty message}"><p class="message"><c:out value="${message}"/></p></c:if>
<c:if test="${not empty wSTATUS}"><p class="warning"><c:out value="${wSTATUS}"/></p></c:if>
<ul>
<c:forEach var="s" items="${scheduleList}"><li class="schedule"><c:out value="${s.SCHEDULE_NAME}"/> (<c:out value="${s.SCHEDULE_TYPE}"/>, status <c:out value="${s.ADMIN_STATUS}"/>): <c:out value="${s.domainOUList}"/>
  <a href="AgentSchedulerAction.do?methodToCall=editScheduler&amp;scheduleId=${s.SCHEDULE_ID}">Edit</a>
  <a href="AgentSchedulerAction.do?methodToCall=enableDisableScheduler&amp;scheduleId=${s.SCHEDULE_ID}">Enable or disable</a></li></c:forEach>
</ul>
<form method="post" action="AgentSchedulerAction.do">
  <input type="hidden" name="methodToCall" value="saveValues"/>
  <p>Schedule <c:out value="${f.SCHEDULE_NAME}"/></p>
  <label>Description <input type="text" name="DESCRIPTION" value="<c:out value='${f.DESCRIPTION}'/>"/></label>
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
  <p>Whole domains:
  <c:forEach var="d" items="${f.domainList}"><label><input type="checkbox" name="domains" value="<c:out value='${d.DOMAIN_NAME}'/>"/> <c:out value="${d.DOMAIN_NAME}"/></label></c:forEach></p>
  <label>OUs (one DN each) <input type="text" name="OU_DN"/> <input type="text" name="OU_DN"/></label>
  <input type="submit" value="Save"/>
</form>
</body></html>
