/*
 * Serves one fetched page over HTTP, routing both GET and POST to handleRequest. When the servlet
 * config disables the API, the response is a JSON permission error. Otherwise the target URL is
 * read from the request, a PageTask is built by the task factory, and the page body is rewritten
 * by ResponseBuilder and written out in the task's charset. Any exception ends in a 500 status
 * with a localized failure message.
 */
package app.crawler;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

public class CrawlServlet extends HttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handleRequest(req, resp, "POST");
	}
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handleRequest(req, resp, "POST");
	}


	public void handleRequest(HttpServletRequest req, HttpServletResponse resp, String method) throws IOException {
		AppContext serviceFactory = AppContextHolder.getInstance().getAppContext();
		boolean readXPathServlet = serviceFactory.getConfig().getServletConfig().readXPathServlet();
		// The error carries code "401" only inside the JSON body; the HTTP status is left
		// unchanged, and the content type is text/plain.
		if(readXPathServlet==false){//Disabled api
			Map<String, Object> errMap = new HashMap<String, Object>(2);
			errMap.put("code", "401");
			errMap.put("message", MessageBundle.getMessage("common.no.permissions"));
			resp.setCharacterEncoding("UTF-8");
			resp.setContentType("text/plain");
			resp.getWriter().write(JsonUtil.toJson(errMap));
			resp.getWriter().close();
			return;
		}
		
		try {
			String debugParam = req.getParameter("debug");
			String urlParamEncode = req.getParameter("base64");
			String urlParam = req.getParameter("u");
			String pageUrl = null;
			if (urlParam != null && !"".equals(urlParam)) {
				// When base64 is "true", the bytes of u are reversed and then Base64-decoded.
				// Malformed input throws, which takes the 500 path.
				if ("true".equals(urlParamEncode)) {
					byte[] urlBytes = urlParam.getBytes();
					ArrayUtils.reverse(urlBytes);
					pageUrl = new String(Base64.getDecoder().decode(urlBytes));
				} else {
					pageUrl = urlParam;
				}
			}

			// Only absolute http or https URLs are fetched. Anything else produces an empty
			// response that is simply closed.
			if (pageUrl != null && (pageUrl.startsWith("http://") || pageUrl.startsWith("https://"))) {
				String userJsParam = req.getParameter("js");
				boolean isUseJs = false;
				if (userJsParam != null && "true".equals(userJsParam)){
					isUseJs = true;
				}
				String templateIdParam = req.getParameter("siteId");
				Long templateId = null;
				if(templateIdParam!=null && !"".equals(templateIdParam)) {
					// A non-numeric siteId throws NumberFormatException, which also ends in the
					// 500 response.
					templateId = Long.valueOf(templateIdParam);	
				}
				
				TaskFactory taskFactory = serviceFactory.getServices().getTaskFactory();
				PageTask task = taskFactory.createTask(templateId, pageUrl, isUseJs);

				String requestUrl =  task.getRequestUrl();				
				String baseUrl = UrlUtil.getBaseUrl(requestUrl);
				resp.setContentType("text/html");
				
				// UTF-8 is used when the task reports no charset, and the chosen charset is also
				// passed to ResponseBuilder.
				String charset = "UTF-8";
				if(task.getCharset()!=null && !"".equals(task.getCharset())){
					charset = task.getCharset();
				}
				resp.setCharacterEncoding(charset);
				String body = ResponseBuilder.build(task.getBody(), charset, task.getUrlPattern(), requestUrl, baseUrl);
				
				// With debug=true, the debug info is printed before the page body in the same
				// response.
				if (debugParam != null && "true".equals(debugParam)) {
					String debugInfo = task.getDebugInfo();
					resp.getWriter().print(debugInfo);
				}
				
				resp.getWriter().println(body);
			}

		} catch (Exception e) {
			ErrorLogger.logError("Page fetch failed: " + req.getQueryString(), e);
			resp.setStatus(500);
			resp.getWriter().print(MessageBundle.getMessage("crawl.page.failed"));
		} finally {
			// The writer is closed on every exit from the try block, including after an error
			// message has been written.
			resp.getWriter().close();
		}
	}
}
