/*
 * Stores named string settings for one project through JDO and mirrors each write into
 * ConfigCache. Every query filters on the project given at construction, and add and update stamp
 * that project onto records, so instances for different projects see separate settings. save works
 * as an upsert: it changes the newest row for a key or falls back to add, and saveAll repeats save
 * for each entry. findValue and loadAll read from the store rather than the cache.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.common.jdo.model.SystemConfigTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public class SystemConfigManager implements SystemConfigService {
    private DataAccess dataAccess;
    private String project;

    public SystemConfigManager(DataAccess dataAccess, String project) {
        this.dataAccess = dataAccess;
        this.project = project;
    }

    @Override
    public void add(SystemConfigTable config) {
        config.setId(IdGenerator.nextId());
        config.setCreateDate(new Date());
        // A new record starts with its update date equal to its creation date.
        config.setUpdateDate(config.getCreateDate());
        config.setProject(project);
        dataAccess.getJdo().makePersistent(config);

        // The cache is keyed by setting name and holds the unwrapped string from the Text value.
        ConfigCache.getInstance(dataAccess).put(config.getName(), config.getValue().getValue());
    }

    @Override
    public void update(SystemConfigTable config) {
        config.setProject(project);
        config.setUpdateDate(new Date());
        dataAccess.getJdo().update(SystemConfigTable.class, config.primaryKey(), config);

        ConfigCache.getInstance(dataAccess).put(config.getName(), config.getValue().getValue());
    }

    @Override
    public void saveAll(Map<String, String> paramItems) {
        Iterator<String> itemKeySet = paramItems.keySet().iterator();
        while (itemKeySet.hasNext()) {
            String key = itemKeySet.next();
            save(key, paramItems.get(key));
        }
    }

    @Override
    public void save(String key, String val) {
        boolean isUpdated = false;
        // Ordering by id descending with a range of 0 to 1 selects only the newest row for the
        // key.
        String queryString = "select from " + SystemConfigTable.class.getName() + " where name==keyParam & project=='" + project + "' parameters String keyParam order by id desc";
        PersistenceManager pm = dataAccess.getJdo().newManager();
        try {
            List<SystemConfigTable> results = dataAccess.getJdo().queryRange(pm, queryString, 0, 1, key);
            if (results != null && !results.isEmpty()) {
                SystemConfigTable configTable = results.get(0);
                // The value is changed on the instance loaded through pm before pm closes; no
                // separate update call is made.
                configTable.setValue(new Text(val));
                configTable.setUpdateDate(new Date());
                isUpdated = true;
            }
        } finally {
            pm.close();
        }

        // An unknown key goes through add, which assigns id, dates and project and already caches
        // the value, so the put below repeats it.
        if (!isUpdated) {
            SystemConfigTable configTable = new SystemConfigTable();
            configTable.setValue(new Text(val));
            configTable.setName(key);
            add(configTable);
        }

        ConfigCache.getInstance(dataAccess).put(key, val);
    }

    @Override
    public void delete(String key) {
        String queryString = "select from " + SystemConfigTable.class.getName() + " where name==keyParam & project=='" + project + "' parameters String keyParam";
        // Every row with that name in the project is deleted, not only the newest one.
        dataAccess.getJdo().deleteByQuery(queryString, key);
        ConfigCache.getInstance(dataAccess).remove(key);
    }

    @Override
    public String findValue(String key) {
        String queryString = "select from " + SystemConfigTable.class.getName() + " where name==keyParam & project=='" + project + "' parameters String keyParam order by id desc";
        String val = null;
        PersistenceManager pm = dataAccess.getJdo().newManager();
        try {
            List<SystemConfigTable> results = dataAccess.getJdo().query(pm, queryString, key);
            if (results != null && !results.isEmpty()) {
                SystemConfigTable configTable = results.get(0);
                // This is the only read path that trims the stored value.
                val = configTable.getValue().getValue().trim();
            }
        } finally {
            pm.close();
        }
        return val;
    }

    @Override
    public Map<String, String> loadAll() {
        String queryString = "select from " + SystemConfigTable.class.getName() + " where project=='" + project + "' order by id desc";
        // The method returns null, not an empty map, when the project has no settings.
        Map<String, String> paramItems = null;
        PersistenceManager pm = dataAccess.getJdo().newManager();
        try {
            List<SystemConfigTable> results = dataAccess.getJdo().query(pm, queryString);
            if (results != null && !results.isEmpty()) {
                paramItems = new HashMap<String, String>();
                for (SystemConfigTable param : results) {
                    // Rows arrive newest first, so with duplicate names the older row's value
                    // overwrites the newer one. For example, ids 5 with "a" and 3 with "b" leave
                    // "b" in the map.
                    paramItems.put(param.getName(), param.getValue().getValue());
                }
            }
        } finally {
            pm.close();
        }
        return paramItems;
    }

}
