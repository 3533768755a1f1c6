package app.crawler;

/**
 * The deploy log: each line of a deploy job, under its log id.
 */
public class DeployLogDao {

	public void saveLog(Long siteId, String deployLogId, String info) {
		LogUtil.info("deploy log " + deployLogId + " (site " + siteId + "): " + info);
	}
}
