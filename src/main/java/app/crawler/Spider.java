/*
 * execute runs one CrawlTask in a fixed order: it looks up the site by the task's crawl id,
 * fetches the URL with the site's stored request settings and cookie, turns the parsed field rules
 * into rows of DataBeans, finds or builds the URL's stored row, saves the rows as JSON and, when
 * the task follows links, records the page's anchors. Field values may pass through applyFilters,
 * which builds a throwaway CrawlRule and runs it through a two-filter chain. A Spider keeps no
 * state between calls beyond its context and name.
 */
package app.crawler;

import com.evsaro.crawler.bean.CrawlRule;
import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/** Fetches a task's page, extracts the site's rules into rows, saves them, and stores the page's links. */
public class Spider {
	private final AppContext context;
	private final String name;

	public Spider(AppContext context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void execute(CrawlTask task) throws Exception {
		Long siteId = task.getCrawlId();
		Crawler_SiteTable site = context.getSiteDao().findById(siteId);
		if (site == null) {
			throw new CrawlException(MessageBundle.getMessage("site.not.found.id", siteId));
		}
		String url = task.getUrl();
		HttpRequestInfo requestInfo = context.getHttpRequestService().getRequestInfo(site.getHttpRequestId());
		PageRequest request = new PageRequest();
		request.setRequestInfo(requestInfo);
		request.setCookie(site.getCookie());
		HttpResponse response = context.getHttpFetcher().fetch(request, url, true, null, null);
		// A status of 400 or more, or a null body, ends the task with a CrawlException before
		// anything is saved; a 404 gives crawl.fetch.failed with the URL and 404.
		if (response.getStatus() >= 400 || response.getContent() == null) {
			throw new CrawlException(MessageBundle.getMessage("crawl.fetch.failed", url, response.getStatus()));
		}
		// The response's URL, when present, becomes the base for filters and the key of stored
		// links, while the requested url stays the key of the URL row.
		String finalUrl = response.getUrl() != null ? response.getUrl() : url;

		List<List<DataBean>> rows = new ArrayList<List<DataBean>>();
		DataRulesDao.SiteRules rules = context.getDataRulesDao().parseRules(site, null);
		if (rules != null && rules.getFields() != null && !rules.getFields().isEmpty()) {
			HtmlExtractor extractor = new HtmlExtractor(response.getContent());
			// Without a list selector the loop runs once over the whole page; with one, each
			// selected element gives one row, so 10 matches give 10 rows and 0 matches give none.
			boolean inList = rules.getList() != null && !"".equals(rules.getList().trim());
			int size = 1;
			if (inList) {
				extractor.select(rules.getList());
				size = extractor.size();
			}
			for (int i = 0; i < size; i++) {
				// Collects this row's values in rule order and is handed to the filters, so a
				// later field can see earlier ones.
				Map<String, String> data = new HashMap<String, String>();
				List<DataBean> row = new ArrayList<DataBean>();
				for (CrawlRule field : rules.getFields()) {
					String selector = field.getSelector() != null ? field.getSelector() : "";
					String value = extractor.extract(selector, field.getDataFormat(), field.getAttr(), inList, i);
					// A null extract becomes "" first, so neither the filters nor the saved JSON
					// get a null value.
					value = applyFilters(field, value != null ? value : "", finalUrl, site, requestInfo, rules.getFields(), data);
					data.put(field.getName(), value);
					row.add(new DataBean(field.getName(), value, field.isUnique()));
				}
				rows.add(row);
			}
		}

		// The row is looked up by the task's url id, then by site and url; a fresh row is built
		// only when both miss, and its id passed below is then null.
		Crawler_CrawlUrlTable urlRow = null;
		if (task.getUrlId() != null) {
			urlRow = context.getCrawlUrlDao().findById(task.getUrlId());
		}
		if (urlRow == null) {
			urlRow = context.getCrawlUrlDao().findByUrl(siteId, url);
		}
		if (urlRow == null) {
			urlRow = new Crawler_CrawlUrlTable();
			urlRow.setUrl(url);
			urlRow.setSiteId(siteId);
			urlRow.setUrlHash(HashUtil.FNV1_64_HASH.hash64(url));
			urlRow.setStatus(0);
			urlRow.setIsInvalid(false);
			urlRow.setCreateDate(new Date());
		}
		Integer maxPage = task.getMaxPages() != null ? task.getMaxPages() : 1;
		// Page count defaults to 1; the last argument is true only for the page with index 0.
		context.getCrawlDataDao().saveCrawledData(site, urlRow, urlRow.getId(), url, finalUrl, JsonUtil.toJson(rows),
				response.getStatus(), maxPage, siteId, null, null, task.getPageIndex() == 0);

		if (task.isFollowLinks()) {
			Set<String> links = new LinkedHashSet<String>();
			// Anchors with an empty href, a fragment-only href or a javascript: href are skipped;
			// the LinkedHashSet drops duplicates and keeps first-seen order, and hrefs are stored
			// as written.
			for (Element a : Jsoup.parse(response.getContent()).select("a[href]")) {
				String href = a.attr("href").trim();
				if (!"".equals(href) && !href.startsWith("#") && !href.toLowerCase().startsWith("javascript:")) {
					links.add(href);
				}
			}
			if (!links.isEmpty()) {
				Map<String, List<String>> pageLinks = Collections.singletonMap(finalUrl, new ArrayList<String>(links));
				context.getCrawlUrlDao().addLinks(finalUrl, siteId, JsonUtil.toJson(pageLinks));
			}
		}
	}

	/** runs a value through CrawlRuleFilter (relative URLs made absolute) and LinkResolver (the linked page fetched) */
	private String applyFilters(CrawlRule field, String value, String pageUrl, Crawler_SiteTable site,
			HttpRequestInfo requestInfo, List<CrawlRule> fields, Map<String, String> data) {
		// Fields with neither the replace nor the resolvable flag skip the chain and keep their
		// value.
		if (!field.isReplace() && !field.isResolvable()) {
			return value;
		}
		CrawlRule rule = new CrawlRule();
		rule.setReplace(field.isReplace());
		// The value travels in the regex slot and the field name in the replacement slot of the
		// throwaway rule.
		rule.setRegex(value);
		rule.setReplacement(field.getName());
		rule.setPattern(field.getPattern());
		rule.setPageUrl(pageUrl);
		rule.setFallbackUrl(site.getUrl());
		rule.setResolvable(field.isResolvable());
		rule.setRewriteLinks(field.isRewriteLinks());
		rule.setUrl(pageUrl);
		rule.setSite(site);
		rule.setRequestInfo(requestInfo);
		// Only a resolvable, non-blank value gets a target URL, resolved against the page URL.
		if (field.isResolvable() && !"".equals(value.trim())) {
			rule.setTargetUrl(UrlUtil.absoluteUrl(pageUrl, value.trim()));
		}
		FilterChain<CrawlRule> chain = new FilterChain<CrawlRule>(Arrays.<Filter>asList(new CrawlRuleFilter(), new LinkResolver(context)));
		chain.doFilter(rule, fields, new ArrayList<List<CrawlRule>>(), data);
		// Precedence: content set by the chain, else its result, else the unfiltered value.
		if (rule.getContent() != null) {
			return rule.getContent();
		}
		return rule.getResult() != null ? rule.getResult() : value;
	}
}
