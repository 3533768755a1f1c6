/*
 * Declares storage of system settings as key-value pairs, one at a time or in bulk, plus lookup of
 * one value or all of them.
 */
package app.crawler;

import com.evsaro.common.jdo.model.SystemConfigTable;

import java.util.Map;

public interface SystemConfigService {
	void add(SystemConfigTable config);

	void update(SystemConfigTable config);

	void saveAll(Map<String, String> paramItems);

	void save(String key, String val);

	void delete(String key);

	String findValue(String key);

	Map<String, String> loadAll();
}
