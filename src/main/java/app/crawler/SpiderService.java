/*
 * Manages remote spider endpoints for the application. count, query, statistic and remove forward
 * to the SpiderCountService from the context's spider module. create and update validate the host
 * URL, give it a trailing slash, check it answers a "works" page, fetch version data over RPC, and
 * then store a SpiderInfo. Remote calls go to host plus "_ah/remote/" and an API name, with the
 * session's cookie as a header; create also enforces the configured maximum number of spiders.
 */
package app.crawler;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

public class SpiderService extends ServiceBase implements Serializable{
	private static final long serialVersionUID = -4318678999423355597L;
	/**
	 * Set once in the constructor and returned by getContext for the base class.
	 */
	private AppContext context;
	
	public SpiderService(AppContext context){
		this.context = context;
	}

	public Integer count(
			Long userId,
			String status) {
		return context.getSpiderModule().getCountService().countSpiders(status);
	}

	public String query(
			Long userId,
			String status,
			Integer start,
			Integer pageSize) {
		return context.getSpiderModule().getCountService().querySpiders(status, start, pageSize);
	}

	
	public Boolean statistic(Long userId) {
		return context.getSpiderModule().getCountService().getStatistic();
	}
	
	
	public String query(Long userId) {
		return context.getSpiderModule().getCountService().queryAll();
	}

	public Boolean remove(Long userId, Long spiderId) {
		return context.getSpiderModule().getCountService().removeSpider(spiderId);
	}
	
	
	/**
	 * Calls API202 on a host that must already end in "/". It returns the result's value,
	 * "exception" when the call raises UndeclaredThrowableException, or null after logging any
	 * other exception.
	 */
	public String getSpiderStatusBo(String host){
		String url = host + "_ah/remote/" + "API202";
		RpcClient rpcClient = new RpcClient(context);
		Map<String,String> headers = new HashMap<String,String>();
		Session session = context.getConfigProvider().getSession();
		headers.put("Cookie",  context.getConfigProvider().getCookie(session));
		String result = null;
		try{
			SpiderStatusQueryResult spiderStatusQueryResult = rpcClient.call(SpiderStatusQueryResult.class,url, headers);
			result = spiderStatusQueryResult.getValue();
		}catch(UndeclaredThrowableException ex){
			result = "exception";
		}catch(Exception ex){
			ErrorLogger.error("APP:"+host, ex);
		}
		return result; 
	}
	
	/**
	 * Calls API130 with the session cookie and, when rpcAuth is non-blank, an rpcAuth header, then
	 * returns the result's data map; exceptions are not caught, so create and update stop if this
	 * call fails.
	 */
	private Map<String,String> fetchVersionInfo(String host , String rpcAuth){
		host += "_ah/remote/" + "API130";
		RpcClient rpcClient = new RpcClient(context);
		Map<String,String> headers = new HashMap<String,String>();
		Session session = context.getConfigProvider().getSession();
		headers.put("Cookie",  context.getConfigProvider().getCookie(session));
		if(rpcAuth != null && !"".equals(rpcAuth.trim())){
			headers.put("rpcAuth", rpcAuth);
		}
		SpiderStatusResult spiderStatusResult = rpcClient.call(SpiderStatusResult.class,host, headers);
		return spiderStatusResult.getData();
	}
	
	@Override
	protected AppContext getContext() {
		return this.context;
	}
	
	public Long create(Long userId , 
			String host , 
			String name , 
			Integer maxPageCount,
			String rpcAuth
			) {
		if (host == null || !UrlValidator.isValid(host)) {
			throw new CrawlException(MessageBundle.getMessage("invalid.url"));
		}
		if(!host.endsWith("/")){
			host += "/";
		}
		SpiderCountService spiderCountService = context.getSpiderModule().getCountService();
		Integer spiderCount = spiderCountService.getSpiderCount();
		//检查是否超过个数
		Integer max = context.getConfigProvider().getIntConfig("spider.maxNum");
		// Refuses once the current count reaches spider.maxNum, e.g. with a max of 5 and 5
		// existing, the sixth create is rejected.
		if(spiderCount >= max){
			throw new PermissionException(MessageBundle.getMessage("permissions.spider.max.num" , spiderCount));
		}
		// The reachability check and the version fetch both run before anything is stored, so a
		// failing host leaves no record.
		verifySiteReachable(host);
		
		Map<String, String> versionJson = fetchVersionInfo(host , rpcAuth);
		SpiderInfo spiderInfo = new SpiderInfo(null , host ,name , maxPageCount, rpcAuth);
		spiderInfo.setVersion (versionJson.get("version"));
		spiderInfo.setProject (versionJson.get("project"));
		spiderInfo.setKey(versionJson.get("key"));
		return spiderCountService.createSpider(spiderInfo);
	}
	
	
	public Boolean update(Long userId, 
			Long spiderId, 
			String host, 
			String name,
			Integer maxPageCount,
			String rpcAuth) {
		if (host == null || !UrlValidator.isValid(host)) {
			throw new CrawlException(MessageBundle.getMessage("invalid.url"));
		}
		if(!host.endsWith("/")){
			host += "/";
		}
		verifySiteReachable(host);
		Map<String, String> versionJson = fetchVersionInfo(host , rpcAuth);
		// Unlike create, update copies version and project from the response but not key.
		SpiderInfo spiderInfo = new SpiderInfo(spiderId ,host ,name ,maxPageCount,rpcAuth);
		spiderInfo.setVersion (versionJson.get("version"));
		spiderInfo.setProject (versionJson.get("project"));
		return context.getSpiderModule().getCountService().updateSpider(spiderInfo);
	}
	
	
	/**
	 * Requests url + "works" with 15 retries, connect timeout 15000 and read timeout 40000; the
	 * host passes only if the body contains "It works!", and IO errors are rethrown as
	 * CrawlException with their message.
	 */
	private void verifySiteReachable(String url){
		try {
			HttpRequest request = new HttpRequest(ConfigProvider.getRequestConfig());
			request.setCharset("UTF-8");
			request.setUrl(url+"works");
			request.setRetryTimes(15);
			request.setConnectTimeout(15000);
			request.setReadTimeout(40000);
			request.setUserAgent(context.getUserAgent());
			HttpResponse response = HttpUtil.send(request);
			if(response == null || response.getBody() == null || response.getBody().indexOf("It works!") == -1){
				throw new CrawlException(MessageBundle.getMessage("app.work.exception"));
			}
		} catch (IOException e) {
			throw new CrawlException(e.getMessage());
		}
	}
	
	
}
