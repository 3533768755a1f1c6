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
		String importUrl = serverHost + contextPath + "/api/url/import" + "?siteId=" + siteId + "&urls=";
		String deleteUrl = serverHost + contextPath + "/api/url/delete" + "?siteId=" + siteId + "&urls=";
		String fetchUrl = serverHost + contextPath + "/api/url/fetch" + "?siteId=" + siteId + "&urls=";
		Map<String, String> map = new HashMap<String, String>();
		map.put("apiImportUrl", importUrl);
		map.put("apiDeleteUrl", deleteUrl);
		map.put("apiFetchUrl", fetchUrl);
		String json = JsonUtil.toJson(map);
		return json;
	}

	@Override
	public Integer addUrlsInline(Long siteId, String batchUrls, Long pluginId) {
		CrawlUrlDao crawlUrlDao = context.getUrlDao();
		String[] urlArr = batchUrls.split("\\Q|$|\\E");
		Integer existsNum = 0;
		for (String url : urlArr) {
			boolean exists = crawlUrlDao.existsUrlOf(url, siteId, pluginId, null);
			if (exists)
				existsNum++;
		}
		return existsNum;
	}

	@Override
	public Integer addUrlsByLine(Long siteId, String batchUrls) {
		CrawlUrlDao crawlUrlDao = context.getUrlDao();
		String[] lineArr = batchUrls.split("(\r\n|\n|\r)");
		Integer existsNum = 0;
		for (String inlineUrls : lineArr) {
			String[] urlArr = inlineUrls.split("\\Q|$|\\E");
			for (String url : urlArr) {
				boolean exists = crawlUrlDao.existsUrlOf(url, siteId, null, null);
				if (exists)
					existsNum++;
			}
		}
		return existsNum;
	}

	@Override
	public Integer addUrlRange(Long siteId, String urlParam, Integer minUrlParam, Integer maxUrlParam) {
		CrawlUrlDao crawlUrlDao = context.getUrlDao();
		Integer existsNum = 0;
		if (urlParam.indexOf("(*)") != -1) {
			while (minUrlParam <= maxUrlParam) {
				String aUrl = urlParam.replaceFirst("\\(\\*\\)", String.valueOf(minUrlParam));
				boolean exists = crawlUrlDao.existsUrlOf(aUrl, siteId, null, null);
				if (exists)
					existsNum++;
				minUrlParam++;
			}
		} else {
			String cleanUrl = urlParam;
			boolean isExists = crawlUrlDao.existsUrlOf(cleanUrl, siteId, null, null);
			if (isExists)
				existsNum++;
		}
		return existsNum;
	}

}
