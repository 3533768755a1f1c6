/*
 * Stores crawl URLs per site and keeps the CU counter in step with inserts and deletes. A row is
 * found by a 64-bit hash of the URL plus siteId plus an exact url parameter: the hash narrows the
 * search and the string comparison settles collisions. addUrl is where new URLs enter. addLinks
 * feeds it resolved links, and it checks the site's pattern, creates or reactivates a row under a
 * per-string lock, and may queue a realtime crawl task. The paging queries select ids first and
 * then load the full rows for them.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public final class CrawlUrlServiceImpl implements CrawlUrlDao {
	private AppContext context;

	public CrawlUrlServiceImpl(AppContext context) {
		this.context = context;
	}

	@Override
	public boolean addLinks(String url, Long siteId, String linksJson) {
		// linksJson maps each page URL to the links found on that page, and each link is resolved
		// against its own page.
		JSONObject jo = JSONObject.fromObject(linksJson);
		@SuppressWarnings("unchecked")
		Map<String, List<String>> linksByPage = (Map<String, List<String>>) JSONObject.toBean(jo, Map.class);
		for (String pageUrl : linksByPage.keySet()) {
			try {
				URL base = new URL(pageUrl);
				for (String link : linksByPage.get(pageUrl)) {
					try {
						String absoluteUrl = UrlUtil.resolveUrl(base, link);
						addUrl(absoluteUrl, siteId, null, null);
					} catch (Exception e) {
						ErrorLogger.logError("SAVE ERROR.\n\tsiteId:" + siteId + "\n\turl:" + pageUrl, e);
					}
				}
			} catch (MalformedURLException e) {
				ErrorLogger.logException(e);
			}
		}
		return true;
	}

	@Override
	public String getUrlById(Long id) {
		DataStore dataStore = context.getDataStore();
		@SuppressWarnings("unchecked")
		List<Crawler_CrawlUrlTable> urls = dataStore.query("select from " + Crawler_CrawlUrlTable.class.getName() + " where id==" + id);
		if (urls != null && urls.size() != 0) {
			return urls.get(0).getUrl();
		}
		return null;
	}

	@Override
	public Crawler_CrawlUrlTable findById(Long urlId) {
		DataStore dataStore = context.getDataStore();
		return (Crawler_CrawlUrlTable) dataStore.getById(Crawler_CrawlUrlTable.class, urlId);
	}

	@Override
	public Crawler_CrawlUrlTable findByUrl(Long siteId, String url) {
		DataStore dataStore = context.getDataStore();
		long urlHash = hashUrl(url);
		String filter = "select from " + Crawler_CrawlUrlTable.class.getName() + " where urlHash==" + urlHash + " & siteId==" + siteId
				+ " & url==urlParam parameters String urlParam";
		@SuppressWarnings("unchecked")
		List<Crawler_CrawlUrlTable> urlRows = dataStore.queryWithParam(filter, url);
		if (urlRows != null && urlRows.size() != 0) {
			return urlRows.get(0);
		}
		return null;
	}

	@Override
	public boolean addUrl(String url, Long siteId, Long pluginId, Long originId) {
		if (url == null)
			return false;
		String cleanUrl = url.trim();
		if ("".equals(cleanUrl))
			return false;
		Crawler_SiteTable site = context.getSiteService().findById(siteId);
		String urlCheckRegex = "^https?://";
		if (site.getUrlCheckRegex() != null && !"".equals(site.getUrlCheckRegex()))
			urlCheckRegex = site.getUrlCheckRegex();
		Pattern pattern = Pattern.compile(urlCheckRegex);
		Matcher matcher = pattern.matcher(cleanUrl);
		if (matcher.find()) {
			long urlHash = hashUrl(cleanUrl);
			String filter = "select from " + Crawler_CrawlUrlTable.class.getName() + " where urlHash==" + urlHash + " & siteId==" + siteId
					+ " & url==urlParam parameters String urlParam";
			boolean accepted = true;
			// Interning gives equal URL strings one lock object. Concurrent adds of the same URL
			// in this JVM therefore run the lookup and the insert one at a time.
			synchronized (cleanUrl.intern()) {
				DataStore dataStore = context.getDataStore();

				List<Crawler_CrawlUrlTable> urlRows = dataStore.queryWithParam(filter, cleanUrl);
				Crawler_CrawlUrlTable urlRow;
				if (urlRows != null && !urlRows.isEmpty()) {
					urlRow = urlRows.get(0);
					// a URL already stored is accepted again only when it was invalid
					accepted = urlRow.getStatus() == -44;
					// status -44 marks an invalid URL; reactivate it
					if (urlRow.getStatus() == -44) {
						urlRow.setStatus(0);
						urlRow.setIsInvalid(false);
						urlRow.setUpdateDate(new Date());
						urlRow.setOriginId(originId);
						dataStore.updateEntity(urlRow);
					}
					// Rows after the first for the same site and URL are deleted, so duplicates
					// are pruned whenever that URL is added again.
					int rowCount = urlRows.size();
					if (rowCount > 1) {
						for (int i = 1; i < rowCount; i++) {
							dataStore.delete(urlRows.get(i));
						}
					}
				} else {
					urlRow = new Crawler_CrawlUrlTable();
					urlRow.setSiteId(siteId);
					urlRow.setUrl(cleanUrl);
					urlRow.setStatus(0);
					urlRow.setIsInvalid(false);
					urlRow.setCreateDate(new Date());
					urlRow.setUrlHash(hashUrl(cleanUrl));
					urlRow.setOriginId(originId);
					dataStore.saveEntity(urlRow);
					// The counters move only when a new row is created; reactivating an invalid
					// row leaves them as they are.
					context.getCounterService().updateCount(1, DeployEventType.CU.name(), siteId.toString());
					context.getStatService().addDailyCount(1, DeployEventType.DAU.name(), siteId);
				}

				// An existing active row is queued here too, so re-adding it on a realtime site
				// queues it again even though addUrl returns false.
				if (site.isAuto() && site.isRealtimeCrawl()) {
					context.getTaskService().getTaskQueue().addTask(siteId, urlRow.getId(), cleanUrl, cleanUrl, false, false, null, 0, site.getQueueName(), pluginId, 0, 1, 0, site.getDelay(), 0);
				}
			}

			// Returns true for a new row or a reactivated invalid one, and false when an active
			// row already existed.
			return accepted;
		}
		return false;
	}

	private Long hashUrl(String url) {
		return HashUtil.FNV1_64_HASH.hash64(url);
	}

	@Override
	public int deleteByUrls(Long siteId, String[] urls) {
		int num = 0;
		for (String url : urls) {
			// countByUrl runs before the delete because it counts the matching rows and also
			// lowers the CU counter by that count. The total returned is the number of rows
			// matched.
			int n = countByUrl(siteId, url);
			context.getDataStore().deleteByQuery("select from " + Crawler_CrawlUrlTable.class.getName() + " where urlHash==" + hashUrl(url) + " && siteId==" + siteId + " & url==urlParam parameters String urlParam", url);
			num += n;
		}
		return num;
	}

	@Override
	public int countByUrl(Long siteId, String url) {
		long urlHash = hashUrl(url);
		Long countNum = context.getDataStore().queryCountWithParam(
				"select from " + Crawler_CrawlUrlTable.class.getName() + " where urlHash==" + urlHash + " && siteId==" + siteId + " & url==urlParam parameters String urlParam", url);
		int num = 0;
		if (countNum != null) {
			num = countNum.intValue();
		}
		// Each call lowers the CU counter by the number of rows found, whether or not they are
		// deleted afterwards.
		context.getCounterService().updateCount(-num, DeployEventType.CU.name(), siteId.toString());
		return num;
	}

	@Override
	public final boolean saveUrl(Crawler_CrawlUrlTable crawlUrlTable) {
		// Persists the row without checking for duplicates and adds one to the CU counter for its
		// site.
		context.getDataStore().persist(crawlUrlTable);
		context.getCounterService().updateCount(1, DeployEventType.CU.name(), crawlUrlTable.getSiteId().toString());
		return true;
	}

	@Override
	public boolean deleteBySite(Long siteId) {
		long count = context.getDataStore().count("select from " + Crawler_CrawlUrlTable.class.getName() + " where siteId==" + siteId);
		context.getDataStore().deleteByQuery("select from " + Crawler_CrawlUrlTable.class.getName() + " where siteId==" + siteId);
		// Returns true only when at least one row existed before the delete.
		return count < 1 ? false : true;
	}

	@Override
	public Crawler_CrawlUrlTable updateStatus(Long urlId, Integer status) {
		Crawler_CrawlUrlTable urlRow = null;
		DataStore dataStore = context.getDataStore();
		PersistenceManager pm = dataStore.openManager();
		try {
			// The row is loaded and changed inside the manager opened here. The finally block
			// closes that manager even on the early null return.
			urlRow = (Crawler_CrawlUrlTable) dataStore.getByIdInManager(pm, Crawler_CrawlUrlTable.class, urlId);
			if (urlRow == null)
				return null;
			urlRow.setStatus(status);
			// Status -44 sets isInvalid to true and any other status sets it to false, so the flag
			// always follows the status.
			if (urlRow.getStatus() == -44)
				urlRow.setIsInvalid(true);
			else
				urlRow.setIsInvalid(false);
			urlRow.setUpdateDate(new Date());
		} finally {
			pm.close();
		}
		return urlRow;
	}

	@Override
	public Crawler_CrawlUrlTable resetUrl(Long urlId, Integer status) {
		Crawler_CrawlUrlTable urlRow = null;
		DataStore dataStore = context.getDataStore();
		PersistenceManager pm = dataStore.openManager();
		try {
			urlRow = (Crawler_CrawlUrlTable) dataStore.getByIdInManager(pm, Crawler_CrawlUrlTable.class, urlId);
			if (urlRow == null)
				return null;
			// Unlike updateStatus, this also clears the check digest and zeroes the error count
			// before setting the status.
			urlRow.setCheckDigest(null);
			urlRow.setErrorTimes(0);
			urlRow.setStatus(status);
			if (urlRow.getStatus() == -44)
				urlRow.setIsInvalid(true);
			else
				urlRow.setIsInvalid(false);
			urlRow.setUpdateDate(new Date());
		} finally {
			pm.close();
		}
		return urlRow;
	}

	@Override
	public Crawler_CrawlUrlTable mergeUrl(Crawler_CrawlUrlTable urlRow) {
		DataStore dataStore = context.getDataStore();
		urlRow.setUpdateDate(new Date());
		// Stamps the update date, then writes the whole row by its primary key.
		dataStore.updateByKey(Crawler_CrawlUrlTable.class, urlRow.primaryKey(), urlRow);
		return urlRow;
	}

	@Override
	public List<Crawler_CrawlUrlTable> queryUrls(Long siteId, String url, String status, Integer first, Integer count) {
		String filter = "select id from " + Crawler_CrawlUrlTable.class.getName();

		if (StringUtils.isNotEmpty(url)) {
			long urlHash = hashUrl(url);
			// With a URL, the filter first narrows by hash. The url parameter clause is added
			// after the optional status clause, so "parameters" stays at the end of the filter.
			filter += " where urlHash==" + urlHash;
			filter += " & siteId==" + siteId;
		} else {
			filter += " where siteId==" + siteId;
		}

		if (StringUtils.isNotEmpty(status)) {
			filter += " & status==" + status;
		}

		List<Object> values = new ArrayList<Object>();
		if (StringUtils.isNotEmpty(url)) {
			filter += " & url==urlParam parameters String urlParam";
			values.add(url);
		}
		filter += " order by createDate desc";
		DataStore dataStore = context.getDataStore();
		Object result = null;
		if (values != null && !values.isEmpty()) {
			// The range end is first + count, so first=20 and count=10 ask for the slice from 20
			// to 30 in createDate descending order. Those ids are then used to load the full rows,
			// sorted the same way.
			result = dataStore.queryRangeWithParams(filter, first, first + count, values.toArray());
		} else
			result = dataStore.queryRange(filter, first, first + count);

		// Returns null rather than an empty list when no id matches.
		if (result != null && !((List) result).isEmpty()) {
			return dataStore.queryIn("select from " + Crawler_CrawlUrlTable.class.getName() + " where :p.contains(id) order by createDate desc", (List<Object>) result);
		}
		return null;
	}

	@Override
	public int countUrls(Long siteId, String url, String status) {
		String filter = "select from " + Crawler_CrawlUrlTable.class.getName();

		if (StringUtils.isNotEmpty(url)) {
			long urlHash = hashUrl(url);
			filter += " where urlHash==" + urlHash;
			filter += " & siteId==" + siteId;
		} else {
			filter += " where siteId==" + siteId;
		}

		if (StringUtils.isNotEmpty(status)) {
			filter += " & status==" + status;
		}

		List<Object> values = new ArrayList<Object>();
		if (StringUtils.isNotEmpty(url)) {
			filter += " & url==urlParam parameters String urlParam";
			values.add(url);
		}

		DataStore dataStore = context.getDataStore();
		// Builds the same filter as queryUrls but with no ordering or range. Without a URL, the
		// parameter array is empty.
		return dataStore.countWithParams(filter, values.toArray());
	}

	@Override
	public List<Crawler_CrawlUrlTable> listUrlsPage(Long siteId, int first, int count) {
		DataStore dataStore = context.getDataStore();
		// Only rows with isInvalid false are paged, oldest first. Ids are fetched first, then the
		// rows, and null is returned for an empty page.
		String queryFilter = "select id from " + Crawler_CrawlUrlTable.class.getName() + " where siteId==" + siteId + " & isInvalid==false order by createDate asc";
		List<Object> ids = dataStore.queryRange(queryFilter, first, first + count);
		if (ids != null && !ids.isEmpty()) {
			return dataStore.queryIn("select from " + Crawler_CrawlUrlTable.class.getName() + " where :p.contains(id) order by createDate asc", ids);
		}
		return null;
	}
}
