/*
 * Holds one field's rule as read from the rules JSON, plus scratch state set for each extracted
 * value. The first nine fields are the rule itself; of these, only replace, pattern, resolvable
 * and rewriteLinks have setters. The later fields pass the value, its replacement, the page and
 * fallback URLs and the results from one filter step to the next. The request info and the site
 * are the only transient fields.
 */
package com.evsaro.crawler.bean;

import app.crawler.HttpRequestInfo;
import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * A field of a site's rules (read from the rules JSON: name, selector, dataFormat, attr, unique,
 * replace, pattern, resolvable, rewriteLinks), and, per extracted value, what the filters read and write.
 */
public class CrawlRule {
    /**
     * name, selector, dataFormat, attr and unique have getters but no setters, so other code can
     * read them but cannot assign them through this class.
     */
    private String name;
    private String selector;
    private String dataFormat;
    private String attr;
    private boolean unique;
    private boolean replace;
    private String pattern;
    private boolean resolvable;
    private boolean rewriteLinks;

    // per value: the value (regex), the field it replaces, the page and site URLs, the results
    private String regex;
    private String replacement;
    private String pageUrl;
    private String fallbackUrl;
    private String result;
    private String url;
    private String targetUrl;
    private String content;
    /**
     * Marked transient together with site, unlike the other per-value fields, so a serializer that
     * honours transient skips both of them.
     */
    private transient HttpRequestInfo requestInfo;
    private transient Crawler_SiteTable site;

    public String getName() {
        return name;
    }

    public String getSelector() {
        return selector;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public String getAttr() {
        return attr;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isResolvable() {
        return resolvable;
    }

    public void setResolvable(boolean resolvable) {
        this.resolvable = resolvable;
    }

    public boolean isRewriteLinks() {
        return rewriteLinks;
    }

    public void setRewriteLinks(boolean rewriteLinks) {
        this.rewriteLinks = rewriteLinks;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public HttpRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(HttpRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public Crawler_SiteTable getSite() {
        return site;
    }

    public void setSite(Crawler_SiteTable site) {
        this.site = site;
    }
}
