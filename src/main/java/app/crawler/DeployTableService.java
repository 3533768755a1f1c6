/*
 * Manages deploy rule records for crawl sites. It reads them from the object database, converts
 * each record into a DataRule, and keeps two caches in the application's cache manager: rule lists
 * keyed by site and trigger value, and single rules keyed by id. Each write path (saveTable,
 * updateTable, removeTable) persists the change, clears that site's list cache and resets the site
 * digest; update and remove also evict the single-rule entry. saveDeploy creates or refreshes a
 * record from a DbConfig, building a plugin config for the Database type and an HTTP request slot
 * for new records. getDeployConfig reads such a record back into a flat map by parsing the
 * plugin's property text.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeployTableService implements DeployRuleDao{
	/**
	 * Gives access to the database, caches, and the plugin, site and HTTP request services; it is
	 * set once in the constructor.
	 */
	private AppContext application;
	
	public DeployTableService(AppContext application){
		this.application = application;
	}
	
	
	@Override
	public List<DataRule> listDeploys(Long siteId , String when){
		//设置缓存
		String cacheKey = siteId + ">" + when;
		List<DataRule> siteDeployInfos = null;
		if(application.getCacheManager().getDeployListCache().containsKey(cacheKey)){
			siteDeployInfos = application.getCacheManager().getDeployListCache().get(cacheKey);
		}else{
			// Only ACTIVE records are read; a null siteId or when drops that condition inside
			// queryDeploys.
			List<Crawler_DeployTable> list = this.queryDeploys(siteId ,DeployStatus.ACTIVE.name() ,when);
			// When the query finds nothing, null is returned and nothing is cached, so the next
			// call queries the database again.
			if(list != null && !list.isEmpty()){
				siteDeployInfos = new ArrayList<>();
				for(Crawler_DeployTable table : list){
					siteDeployInfos.add(this.toDeployInfo(table));
				}
				// The list instance stored in the cache is the same one returned to this caller.
				application.getCacheManager().getDeployListCache().put(cacheKey, siteDeployInfos);
			}
		}
		
		return siteDeployInfos;
	}
	
	@Override
	public DataRule getDeploy(Long id){
		DataRule deploy = null;
		// Single rules are cached under the id's string form, the same key that updateTable and
		// removeTable evict.
		if(application.getCacheManager().getDeployCache().containsKey(id.toString())){
			deploy = application.getCacheManager().getDeployCache().get(id.toString());
		}else{
			// loadTable throws CrawlException for an unknown id, so a missing id reaches the
			// caller as that exception.
			Crawler_DeployTable table = this.loadTable(id);
			if(table != null){
				deploy = this.toDeployInfo(table);
				application.getCacheManager().getDeployCache().put(id.toString(), deploy);
			}
			
		}
		return deploy;
	}
	
	/**
	 * Copies each column into a fresh DataRule and returns null for null input; the HTTP request
	 * settings are resolved through HttpRequestService by id and stay null when the record has no
	 * request id.
	 */
	@Override
	public DataRule toDeployInfo(Crawler_DeployTable table){
		if(table == null){
			return null;
		}
		DataRule info = new DataRule();
		info.setId(table.getId());
		info.setName(table.getName());
		info.setDeployUrl(table.getDeployUrl());
		info.setDeployParams(table.getDeployParams());
		info.setDeployPluginId(table.getDeployPluginId());
		info.setEmailNoticeId(table.getEmailNoticeId());
		
		info.setWhere(table.getWhere());
		info.setFileSavePluginId(table.getFileSavePluginId());
		info.setImageLabels(table.getImageLabels());
		
		info.setMessage(table.getMessage());
		info.setWhen(table.getWhen());
		
		info.setSiteIdByURL(table.getSiteIdByURL());
		info.setLabelByURL(table.getLabelByURL());
		
		info.setFileSaveSubDir(table.getFileSaveSubDir());
		info.setFileSavePluginRegex(table.getFileSavePluginRegex());
		
		info.setUpdateStatus(table.getUpdateStatus());
		info.setSiteId(table.getSiteId());
		
		info.setRulesVerId(table.getRulesVerId());
		
		HttpRequestInfo httpRequestInfo = null;
		
		if(table.getHttpRequestId() != null){
			
			httpRequestInfo = application.getHttpRequestService().getRequestInfo(table.getHttpRequestId());
			
		}
		
		info.setHttpRequestInfo(httpRequestInfo);
		
		info.setConditionRules(table.getConditionRules());
		
		info.setIsUpdateUrlStatus(table.getIsUpdateUrlStatus());
		info.setUrlStatus(table.getUrlStatus());
		
		return info;
	}
	
	/**
	 * Looks the record up by primary key and throws CrawlException naming the id when it is
	 * absent, so callers never receive null.
	 */
	@Override
	public Crawler_DeployTable loadTable(Long id){
		Crawler_DeployTable table  = (Crawler_DeployTable) application.getDatabase().getById(Crawler_DeployTable.class, id);
		if(table == null){
			throw new CrawlException("Object with id \"" + id + "\" not found ! ");
		}
		return table;
	}
	
	@Override
	public List<Crawler_DeployTable> listAllTables(){
		// Queries use the form "select from <class name> where ...", with & joining conditions.
		return application.getDatabase().query("select from " + Crawler_DeployTable.class.getName());
	}
	
	@Override
	public List<Crawler_DeployTable> listTablesBySite(Long siteId){
		return application.getDatabase().query("select from " + Crawler_DeployTable.class.getName() + " where siteId=="+siteId);
	}
	
	
	
	
	/**
	 * Status is always part of the filter and is quoted; siteId and when are appended only when
	 * non-null, e.g. ("ACTIVE", 7, "1") gives "where status=='ACTIVE' & siteId==7 & when=='1'".
	 */
	@Override
	@SuppressWarnings("deprecation")
	public List<Crawler_DeployTable> queryDeploys(Long siteId , String status , String when){
		String sql = "select from " + Crawler_DeployTable.class.getName() + " where status=='"+status+"'";
		if(siteId != null){
			sql += " & siteId=="+siteId;
		}
		if(when != null){
			sql += " & when=='"+when+"'";
		}
		return application.getDatabase().query(sql);
	}
	
	
	@Override
	public Crawler_DeployTable queryUrlImportTable(){
		String sql = "select from " + Crawler_DeployTable.class.getName() + " where isUrlImportInter=='Y'";
		application.getDatabase().query(sql);
		return null;
	}
	
	
	/**
	 * Counts records of any status for the site and returns true when there is at least one.
	 */
	@Override
	public boolean hasDeploys(Long siteId){
		String sql = "select from " + Crawler_DeployTable.class.getName() + " where siteId=="+siteId;
		if(this.application.getDatabase().count(sql) < 1){
			return false;
		}
		return true;
	}
	
	@Override
	public Long saveTable(Crawler_DeployTable table){
		// Persists first, then clears the site's list cache and resets its digest; the returned id
		// is read from the table after the save.
		this.application.getDatabase().save(table);
		this.application.getCacheManager().getDeployListCache().clearBySite(table.getSiteId());
		this.application.getSiteService().resetDigestById(table.getSiteId());
		return table.getId();
	}
	
	@Override
	public boolean updateTable(Crawler_DeployTable table){
		// The instance returned by merge is used for the following calls, so the site id and id
		// come from the merged record; the method always returns true.
		table = (Crawler_DeployTable) this.application.getDatabase().merge(table);
		this.application.getCacheManager().getDeployListCache().clearBySite(table.getSiteId());
		this.application.getCacheManager().getDeployCache().remove(table.getId().toString());
		this.application.getSiteService().resetDigestById(table.getSiteId());
		return true;
	}

	@Override
	public boolean removeById(Long id){
		// Applies the same not-found check as loadTable, then delegates the delete and cache
		// eviction to removeTable.
		Crawler_DeployTable table = (Crawler_DeployTable)this.application.getDatabase().getById(Crawler_DeployTable.class, id);
		if(table == null){
			throw new CrawlException("Object with id \"" + id + "\" not found ! ");
		}
		return this.removeTable(table);
	}
	
	/**
	 * Deletes the record, clears the site's list cache, evicts the single-rule entry and resets
	 * the site digest; it always returns true.
	 */
	public boolean removeTable(Crawler_DeployTable table){
		this.application.getDatabase().delete(table);
		this.application.getCacheManager().getDeployListCache().clearBySite(table.getSiteId());
		this.application.getCacheManager().getDeployCache().remove(table.getId().toString());
		this.application.getSiteService().resetDigestById(table.getSiteId());
		return true;
	}
	
	/**
	 * The name is bound as a query parameter. With no deployId, any match counts as taken;
	 * otherwise only a match with a different id counts, so editing a record that keeps its own
	 * name is no clash. Example: one record id 5 named "A" gives false for deployId 5 and true for
	 * deployId 6.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean isNameTaken(Long siteId , Long deployId , String deployName){
		List<Crawler_DeployTable> list = application.getDatabase().queryWithParam("select from " + Crawler_DeployTable.class.getName() + " where siteId=="+siteId + " & name==nameParam parameters String nameParam", deployName);
		if(list != null && !list.isEmpty()){
			if(deployId == null){
				return true;
			}
			for(Crawler_DeployTable table : list){
				if(!table.getId().equals(deployId)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Runs the same query as isNameTaken and returns the first match or null, so with duplicate
	 * names the result depends on the query's order.
	 */
	@SuppressWarnings("deprecation")
	public Crawler_DeployTable findByName(Long siteId , String deployName){
		List<Crawler_DeployTable> list = application.getDatabase().queryWithParam("select from " + Crawler_DeployTable.class.getName() + " where siteId=="+siteId + " & name==nameParam parameters String nameParam", deployName);
		if(list != null && !list.isEmpty()){
			return list.get(0);
		}
		return null;
	}

	
	/**
	 * Upserts by site id and name: an existing record with that name is reused, and its id and
	 * plugin id are carried over.
	 */
	@Override
	public Long saveDeploy(DbConfig dbconfig){
		String message = dbconfig.getMessage();
		// Defaults are when "1", where "1" and update status "Y"; the regex captures the quoted
		// src value of an img tag.
		String when = "1";
		String where = "1";
		String updateStatus = "Y";
		String fileSavePluginRegex = "<\\s*img[^<]+src=[\"'](.*?)[\"'][^<]*?>";
		
		Crawler_DeployTable deployTable = this.findByName(dbconfig.getSiteId(), dbconfig.getName());
		if(deployTable == null){
			deployTable = new Crawler_DeployTable();
		}
		// The id is captured before the setters run, so the null test further down tells a new
		// record from an existing one.
		Long deployTableId = deployTable.getId();
		Long deployPluginId = deployTable.getDeployPluginId();
		
		// A plugin config is built only when the config's name equals the Database site type name;
		// other names keep the existing plugin id, or null for a new record.
		if(SiteType.Database.name().equals(dbconfig.getName())){
			Map<String,String> conf = new HashMap<String,String>();
			conf.put("HOST", dbconfig.getHost());
			conf.put("PORT", dbconfig.getPort());
			conf.put("DB", dbconfig.getDb());
			conf.put("USER", dbconfig.getUser());
			conf.put("PASSWORD", dbconfig.getPassword());
			conf.put("CHARSET", dbconfig.getCharset());
			conf.put("TABLE", "crawler-jdbc0");
			
			List<String[]> schema = new ArrayList<String[]>();
			schema.add(new String[]{"crawlUrl" ,"1500"});
			schema.add(new String[]{"md5Digest" ,"32"});
			
			//将参数配置 schema字段
			if(dbconfig.getDeployParams() != null && !"".equals(dbconfig.getDeployParams())){
				// Each deploy-param key becomes an extra schema entry paired with "500", e.g.
				// "title=x&body=y" adds title and body in the key set's order.
				Map<String,String[]> params = UrlUtil.parseQueryMap(dbconfig.getDeployParams());
				if(params != null && !params.isEmpty()){
					Set<String> keys = params.keySet();
					for(String key : keys){
						schema.add(new String[]{key, "500"});
					}
				}
			}
			where = "2";
			PluginService pluginService = application.getPluginService();
			// The plugin is created on first save; otherwise the plugin already referenced is
			// updated, and the id returned by that call is stored.
			if(deployTable.getDeployPluginId() == null){
				deployPluginId = pluginService.createPlugin(dbconfig.getSiteId(),conf,schema);
			}else{
				deployPluginId = pluginService.updatePlugin(deployTable.getDeployPluginId(),conf, schema);
			}
		}
		
		// A non-null site-by-URL setting sets where to "4", replacing the "2" set by the Database
		// branch.
		if((dbconfig.getSiteIdByUrl() != null)){
			where = "4";
			deployTable.setSiteIdByURL(dbconfig.getSiteIdByUrl());
			deployTable.setLabelByURL(dbconfig.getLabelByUrl());
		}
		
		deployTable.setId(deployTableId);
		deployTable.setDeployUrl(dbconfig.getDeployUrl());
		deployTable.setWhen(when);
		deployTable.setWhere(where);
		deployTable.setSiteId(dbconfig.getSiteId());
		deployTable.setName(dbconfig.getName());
		deployTable.setDeployParams(dbconfig.getDeployParams());
		deployTable.setDeployPluginId(deployPluginId);
		deployTable.setUpdateStatus(updateStatus);
		deployTable.setIsUploadImage(dbconfig.getIsUploadImage());
		deployTable.setFileSavePluginRegex(fileSavePluginRegex);
		deployTable.setImageLabels(dbconfig.getImageLabels());
		deployTable.setMessage(message);
		deployTable.setStatus(DeployStatus.ACTIVE.name());
		deployTable.setRulesVerId(dbconfig.getRulesVerId());
		
		// A new record also gets an HTTP request slot before its first save; an existing record is
		// merged and keeps its request id.
		if(deployTableId == null){
			String requestName = dbconfig.getRequestName();
			
			HttpRequestService httpRequestService = this.application.getHttpRequestService();
			
			if(requestName == null || "".equals(requestName)){
				// Fallback name, e.g. name "Database" on site 7 gives "Database_7", and the slot
				// name becomes "Database_7-POST-UTF-8" because charset is always set here.
				requestName = dbconfig.getName()+"_"+dbconfig.getSiteId();
			}
			String charset = "UTF-8";
			HttpUtil.HttpMethod method = HttpUtil.HttpMethod.POST;
			String slotName = requestName+"-"+method.name();
			if(charset != null){
				slotName += "-"+charset;
			}
			Long httpRequestId = httpRequestService.createRequest(slotName, charset, null, method.name());
			deployTable.setHttpRequestId(httpRequestId);
			return saveTable(deployTable);
		}else{
			this.updateTable(deployTable);
			return deployTableId;
		}
	}
	
	/**
	 * Returns null when the site has no record with that name. Otherwise it always holds the four
	 * deploy fields, plus seven db keys for the Database type when the plugin config has
	 * properties; any key whose pattern does not match stays null.
	 */
	@Override
	public Map<String,String> getDeployConfig(Long siteId , String name){
		Crawler_DeployTable deployTable = this.findByName(siteId, name);
		if(deployTable == null){
			return null;
		}
		Map<String,String> config = new HashMap<String,String>();
		if(SiteType.Database.name().equals(name)){
			Long pluginConfigId = deployTable.getDeployPluginId();
			if(pluginConfigId != null){
				Crawler_PluginConfigTable pluginConfigTable = this.application.getPluginConfigDao().getPluginConfig(pluginConfigId);
				if(pluginConfigTable.getProperties() != null){
					String dbHost = null;
					String dbPort = null;
					String dbName = null;
					String dbUser = null;
					String dbPassword = null;
					String dbCharset = null;
					String dbTable = null;
					String content = pluginConfigTable.getProperties().getValue();
					Pattern rx = Pattern.compile("driver-url=jdbc:mysql://(.*?):(\\d+)/(.*?)\\?(.*?)characterEncoding=(.*+)");
					Matcher matcher = rx.matcher(content);
					if(matcher.find()){
						dbHost = matcher.group(1);
						dbPort = matcher.group(2);
						dbName = matcher.group(3);
						dbCharset = matcher.group(5);
					}
					// This pattern and the two that follow each take the rest of the line after
					// the first match of their key.
					rx = Pattern.compile("user=(.*+)");
					matcher = rx.matcher(content);
					if(matcher.find()){
						dbUser = matcher.group(1);
					}
					rx = Pattern.compile("password=(.*+)");
					matcher = rx.matcher(content);
					if(matcher.find()){
						dbPassword = matcher.group(1);
					}
					rx = Pattern.compile("table=(.*+)");
					matcher = rx.matcher(content);
					if(matcher.find()){
						dbTable = matcher.group(1);
					}
					config.put("dbHost", dbHost);
					config.put("dbPort", dbPort);
					config.put("dbName", dbName);
					config.put("dbUser", dbUser);
					config.put("dbPassword", dbPassword);
					config.put("dbCharset", dbCharset);
					config.put("dbTable", dbTable);
				}
			}
		}
		config.put("deployName", deployTable.getName());
		config.put("deployUrl", deployTable.getDeployUrl());
		config.put("deployParams", deployTable.getDeployParams());
		config.put("isUploadImage", deployTable.getIsUploadImage());
		return config;
	}
		
}
