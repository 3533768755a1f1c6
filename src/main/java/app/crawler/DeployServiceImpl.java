/*
 * Deploys stored crawl data to deploy rules. Each public entry point gathers the URL, digest, URL
 * id and JSON data string and sends them through doDeploy, which parses the JSON into DataBean
 * objects and runs CrawlTaskExecutor for one rule. deployOne wraps doDeploy with an HTML log line
 * and optional log records, and deployTable applies one crawl data row to every rule while
 * appending a deploy status to that row. Batch methods page through rows 50 at a time and stop
 * early when the shared AppContext reports an interrupt, saving the page end through the task
 * queue. Status values written to the logs are 1 for success and -1 for failure.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlDataDeployTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_DeployTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeployServiceImpl implements DeployService {
    
    /**
     * Supplies every DAO, the task manager, the log stores and the interrupt flag; it is set once
     * by the constructor.
     */
    private AppContext context;
    
    public DeployServiceImpl(AppContext context) {
        this.context = context;
    }
    
    @Override
    public void deployCrawlData(int start, Long siteId, String deployLogId, String deployTaskId) {
        // Rules are chosen by site and deploy log id; with none there is nothing to deploy and no
        // progress is saved.
        List<DataRule> deployRules = context.getDeployRuleDao().listDeploys(siteId, deployLogId);
        if (deployRules == null || deployRules.isEmpty()) {
            return;
        }
        int end;
        List<Crawler_CrawlDataTable> dataList;
        CrawlDataDao crawlDataDao = context.getCrawlDataDao();
        do {
            // Each page spans 50 rows, e.g. start 100 gives end 150, and that end is the value
            // saved as progress on interrupt.
            end = start + 50;
            dataList = crawlDataDao.findPending(siteId, start, end);
            if (dataList == null || dataList.isEmpty()) {
                break;
            }
            for (Crawler_CrawlDataTable data : dataList) {
                // No deploy log or task id is passed, so deployOne writes neither the site deploy
                // log nor the success event for these rows.
                deployTable(data, null, deployRules, null);
                // This break leaves only the row loop; the check below then saves progress and
                // leaves the page loop.
                if (context.isInterrupted()) {
                    break;
                }
            }

            if (context.isInterrupted()) {
                // The true flag marks progress from this site-scoped run; deployPendingData passes
                // false with no site or task id.
                context.getTaskManager().getTaskQueue().saveProgress(end, siteId, deployTaskId, true);
                break;
            }
        } while (true);
        
        LogUtil.info("Data deploy finished.");
    }

    @Override
    public void deployPendingData(int start) {
        // Null filters load rules for all sites, indexed by id so each pending row can find the
        // rule it was recorded against.
        List<DataRule> deployList = context.getDeployRuleDao().listDeploys(null, null);
        if (deployList == null || deployList.isEmpty()) {
            return;
        }
        
        Map<Long, DataRule> idRuleMap = new HashMap<Long, DataRule>(deployList.size());
        for (DataRule rule : deployList) {
            idRuleMap.put(rule.getId(), rule);
        }
        
        CrawlDataDao crawlDataDao = context.getCrawlDataDao();
        DeployDataDao deployDataDao = context.getDeployDataDao();
        int end;
        while (true) {
            end = start + 50;
            List<Crawler_CrawlDataDeployTable> pendingDataList = deployDataDao.listDeployDataPage(start, end);
            if (pendingDataList == null || pendingDataList.isEmpty()) {
                // Running out of rows returns without saving progress; only an interrupt reaches
                // the saveProgress call below.
                return;
            }
            
            for (Crawler_CrawlDataDeployTable dataDetail : pendingDataList) {
                String crawlUrl = dataDetail.getUrl();
                String md5Digest = dataDetail.getDataDigest();
                Long crawlUrlId = dataDetail.getOriginalUrlId();
                String dataStr = dataDetail.getJson().getValue();
                
                DeployResult deployResult;
                Long dataId = dataDetail.getCrawlDataId();
                // A rule that is no longer in the rule list yields a failed result with a fixed
                // message instead of an exception.
                if (idRuleMap.containsKey(dataDetail.getDeployId())) {
                    DataRule deployRule = idRuleMap.get(dataDetail.getDeployId());
                    // Null crawl data and site ids keep doDeploy from storing this failure again
                    // as a new retry row.
                    deployResult = doDeploy(null, null, crawlUrlId, dataStr, crawlUrl, md5Digest, deployRule);
                } else {
                    deployResult = new DeployResult();
                    deployResult.setSuccess(false);
                    deployResult.setMessage("Deploy rules not found.");
                }
                
                // The status stays -1 on failure; the row is marked success or failure either way,
                // and the crawl data log is appended only when the row points at crawl data.
                int status = -1;
                if (deployResult.isSuccess()) {
                    status = 1;
                    deployDataDao.markSuccess(dataDetail);
                } else {
                    deployDataDao.markFailure(dataDetail);
                }
                if (dataId != null) {
                    crawlDataDao.appendDeployLog(dataId, dataDetail.getDeployId(), status);
                }
            }
            
            // The interrupt is checked once per page, so a whole page of up to 50 rows completes
            // first.
            if (context.isInterrupted()) {
                break;
            }
        }
        
        context.getTaskManager().getTaskQueue().saveProgress(end, null, null, false);
    }
    
    @Override
    public String deployTest(Long crawlDataId, Long deployRuleId) {
        DeployRuleDao deployRuleDao = context.getDeployRuleDao();
        // The rule is built from a single deploy table loaded by id, whatever its status, so rules
        // that are not active can still be tested.
        final Crawler_DeployTable deployTable = deployRuleDao.loadTable(deployRuleId);
        final DataRule dataRule = deployRuleDao.toDeployInfo(deployTable);
        
        Crawler_CrawlDataTable crawlDataTable = context.getCrawlDataDao().getByIdWithData(crawlDataId);
        final String resultStr;
        if (crawlDataTable != null) {
            String crawlUrl = crawlDataTable.getCrawlUrl();
            String dataDigest = crawlDataTable.getMd5Digest();
            Long crawlUrlId = crawlDataTable.getCrawlUrlId();
            String dataStr = crawlDataTable.getData().getValue();
            // With null crawl data and site ids a failed test is not kept for retry; the returned
            // string is the result's message, on success or failure.
            final DeployResult deployResult = doDeploy(null, null, crawlUrlId, dataStr, crawlUrl, dataDigest, dataRule);
            resultStr = deployResult.getMessage();
        } else {
            final DeployResult deployResult = new DeployResult();
            // Without stored data the executor runs with literal text for the URL and digest and
            // no data list; unlike doDeploy, exceptions here are not caught.
            CrawlTaskExecutor.execute(null, deployResult, context, null, "Deploy test", null, dataRule, "Deploy test dataDigest");
            resultStr = deployResult.getMessage();
        }
                
        return resultStr;
    }
    
    @Override
    public String deployToRules(Long siteId, Long crawlDataId) {
        DeployRuleDao deployRuleDao = context.getDeployRuleDao();
        // Only rules in ACTIVE status for the site are used; an empty result returns a localized
        // not-found message.
        List<Crawler_DeployTable> ruleList = deployRuleDao.queryDeploys(siteId, DeployStatus.ACTIVE.name(), null);
        if (ruleList == null || ruleList.isEmpty()) {
            return MessageBundle.getMessage("crawldata.notfound.deploy");
        }
        
        CrawlDataDao crawlDataDao = context.getCrawlDataDao();
        Crawler_CrawlDataTable crawlData = crawlDataDao.getById(crawlDataId);
        String crawlUrl = crawlData.getCrawlUrl();
        String dataDigest = crawlData.getMd5Digest();
        Long crawlUrlId = crawlData.getCrawlUrlId();
        String dataStr = crawlData.getData().getValue();
        // Accumulates one HTML fragment per rule, green for success and red with the error message
        // for failure, each followed by a line break.
        String resultStr = "";
        final int size = ruleList.size();
        for (int i = 0; i < size; i++) {
            Crawler_DeployTable table = ruleList.get(i);
            DataRule deployRule = deployRuleDao.toDeployInfo(table);
            // Both ids are passed, so any failure here is also saved by doDeploy for a later
            // retry.
            DeployResult deployResult = doDeploy(crawlDataId, siteId, crawlUrlId, dataStr, crawlUrl, dataDigest, deployRule);
            int status = -1;
            if (deployResult.isSuccess()) {
                status = 1;
                resultStr += MessageBundle.getMessage("deployData.to") 
                        + deployRule.getName() + "，" 
                        + "<span style='color:#00FC00;'>success</span>";
            } else {
                resultStr += MessageBundle.getMessage("deployData.to") 
                        + deployRule.getName() + "，" 
                        + "<span style='color:#FD4343;'>failure，message：" 
                        + deployResult.getMessage() + "</span>";
            }
            // The status is logged on the crawl data row for each rule, 1 or -1, after the message
            // is built.
            crawlDataDao.appendDeployLogOf(crawlData, deployRule.getId(), status);
            resultStr += "<br/>";
        }
        
        return resultStr;
    }
    
    @Override
    public void deployToRuleList(Long siteId, Long crawlUrlId, String dataStr, String crawlUrl, String dataDigest,
            String deployLogId, List<DataRule> ruleList, String deployTaskId) {
        // No crawl data id is passed, so failures are logged but never saved for retry; an empty
        // list does nothing.
        for (DataRule deployRule : ruleList) {
            deployOne(null, siteId, crawlUrlId, dataStr, crawlUrl, dataDigest, deployRule, deployLogId, deployTaskId);
        }
    }

    @Override
    public void deployCrawlDataToRules(Long crawlDataId, String deployLogId, List<DataRule> ruleList, String deployTaskId) {
        Crawler_CrawlDataTable crawlDataTable = context.getCrawlDataDao().getById(crawlDataId);
        // The deploy log and task ids are passed on so deployOne records both the log line and the
        // success events.
        deployTable(crawlDataTable, deployLogId, ruleList, deployTaskId);
    }
    
    private void deployTable(Crawler_CrawlDataTable data, String deployLogId, List<DataRule> deployList, String deployTaskId) {
        // Rows with no stored data are skipped entirely, with no log entry.
        if (data.getData() == null) {
            return;
        }
        String crawlUrl = data.getCrawlUrl();
        String md5Digest = data.getMd5Digest();
        Long crawlUrlId = data.getCrawlUrlId();
        String dataStr = data.getData().getValue();
        Long siteId = data.getSiteId();
        Long dataId = data.getId();
        
        CrawlDataDao crawlDataDao = context.getCrawlDataDao();
        for (DataRule deployRule : deployList) {
            // Every rule is tried even after an earlier one fails, and each result is logged on
            // the row.
            DeployResult deployResult = deployOne(dataId, siteId, crawlUrlId, dataStr, 
                    crawlUrl, md5Digest, deployRule, deployLogId, deployTaskId);
            int status = -1;
            if (deployResult.isSuccess()) {
                status = 1;
            }
            crawlDataDao.appendDeployLogOf(data, deployRule.getId(), status);
        }
    }
    
    private DeployResult deployOne(
            Long crawlDataId,
            Long siteId,
            Long crawlUrlId, 
            String dataStr, 
            String crawlUrl, 
            String dataDigest, 
            DataRule deployRule,
            String deployLogId,
            String deployTaskId) {
        DeployResult deployResult = doDeploy(crawlDataId, siteId, crawlUrlId, dataStr, crawlUrl, dataDigest, deployRule);
        String logInfo;
        if (deployResult.isSuccess()) {
            logInfo = MessageBundle.getMessage("deployData.to") + deployRule.getName() + "，" 
                    + "<span style='color:#00FC00;'>success</span>";
            // A success event is counted against the task only when a task id is given; failures
            // add no event.
            if (deployTaskId != null) {
                context.getLogDao().addLog(1, DeployEventType.PS.name(), deployTaskId);
            }
        } else {
            logInfo = MessageBundle.getMessage("deployData.to") + deployRule.getName() + "，" 
                    + "<span style='color:#FD4343;'>failure，message：" 
                    + deployResult.getMessage() + "</span>";
        }
        LogUtil.log(logInfo);
        // The HTML line always goes to the general log, and also to the site's deploy log when an
        // id is given.
        if (deployLogId != null) {
            context.getDeployLogDao().saveLog(siteId, deployLogId, logInfo);
        }
        
        return deployResult;
    }

    private DeployResult doDeploy(Long crawlDataId, Long siteId, Long crawlUrlId, 
            String dataStr, String crawlUrl, String dataDigest, DataRule deployRule) {
        // The JSON string is parsed once per call, before the try block, so a parse failure
        // propagates rather than becoming a failed result.
        List<DataBean> list = new JsonUtil<List<DataBean>>() {}.fromJson(dataStr);
        
        DeployResult deployResult = new DeployResult();
        try {
            CrawlTaskExecutor.execute(crawlDataId, deployResult, context, 
                    crawlUrlId, crawlUrl, list, deployRule, dataDigest);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            }
            deployResult.setSuccess(false);
            deployResult.setMessage(msg);
        }
        
        // keep failed deployments of stored crawl data for a later retry
        if (!deployResult.isSuccess() && crawlDataId != null && siteId != null) {
            context.getDeployDataDao().saveFailedDeploy(
                    crawlDataId, deployRule, siteId, crawlUrlId, dataStr, crawlUrl, dataDigest);
        }
        
        return deployResult;
    }

}
