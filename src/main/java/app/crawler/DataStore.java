/*
 * Wraps one JDO PersistenceManagerFactory, built from the javax.jdo. and datanucleus. keys of the
 * settings plus three forced options. Each public call that takes no manager opens one, does a
 * single operation and closes it in finally. Calls that are given a manager leave closing it to
 * their caller. Most public methods are aliases that delegate to getById, merge, run or
 * countWithParams.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

/**
 * The JDO store of the program: one PersistenceManagerFactory, each call in its own manager.
 * Objects come back detached, so they are read and changed after their manager closes.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DataStore {
	private final PersistenceManagerFactory factory;

	public DataStore(Properties settings) {
		Properties props = new Properties();
		for (String key : settings.stringPropertyNames()) {
			// Other settings keys are not passed to JDO.
			if (key.startsWith("javax.jdo.") || key.startsWith("datanucleus.")) {
				props.setProperty(key, settings.getProperty(key));
			}
		}
		// These are set after the copy, so they override any value from the settings.
		// Nontransactional read and write let queries and makePersistent run without a
		// transaction, and no method here begins one.
		props.setProperty("datanucleus.DetachOnClose", "true");
		props.setProperty("javax.jdo.option.NontransactionalRead", "true");
		props.setProperty("javax.jdo.option.NontransactionalWrite", "true");
		// show in the log the tables DataNucleus creates
		Logger schemaLog = Logger.getLogger("DataNucleus.Datastore.Schema");
		ConsoleHandler handler = new ConsoleHandler();
		// Both the handler and the logger need FINE, because the logger drops records below its
		// own level before any handler sees them.
		handler.setLevel(Level.FINE);
		handler.setFilter(record -> record.getMessage().startsWith("CREATE TABLE"));
		schemaLog.addHandler(handler);
		schemaLog.setLevel(Level.FINE);
		factory = JDOHelper.getPersistenceManagerFactory(props);
	}

	// The caller owns the returned manager and must close it.
	public PersistenceManager getManager() {
		return factory.getPersistenceManager();
	}

	public PersistenceManager openManager() { return getManager(); }
	public PersistenceManager newManager() { return getManager(); }

	/** the object of that id in the given manager, or null */
	public Object getWithManager(PersistenceManager pm, Class<?> type, Object id) {
		try {
			// Only a missing object becomes null; other JDO exceptions propagate.
			return pm.getObjectById(type, id);
		} catch (JDOObjectNotFoundException e) {
			return null;
		}
	}

	public Object getByIdInManager(PersistenceManager pm, Class<?> type, Object id) { return getWithManager(pm, type, id); }

	public Object getById(Class<?> type, Object id) {
		// A null id returns null without opening a manager.
		if (id == null) {
			return null;
		}
		PersistenceManager pm = getManager();
		try {
			return getWithManager(pm, type, id);
		} finally {
			pm.close();
		}
	}

	public Object findById(Class<?> type, Object id) { return getById(type, id); }
	public Object getObjectById(Class<?> type, Object id) { return getById(type, id); }

	/** inserts a new object, or writes a detached one back */
	public Object merge(Object entity) {
		PersistenceManager pm = getManager();
		try {
			// Callers should use the returned object, for example to read a generated id as
			// DataRulesDao does.
			return pm.makePersistent(entity);
		} finally {
			pm.close();
		}
	}

	public void persist(Object entity) { merge(entity); }
	public void save(Object entity) { merge(entity); }
	public void saveEntity(Object entity) { merge(entity); }
	public void makePersistent(Object entity) { merge(entity); }
	public void update(Class<?> type, Object id, Object entity) { merge(entity); }
	public void updateByKey(Class<?> type, Object id, Object entity) { merge(entity); }
	public void updateEntity(Object entity) { merge(entity); }

	public void delete(Object entity) {
		PersistenceManager pm = getManager();
		try {
			// makePersistent first attaches the detached object to this manager, because
			// deletePersistent only takes objects that manager handles.
			pm.deletePersistent(pm.makePersistent(entity));
		} finally {
			pm.close();
		}
	}

	public void deleteById(Class<?> type, Object id) {
		PersistenceManager pm = getManager();
		try {
			Object entity = getWithManager(pm, type, id);
			// Deleting an id that does not exist does nothing.
			if (entity != null) {
				pm.deletePersistent(entity);
			}
		} finally {
			pm.close();
		}
	}

	public long deleteByQuery(String jdoql, Object... params) {
		PersistenceManager pm = getManager();
		try {
			Query<?> query = pm.newQuery(jdoql);
			// Returns the number of objects deleted.
			return params.length == 0 ? query.deletePersistentAll() : query.deletePersistentAll(params);
		} finally {
			pm.close();
		}
	}

	/** runs a JDOQL query in the given manager; from and to bound the result when to is above 0 */
	private List run(PersistenceManager pm, String jdoql, long from, long to, Object... params) {
		Query<?> query = pm.newQuery(jdoql);
		// JDO ranges exclude the end, so (0, 1) gives only the first row, as used for a site's
		// latest rules; a to of 0 or less means no limit.
		if (to > 0) {
			query.setRange(from, to);
		}
		Object result = params.length == 0 ? query.execute() : query.executeWithArray(params);
		// The result is copied into a list because query results cannot be read once their manager
		// closes.
		return new ArrayList((Collection) result);
	}

	private List run(String jdoql, long from, long to, Object... params) {
		PersistenceManager pm = getManager();
		try {
			return run(pm, jdoql, from, to, params);
		} finally {
			pm.close();
		}
	}

	public List query(PersistenceManager pm, String jdoql, Object... params) { return run(pm, jdoql, 0, 0, params); }
	public List queryRange(PersistenceManager pm, String jdoql, int from, int to, Object... params) { return run(pm, jdoql, from, to, params); }
	public List query(String jdoql) { return run(jdoql, 0, 0); }
	public List queryList(String jdoql) { return run(jdoql, 0, 0); }
	public List queryWithParam(String jdoql, Object param) { return run(jdoql, 0, 0, param); }
	public List queryRange(String jdoql, int from, int to) { return run(jdoql, from, to); }
	public List queryPage(String jdoql, int from, int to) { return run(jdoql, from, to); }
	public List queryRangeWithParams(String jdoql, int from, int to, Object[] params) { return run(jdoql, from, to, params); }
	public List<Long> queryIds(String jdoql, int from, int to) { return run(jdoql, from, to); }
	public List<Long> queryIdsWithParams(String jdoql, int from, int to, Object[] params) { return run(jdoql, from, to, params); }

	/** a query whose filter holds :p.contains(id), run for the given ids */
	public List queryByIdList(PersistenceManager pm, String jdoql, List<?> ids) { return run(pm, jdoql, 0, 0, ids); }
	// ids binds to the single parameter of the query's contains filter.
	public List queryIn(String jdoql, List<Object> ids) { return run(jdoql, 0, 0, ids); }

	public int countWithParams(String jdoql, Object[] params) {
		PersistenceManager pm = getManager();
		try {
			Query<?> query = pm.newQuery(jdoql);
			// With this aggregate, execute returns one Number rather than a collection.
			query.setResult("count(this)");
			Object count = params.length == 0 ? query.execute() : query.executeWithArray(params);
			return ((Number) count).intValue();
		} finally {
			pm.close();
		}
	}

	public int count(String jdoql) { return countWithParams(jdoql, new Object[0]); }
	public long countQuery(String jdoql) { return count(jdoql); }
	public Long queryCountWithParam(String jdoql, Object param) { return (long) countWithParams(jdoql, new Object[] { param }); }
}
