package com.adventnet.sym.adsm.common.server;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the rows of one load run of a per-domain table under the run's key and writes them when
 * the run is deregistered: rows are added or updated by their OBJECT_GUID, and rows the run did
 * not bring are deleted. A run that brought no rows (its search failed) leaves the table as it is.
 */
public class TableUpdate {

    private static Logger logger = Logger.getLogger(TableUpdate.class.getName());

    private static TableUpdate tableUpdate = new TableUpdate();

    /** key of a run not written yet -> its table and rows */
    private Map<String, Run> runs = new HashMap<String, Run>();

    private static class Run {
        String tableName;
        Map<String, Row> rows = new LinkedHashMap<String, Row>();
        List<Row> rowsWithoutGuid = new ArrayList<Row>();
    }

    public static TableUpdate getInstance() {
        return tableUpdate;
    }

    public synchronized void registerForUpdation(String tableName, String key) {
        Run run = new Run();
        run.tableName = tableName;
        runs.put(key, run);
    }

    public synchronized void add(String key, String guid, Row row) {
        Run run = runs.get(key);
        if (guid == null) {
            run.rowsWithoutGuid.add(row);
        } else {
            run.rows.put(guid, row);
        }
    }

    /** Writes the run's rows; the run is completed afterwards even when writing failed. */
    public void deRegister(String key) {
        Run run;
        synchronized (this) {
            run = runs.get(key);
        }
        try {
            if (run != null && !(run.rows.isEmpty() && run.rowsWithoutGuid.isEmpty())) {
                write(run);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot write the rows of " + key, e);
        } finally {
            synchronized (this) {
                runs.remove(key);
            }
        }
    }

    /** True unless the run of the key is registered and not written yet. */
    public synchronized boolean isCompleted(String key) {
        return !runs.containsKey(key);
    }

    private void write(Run run) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = persistence.get(run.tableName, (Row) null);
        Iterator stored = dataObject.getRows(run.tableName);
        List<Row> gone = new ArrayList<Row>();
        while (stored.hasNext()) {
            Row row = (Row) stored.next();
            Row fresh = run.rows.remove((String) row.get("OBJECT_GUID"));
            if (fresh == null) {
                gone.add(row);
                continue;
            }
            for (Object column : row.getColumns()) {
                row.set((String) column, fresh.get((String) column));
            }
            dataObject.updateRow(row);
        }
        for (Row row : gone) {
            dataObject.deleteRow(row);
        }
        for (Row row : run.rows.values()) {
            dataObject.addRow(row);
        }
        for (Row row : run.rowsWithoutGuid) {
            dataObject.addRow(row);
        }
        persistence.update(dataObject);
        logger.log(Level.INFO, "{0}: {1} rows added, {2} deleted", new Object[] {run.tableName, run.rows.size() + run.rowsWithoutGuid.size(), gone.size()});
    }
}
