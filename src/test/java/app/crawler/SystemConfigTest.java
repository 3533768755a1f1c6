/*
 * Checks SystemConfigService, which stores named settings for the context's project and keeps
 * context.getConfig() in step with each save, add, update and delete. A SystemConfigManager built
 * for another project writes a value this project must not see. A saved value must override the
 * settings file until it is deleted.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.common.datastore.Text;
import com.evsaro.common.jdo.model.SystemConfigTable;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SystemConfigTest {
	private final AppContext context = TestSupport.context();
	private final SystemConfigService config = context.getSystemConfigService();

	@Test
	void savesTheSettingsOfItsProjectAndTheCacheFollows() {
		config.save("test.a", "1");
		// Saving an existing name replaces its value rather than adding a second one.
		config.save("test.a", "2");
		assertEquals("2", config.findValue("test.a"));
		assertEquals("2", context.getConfig().get("test.a"));

		Map<String, String> items = new HashMap<String, String>();
		items.put("test.b", "x");
		items.put("test.c", "y");
		config.saveAll(items);
		Map<String, String> all = config.loadAll();
		assertEquals("2", all.get("test.a"));
		assertEquals("x", all.get("test.b"));
		assertEquals("y", context.getConfig().get("test.c"));

		config.delete("test.a");
		assertNull(config.findValue("test.a"));
		assertNull(context.getConfig().get("test.a"));
		assertFalse(config.loadAll().containsKey("test.a"));
		// A name containing an apostrophe must save, read back and delete.
		config.save("test.it's", "q");
		assertEquals("q", config.findValue("test.it's"));
		config.delete("test.it's");
		assertNull(config.findValue("test.it's"));
	}

	@Test
	void addsAndUpdatesARowAndKeepsProjectsApart() {
		SystemConfigTable row = new SystemConfigTable();
		row.setName("test.d");
		row.setValue(new Text("v"));
		config.add(row);
		assertEquals("v", config.findValue("test.d"));
		row.setValue(new Text("w"));
		config.update(row);
		assertEquals("w", config.findValue("test.d"));
		assertEquals("w", context.getConfig().get("test.d"));

		// The same name written for the project "other" must stay invisible here.
		new SystemConfigManager(context, "other").save("test.e", "z");
		assertNull(config.findValue("test.e"));
		assertFalse(config.loadAll().containsKey("test.e"));
	}

	@Test
	void aSavedValueWinsOverTheSettingsFile() {
		// The settings file turns readXPath on, saving false overrides it, and deleting restores
		// the file's value.
		assertTrue(context.getConfig().getServletConfig().readXPathServlet());
		config.save("servlet.readXPath", "false");
		assertFalse(context.getConfig().getServletConfig().readXPathServlet());
		config.delete("servlet.readXPath");
		assertTrue(context.getConfig().getServletConfig().readXPathServlet());
	}
}
