/*
 * Stand-in for the maker's task engine: reads the Task_Input rows and their Default_Task_Input rows.
 */
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.Arrays;

public class PersistenceUtil {

    public static DataObject getAllTaskInput(long scheduleID, long taskID) throws Exception {
        return get(new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL)
                .and(new Criteria(new Column("Task_Input", "TASK_ID"), taskID, QueryConstants.EQUAL)));
    }

    public static DataObject getTaskInput(long instanceID) throws Exception {
        return get(new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL));
    }

    private static DataObject get(Criteria criteria) throws Exception {
        return ((Persistence) BeanUtil.lookup("Persistence")).get(Arrays.asList("Task_Input", "Default_Task_Input"), criteria);
    }
}
