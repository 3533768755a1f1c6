/*
 * Handles POST requests that set up a scheduled crawl; GET requests only print a fixed message.
 * Form parameters are read into a DbConfig, which holds database and deploy settings, and a
 * CronTask, which holds what to fetch and when. Both go to the crawler service's cron runner. If
 * siteId and rulesVerId are both given and the site exists, the task runs with rules; otherwise it
 * runs as a plain cron. The runner's result map is written back as JSON.
 */
package app.crawler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CronServlet extends HttpServlet {
	/**
	 * Taken from the shared holder when the servlet instance is created, and used by every
	 * request.
	 */
	private AppContext context = AppContextHolder.getInstance().getAppContext();

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		saveCron(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().print("Service Not Found.");
	}

	private void saveCron(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String cronDate = request.getParameter("cronDate");
		String cronTime = request.getParameter("cronTime");
		String charset = request.getParameter("charset");
		String headers = request.getParameter("headers");
		String cronIdStr = request.getParameter("cronId");

		Long cronId = null;
		if (cronIdStr != null && !"".equals(cronIdStr))
			cronId = Long.parseLong(cronIdStr);
		String isJsStr = request.getParameter("isJs");
		boolean isJs = false;
		// isJs is compared case-sensitively, so only an exact "true" turns it on, while the later
		// flags use equalsIgnoreCase.
		if ("true".equals(isJsStr))
			isJs = true;
		String pluginIdStr = request.getParameter("pluginId");
		Long pluginId = null;
		if (pluginIdStr != null && !"".equals(pluginIdStr))
			pluginId = Long.parseLong(pluginIdStr);
		String rulesJson = request.getParameter("rulesJson");
		String webhooks = request.getParameter("webhooks");
		String taskName = request.getParameter("taskName");
		String deployName = request.getParameter("deployName");
		String deployUrl = request.getParameter("deployUrl");
		String deployParams = request.getParameter("deployParams");
		String isUploadImage = request.getParameter("isUploadImage");
		String imageLabels = request.getParameter("imageLabels");
		String message = request.getParameter("message");
		String isRealtimeCrawl = request.getParameter("isRealtimeCrawl");
		Integer updateMode = null;
		if (request.getParameter("updateMode") != null)
			updateMode = Integer.valueOf(request.getParameter("updateMode"));
		String dbType = request.getParameter("dbType");
		String dbHost = request.getParameter("dbHost");
		String dbPort = request.getParameter("dbPort");
		String dbName = request.getParameter("dbName");
		String dbUser = request.getParameter("dbUser");
		String dbPassword = request.getParameter("dbPassword");
		String dbCharset = request.getParameter("dbCharset");
		String httpRequestName = request.getParameter("httpRequestName");
		String export2RSS = request.getParameter("export2RSS");
		DbConfig dbconfig = new DbConfig();
		dbconfig.setCharset(dbCharset);
		dbconfig.setHost(dbHost);
		dbconfig.setDb(dbName);
		dbconfig.setPassword(dbPassword);
		dbconfig.setPort(dbPort);
		dbconfig.setType(dbType);
		dbconfig.setUser(dbUser);
		dbconfig.setName(deployName);
		dbconfig.setDeployUrl(deployUrl);
		dbconfig.setDeployParams(deployParams);
		dbconfig.setIsUploadImage(isUploadImage);
		dbconfig.setImageLabels(imageLabels);
		dbconfig.setExport2Rss(export2RSS);
		dbconfig.setMessage(message);
		dbconfig.setRequestName(httpRequestName);

		String publishJson = request.getParameter("publishJson");
		// publishList is set only for a non-empty publishJson.
		if (publishJson != null && !"".equals(publishJson)) {
			List<Map<String, String>> publishList = new JsonUtil<List<Map<String, String>>>() {
			}.fromJson(publishJson);
			dbconfig.setPublishList(publishList);
		}
		boolean addUrl = false;
		boolean autoInterval = false;
		Integer interval = null;
		Integer intervalMin = null;
		Integer intervalMax = null;
		// Defaults when a parameter is absent: pin2Sidebar true, maxSize 0, skipRows 0,
		// newDataInEndPage false.
		Boolean pin2Sidebar = true;
		Integer maxSize = 0;
		Boolean newDataInEndPage = false;
		Integer skipRows = 0;
		if (request.getParameter("skipRows") != null)
			skipRows = Integer.valueOf(request.getParameter("skipRows"));
		if (request.getParameter("newDataInEndPage") != null)
			newDataInEndPage = "true".equalsIgnoreCase(request.getParameter("newDataInEndPage"));
		if (request.getParameter("maxSize") != null)
			maxSize = Integer.valueOf(request.getParameter("maxSize"));
		if (request.getParameter("pin2Sidebar") != null)
			pin2Sidebar = "true".equalsIgnoreCase(request.getParameter("pin2Sidebar"));
		if (request.getParameter("autoInterval") != null)
			autoInterval = "true".equalsIgnoreCase(request.getParameter("autoInterval"));
		// The interval values are read only when autoInterval is true; otherwise all three stay
		// null even if they were sent.
		if (autoInterval) {
			if (request.getParameter("interval") != null) {
				interval = Integer.valueOf(request.getParameter("interval"));
			}
			if (request.getParameter("intervalMin") != null) {
				intervalMin = Integer.valueOf(request.getParameter("intervalMin"));
			}
			if (request.getParameter("intervalMax") != null) {
				intervalMax = Integer.valueOf(request.getParameter("intervalMax"));
			}
		}
		if (request.getParameter("addUrl") != null) {
			addUrl = "true".equalsIgnoreCase(request.getParameter("addUrl"));
		}
		String url = request.getParameter("url");
		boolean hasRules = false;
		Long siteId = null;
		Long rulesVerId = null;
		CronRunner cronRunner = context.getCrawlerService().getCronRunner();
		// The rules path needs both siteId and rulesVerId to be non-empty, and the site must
		// exist. An unknown siteId falls back to runCron, with the parsed ids still placed in the
		// task.
		if (request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId")) && request.getParameter("rulesVerId") != null && !"".equals(request.getParameter("rulesVerId"))) {
			siteId = Long.valueOf(request.getParameter("siteId"));
			rulesVerId = Long.valueOf(request.getParameter("rulesVerId"));
			hasRules = context.getSiteService().exists(siteId);
		}
		Map<String, String> map = null;
		CronTask cronTask = new CronTask(url, siteId, rulesVerId, rulesJson, null, cronDate, cronTime, isJs, pluginId, charset, headers, webhooks, pin2Sidebar, maxSize);
		cronTask.setAutoInterval(autoInterval);
		cronTask.setInterval(interval);
		cronTask.setIntervalMax(intervalMax);
		cronTask.setIntervalMin(intervalMin);
		cronTask.setRequestName(httpRequestName);
		cronTask.setNewDataInEndPage(newDataInEndPage);
		cronTask.setSkipRows(skipRows);
		cronTask.setTaskName(taskName);
		cronTask.setIsRealtimeCrawl(isRealtimeCrawl);
		cronTask.setAddUrl(addUrl);
		cronTask.setUpdateMode(updateMode);
		if (hasRules) {
			// Only the rules path clears prevCronId and sets cronId; runCron gets the task without
			// a cronId.
			cronTask.setPrevCronId(null);
			cronTask.setCronId(cronId);
			map = cronRunner.runWithRules(cronTask, dbconfig);
		} else {
			map = cronRunner.runCron(cronTask, dbconfig);
		}
		String jsonStr = JsonUtil.toJson(map);
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		// If toJson returns null, the fixed text {code:"0"} is written instead. The writer is
		// closed after printing.
		response.getWriter().print(jsonStr != null ? jsonStr : "{code:\"0\"}");
		response.getWriter().close();
	}
}
