/*
 * Saves Database plugin configs and runs them against a database. createPlugin and updatePlugin
 * both go through fill, which writes the form map's HOST, PORT, DB, CHARSET, USER, PASSWORD and
 * TABLE values as property lines and the column list as schema lines. invoke parses both back with
 * lines, creates the target table when it is absent, and then inserts one row whose values are
 * looked up in the form data by column name.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Plugin configs (Crawler_PluginConfigTable) and the plugin manager. The "Database" deploy plugin
 * keeps its JDBC settings as "key=value" lines and its schema as "column=length" lines,
 * and inserts a data row into its MySQL table.
 */
public class PluginService {
	/**
	 * createPlugin always writes TYPE_DEPLOY and findDefaultPluginId searches only TYPE_FETCH, so
	 * configs created here never appear in that lookup.
	 */
	private static final String TYPE_DEPLOY = "deploy";
	private static final String TYPE_FETCH = "fetch";
	private final AppContext context;

	public PluginService(AppContext context) {
		this.context = context;
	}

	public Long createPlugin(Long siteId, Map<String, String> conf, List<String[]> schema) {
		Crawler_PluginConfigTable plugin = new Crawler_PluginConfigTable();
		plugin.setSiteId(siteId);
		plugin.setName(SiteType.Database.name());
		plugin.setType(TYPE_DEPLOY);
		plugin.setCreateDate(new Date());
		fill(plugin, conf, schema);
		context.getDataStore().save(plugin);
		// Returns the id as it stands on the object after save.
		return plugin.getId();
	}

	/**
	 * Replaces the properties and schema wholesale; site, name, type and createDate keep their
	 * stored values. A missing id throws CrawlException.
	 */
	public Long updatePlugin(Long id, Map<String, String> conf, List<String[]> schema) {
		Crawler_PluginConfigTable plugin = getPluginConfig(id);
		if (plugin == null) {
			throw new CrawlException("Object with id \"" + id + "\" not found ! ");
		}
		fill(plugin, conf, schema);
		context.getDataStore().merge(plugin);
		return id;
	}

	private static void fill(Crawler_PluginConfigTable plugin, Map<String, String> conf, List<String[]> schema) {
		plugin.setProperties(new Text("driver-url=jdbc:mysql://" + conf.get("HOST") + ":" + conf.get("PORT") + "/"
				+ conf.get("DB") + "?useUnicode=true&characterEncoding="
				+ StringUtils.defaultIfEmpty(conf.get("CHARSET"), "UTF-8") + "\n"
				+ "user=" + StringUtils.defaultString(conf.get("USER")) + "\n"
				+ "password=" + StringUtils.defaultString(conf.get("PASSWORD")) + "\n"
				+ "table=" + StringUtils.defaultString(conf.get("TABLE"))));
		StringBuilder columns = new StringBuilder();
		// Each entry is {name, length}, so {"title", "200"} writes "title=200"; lines reads the
		// entries back in the same order.
		for (String[] column : schema) {
			columns.append(column[0]).append('=').append(column[1]).append('\n');
		}
		plugin.setSchema(new Text(columns.toString()));
	}

	public Crawler_PluginConfigTable getPluginConfig(Long id) {
		return (Crawler_PluginConfigTable) context.getDataStore().getById(Crawler_PluginConfigTable.class, id);
	}

	/** the first stored fetch plugin (of that name when given), or null */
	public Long findDefaultPluginId(String name) {
		String jdoql = "select from " + Crawler_PluginConfigTable.class.getName() + " where type=='" + TYPE_FETCH + "'";
		if (name != null) {
			jdoql += " & name=='" + name + "'";
		}
		List<Crawler_PluginConfigTable> list = context.getDataStore().queryRange(jdoql + " order by id asc", 0, 1);
		// An empty result answers null rather than throwing.
		return list.isEmpty() ? null : list.get(0).getId();
	}

	/** runs a deploy plugin on a data row; answers its result text, or the error's message */
	public String invoke(AppContext context, Long pluginId, String url, String charset, int timeoutMillis,
			Map<String, String> headers, Map<String, String[]> formData, String crawlUrl) {
		// A null id, a missing config or one not named Database answers the plugin.notfound
		// message instead of throwing.
		Crawler_PluginConfigTable plugin = pluginId == null ? null : getPluginConfig(pluginId);
		if (plugin == null || !SiteType.Database.name().equals(plugin.getName())) {
			return MessageBundle.getMessage("plugin.notfound", pluginId);
		}
		Map<String, String> props = lines(plugin.getProperties());
		Map<String, String> schema = lines(plugin.getSchema());
		// Backticks are stripped and then the name is wrapped in them, so "a`b" becomes "`ab`";
		// column names get the same treatment.
		String table = "`" + props.get("table").replace("`", "") + "`";
		// IF NOT EXISTS leaves an existing table untouched, so schema lines added later do not add
		// columns to it; the database generates the id column.
		StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
				+ " (id BIGINT AUTO_INCREMENT PRIMARY KEY");
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, String> column : schema.entrySet()) {
			String name = "`" + column.getKey().replace("`", "") + "`";
			// A length that is not a whole number throws NumberFormatException, which the
			// SQLException handler below does not catch.
			create.append(", ").append(name).append(" VARCHAR(").append(Integer.parseInt(column.getValue().trim()))
					.append(")");
			// Names and placeholders grow in step, so columns title and body give "`title`,
			// `body`" and "?, ?".
			names.append(names.length() == 0 ? "" : ", ").append(name);
			marks.append(marks.length() == 0 ? "?" : ", ?");
			String[] value = formData.get(column.getKey());
			// Several form values are joined with commas, so {"a", "b"} becomes "a,b"; a column
			// absent from formData inserts null.
			values.add(value == null ? null : String.join(",", value));
		}
		create.append(")");
		// Appends to the query string that fill began, so a timeoutMillis of 5000 adds
		// &connectTimeout=5000&socketTimeout=5000.
		String jdbcUrl = props.get("driver-url") + "&connectTimeout=" + timeoutMillis + "&socketTimeout=" + timeoutMillis;
		// The connection and both statements are closed when their blocks end, on success or
		// failure.
		try (Connection connection = DriverManager.getConnection(jdbcUrl, props.get("user"), props.get("password"))) {
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate(create.toString());
			}
			try (PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")")) {
				for (int i = 0; i < values.size(); i++) {
					// JDBC parameters count from 1, so value i fills placeholder i + 1.
					insert.setString(i + 1, values.get(i));
				}
				// Answers the update count as text, "1" for the one inserted row.
				return String.valueOf(insert.executeUpdate());
			}
		} catch (SQLException e) {
			// Only an SQLException becomes a returned message; other exceptions reach the caller.
			ErrorLogger.logError(plugin.getName() + " plugin " + pluginId, e);
			return e.getMessage();
		}
	}

	/** "key=value" lines, in their order */
	private static Map<String, String> lines(Text text) {
		// Insertion order is kept, so schema columns come back in the order fill wrote them; a
		// repeated key keeps its first position with the last value.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text != null && text.getValue() != null) {
			for (String line : text.getValue().split("\n")) {
				// Splits at the first '=', so "password=a=b" yields password with the value a=b;
				// lines with no '=' or starting with one are skipped, and trim removes surrounding
				// spaces and a stray CR.
				int eq = line.indexOf('=');
				if (eq > 0) {
					map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
		return map;
	}
}
