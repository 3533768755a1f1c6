/*
 * Holds one crawl site's settings as a JDO record that can be detached, with the id assigned by
 * the datastore on first persist. Several on/off settings are stored as strings and read through
 * helper methods that compare them with fixed literals. The literal sits on the left of each
 * equals call, so a null field never throws. Most of these helpers treat null or any unexpected
 * text as false. isSaveData is the exception and treats them as true. Links to other records are
 * kept as plain Long ids, not JDO relations. requestInfo lives only in memory and is never stored.
 */
package com.evsaro.crawler.model;

import com.evsaro.common.datastore.KeyedRecord;
import java.util.Date;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A site to crawl: its start URL, update mode, queues and interval settings.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_SiteTable implements KeyedRecord {
    /**
     * Stays null until the record is persisted, because the IDENTITY strategy generates it then.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    @Persistent
    private String name;
    /**
     * The column is declared as VARCHAR(1000), so the database must accept URLs up to that length.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String url;
    /**
     * Stored as raw text. isAuto() is true only for exactly "Y", so "y", "yes" or null all read as
     * false.
     */
    @Persistent
    private String isAuto;
    @Persistent
    private Integer updateMode;
    /**
     * Has no boolean helper in this class, so callers read the raw string themselves.
     */
    @Persistent
    private String isLoop;
    @Persistent
    private String isRepeat;
    @Persistent
    private String isRepeatData;
    /**
     * Read through isNotSaveRepeatData(), which is true only for "Y".
     */
    @Persistent
    private String isNotSaveRepeatData;
    /**
     * Has an inverted default: isSaveData() is false only for "N", so a null or empty field still
     * means save.
     */
    @Persistent
    private String isSaveData;
    @Persistent
    private String queueName;
    @Persistent
    private String deployQueueName;
    /**
     * Boolean wrappers may be null. Unboxing a getter result to boolean throws
     * NullPointerException when the value was never set.
     */
    @Persistent
    private Boolean pin2Sidebar;
    @Persistent
    private Boolean javaScript;
    @Persistent
    private Integer crawlNumLimit;
    @Persistent
    private Integer maxCrawlQueueLimit;
    @Persistent
    private Integer expiredDaysUrl;
    /**
     * Holds an id of another record rather than a JDO relation. The referenced row is not loaded
     * here, and deleting it does not clear this value.
     */
    @Persistent
    private Long urlfetchPluginId;
    @Persistent
    private Long httpRequestId;
    @Persistent
    private Long sessionId;
    @Persistent
    private Long urlCheckId;
    /**
     * Kept as plain text. Nothing in this class compiles or checks it as a pattern.
     */
    @Persistent
    private String urlCheckRegex;
    @Persistent
    private Integer sessionMode;
    @Persistent
    private Integer delay;
    /**
     * The interval settings are stored independently of one another. No ordering between
     * intervalMin and intervalMax is enforced here.
     */
    @Persistent
    private Boolean autoInterval;
    @Persistent
    private Integer interval;
    @Persistent
    private Integer intervalMin;
    @Persistent
    private Integer intervalMax;
    @Persistent
    private String isRealtimeCrawl;
    /**
     * Read through isNewDataInEndPage(), which maps null to false.
     */
    @Persistent
    private Boolean newDataInEndPage;
    @Persistent
    private Integer skipRows;
    @Persistent
    private Integer maxSize;
    /**
     * Stored as given. Nothing in this class computes or checks this digest.
     */
    @Persistent
    private String cacheMd5Digest;
    /**
     * Capped like url at VARCHAR(1000) in the column definition.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String cookie;
    @Persistent
    private Date createDate;
    @Persistent
    private Date updateDate;
    /**
     * Excluded from persistence, so a record fetched from the datastore has null here until
     * setRequestInfo is called.
     */
    @NotPersistent
    private app.crawler.HttpRequestInfo requestInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIsAuto() {
        return isAuto;
    }

    public void setIsAuto(String isAuto) {
        this.isAuto = isAuto;
    }

    public Integer getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(Integer updateMode) {
        this.updateMode = updateMode;
    }

    public String getIsLoop() {
        return isLoop;
    }

    public void setIsLoop(String isLoop) {
        this.isLoop = isLoop;
    }

    public String getIsRepeat() {
        return isRepeat;
    }

    public void setIsRepeat(String isRepeat) {
        this.isRepeat = isRepeat;
    }

    public String getIsRepeatData() {
        return isRepeatData;
    }

    public void setIsRepeatData(String isRepeatData) {
        this.isRepeatData = isRepeatData;
    }

    public String getIsNotSaveRepeatData() {
        return isNotSaveRepeatData;
    }

    public void setIsNotSaveRepeatData(String isNotSaveRepeatData) {
        this.isNotSaveRepeatData = isNotSaveRepeatData;
    }

    public String getIsSaveData() {
        return isSaveData;
    }

    public void setIsSaveData(String isSaveData) {
        this.isSaveData = isSaveData;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getDeployQueueName() {
        return deployQueueName;
    }

    public void setDeployQueueName(String deployQueueName) {
        this.deployQueueName = deployQueueName;
    }

    /**
     * May return null, unlike the boolean helpers further down.
     */
    public Boolean getPin2Sidebar() {
        return pin2Sidebar;
    }

    public void setPin2Sidebar(Boolean pin2Sidebar) {
        this.pin2Sidebar = pin2Sidebar;
    }

    public Boolean getJavaScript() {
        return javaScript;
    }

    public void setJavaScript(Boolean javaScript) {
        this.javaScript = javaScript;
    }

    public Integer getCrawlNumLimit() {
        return crawlNumLimit;
    }

    public void setCrawlNumLimit(Integer crawlNumLimit) {
        this.crawlNumLimit = crawlNumLimit;
    }

    public Integer getMaxCrawlQueueLimit() {
        return maxCrawlQueueLimit;
    }

    public void setMaxCrawlQueueLimit(Integer maxCrawlQueueLimit) {
        this.maxCrawlQueueLimit = maxCrawlQueueLimit;
    }

    public Integer getExpiredDaysUrl() {
        return expiredDaysUrl;
    }

    public void setExpiredDaysUrl(Integer expiredDaysUrl) {
        this.expiredDaysUrl = expiredDaysUrl;
    }

    public Long getUrlfetchPluginId() {
        return urlfetchPluginId;
    }

    public void setUrlfetchPluginId(Long urlfetchPluginId) {
        this.urlfetchPluginId = urlfetchPluginId;
    }

    public Long getHttpRequestId() {
        return httpRequestId;
    }

    public void setHttpRequestId(Long httpRequestId) {
        this.httpRequestId = httpRequestId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getUrlCheckId() {
        return urlCheckId;
    }

    public void setUrlCheckId(Long urlCheckId) {
        this.urlCheckId = urlCheckId;
    }

    public String getUrlCheckRegex() {
        return urlCheckRegex;
    }

    public void setUrlCheckRegex(String urlCheckRegex) {
        this.urlCheckRegex = urlCheckRegex;
    }

    public Integer getSessionMode() {
        return sessionMode;
    }

    public void setSessionMode(Integer sessionMode) {
        this.sessionMode = sessionMode;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    /**
     * May return null. Unboxing it directly into a boolean condition throws.
     */
    public Boolean getAutoInterval() {
        return autoInterval;
    }

    public void setAutoInterval(Boolean autoInterval) {
        this.autoInterval = autoInterval;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Integer getIntervalMin() {
        return intervalMin;
    }

    public void setIntervalMin(Integer intervalMin) {
        this.intervalMin = intervalMin;
    }

    public Integer getIntervalMax() {
        return intervalMax;
    }

    public void setIntervalMax(Integer intervalMax) {
        this.intervalMax = intervalMax;
    }

    public String getIsRealtimeCrawl() {
        return isRealtimeCrawl;
    }

    public void setIsRealtimeCrawl(String isRealtimeCrawl) {
        this.isRealtimeCrawl = isRealtimeCrawl;
    }

    public Boolean getNewDataInEndPage() {
        return newDataInEndPage;
    }

    public void setNewDataInEndPage(Boolean newDataInEndPage) {
        this.newDataInEndPage = newDataInEndPage;
    }

    public Integer getSkipRows() {
        return skipRows;
    }

    public void setSkipRows(Integer skipRows) {
        this.skipRows = skipRows;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public String getCacheMd5Digest() {
        return cacheMd5Digest;
    }

    public void setCacheMd5Digest(String cacheMd5Digest) {
        this.cacheMd5Digest = cacheMd5Digest;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public app.crawler.HttpRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(app.crawler.HttpRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    /**
     * Example: a stored "Y" gives true, while "N", "" and null give false.
     */
    public boolean isAuto() {
        return "Y".equals(isAuto);
    }

    /**
     * Follows the same rule as isAuto(): true only for the exact string "Y".
     */
    public boolean isRealtimeCrawl() {
        return "Y".equals(isRealtimeCrawl);
    }

    /**
     * Follows the same rule: only "Y" counts as true.
     */
    public boolean isRepeatData() {
        return "Y".equals(isRepeatData);
    }

    /**
     * Follows the same rule. Note that this flag and isRepeatData() are independent fields.
     */
    public boolean isNotSaveRepeatData() {
        return "Y".equals(isNotSaveRepeatData);
    }

    /** rows are stored unless the site says "N" */
    public boolean isSaveData() {
        // Example: "N" gives false, while null, "Y" and even "n" give true, because only the exact
        // string "N" disables saving.
        return !"N".equals(isSaveData);
    }

    public boolean isNewDataInEndPage() {
        // Example: TRUE gives true, while FALSE and null both give false, without unboxing.
        return Boolean.TRUE.equals(newDataInEndPage);
    }

    @Override
    public Object primaryKey() {
        return id;
    }
}
