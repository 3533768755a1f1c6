package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.bean.CrawlRule;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rule store and engine: a site's extraction rules, kept as versions (Crawler_DataRulesVerTable rows of JSON),
 * parsed and cached in memory. The rules JSON:
 * {"list":"li.item","follow":true,"fields":[
 *   {"name":"title","selector":"a","dataFormat":"innerTEXT","unique":true},
 *   {"name":"link","selector":"a","dataFormat":"attribute","attr":"href","replace":true},
 *   {"name":"body","selector":"div.text","dataFormat":"innerHTML","replace":true,"pattern":"(?:href|src)=[\"'](.*?)[\"']"},
 *   {"name":"detail","selector":"a","dataFormat":"attribute","attr":"href","resolvable":true,"rewriteLinks":true}]}
 * list: CSS selector of the items, one row each (none: the page is one row); follow: the page's links are stored
 * as URLs of the site; fields: name, selector (CSS, inside the item; "sel > ncx-text:nth-of-type(n)" takes the
 * element's n-th text node), dataFormat innerHTML (default), outerHTML, innerTEXT or attribute (with attr),
 * unique (the field identifies the row), replace (relative URLs made absolute: the whole value, or with pattern
 * each match's group 1), resolvable (the value's page is fetched and becomes the value; rewriteLinks: its links
 * made absolute).
 */
public class DataRulesDao {
	private final AppContext context;
	private final Map<String, SiteRules> cache = new ConcurrentHashMap<String, SiteRules>();

	/** a site's rules as the JSON above maps onto them */
	public static class SiteRules {
		private String list;
		private boolean follow;
		private List<CrawlRule> fields;

		public String getList() {
			return list;
		}

		public boolean isFollow() {
			return follow;
		}

		public List<CrawlRule> getFields() {
			return fields;
		}
	}

	public DataRulesDao(AppContext context) {
		this.context = context;
	}

	/** the site's rules of the given version (null: the latest), or null when the site has none */
	public SiteRules parseRules(Crawler_SiteTable site, Long verId) {
		String key = cacheKey(site.getId(), verId);
		SiteRules rules = cache.get(key);
		if (rules == null) {
			Crawler_DataRulesVerTable ver = null;
			if (verId != null) {
				ver = (Crawler_DataRulesVerTable) context.getDataStore().getById(Crawler_DataRulesVerTable.class, verId);
			} else {
				List<Crawler_DataRulesVerTable> vers = context.getDataStore().queryRange("select from "
						+ Crawler_DataRulesVerTable.class.getName() + " where siteId==" + site.getId() + " order by id desc", 0, 1);
				if (vers != null && !vers.isEmpty()) {
					ver = vers.get(0);
				}
			}
			if (ver == null || ver.getRules() == null || !site.getId().equals(ver.getSiteId())) {
				return null;
			}
			rules = parse(ver.getRules().getValue());
			cache.put(key, rules);
		}
		return rules;
	}

	public void refresh(Crawler_SiteTable site, Long verId) {
		cache.remove(cacheKey(site.getId(), verId));
		parseRules(site, verId);
	}

	public void evictRules(Long siteId) {
		String prefix = siteId + ":";
		cache.keySet().removeIf(k -> k.startsWith(prefix));
	}

	public List<Crawler_DataRulesVerTable> listRulesBySite(Long siteId) {
		return context.getDataStore().query("select from " + Crawler_DataRulesVerTable.class.getName()
				+ " where siteId==" + siteId + " order by id desc");
	}

	/** stores a new version of the site's rules (checked first) and returns its id */
	public Long saveRules(Long siteId, String json) {
		parse(json);
		Crawler_DataRulesVerTable ver = new Crawler_DataRulesVerTable();
		ver.setSiteId(siteId);
		ver.setRules(new Text(json));
		ver.setCreateDate(new Date());
		ver = (Crawler_DataRulesVerTable) context.getDataStore().merge(ver);
		evictRules(siteId);
		return ver.getId();
	}

	/** the rules of a JSON text; CrawlException when it is not valid */
	SiteRules parse(String json) {
		SiteRules rules;
		try {
			rules = new JsonUtil<SiteRules>() {
			}.fromJson(json);
		} catch (RuntimeException e) {
			throw new CrawlException(MessageBundle.getMessage("rules.json.invalid", e.getMessage()));
		}
		if (rules == null) {
			throw new CrawlException(MessageBundle.getMessage("rules.json.invalid", json));
		}
		return rules;
	}

	private static String cacheKey(Long siteId, Long verId) {
		return siteId + ":" + (verId != null ? verId : "latest");
	}
}
