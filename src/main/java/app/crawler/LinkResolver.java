/*
 * Acts as a filter step that replaces a crawl rule's content with the page found at the rule's
 * target URL, then passes the rule down the filter chain. The request settings come from the rule,
 * or else from its site, or else are newly made. A Referer header is set to the rule's URL, and
 * the site cookie is sent with the request. A fetch that throws IOException is retried once. When
 * link rewriting is on, the fetched HTML is normalised through Jsoup, and its href and src values
 * are made absolute against the response URL.
 */
package app.crawler;

import com.evsaro.crawler.bean.CrawlRule;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public final class LinkResolver extends AbstractResolver implements Filter {
    /**
     * Supplies the HTTP fetcher used for the target page.
     */
    private AppContext context;

    public LinkResolver(AppContext ctx) {
        this.context = ctx;
    }

    /**
     * Handles a "${SYSTEM-TIME(format)}" placeholder: the text inside the parentheses is used as a
     * date format for the current time. For the sample value, group(1) is "yyyy-MM-dd HH:mm:ss  "
     * with its trailing spaces kept, so the output also ends in spaces. The output is printed once
     * raw and once trimmed.
     */
    public static void printSystemTime(String[] args) {
        String value = " ${SYSTEM-TIME(yyyy-MM-dd HH:mm:ss  )} ";
        // \Q...\E makes "${" and ")}" literal. The ^ and $ anchors work only because the value is
        // trimmed first.
        Pattern pv = Pattern.compile("^\\Q${SYSTEM-TIME(\\E(.*?)\\Q)}\\E$",
                Pattern.CASE_INSENSITIVE);
        Matcher mv = pv.matcher(value.trim());
        if (mv.find()) {
            String format = mv.group(1);
            value = DateFormatter.format(new Date(), format);
            System.out.println(value);
        }
        System.out.println(value.trim());
    }

    /**
     * 将详情页内的链接转为绝对路径
     */
    public final void resolveLinks(CrawlRule rule, List<CrawlRule> parents,
                                   List<List<CrawlRule>> groups, Map<String, String> header,
                                   FilterChain<CrawlRule> chain) {
        // Rules that are not resolvable skip straight to the doFilter call at the end, so each
        // path calls the chain exactly once.
        if (rule.isResolvable()) {
            if (rule.getTargetUrl() == null
                    || "".equals(rule.getTargetUrl().trim())) {
                chain.doFilter(rule, parents, groups, header);
                // The return keeps the final doFilter call from running a second time for a blank
                // target.
                return;
            }
            String parentURL = rule.getUrl();
            String targetUrlPattern = rule.getTargetUrl().trim();
            // Only the first http or https URL found in the target string is used. If none is
            // found, the rule goes on unchanged.
            Pattern pt = Pattern.compile("https?://(\\S+)",
                    Pattern.CASE_INSENSITIVE);
            Matcher mt = pt.matcher(targetUrlPattern);
            if (mt.find()) {
                String targetUrl = mt.group();
                HttpResponse httpResponse = null;
                HttpRequestInfo requestInfo = rule.getRequestInfo();
                if (requestInfo == null) {
                    requestInfo = rule.getSite().getRequestInfo();
                }
                if (requestInfo == null) {
                    requestInfo = new HttpRequestInfo();
                }
                if (requestInfo.getHeaders() == null) {
                    requestInfo.setHeaders(new HashMap<String, String>());
                }
                // This is set on the chosen request info object itself, so the Referer is the
                // rule's URL for this fetch.
                requestInfo.getHeaders().put("Referer", rule.getUrl());
                PageRequest request = new PageRequest();
                request.setRequestInfo(requestInfo);
                request.setCookie(rule.getSite().getCookie());
                try {
                    httpResponse = context.getHttpFetcher().fetch(
                            request, targetUrl, true, null, null);
                    rule.setContent(httpResponse.getContent());
                } catch (IOException e) {
                    LogUtil.error("Fetch failed, fetch url:" + targetUrl
                            + ", parent url:" + parentURL + ", log:"
                            + e.toString());
                    // 重试
                    try {
                        // This is a single retry with the same request. If it fails too, the rule
                        // keeps whatever content it had before.
                        httpResponse = context.getHttpFetcher().fetch(
                                request, targetUrl, true, null, null);
                        rule.setContent(httpResponse.getContent());
                    } catch (IOException ex) {
                        LogUtil.error("Retry failed, fetch url:" + targetUrl
                                + ", parent url:" + parentURL + ", log:"
                                + ex.toString());
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.error("Fetch failed, fetch url:" + targetUrl
                            + ", parent url:" + parentURL + ", log:"
                            + e.toString());
                }
                if (httpResponse != null && httpResponse.getContent() != null) {
                    if (rule.isRewriteLinks()) {
                        // The content is re-serialised through Jsoup before the regex runs, so
                        // attribute values are scanned in the serialised form. If getHtml gives
                        // null, the rule's content is set to null.
                        String content = HtmlDocument.wrap(
                                Jsoup.parse(httpResponse.getContent())).getHtml();
                        if (content != null) {
                            content = rewriteUrls(httpResponse.getUrl(), content,
                                    "(?:href|src)=[\"'](.*?)[\"']");
                        }
                        rule.setContent(content);
                    }
                }
            }
        }
        chain.doFilter(rule, parents, groups, header);
    }

    /**
     * Runs the callback on each href/src match, with group 1 being the quoted attribute value. If
     * the regex call throws, the error is logged and the content is returned as it came in,
     * because the reassignment never happens.
     */
    private String rewriteUrls(final String baseUrl, String content,
                               String urlPattern) {
        try {
            content = RegexUtil.replaceAll(urlPattern, content,
                    new RegexUtil.RegexCallback() {
                        @Override
                        public String replace(String match, String url) {
                            if (url == null || "".equals(url)) {
                                // For an empty value, null goes back to RegexUtil, which decides
                                // what to do with it.
                                return null;
                            }
                            if (url.startsWith("javascript:")
                                    || url.startsWith("file:")) {
                                return url;
                            }
                            String absoluteUrl = UrlUtil.absoluteUrl(baseUrl, url);
                            if (absoluteUrl == null || "".equals(absoluteUrl)) {
                                return null;
                            }
                            // The original URL is quoted so that regex metacharacters in it match
                            // literally. For example, in "page?id=1" the "?" would otherwise make
                            // the "e" optional. quoteReplacement stops a "$" or "\" in the
                            // absolute URL from being read as a group reference.
                            return match.replaceFirst("\\Q" + url + "\\E", Matcher.quoteReplacement(absoluteUrl));
                        }
                    }, 1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        } catch (Exception ex) {
            LogUtil.error("regex:" + urlPattern + "\r\n content:" + content);
            ErrorLogger.log(ex);
        }
        return content;
    }

    @Override
    public void filter(Object params, List parents, List groups, Map header,
                        FilterChain chain) {
        // The cast throws ClassCastException if the chain passes anything other than a CrawlRule.
        CrawlRule rule = (CrawlRule) params;
        resolveLinks(rule, parents, groups, header, chain);
    }
}
