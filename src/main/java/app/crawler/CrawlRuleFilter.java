/*
 * Rewrites links for crawl rules marked as replace, then always passes the rule on to the next
 * filter in the chain. The page URL is the base for making links absolute, or the fallback URL
 * when the page URL is empty. A non-blank pattern rewrites every matched link in the rule's regex
 * text. Otherwise the whole regex text is treated as one link.
 */
package app.crawler;

import com.evsaro.crawler.bean.CrawlRule;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrawlRuleFilter extends AbstractResolver implements Filter
{

	public void applyRule(CrawlRule rule, final List<CrawlRule> ruleList,
			final List<List<CrawlRule>> urlLinkRuleGroupList, Map<String, String> dataMap,
			FilterChain<CrawlRule> filterChain)
	{
		if(rule.isReplace())
		{
			// A rule with no regex or no replacement skips rewriting and goes on to the chain
			// unchanged.
			if (rule.getRegex() == null || "".equals(rule.getRegex()) 
					|| rule.getReplacement() == null || "".equals(rule.getReplacement()))
			{
				filterChain.doFilter(rule, ruleList, urlLinkRuleGroupList, dataMap);
				return;
			}
	
			final String baseUrl;
			if(rule.getPageUrl() != null && !"".equals(rule.getPageUrl()))
			{
				baseUrl = rule.getPageUrl();
			}
			else
			{
				baseUrl = rule.getFallbackUrl();
			}
			
			if(rule.getPattern() != null && !"".equals(rule.getPattern().trim()))
			{
				String result = replaceByRegex(baseUrl, rule.getRegex(), rule.getPattern());
				rule.setResult(result);
			}
			else
			{
				String v = rule.getRegex().trim();
				// Only a trimmed value with no whitespace is made absolute; any other value leaves
				// the rule's result as it was.
				Pattern p = Pattern.compile("^\\S*$");
				Matcher m = p.matcher(v);
				if (m.find())
				{
					v = UrlUtil.absoluteUrl(baseUrl, v);
					rule.setResult(v);
				}
			}
		}


		filterChain.doFilter(rule, ruleList, urlLinkRuleGroupList, dataMap);
	}

	
	private String replaceByRegex(final String baseUrl, String content, String regex)
	{
		try
		{ 
			// The rule's regex value arrives here as the text to rewrite, and its pattern as the
			// regex. A javascript: link is kept as it is. Any other match has its first literal
			// occurrence replaced by the absolute form, quoted so that $ or \ in it stay literal.
			content = RegexUtil.replaceAll(regex, content, new RegexUtil.RegexCallback()
			{		
				@Override
				public String replace(String content, String v)
				{
					if(v.startsWith("javascript:"))
					{
						return v;
					}
					else
					{
						//URL转换为绝对地址
						String absoluteUrl = UrlUtil.absoluteUrl(baseUrl, v);
						if(absoluteUrl != null && !"".equals(absoluteUrl))
						{
							content = content.replaceFirst("\\Q" + v + "\\E", Matcher.quoteReplacement(absoluteUrl));
						}
						else
						{
							return null;
						}
					}
					return content;
				}
			}, 1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		catch (Exception e)
		{
			LogUtil.error("regex:" + regex + "\r\n content:" + content);
			ErrorLogger.logError(e);
		}
		
		return content;
	}

	/**
	 * Untyped entry point for the chain; the rule must be a CrawlRule or the cast throws.
	 */
	@Override
	public void filter(Object rule, List ruleList, List urlLinkRuleGroupList, Map dataMap, FilterChain filterChain)
	{
		applyRule((CrawlRule) rule, ruleList, urlLinkRuleGroupList, dataMap, filterChain);
	}

public static void main(String[] args) {
String baseUrl = "http://jandan.net/duan";

String content = "src='strd.do?ci=244004&cityId=9017&iy=-1' src='strd.do?ci=244004&cityId=9017&iy=-1' src='strd.do?ci=244004&cityId=9017&iy=-1'";
CrawlRuleFilter filter =   new CrawlRuleFilter();
String regex = "http://jandan.net/duan/page-1439#comment-3240131";
String para = "(.*)";
System.out.println( filter.replaceByRegex(baseUrl, regex, para));
}
}
