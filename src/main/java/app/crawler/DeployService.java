/*
 * Contract for deploying crawled data to rules, either by a stored row's id or from a JSON string.
 */
package app.crawler;

import java.util.List;

/**
 * Deploys crawled data by the deploy rules (DeployServiceImpl).
 */
public interface DeployService {
	void deployCrawlData(int start, Long siteId, String deployLogId, String deployTaskId);

	void deployPendingData(int start);

	String deployTest(Long crawlDataId, Long deployRuleId);

	String deployToRules(Long siteId, Long crawlDataId);

	/**
	 * DeployQueue calls this for rows that were not stored, passing a null log id and its own
	 * filtered rules.
	 */
	void deployToRuleList(Long siteId, Long crawlUrlId, String dataStr, String crawlUrl, String dataDigest,
			String deployLogId, List<DataRule> ruleList, String deployTaskId);

	void deployCrawlDataToRules(Long crawlDataId, String deployLogId, List<DataRule> ruleList, String deployTaskId);
}
