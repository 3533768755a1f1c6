/*
 * Stores and reports known crawler nodes as SpiderInfo rows in the context's data store, using
 * JDOQL strings built from FROM and an optional status filter. Counting and paging treat an empty
 * status as no filter. getStatistic refreshes each stored row's status by asking that node through
 * SpiderService, and updateSpider overwrites the editable fields of an existing row. The listing
 * methods return JSON objects with a fixed set of fields that leaves out rpcAuth.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The crawler nodes this node knows, stored as SpiderInfo rows.
 */
public class SpiderCountService {
	private static final String FROM = "select from " + SpiderInfo.class.getName();
	/**
	 * Declares s as a String parameter, which is bound to the first element of the parameter array
	 * passed with the query.
	 */
	private static final String BY_STATUS = " where status == s parameters String s";
	private final AppContext context;

	public SpiderCountService(AppContext context) {
		this.context = context;
	}

	/** the number of nodes with that status (all nodes when status is empty) */
	public Integer countSpiders(String status) {
		if (status == null || "".equals(status)) {
			return getSpiderCount();
		}
		return context.getDataStore().countWithParams(FROM + BY_STATUS, new Object[] { status });
	}

	/** a page of the nodes with that status (all when empty), newest first, as JSON */
	public String querySpiders(String status, Integer start, Integer pageSize) {
		boolean all = status == null || "".equals(status);
		// A null or negative start reads from 0. The end is start plus page size; e.g. start 20
		// and size 10 give 20 to 30. A missing or nonpositive size gives an end of 0.
		int from = start == null || start < 0 ? 0 : start;
		int to = pageSize == null || pageSize <= 0 ? 0 : from + pageSize;
		List<SpiderInfo> rows = context.getDataStore().queryRangeWithParams(
				FROM + (all ? "" : BY_STATUS) + " order by id desc", from, to, all ? new Object[0] : new Object[] { status });
		return toJson(rows);
	}

	/** asks every node for its status (API202) and stores it */
	public Boolean getStatistic() {
		SpiderService spiderService = new SpiderService(context);
		List<SpiderInfo> rows = context.getDataStore().query(FROM);
		for (SpiderInfo spider : rows) {
			// Nodes are asked one at a time and each row is merged right away, so if a call
			// throws, the rows before it stay updated.
			spider.setStatus(spiderService.getSpiderStatusBo(spider.getHost()));
			context.getDataStore().merge(spider);
		}
		// Returns true whatever statuses came back.
		return true;
	}

	public String queryAll() {
		List<SpiderInfo> rows = context.getDataStore().query(FROM + " order by id desc");
		return toJson(rows);
	}

	public Boolean removeSpider(Long spiderId) {
		// The row is looked up first, so a missing id answers false and deleteById is not reached.
		if (context.getDataStore().getById(SpiderInfo.class, spiderId) == null) {
			return false;
		}
		context.getDataStore().deleteById(SpiderInfo.class, spiderId);
		return true;
	}

	public Integer getSpiderCount() {
		return context.getDataStore().count(FROM);
	}

	public Long createSpider(SpiderInfo spider) {
		spider.setCreateDate(new Date());
		// merge returns the stored instance, which carries the id the data store generated.
		return ((SpiderInfo) context.getDataStore().merge(spider)).getId();
	}

	/** writes the given fields over the stored node; false when there is none of that id */
	public Boolean updateSpider(SpiderInfo spider) {
		SpiderInfo stored = (SpiderInfo) context.getDataStore().getById(SpiderInfo.class, spider.getId());
		if (stored == null) {
			return false;
		}
		stored.setHost(spider.getHost());
		stored.setName(spider.getName());
		stored.setMaxPageCount(spider.getMaxPageCount());
		stored.setRpcAuth(spider.getRpcAuth());
		stored.setVersion(spider.getVersion());
		stored.setProject(spider.getProject());
		// A null key keeps the stored key; the other fields are copied even when they are null.
		if (spider.getKey() != null) {
			stored.setKey(spider.getKey());
		}
		context.getDataStore().merge(stored);
		return true;
	}

	/**
	 * The rows leave out rpcAuth; they include every other stored field.
	 */
	private static String toJson(List<SpiderInfo> rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (SpiderInfo spider : rows) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", spider.getId());
			row.put("host", spider.getHost());
			row.put("name", spider.getName());
			row.put("maxPageCount", spider.getMaxPageCount());
			row.put("version", spider.getVersion());
			row.put("project", spider.getProject());
			row.put("key", spider.getKey());
			row.put("status", spider.getStatus());
			row.put("createDate", spider.getCreateDate());
			list.add(row);
		}
		return JsonUtil.toJson(list);
	}
}
