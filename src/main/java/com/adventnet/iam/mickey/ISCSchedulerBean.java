/*
 * Attaches an inter-service ticket and the scheduling user's ZUID to a task's stored inputs, and
 * uses them to run the task under that user. scheduleTask generates the ticket from the calling
 * thread's ticket and adds two Default_Task_Input rows before the superclass stores the task.
 * executeTask reads those rows back, resolves the user, and sets the thread's ticket and user
 * around the superclass execution. Each unschedule path deletes the stored ticket in IAM before
 * the superclass removes the inputs. No rows are added unless scheduling runs on a thread with a
 * current user.
 */
package com.adventnet.iam.mickey;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to create Inter Service Ticket for every schedule. 
 *
 */

public class ISCSchedulerBean extends SchedulerBean implements Scheduler {

    static final Logger logger = Logger.getLogger(ISCSchedulerBean.class.getName());
    @Override
    public DataObject scheduleTask(String scheduleName,
            String taskName, DataObject taskInput, int rescheduleMode,
            int offset, int taskType, int transactionTime) throws Exception {
        
        String iscTicket = null;
        // Without a current user no ticket is generated, and taskInput reaches the superclass
        // unchanged.
        if (IAMUtil.getCurrentUser() != null) {
            IAMProxy proxy = IAMProxy.getInstance();
            logger.log(Level.FINE, "IAMUtil.getCurrentTicket() {0} curUser {1} ",new Object[]{IAMUtil.getCurrentTicket(), IAMUtil.getCurrentUser()});
            long zuid = IAMUtil.getCurrentUser().getZUID();
            String serviceName = proxy.getCurrentServiceName();
            String ipAddress = InetAddress.getLocalHost().getHostAddress();
            try {
                // A failed generation is only logged. iscTicket then stays null, the else branch
                // logs a warning, and the task is still scheduled without ticket rows.
                iscTicket = proxy.getAuthAPI().generateISCTicket(IAMUtil.getCurrentTicket(), serviceName, ipAddress);
            }
            catch(IAMException e) {
                logger.log(Level.WARNING, "", e);
            }
            logger.log(Level.FINE, "IAMISCTicket : {0}",iscTicket);
            
            if(IAMUtil.isValid(iscTicket)) {
                // Both new rows take the INSTANCE_ID of the Task_Input row, which links them to
                // this task instance. This step needs taskInput to hold a Task_Input row.
                Row taskInputRow = taskInput.getRow("Task_Input");
                
                Row deftaskRow = new Row("Default_Task_Input");
                deftaskRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
                deftaskRow.set("VARIABLE_NAME","IAMISCTICKET");
                deftaskRow.set("VARIABLE_TYPE","java.lang.String");
                deftaskRow.set("VARIABLE_VALUE",iscTicket);
                
                taskInput.addRow(deftaskRow);
                
                deftaskRow = new Row("Default_Task_Input");
                deftaskRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
                deftaskRow.set("VARIABLE_NAME","ZUID");
                deftaskRow.set("VARIABLE_TYPE","java.lang.Long");
                // The ZUID is stored as text, for example 12345 becomes "12345". executeTask and
                // deleteTaskInputISCTicket turn it back into a number with Long.parseLong.
                deftaskRow.set("VARIABLE_VALUE",""+zuid);
                
                taskInput.addRow(deftaskRow);
                
            }
            else {
                logger.log(Level.WARNING,"Current task is not called from user authenticated thread. ISCTicket cannot be generated. Check if ISCSchedulerBean is required for this task");
            }
        logger.log(Level.FINE, "Calling super.scheduleTask");
        }
        return super.scheduleTask(scheduleName,taskName,taskInput,rescheduleMode,offset,taskType,transactionTime);
    }

