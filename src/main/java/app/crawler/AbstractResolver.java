package app.crawler;

/** Common base of the filters a crawled value passes through (CrawlRuleFilter, LinkResolver). */
public abstract class AbstractResolver {
}
