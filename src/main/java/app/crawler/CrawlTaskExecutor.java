/*
 * Carries out the deploy step for one crawled page, turning its data beans into a name-to-value
 * map that drives conditions, templates and requests. In order, it may update the stored URL's
 * status, then rewrite selected values through a file-save resolver. It then acts on the rule's
 * where code: "4" adds URLs from one labelled value to a site and "3" sends an email. Any other
 * code builds query and form parameters and, for "1" or "2", sends them over HTTP or to a plugin.
 * The outcome and message are written into the given deploy result.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrawlTaskExecutor
{
	
	public static void execute(Long originId, DeployResult deployResult, AppContext context, Long crawlUrlId, String crawlUrl,
			List<DataBean> dataList, DataRule rule,String md5digest)
	{
		Map<String, String> dataMap = new HashMap<String, String>();
		if(dataList != null)
		{
			for(DataBean b:dataList)
			{
				// If a name repeats, the last bean's value is kept.
				dataMap.put(b.getName(), b.getValue());
			}
		}
		
		// The status is stored only when the rule asks for it, a URL id is known, and the rule's
		// conditions hold for the data.
		if (rule.isUpdateUrlStatus() && crawlUrlId != null && ConditionEvaluator.evaluate(rule.getConditionRules(), dataMap))
		{
			// 更新URL状态
			CrawlUrlDao dao = context.getCrawlUrlDao();
			Crawler_CrawlUrlTable urlTable = dao.findById(crawlUrlId);
			urlTable.setStatus(rule.getUrlStatus());
			// Status -44 sets the invalid flag; every other status clears it.
			if (urlTable.getStatus().intValue() == -44)
			{
				urlTable.setIsInvalid(true);
			}
			else
			{
				urlTable.setIsInvalid(false);
			}
			dao.mergeUrl(urlTable);
		}

		if (rule.getFileSavePluginId() != null && rule.getImageLabels() != null)
		{
			String baseUrl = rule.getFileSaveSubDir();
			if (baseUrl != null && !"".equals(baseUrl))
			{
				// 处理URL日期参数
				if (baseUrl.indexOf("${sysDate}") != -1)
				{
					// The date placeholder is replaced with today's date as yyyyMMdd in the
					// configured time zone, before the other placeholders are rendered from the
					// data.
					baseUrl = baseUrl.replaceAll("\\$\\{sysDate}",
							DateFormatter.format(new Date(), "yyyyMMdd", context.getConfig().getTimeZone()));
				}
				// 处理URL模板
				baseUrl = TemplateUtils.render(dataMap, baseUrl);
			}
			
			// 处理数据
			VariableResolver resolver = context.getResolver(rule.getFileSavePluginId());
			// Each ${name} in the image labels picks one data value: for labels "${a},${b}" the
			// keys a and b are resolved, and names missing from the data are skipped. The resolved
			// values replace the originals, so every later template sees them.
			Pattern p = Pattern.compile("\\$\\{(.*?)\\}");
			Matcher m = p.matcher(rule.getImageLabels());
			while (m.find())
			{
				String key = m.group(1);
				if (dataMap.containsKey(key))
				{
					String value = resolver.resolve(dataMap.get(key), rule.getFileSavePluginRegex(), crawlUrl, baseUrl,
							rule.getDefaultValue(), rule.getFileSavePluginId());
					dataMap.put(key, value);
				}
			}
		}
		
		if("4".equals(rule.getWhere()))
		{
			Long siteId = rule.getSiteIdByURL();
			String content = dataMap.get(rule.getLabelByURL());
			try
			{
				context.getApiUrlSource().addUrlsInline(siteId, content, null);
				deployResult.setSuccess(true);
				deployResult.setMessage(MessageBundle.getMessage("deploy.success"));
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
				deployResult.setSuccess(false);
				deployResult.setMessage(e.getMessage());
			}
			
		}
		else if("3".equals(rule.getWhere()))
		{
			// 发送邮件
			LogUtil.info(MessageBundle.getMessage("deploy.to.email"));
			EmailConfig emailConfig = context.getEmailService().getEmailConfig(rule.getEmailNoticeId());
			
			if(emailConfig != null && emailConfig.getRecipients() != null)
			{
				// Recipients are separated by semicolons.
				String[] recipients = emailConfig.getRecipients().split(";");
				String subject = emailConfig.getSubject();
				if (subject != null && !"".equals(subject))
				{
					subject = TemplateUtils.render(dataMap, subject);
				}
				String body = emailConfig.getContent();
				if (body != null && !"".equals(body))
				{
					body = TemplateUtils.render(dataMap, body);
				}
				
				try
				{
					if(emailConfig.isAttachFile())
					{
						// With attachments on, the rendered body is sent as a .txt file named by
						// the current millisecond time, and the message text is empty.
						String fileName = System.currentTimeMillis() + ".txt";
						List<Attachment> attachments = new ArrayList<Attachment>(1);
						attachments.add(new Attachment(null, fileName, body.getBytes()));
						context.getEmailService().send("", subject, null, null, recipients, attachments);
					}
					else
					{
						context.getEmailService().send(body, subject, null, null, recipients, null);
					}
					deployResult.setSuccess(true);
					deployResult.setMessage(MessageBundle.getMessage("deploy.success"));
				}
				catch (Exception e)
				{
					ErrorLogger.logError(e);
					deployResult.setSuccess(false);
					deployResult.setMessage(e.getMessage());
				}
			}
			else
			{
				deployResult.setSuccess(false);
				deployResult.setMessage(MessageBundle.getMessage("deploy.email.config.errors"));
			}
		}
		else
		{
			// 部署任务
			String urlPattern = rule.getDeployUrl();
			String queryString = rule.getDeployParams();
			String method = "GET";
			String userAgent = null;
			Integer timeout = null;
			String charset = null;
			HttpRequestInfo requestInfo = rule.getHttpRequestInfo();
			HttpClient client = context.getHttpClient();
			List<com.evsaro.common.bean.Parameter> params = null;
			if (requestInfo != null)
			{
				userAgent = requestInfo.getUserAgent();
				method = requestInfo.getMethod();
				timeout = requestInfo.getTimeout();
				charset = requestInfo.getCharset();
				if (timeout == null)
				{
					timeout = context.getDefaultTimeout();
				}
				params = requestInfo.getParams();
			}
			
			// Falls back to the context default when there is no request info or it gives no
			// timeout.
			if (timeout == null)
			{
				timeout = context.getDefaultTimeout();
			}
			
			// 获取param
			Map<String, String[]> param = UrlUtil.parseQueryMap(queryString);
			for (String key : param.keySet())
			{
				String[] values = param.get(key);
				if (values == null)
				{
					continue;
				}
				List<String> newValues = new ArrayList<String>();
				// Each value is rendered from the data and blank results are dropped. Values that
				// render to "7" and " " keep only "7", and a key left with none maps to null
				// rather than being removed.
				for (int i = 0, size = values.length; i < size; i++)
				{
					values[i] = TemplateUtils.render(dataMap, values[i]);
					if (values[i] != null && !"".equals(values[i].trim()))
					{
						newValues.add(values[i]);
					}
				}
				if(!newValues.isEmpty())
				{
					param.put(key, newValues.toArray(new String[0]));	
				}
				else
				{
					param.put(key, null);
				}
			}
			// 获取formData
			Map<String, String[]> formData = new HashMap<String, String[]>();
			formData.put("crawlUrl", new String[] { crawlUrl });
			formData.put("md5Digest", new String[] { md5digest });
			
			if(originId != null)
			{
				formData.put("OriginId", new String[] { originId.toString() });
			}
			
			// Query parameters are merged last, so one named crawlUrl, md5Digest or OriginId
			// replaces the built-in value.
			formData.putAll(param); // 合并两个map
			param.clear();
			
			// 设置头部信息
			Map<String, String> headers = new HashMap<String, String>();
			if (requestInfo != null && requestInfo.getHeaders() != null)
			{
				headers.putAll(requestInfo.getHeaders());
			}
			if (userAgent != null && !"".equals(userAgent))
			{
				// Set after the copied headers, so the configured user agent wins over any
				// User-Agent header given there.
				headers.put("User-Agent", userAgent);
			}
			
			String output = "";
			if("1".equals(rule.getWhere()))
			{
				LogUtil.info(MessageBundle.getMessage("deploy.to.http"));
				HttpResponse response = null;
				try
				{
					List<Parameter> parameters = null;
					if (params != null && !params.isEmpty())
					{
						parameters = ParamConverter.convert(params);
					}
					
					HttpRequest request = new HttpRequest(ConfigProvider.getInstance());
					request.setCharset(charset);
					request.setUrl(urlPattern);
					request.setHeaders(headers);
					request.setParams(parameters);
					request.setCookieStore(context.getCookieStore());
					request.setTimeout(timeout);
					request.setFormData(formData);
					request.setSourceId(context.getSourceId());
					
					// Any method other than exactly GET, including a missing one, is sent as POST.
					if ("GET".equals(method))
					{
						response = client.get(request);
					}
					else
					{
						response = client.post(request);
					}
					output = response.getBody();
				}
				catch (Exception e)
				{
					// A failed request ends the method here with the exception message and skips
					// the message comparison below.
					ErrorLogger.logError(urlPattern, e);
					output = e.getMessage();
					deployResult.setSuccess(false);
					deployResult.setMessage(output);
					return;
				}
			}
			else if("2".equals(rule.getWhere()))
			{
				LogUtil.info(MessageBundle.getMessage("deploy.to.plugin"));
				// The timeout is passed multiplied by 1000.
				output = context.getPluginManager().invoke(context, rule.getDeployPluginId(), urlPattern, charset, timeout
						* 1000, headers, formData, crawlUrl);
				formData.clear();
			}
			
			// Success needs either no expected message or one exactly equal to the output:
			// expected "ok" with output "ok" succeeds, but with "OK" it fails. For where codes
			// other than 1 and 2, the output stays empty.
			deployResult.setSuccess(false);
			deployResult.setMessage(output);
			if (rule.getMessage() == null || rule.getMessage().isEmpty() || rule.getMessage().equals(output))
			{
				deployResult.setSuccess(true);
			}
			
		}
	}

	
}
