/*
 * Keeps deployments that failed so they can be retried. saveFailedDeploy stores a row at status 0,
 * and listDeployDataPage pages through rows still at 0 in id order. markSuccess or markFailure
 * then moves a row to 1 or -1 by merging it back, which takes it out of later pages.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.model.Crawler_CrawlDataDeployTable;

import java.util.Date;
import java.util.List;

/**
 * Failed deployments kept for a retry: status 0 pending, 1 done, -1 failed again.
 */
public class DeployDataDao {
	private final AppContext context;

	public DeployDataDao(AppContext context) {
		this.context = context;
	}

	/**
	 * Only status 0 rows match, in ascending id order; from and to go to queryRange unchanged.
	 */
	public List<Crawler_CrawlDataDeployTable> listDeployDataPage(int from, int to) {
		return context.getDataStore().queryRange("select from " + Crawler_CrawlDataDeployTable.class.getName()
				+ " where status==0 order by id asc", from, to);
	}

	public void markSuccess(Crawler_CrawlDataDeployTable row) {
		row.setStatus(1);
		context.getDataStore().merge(row);
	}

	public void markFailure(Crawler_CrawlDataDeployTable row) {
		row.setStatus(-1);
		context.getDataStore().merge(row);
	}

	/**
	 * The rule's id becomes the deploy id, the raw data is wrapped in Text, and createDate is the
	 * time of saving.
	 */
	public void saveFailedDeploy(Long crawlDataId, DataRule rule, Long siteId, Long crawlUrlId, String data,
			String crawlUrl, String digest) {
		Crawler_CrawlDataDeployTable row = new Crawler_CrawlDataDeployTable();
		row.setCrawlDataId(crawlDataId);
		row.setDeployId(rule.getId());
		row.setSiteId(siteId);
		row.setOriginalUrlId(crawlUrlId);
		row.setJson(new Text(data));
		row.setUrl(crawlUrl);
		row.setDataDigest(digest);
		// Status 0 is what listDeployDataPage selects, so a saved row is picked up by the next
		// page read.
		row.setStatus(0);
		row.setCreateDate(new Date());
		context.getDataStore().save(row);
	}
}