    @Override
    public TaskContext executeTask(TaskContext taskContext ) throws Exception {
        String iscTicket = null;
        boolean iamCredentialsSet = false;
        long zuid = -1;
        String scope = null;
        Iterator<Row> it = taskContext.getDefaultTaskInputs();
        Row deftaskRow;
        if(it != null)
        {
            // The iterator is copied into a list so the rows can be scanned here and a fresh
            // iterator handed back at the end. Otherwise the superclass would receive an iterator
            // that is already used up.
            List<Row> list = new ArrayList<Row>();
            while(it.hasNext()) {
                list.add(it.next());
            }
            if(list != null && list.size() > 0) {
                it = list.iterator();
                logger.log(Level.FINE, "executeTask");                

                while(it.hasNext()) {
                    deftaskRow = it.next();
                    String varName =(String)deftaskRow.get("VARIABLE_NAME");
                    if(varName.equals("IAMISCTICKET")) {
                        iscTicket = (String) deftaskRow.get("VARIABLE_VALUE");
                    }
                    else if(varName.equals("ZUID")) {
                        zuid = Long.parseLong((String)deftaskRow.get("VARIABLE_VALUE"));
                    }
                    else if(varName.equals("SCOPE")) {
                        scope = (String)deftaskRow.get("VARIABLE_VALUE");
                    }
                    // This check runs after every row, so the user is looked up as soon as both
                    // the ticket and the ZUID have been seen. A SCOPE row that comes after both of
                    // them is never read, and scope stays null.
                    if(zuid != -1 && iscTicket != null) {
                        logger.log(Level.FINE, "Setting iscTicket : "+iscTicket+" zuid: "+zuid);
                        int serviceId = IAMProxy.getInstance().getCurrentServiceId();
                        // A null user leaves the thread's credentials untouched and
                        // iamCredentialsSet false. The task still runs, just not as that user.
                        User user = IAMProxy.getInstance().getUserAPI().getISCTicketUser(iscTicket, zuid, scope, serviceId, true);
                        if(user != null) {
                            IAMUtil.setCurrentTicket(iscTicket);
                            iamCredentialsSet = true;
                            IAMUtil.setCurrentUser(user);
                        }
                        // Scanning stops after the first complete ticket and ZUID pair, whether or
                        // not a user was found.
                        break;
                    }
                }
             taskContext.setDefaultTaskInputs(list.iterator());
            }
        }
        try {
            taskContext = super.executeTask(taskContext);
        } finally {
            // Clear the thread's credentials even if the task fails
            if (iamCredentialsSet) {
                // The thread's credentials are cleared only when this method set them. A task that
                // had no ticket rows leaves the thread's existing state alone.
                IAMUtil.setCurrentTicket(null);
                IAMUtil.setCurrentUser(null);
            }
        }
        return taskContext;
    }

    @Override
    public void unscheduleTask(long scheduleID, long taskID) throws Exception {
        // The ticket is deleted before the superclass unschedules, because the stored rows are
        // needed to find it.
        DataObject taskInput = PersistenceUtil.getAllTaskInput(scheduleID,taskID);
        deleteTaskInputISCTicket(taskInput);
        super.unscheduleTask(scheduleID, taskID);
    }

    @Override
    public void unscheduleTaskInput(long instanceID) throws Exception {
        DataObject taskInput = PersistenceUtil.getTaskInput(instanceID);
        deleteTaskInputISCTicket(taskInput);
        super.unscheduleTaskInput(instanceID);
    }

    @Override
    public void unscheduleTaskInput(DataObject input) throws Exception {
        deleteTaskInputISCTicket(input);
        super.unscheduleTaskInput(input);
    }

    /**
     * Deletes in IAM the ticket of each task input using its IAMISCTICKET and ZUID rows. Nothing
     * is deleted unless both rows are present.
     */
    void deleteTaskInputISCTicket(DataObject taskInput) throws Exception {

        logger.log(Level.FINE, "taskInput : {0}",taskInput);
        // Rows are paired in the order they come. A ticket row is matched with the next ZUID row,
        // or a ZUID row with the next ticket row.
        Iterator<Row> itr = taskInput.getRows("Default_Task_Input");
        Row deftaskRow;
        String iscTicket = null;
        long zuid = -1;
        while(itr.hasNext()){
            deftaskRow = itr.next();
            String varName =(String)deftaskRow.get("VARIABLE_NAME");
            if(varName.equals("IAMISCTICKET")) {
                iscTicket = (String) deftaskRow.get("VARIABLE_VALUE");
            }
            else if(varName.equals("ZUID")) {
                zuid = Long.parseLong((String)deftaskRow.get("VARIABLE_VALUE"));
            }
            if(iscTicket == null || zuid == -1)
                continue;
            else {
                IAMProxy proxy = IAMProxy.getInstance();
                proxy.getAuthAPI().deleteISCTicket(iscTicket, zuid, proxy.getCurrentServiceName());
                logger.log(Level.FINE, "Deleted ISCTicket : {0}",iscTicket);
                // Both values are reset after each delete, so a DataObject holding several pairs
                // deletes each ticket once. A pair that is still incomplete when the rows run out
                // deletes nothing.
                iscTicket = null;
                zuid = -1;
            }
        }
    }
}
