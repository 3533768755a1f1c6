/*
 * Works through the context's URL store for one site. buildApiUrls formats three endpoint URLs as
 * a JSON map. The other methods split or expand their input into single URLs, pass each one to
 * addUrl, and count only the calls that return true.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;

public final class ApiUrlSourceImpl implements ApiUrlSource {
	private AppContext context;

	public ApiUrlSourceImpl(AppContext context) {
		this.context = context;
	}

	@Override
	public String buildApiUrls(Long siteId) {
		String serverHost = context.getServerHost();
		String contextPath = context.getContextPath();
		// Each endpoint ends with an empty "urls=" so a caller can append the list. siteId is
		// concatenated as is, so a null id gives "siteId=null".
		String importUrl = serverHost + contextPath + "/api/url/import" + "?siteId=" + siteId + "&urls=";
		String deleteUrl = serverHost + contextPath + "/api/url/delete" + "?siteId=" + siteId + "&urls=";
		String fetchUrl = serverHost + contextPath + "/api/url/fetch" + "?siteId=" + siteId + "&urls=";
		Map<String, String> map = new HashMap<String, String>();
		map.put("apiImportUrl", importUrl);
		map.put("apiDeleteUrl", deleteUrl);
		map.put("apiFetchUrl", fetchUrl);
		return JsonUtil.toJson(map);
	}

	@Override
	public Integer addUrlsInline(Long siteId, String batchUrls, Long pluginId) {
		CrawlUrlDao crawlUrlDao = context.getUrlDao();
		// The \Q...\E quoting makes "|$|" a literal separator, so "a|$|b" gives ["a","b"]. addUrl
		// rejects blank pieces and they are not counted.
		String[] urlArr = batchUrls.split("\\Q|$|\\E");
		Integer addedNum = 0;
		for (String url : urlArr) {
			boolean added = crawlUrlDao.addUrl(url, siteId, pluginId, null);
			if (added)
				addedNum++;
		}
		return addedNum;
	}

	@Override
	public Integer addUrlsByLine(Long siteId, String batchUrls) {
		CrawlUrlDao crawlUrlDao = context.getUrlDao();
		// A line may end with CRLF, LF or CR. Each line is then split on "|$|" as in
		// addUrlsInline, but no plugin id is passed.
		String[] lineArr = batchUrls.split("(\r\n|\n|\r)");
		Integer addedNum = 0;
		for (String inlineUrls : lineArr) {
			String[] urlArr = inlineUrls.split("\\Q|$|\\E");
			for (String url : urlArr) {
				boolean added = crawlUrlDao.addUrl(url, siteId, null, null);
				if (added)
					addedNum++;
			}
		}
		return addedNum;
	}

	@Override
	public Integer addUrlRange(Long siteId, String urlParam, Integer minUrlParam, Integer maxUrlParam) {
		CrawlUrlDao crawlUrlDao = context.getUrlDao();
		Integer addedNum = 0;
		if (urlParam.indexOf("(*)") != -1) {
			while (minUrlParam <= maxUrlParam) {
				String url = urlParam.replaceFirst("\\(\\*\\)", String.valueOf(minUrlParam));
				boolean added = crawlUrlDao.addUrl(url, siteId, null, null);
				if (added)
					addedNum++;
				minUrlParam++;
			}
		} else {
			boolean added = crawlUrlDao.addUrl(urlParam, siteId, null, null);
			if (added)
				addedNum++;
		}
		return addedNum;
	}

}
