/*
 * Contract for storing and reading deploy rules, both as stored table rows and as DataRule
 * objects; toDeployInfo converts a row into a rule.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DeployTable;

import java.util.List;
import java.util.Map;

/**
 * The store of deploy rules (DeployTableService).
 */
public interface DeployRuleDao {
	/**
	 * DeployQueue calls this with "1" and drops the rules whose where is "4" before deploying.
	 */
	List<DataRule> listDeploys(Long siteId, String when);

	DataRule getDeploy(Long id);

	DataRule toDeployInfo(Crawler_DeployTable table);

	Crawler_DeployTable loadTable(Long id);

	List<Crawler_DeployTable> listAllTables();

	List<Crawler_DeployTable> listTablesBySite(Long siteId);

	List<Crawler_DeployTable> queryDeploys(Long siteId, String status, String when);

	Crawler_DeployTable queryUrlImportTable();

	boolean hasDeploys(Long siteId);

	Long saveTable(Crawler_DeployTable table);

	boolean updateTable(Crawler_DeployTable table);

	boolean removeById(Long id);

	boolean isNameTaken(Long siteId, Long deployId, String deployName);

	/**
	 * Takes the form values gathered in a DbConfig and answers a Long id.
	 */
	Long saveDeploy(DbConfig dbconfig);

	Map<String, String> getDeployConfig(Long siteId, String name);
}
