/*
 * Stores and reads crawled data records through a JDO datastore taken from the application
 * context, and turns one crawled page's JSON item list into saved records, queued urls and
 * deploy-queue messages. Reads that need the serialized data member put it in a fetch group on a
 * new PersistenceManager, load, detach copies and close the manager in a finally block. Paged
 * lookups run in two stages: an id-only query, then a load of those ids with the serialized field.
 * Deduplication uses a digest per item plus a 64-bit FNV hash of site id and digest, and both
 * lookup queries filter on that hash.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public final class CrawlDataRepositoryImpl implements CrawlDataDao {
	/**
	 * Supplies the datastore, sibling DAOs, loggers and deploy queue used throughout the class.
	 */
	private AppContext appContext;

	public CrawlDataRepositoryImpl(AppContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public Crawler_CrawlDataTable getById(Long id) {
		Crawler_CrawlDataTable obj = (Crawler_CrawlDataTable) appContext
				.getDataStore().getObjectById(Crawler_CrawlDataTable.class, id);
		// A null from the store becomes a CrawlException, so callers never get null from this
		// method.
		if (obj == null) {
			throw new CrawlException("Object with id \"" + id + "\" not found ! ");
		}
		return obj;
	}

	@Override
	public Crawler_CrawlDataTable getByIdWithData(Long id) {
		Crawler_CrawlDataTable data = null;
		DataStore store = appContext.getDataStore();
		PersistenceManager pm = store.getManager();

		try {
			// Putting the data member in a named fetch group and activating it makes the
			// serialized payload load and stay on the object once it is detached.
			pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField")
					.addMember("data");
			pm.getFetchPlan().addGroup("serializedField");
			data = (Crawler_CrawlDataTable) store.getWithManager(pm,
					Crawler_CrawlDataTable.class, id);

			if (data != null) {
				// The detached copy can still be used after the manager is closed below; when no
				// row exists this method returns null, unlike getById.
				data = pm.detachCopy(data);
			}
		} finally {
			pm.close();
		}

		return data;
	}

	@Override
	public List<Crawler_CrawlDataTable> findPending(Long siteId, int offset,
			int pageSize) {
		// Only rows with status 0 are selected; createData writes status 0 when saveCrawledData
		// stores an item. The site id is appended as a literal only when given.
		String querySql = "select id from "
				+ Crawler_CrawlDataTable.class.getName() + " where status==0";
		if (siteId != null) {
			querySql = querySql + " & siteId==" + siteId;
		}

		DataStore store = appContext.getDataStore();

		// stage 1: query matching ids
		List<Long> ids = store.queryIds(querySql, offset, pageSize);

		// stage 2: get with serialized fields
		if (ids != null && !ids.isEmpty()) {
			List<Crawler_CrawlDataTable> rt = null;
			PersistenceManager pm = store.getManager();
			try {
				pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField")
						.addMember("data");
				pm.getFetchPlan().addGroup("serializedField");

				// Reloads the matched ids with the data fetch group, oldest createDate first.
				querySql = "select from "
						+ Crawler_CrawlDataTable.class.getName()
						+ " where :p.contains(id) order by createDate asc";
				rt = store.queryByIdList(pm, querySql, ids);

				if (rt != null && !rt.isEmpty()) {
					rt = (List<Crawler_CrawlDataTable>) pm.detachCopyAll(rt);
				}
			} finally {
				pm.close();
			}

			return rt;
		}

		// Returns null, not an empty list, when no ids match.
		return null;
	}

	@Override
	public List<Crawler_CrawlDataTable> findByIds(Long[] ids) {
		// Null or empty input returns null without opening a manager.
		if (ids == null || ids.length == 0) {
			return null;
		}

		List<Long> idList = Arrays.asList(ids);

		List<Crawler_CrawlDataTable> rt = null;
		DataStore store = appContext.getDataStore();
		PersistenceManager pm = store.getManager();
		try {
			// query with all fields, including serialized ones
			pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField")
					.addMember("data");
			pm.getFetchPlan().addGroup("serializedField");
			String querySql = "select from "
					+ Crawler_CrawlDataTable.class.getName()
					+ " where :p.contains(id) order by createDate asc";
			rt = store.queryByIdList(pm, querySql, idList);

			if (rt != null && !rt.isEmpty()) {
				rt = (List<Crawler_CrawlDataTable>) pm.detachCopyAll(rt);
			}
		} finally {
			pm.close();
		}

		return rt;
	}

	@Override
	public String getCachedSiteName(Map<Long, String> cachedSiteName,
			Long siteId) {
		String rt = null;
		// containsKey is used instead of a null check on get, so a null url from getUrlById is
		// cached too and not looked up again; the caller's map is mutated.
		if (cachedSiteName.containsKey(siteId)) {
			rt = cachedSiteName.get(siteId);
		} else {
			rt = appContext.getCrawlUrlDao().getUrlById(siteId);
			cachedSiteName.put(siteId, rt);
		}
		return rt;
	}

	/**
	 * Parses htmlBody as a list of items, each a list of DataBean fields; skips or stops on items
	 * already seen, optionally stores new ones, queues urls and publishes data. Returns true only
	 * when no item was new, the site does not keep repeat data, and the url has an old digest; an
	 * empty list leaves every item counted as duplicate.
	 */
	@Override
	public boolean saveCrawledData(Crawler_SiteTable crawlerSite,
			Crawler_CrawlUrlTable crawlerUrl, Long urlId, String origUrl,
			String redirectUrl, String htmlBody, Integer status,
			Integer maxPage, Long siteId, String requestToken,
			Long crawlerTaskId, boolean isFirstPage) {
		// Starts true so a null or empty parse result counts as all duplicates.
		boolean isDuplicated = true;
		String json = htmlBody;
		List<List<DataBean>> itemsList = new JsonUtil<List<List<DataBean>>>() {
		}.fromJson(json);

		if (itemsList != null && !itemsList.isEmpty()) {
			List<DataRule> rules = appContext.getDataRuleDao().listDeploys(
					crawlerSite.getId(), "1");

			List<DataRule> urlRuleList = null;
			List<DataRule> publishRuleList = null;
			if (rules != null && !rules.isEmpty()) {
				urlRuleList = new ArrayList();
				publishRuleList = new ArrayList();
				for (DataRule rule : rules) {					
					// A rule with no site id applies to every call; otherwise it must match the
					// siteId argument, which must then be non-null.
					if (rule.getSiteId() == null
							|| siteId.equals(rule.getSiteId())) {
						// Rules whose where value is "4" drive url queuing in stage 3; all others
						// drive publishing in stage 4.
						if ("4".equals(rule.getWhere())) {
							urlRuleList.add(rule);
						} else {
							publishRuleList.add(rule);
						}
					}					
				}
			}
         
			// Reversing puts the newest item first, which the latest-digest capture and the break
			// on the old digest rely on.
			if (crawlerSite.isNewDataInEndPage()) {
				Collections.reverse(itemsList);
			}

			String latestDigest = null;
			boolean isCheckLatestDigest = false;
			// The newest digest is tracked only for the first page of a single-page crawl with no
			// redirect; maxPage is read only when isFirstPage is true.
			if (isFirstPage && maxPage.intValue() == 1 && origUrl.equals(redirectUrl)) {
				isCheckLatestDigest = true;
			}
			List<PendingDeploy> pendingList = new ArrayList();
			for (int index = 0, len = itemsList.size(); index < len; index++) {
				List<DataBean> dataItems = itemsList.get(index);
				if (dataItems != null && !dataItems.isEmpty()) {
					// OriginId is added before the JSON and digest are built, so it becomes part
					// of both; this mutates the parsed list.
					if (crawlerUrl.getOriginId() != null) {
						DataBean dataBean = new DataBean();
						dataBean.setName("OriginId");
						dataBean.setValue(crawlerUrl.getOriginId().toString());
						dataItems.add(dataBean);
					}

					json = JsonUtil.toJson(dataItems);
					String digest = buildDigest(crawlerSite.getId(), origUrl,
							dataItems, json);
					// remember the digest of the first (newest) item
					if (isCheckLatestDigest && latestDigest == null) {
						latestDigest = digest;
					}
					// stage 1: check repeat data
					boolean isOldDigest = false;
					if (digest.equals(crawlerUrl.getOldMd5Digest())) {
						isOldDigest = true;
					}

					// Example: items A, B, C with B equal to the old digest and repeat data off: A
					// is new and processed, B causes the break, C is never checked. With repeat
					// data on and not-save off, duplicates fall through and are processed again.
					if (!isOldDigest && !existsDigest(crawlerSite.getId(), digest)) {
						isDuplicated = false;
					} else if (!crawlerSite.isRepeatData()) {
						// stop at the item already seen on the previous crawl
						if (isOldDigest) {
							break;
						}
						continue;
					} else if (crawlerSite.isNotSaveRepeatData()) {
						continue;
					}
					Long dataId = null;
					Crawler_CrawlDataTable crawlerData = null;

					// stage 2: save crawler data
					if (crawlerSite.isSaveData()) {
						// Looked up again even for new items so that a repeated item reuses its
						// stored row instead of creating another.
						crawlerData = findByDigest(crawlerSite.getId(), digest);
						// if not exists, save data
						if (crawlerData == null) {
							try {
								// A save failure skips the item entirely, so it gets no queued
								// urls and no publish entry.
								crawlerData = createData(urlId, json,
										redirectUrl, digest, crawlerSite.getId(),
										0, null, crawlerTaskId, null);
							} catch (Exception e) {
								LogUtil.logMessage("Save data failure, url:"
										+ redirectUrl + ", log:" + e.toString());
								continue;
							}
						}

						// dataId stays null when the site does not save data, and is passed as
						// such to addUrl.
						dataId = crawlerData.getId();
					}

					// stage 3: publish url data
					if (urlRuleList != null && !urlRuleList.isEmpty()) {
						// Field name to value; a later field with the same name overwrites an
						// earlier one.
						Map<String, String> dataItemMap = new HashMap<String, String>();
						if (dataItems != null) {
							for (DataBean dataBean : dataItems) {
								dataItemMap.put(dataBean.getName(),
										dataBean.getValue());
							}
						}

						String url = null;
						CrawlUrlDao crawlUrlDao = appContext.getCrawlUrlDao();
						for (DataRule rule : urlRuleList) {
							Long taskId = rule.getSiteIdByURL();
							url = dataItemMap.get(rule.getLabelByURL());
							// Only values beginning with "http", case-insensitively, are queued.
							if (url == null || "".equals(url)
									|| !url.toLowerCase().startsWith("http")) {
								continue;
							}

							// Stays -1 if addUrl throws, becomes 1 on success; the value is
							// recorded in the row's deploy log under the rule id.
							int processStatus = -1;
							try {
								crawlUrlDao.addUrl(url, taskId,
										crawlerTaskId, dataId);
								if (crawlerTaskId != null) {
									appContext
											.getDeployLogger()
											.appendLog(
													1,
													DeployEventType.PS.name(),
													String.valueOf(crawlerTaskId));
								}
								processStatus = 1;
							} catch (Exception e) {
								ErrorLogger.logException(e);
							}
							if (crawlerData != null) {
								appendDeployLogOf(crawlerData, rule.getId(),
										processStatus);
							}
						}
					}
					// stage 4: publish data
					if (publishRuleList != null && !publishRuleList.isEmpty()) {
						// Refers to the stored row by id when one exists; otherwise carries the
						// JSON and digest so the publisher can create the record.
						PendingDeploy pending = new PendingDeploy();
						if (crawlerData != null) {
							pending.setTargetId(crawlerData.getId());
						} else {
							pending.setContent(json);
							pending.setDigest(digest);
						}
						pendingList.add(pending);
					}
				}
			}
			// Walks the list backwards, so with newest-first items the oldest is published first.
			for (int i = pendingList.size() - 1; i >= 0; i--) {
				PendingDeploy pending = pendingList.get(i);
				if (pending.getTargetId() != null) {
					appContext
							.getDeployQueue()
							.getPublisher()
							.publishUpdate(crawlerSite.getId(),
									pending.getTargetId(), requestToken,
									crawlerSite.getDeployQueueName(),
									siteId, crawlerTaskId);
				} else {
					appContext.getDeployQueue().getPublisher()
							.publishNew(crawlerSite.getId(), urlId,
									pending.getContent(), redirectUrl,
									pending.getDigest(), requestToken,
									crawlerSite.getDeployQueueName(),
									siteId, crawlerTaskId);
				}
			}

			/**
			 * Set latest digest.
			 */
			if (latestDigest != null
					&& !latestDigest.equals(crawlerUrl.getOldMd5Digest())) {
				// Stored as the url's new digest only when it differs from the old one; mergeUrl
				// writes the change.
				crawlerUrl.setNewMd5Digest(latestDigest);
				appContext.getCrawlUrlDao().mergeUrl(crawlerUrl);
			}
		} // end if null
		// Duplicate results still return false when the site keeps repeat data or the url has no
		// old digest yet.
		if (isDuplicated) {

			if (crawlerSite.isRepeatData()
					|| (crawlerUrl != null && crawlerUrl.getOldMd5Digest() == null)) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	private String buildDigest(Long siteId, String url,
			List<DataBean> dataItems, String json) {
		String keyStr = siteId + ">" + url;
		boolean isUnique = false;
		for (DataBean bean : dataItems) {
			if (bean.isUnique()) {
				keyStr = keyStr + bean.getValue();
				isUnique = true;
			}
		}

		if (!isUnique) {
			keyStr = keyStr + json;
		}

		try {
			return DigestUtil.digest(keyStr);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Filters on the stored hash first, then site id and digest; returns the first match or null.
	 */
	@Override
	public Crawler_CrawlDataTable findByDigest(Long crawlSiteId, String digest) {
		// build query
		String querySql = "select from "
				+ Crawler_CrawlDataTable.class.getName() + " where md5DigestHash=="
				+ digestHash(crawlSiteId, digest) + " && siteId==" + crawlSiteId + "  & md5Digest=='" + digest
				+ "'";
		// stage 1: execute query
		List<Crawler_CrawlDataTable> rt = appContext.getDataStore()
				.queryList(querySql);
		if (rt != null && !rt.isEmpty()) {
			return rt.get(0);
		}
		return null;
	}

	/**
	 * Same filter as findByDigest, but counts rows; true when at least one exists.
	 */
	@Override
	public boolean existsDigest(Long crawlSiteId, String digest) {
		// build query
		String querySql = "select from "
				+ Crawler_CrawlDataTable.class.getName() + " where md5DigestHash=="
				+ digestHash(crawlSiteId, digest) + " && siteId=="
				+ crawlSiteId + " && md5Digest=='" + digest + "'";

		// execute count
		long count = appContext.getDataStore().countQuery(querySql);
		if (count > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Hashes the concatenation of site id and digest, e.g. site 7 and "ab" hashes "7ab";
	 * createData writes the same value, so lookups match stored rows.
	 */
	private Long digestHash(Long crawlSiteId, String digest) {
		return HashUtil.FNV1_64_HASH.hash(crawlSiteId + digest);
	}

	@Override
	public Crawler_CrawlDataTable createData(Long crawlUrlId, String json,
			String url, String digest, Long crawlSiteId, Integer status,
			Date crawlDate, Long deployTaskId, String checkLog) {
		// createDate is set to the current time.
		Crawler_CrawlDataTable data = new Crawler_CrawlDataTable();
		data.setData(new Text(json));
		data.setCrawlUrl(url);
		data.setMd5Digest(digest);
		data.setCreateDate(new Date());
		data.setSiteId(crawlSiteId);
		data.setMd5DigestHash(digestHash(crawlSiteId, digest));
		data.setCrawlUrlId(crawlUrlId);
		data.setStatus(status);
		data.setCheckLog(checkLog);
		// After saving, a status entry and a deploy entry with the site id are logged, plus one
		// with the task id when given.
		appContext.getDataStore().save(data);

		appContext.getStatusLogger().logStatus(1,
				DeployEventType.DFD.name(), crawlSiteId);
		appContext.getDeployLogger().appendLog(1,
				DeployEventType.CD.name(), crawlSiteId.toString());

		if (deployTaskId != null) {
			appContext.getDeployLogger().appendLog(1,
					DeployEventType.FD.name(), String.valueOf(deployTaskId));
		}

		return data;
	}

	@Override
	public Crawler_CrawlDataTable getLatestBySite(Long siteId) {
		// Returns the row with the newest createDate for the site, or null when the site has none.
		Crawler_CrawlDataTable rt = null;
		DataStore store = appContext.getDataStore();
		PersistenceManager pm = store.getManager();
		try {
			pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField")
					.addMember("data");
			pm.getFetchPlan().addGroup("serializedField");
			String querySql = "select from "
					+ Crawler_CrawlDataTable.class.getName()
					+ " where siteId==" + siteId
					+ " order by createDate desc";

			// query with all fields
			List<Crawler_CrawlDataTable> lst = store.queryRange(pm, querySql, 0, 1);
			if (lst != null && !lst.isEmpty()) {
				rt = lst.get(0);
			}
		} finally {
			pm.close();
		}
		return rt;
	}

	@Override
	public List<Crawler_CrawlDataTable> findPageBySite(Long siteId,
			Integer pageNo, Integer pageSize, Date startDate, Date endDate) {
		DataStore store = appContext.getDataStore();
		String querySql = "select id from "
				+ Crawler_CrawlDataTable.class.getName() + " where siteId==" + siteId;

		// add extra condition
		List<Object> params = new ArrayList<Object>(2);
		// Both dates give a closed range, a start date alone a lower bound; an end date without a
		// start date adds no condition.
		if (startDate != null && endDate != null) {
			querySql += " & createDate >= startTimeParam " + " & createDate <= endTimeParam"
					+ " parameters java.util.Date startTimeParam, java.util.Date endTimeParam";
			params.add(startDate);
			params.add(endDate);
		} else if (startDate != null) {
			querySql += " & createDate >= startTimeParam"
					+ " parameters java.util.Date startTimeParam";
			params.add(startDate);
		}
		querySql += " order by createDate desc, id desc";

		// stage 1: query matching ids
		List<Long> ids = null;
		if (params.isEmpty()) {
			// pageNo and pageNo + pageSize are passed as the range bounds, e.g. 20 and 30 for
			// pageNo 20 and pageSize 10.
			ids = store.queryIds(querySql, pageNo, pageNo + pageSize);
		} else {
			ids = store.queryIdsWithParams(querySql, pageNo, pageNo + pageSize,
					params.toArray());
		}

		// stage 2: get with serialized fields
		if (ids != null && !ids.isEmpty()) {
			List<Crawler_CrawlDataTable> rt = null;
			PersistenceManager pm = store.getManager();
			try {
				pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField")
						.addMember("data");
				pm.getFetchPlan().addGroup("serializedField");

				// The id-list query carries its own order clause so rows come back newest-first
				// like stage 1, with id breaking ties.
				querySql = "select from " + Crawler_CrawlDataTable.class.getName()
						+ " where :p.contains(id) order by createDate desc,"
						+ " id desc";
				rt = store.queryByIdList(pm, querySql, ids);

				if (rt != null && !rt.isEmpty()) {
					rt = (List<Crawler_CrawlDataTable>) pm.detachCopyAll(rt);
				}
			} finally {
				pm.close();
			}

			return rt;
		}

		return null;
	}

	@Override
	public void appendDeployLog(Long dataId, Long deployTaskId, int status) {
		// Entries look like "12:1:<millis>" and are joined with ";".
		String appendLog = deployTaskId + ":" + status + ":"
				+ System.currentTimeMillis();
		DataStore store = appContext.getDataStore();
		PersistenceManager pm = store.getManager();
		try {
			Crawler_CrawlDataTable data = (Crawler_CrawlDataTable) store.getWithManager(pm,
					Crawler_CrawlDataTable.class, dataId);
			if (data != null) {
				String log = data.getDeployLog();
				if (log != null && !"".equals(log)) {
					log = log + ";" + appendLog;
					// If appending would pass 200 characters, nothing changes, not even the
					// status.
					if (log.length() > 200) {
						// log must not exceed 200 characters
						return;
					}
				} else {
					log = appendLog;
				}
				// Marks the row with status 1 together with the new log, on the instance held by
				// this manager.
				data.setStatus(1);
				data.setDeployLog(log);
			}
		} finally {
			pm.close();
		}
	}

	@Override
	public void appendDeployLogOf(Crawler_CrawlDataTable data,
			Long deployTaskId, int status) {
		// Same entry format and 200-character limit as appendDeployLog.
		String appendLog = deployTaskId + ":" + status + ":"
				+ System.currentTimeMillis();
		String log = data.getDeployLog();
		if (log != null && !"".equals(log)) {
			log = log + ";" + appendLog;
			if (log.length() > 200) {
				// log must not exceed 200 characters
				return;
			}
		} else {
			log = appendLog;
		}
		// The passed instance gets the new log, but only the instance loaded by primary key below
		// is also set to status 1.
		data.setDeployLog(log);
		DataStore store = appContext.getDataStore();
		PersistenceManager pm = store.getManager();
		try {
			Crawler_CrawlDataTable p = (Crawler_CrawlDataTable) store.getWithManager(pm,
					Crawler_CrawlDataTable.class, data.primaryKey());
			p.setStatus(1);
			p.setDeployLog(log);
		} finally {
			pm.close();
		}
	}
}
